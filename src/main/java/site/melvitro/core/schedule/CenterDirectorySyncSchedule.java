/*
 * Registers a trigger-driven task with the Spring scheduler that repeatedly calls the center
 * directory sync service and logs the result it emits. The trigger re-reads the interval from
 * plugin settings every time it picks the next run, so a changed setting takes effect from the
 * following run. A running flag shared across runs makes a tick that arrives while a sync is still
 * in flight skip instead of starting a second one.
 */
package site.melvitro.core.schedule;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.TriggerContext;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import site.melvitro.core.cache.PluginCacheManager;
import site.melvitro.core.provider.CenterDirectorySyncService;
import site.melvitro.core.setting.CorePluginSetting;

/**
 * 中心站点目录同步任务。
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class CenterDirectorySyncSchedule implements SchedulingConfigurer {

    /**
     * Fallback passed to the interval resolver, and returned outright when reading the settings
     * throws.
     */
    static final Duration DEFAULT_SYNC_INTERVAL = Duration.ofHours(6);
    static final int MIN_SYNC_INTERVAL_MINUTES = 10;
    /**
     * Claimed with compareAndSet at the start of a run and cleared in doFinally on completion,
     * error or cancel, so at most one sync pipeline is active at a time.
     */
    private final AtomicBoolean syncRunning = new AtomicBoolean(false);

    private final CenterDirectorySyncService syncService;

    private final PluginCacheManager pluginCacheManager;

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        taskRegistrar.addTriggerTask(this::syncDirectory, new CenterDirectorySyncTrigger());
    }

    void syncDirectory() {
        // Fire-and-forget: the scheduler thread returns as soon as it subscribes, so the trigger's
        // lastCompletion marks when the subscription started, not when the sync ended; the running
        // flag covers the overlap this allows.
        syncDirectoryAsync().subscribe();
    }

    Mono<Void> syncDirectoryAsync() {
        if (!syncRunning.compareAndSet(false, true)) {
            log.warn("上一轮中心目录同步尚未完成，本轮跳过执行");
            return Mono.empty();
        }
        return syncService.sync()
            .doOnNext(result -> log.debug(
                "中心目录同步完成 outcome={} revision={} source={} accepted={} rejected={} skipped={} message={}",
                result.outcome(),
                result.revision(),
                result.source(),
                result.accepted(),
                result.rejected(),
                result.skipped(),
                result.message()))
            .onErrorResume(error -> {
                // The error is logged and swallowed so the subscriber in syncDirectory never
                // receives an error signal; the next trigger tick simply tries again.
                log.error("中心目录同步异常", error);
                return Mono.empty();
            })
            .doFinally(signalType -> syncRunning.set(false))
            .then();
    }

    /**
     * Re-evaluated on every scheduling decision and validated by ScheduleIntervalSupport with a
     * 10-minute floor; a null setting object passes a null value to the resolver.
     */
    private Duration resolveSyncInterval() {
        try {
            CorePluginSetting setting = pluginCacheManager.getSyncConfig(CorePluginSetting.class);
            Integer configuredMinutes = setting == null
                ? null
                : setting.getCenterDirectorySyncIntervalMinutes();
            return ScheduleIntervalSupport.resolveMinutes(
                configuredMinutes,
                DEFAULT_SYNC_INTERVAL,
                MIN_SYNC_INTERVAL_MINUTES,
                "中心目录同步间隔"
            );
        } catch (RuntimeException error) {
            log.warn("读取中心目录同步间隔配置失败，将回退到默认值 {} 分钟",
                DEFAULT_SYNC_INTERVAL.toMinutes(), error);
            return DEFAULT_SYNC_INTERVAL;
        }
    }

    private final class CenterDirectorySyncTrigger implements Trigger {
        @Override
        public Instant nextExecution(TriggerContext triggerContext) {
            // 默认按 6 小时
            final Instant lastCompletion = triggerContext.lastCompletion();
            // With no completion recorded yet, the first run is placed one resolved interval from
            // now rather than immediately.
            if (lastCompletion == null) {
                return Instant.now().plus(resolveSyncInterval());
            }
            return lastCompletion.plus(resolveSyncInterval());
        }
    }
}
