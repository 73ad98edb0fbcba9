/*
 * Registers a trigger task with a dynamic interval. Each round reads the settings and stops unless
 * notices are enabled with at least one recipient. It then collects all product expiries, groups
 * them with AuthorizationExpiryAnalyzer, and passes the notice to AuthorizationExpiryNotifyService
 * once per recipient. An AtomicBoolean prevents overlapping rounds, because the scheduled method
 * only subscribes and returns, so the scheduler cannot see when the work ends. Failures from the
 * settings read, the round timeout or a single delivery are logged, never rethrown.
 */
package site.melvitro.core.auth.expiry;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.TriggerContext;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import site.melvitro.core.cache.PluginCacheManager;
import site.melvitro.core.notify.AuthorizationExpiryNotifyService;
import site.melvitro.core.notify.NotifyTargetResolver;
import site.melvitro.core.schedule.ScheduleIntervalSupport;
import site.melvitro.core.setting.CorePluginSetting;

/**
 * 授权到期检查定时任务。
 *
 * <p>周期性合并「本地已安装插件 + 主题」的授权到期时间，检查是否已过期或即将到期，
 * 并向配置的通知用户发送提醒。检测间隔读取设置，未配置时默认六小时，且不低于十分钟；
 * 提前提醒天数由设置页控制。
 *
 * <p>注意事项：
 * <ul>
 *   <li>检查失败、单项采集失败、通知目标为空均不影响后续轮次，不抛异常终止任务。</li>
 *   <li>每轮合并已过期与即将到期两组命中项，由 {@link AuthorizationExpiryNotifyService} 决定是否发送。</li>
 * </ul>
 */
@Slf4j
@Component
@EnableScheduling
@RequiredArgsConstructor
public class AuthorizationExpirySchedule implements SchedulingConfigurer {

    /**
     * 360 minutes. Used when reading the interval setting fails, and passed to
     * ScheduleIntervalSupport as its default.
     */
    static final Duration DEFAULT_CHECK_INTERVAL = Duration.ofMinutes(360L);

    /** 首次检查相对启动时刻的延迟。 */
    static final Duration INITIAL_DELAY = Duration.ofMinutes(1L);

    /** 单轮检查的最大耗时。 */
    static final Duration CHECK_TIMEOUT = Duration.ofMinutes(5L);

    /** 自定义检测间隔的下限（10 分钟）。 */
    static final int MIN_CHECK_INTERVAL_MINUTES = 10;

    /** 未配置提前提醒天数时的默认窗口。 */
    static final int DEFAULT_NOTICE_DAYS = 7;

    /** 提前提醒天数的合法范围。超出范围视为配置错误并回退默认值。 */
    static final int MIN_NOTICE_DAYS = 1;

    /**
     * Configured values outside 1 to 90 fall back to the default instead of being clamped, so 120
     * becomes 7, not 90.
     */
    static final int MAX_NOTICE_DAYS = 90;

    /**
     * Set only after the recipient check passes, and cleared in doFinally, so it covers one
     * complete reactive round.
     */
    private final AtomicBoolean checkRunning = new AtomicBoolean(false);

    private final PluginCacheManager pluginCacheManager;
    private final AuthorizationExpiryInspector inspector;
    private final AuthorizationExpiryNotifyService notifyService;

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        // Each firing runs checkExpiry. That call can return before the reactive work ends, so
        // lastCompletion in the trigger may come earlier than the real end of a round.
        taskRegistrar.addTriggerTask(this::checkExpiry, new ExpiryCheckTrigger());
    }

    /** 入口方法：内部完全异步，不阻塞调度线程；错误由内部兜底。 */
    void checkExpiry() {
        // The returned Disposable is discarded, so the round cannot be cancelled from here. Errors
        // never reach this subscriber, because the chain resumes empty.
        checkExpiryAsync().subscribe();
    }

    /** 响应式检查：采集授权到期信息、按提前提醒窗口判定并触发通知，不阻塞调度线程。 */
    Mono<Void> checkExpiryAsync() {
        // defer makes the settings, recipients and clock be read on each subscription rather than
        // once when the Mono is built.
        return Mono.defer(() -> {
                    CorePluginSetting setting = readSetting();
                    List<String> targets = resolveNotifyTargets(setting);
                    // This exit happens before the flag is taken, so a disabled or unconfigured
                    // setup never blocks a later round.
                    if (targets.isEmpty()) {
                        log.debug("授权到期提醒未开启或未配置通知用户，跳过本轮检查");
                        return Mono.empty();
                    }
                    // A losing round returns empty without reaching doFinally. The flag therefore
                    // stays with the round that set it, and only that round clears it.
                    if (!checkRunning.compareAndSet(false, true)) {
                        log.warn("上一轮授权到期检查尚未完成，本轮跳过执行");
                        return Mono.empty();
                    }
                    final int noticeDays = resolveNoticeDays(setting);
                    // One instant is shared by the analysis and every send, so all recipients get
                    // the same base time.
                    final Instant now = Instant.now();
                    log.debug("开始执行授权到期检查，提前提醒天数={}", noticeDays);
                    // The timeout covers collection, analysis and all sends together. After five
                    // minutes the upstream is cancelled and the error is logged and swallowed, and
                    // doFinally still clears the flag.
                    return inspector.inspectAll()
                        .collectList()
                        .map(items -> AuthorizationExpiryAnalyzer.analyze(items, noticeDays, now))
                        .flatMap(notice -> {
                            if (notice.isEmpty()) {
                                log.debug("没有已过期或即将到期的插件与主题授权");
                            }
                            // 没有命中项时仍交给通知服务处理。
                            return sendNotifications(notice, now, targets);
                        })
                        .timeout(CHECK_TIMEOUT)
                        .doOnError(e -> log.error("授权到期检查失败", e))
                        .onErrorResume(e -> Mono.empty())
                        // 用 doFinally 保证无论完成、报错还是取消都释放运行标记
                        .doFinally(s -> checkRunning.set(false));
                });
    }

    private Mono<Void> sendNotifications(AuthorizationExpiryNotice notice, Instant now,
                                         List<String> targets) {
        // All sends are subscribed together and the result waits for every one. Each send already
        // resumes empty on error, so one failing user does not stop delivery to the others.
        return Mono.whenDelayError(targets.stream()
                .map(username -> notifyService.sendNotification(notice, now, username)
                        .doOnError(e -> log.warn("向用户 [{}] 发送授权到期提醒失败: {}",
                                username, e.getMessage()))
                        .onErrorResume(e -> Mono.empty()))
                .toList())
            .then();
    }

    private CorePluginSetting readSetting() {
        try {
            // A failed read yields null. resolveNotifyTargets turns null into no recipients, so
            // the round is skipped.
            return pluginCacheManager.getSyncConfig(CorePluginSetting.class);
        } catch (Exception e) {
            log.warn("读取基础设置失败，授权到期提醒按未开启处理: {}", e.getMessage());
            return null;
        }
    }

    /** 解析提前提醒天数：未配置用默认值，超出合法范围按配置错误回退默认值。 */
    private int resolveNoticeDays(CorePluginSetting setting) {
        Integer configured = setting == null ? null : setting.getExpiryNoticeDays();
        // Settings that are missing or unreadable also land here and use 7 days.
        if (configured == null) {
            return DEFAULT_NOTICE_DAYS;
        }
        if (configured >= MIN_NOTICE_DAYS && configured <= MAX_NOTICE_DAYS) {
            return configured;
        }
        log.warn("授权到期提醒天数配置无效: {}，将回退到默认值 {} 天", configured, DEFAULT_NOTICE_DAYS);
        return DEFAULT_NOTICE_DAYS;
    }

    /** 解析通知目标：开启总开关并配置了通知用户才提醒，未配置通知用户时记录日志跳过。 */
    private List<String> resolveNotifyTargets(CorePluginSetting setting) {
        // Only an explicit TRUE enables notices; a null switch counts as off.
        if (setting == null || !Boolean.TRUE.equals(setting.getExpiryNoticeEnabled())) {
            return List.of();
        }
        List<String> targets = NotifyTargetResolver.resolve(setting, true);
        if (targets.isEmpty()) {
            log.debug("授权到期提醒已开启，但未配置通知接收用户");
        }
        return targets;
    }

    /**
     * 读取当前配置的检测间隔；读取失败时回退默认值。
     */
    private Duration resolveCheckInterval() {
        try {
            CorePluginSetting setting = pluginCacheManager.getSyncConfig(CorePluginSetting.class);
            Integer configuredMinutes = setting == null ? null : setting.getCheckIntervalMinutes();
            // Any exception from the cache or the interval helper is caught below and gives the
            // 360-minute default.
            return ScheduleIntervalSupport.resolveMinutes(configuredMinutes, DEFAULT_CHECK_INTERVAL,
                    MIN_CHECK_INTERVAL_MINUTES, "授权到期检查间隔");
        } catch (Exception e) {
            log.warn("读取授权到期检查间隔配置失败，将回退到默认值 {} 分钟",
                    DEFAULT_CHECK_INTERVAL.toMinutes(), e);
            return DEFAULT_CHECK_INTERVAL;
        }
    }

    /**
     * 动态触发器：下次执行时间 = 上次执行完成时刻 + 当前配置的间隔；首次执行延后 {@link #INITIAL_DELAY}。
     */
    private final class ExpiryCheckTrigger implements Trigger {
        @Override
        public Instant nextExecution(TriggerContext triggerContext) {
            // lastCompletion is null before the first run, so the first check waits one minute
            // from the first scheduling query.
            Instant lastCompletion = triggerContext.lastCompletion();
            if (lastCompletion == null) {
                return Instant.now().plus(INITIAL_DELAY);
            }
            // The interval is read again at each scheduling decision, so a changed setting applies
            // after the next completion without a restart. Example: a completion at 12:00 with a
            // resolved 30 minutes schedules 12:30.
            return lastCompletion.plus(resolveCheckInterval());
        }
    }
}
