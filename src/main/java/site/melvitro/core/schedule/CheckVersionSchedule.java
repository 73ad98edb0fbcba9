/*
 * Periodically asks the authorization platform whether each authorized plugin and theme has a
 * different version, caches what it finds, publishes an update event and sends in-site
 * notifications. A trigger runs the first check one minute after registration, then at a
 * configured interval after each completion. A run is skipped when the settings disable it or when
 * a previous run still holds the running flag. One CompletableFuture per product appends hits to
 * shared synchronized lists. These are then sorted, cached and notified under a 30-second timeout.
 * Notifications are filtered per user against stored already-notified versions.
 */
package site.melvitro.core.schedule;

import cn.hutool.json.JSONUtil;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.TriggerContext;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.Plugin;
import run.halo.app.core.extension.Theme;

import site.melvitro.core.auth.PluginAuthManager;
import site.melvitro.core.cache.PluginCacheManager;
import site.melvitro.core.constant.CommonConstant;
import site.melvitro.core.model.NewVersionVO;
import site.melvitro.core.notify.NotifyTargetResolver;
import site.melvitro.core.notify.VersionUpdateNotifyRecordService;
import site.melvitro.core.notify.VersionUpdateNotifyService;
import site.melvitro.core.publisher.VersionUpdatePublisher;
import site.melvitro.core.service.CustomService;
import site.melvitro.core.setting.CorePluginSetting;

/**
 * 定时任务，用于检查插件和主题版本 更新信息
 */
@Slf4j
@Component
@EnableScheduling
@RequiredArgsConstructor
public class CheckVersionSchedule implements SchedulingConfigurer {

    /**
     * Fallback interval between runs; the very first run waits INITIAL_DELAY instead.
     */
    private static final Duration DEFAULT_VERSION_CHECK_INTERVAL = Duration.ofMinutes(10);
    private static final Duration INITIAL_DELAY = Duration.ofMinutes(1);
    /**
     * Applies to the whole pipeline, including notification sending; on expiry the error is logged
     * and swallowed like any other failure.
     */
    private static final Duration VERSION_CHECK_TIMEOUT = Duration.ofSeconds(30);
    private static final int MIN_VERSION_CHECK_INTERVAL_MINUTES = 1;
    /**
     * Claimed after the enabled check and released in doFinally whatever the outcome, so a
     * disabled tick never touches it.
     */
    private final AtomicBoolean versionCheckRunning = new AtomicBoolean(false);

    private final CustomService customService;

    private final PluginAuthManager pluginAuthManager;

    private final PluginCacheManager pluginCacheManager;

    private final VersionUpdatePublisher versionUpdatePublisher;

    private final VersionUpdateNotifyService versionUpdateNotifyService;

    private final VersionUpdateNotifyRecordService versionUpdateNotifyRecordService;

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        taskRegistrar.addTriggerTask(this::checkVersionInfo, new VersionCheckTrigger());
    }

    /**
     * 定时将缓存中的插件和主题版本信息与授权平台同步
     */
    void checkVersionInfo() {
        // Fire-and-forget subscription, so the scheduler thread returns at once and the trigger's
        // lastCompletion marks the start of the run, not its end.
        checkVersionInfoAsync().subscribe();
    }

    Mono<Void> checkVersionInfoAsync() {
        if (!isVersionCheckEnabled()) {
            log.debug("版本定时检查已关闭，跳过本轮执行");
            return Mono.empty();
        }
        if (!versionCheckRunning.compareAndSet(false, true)) {
            log.warn("上一轮版本检查尚未完成，本轮跳过执行");
            return Mono.empty();
        }

        log.debug("开始执行版本检查定时任务");

        // Deferring gives each subscription its own fresh result lists instead of lists shared
        // between runs.
        return Mono.defer(() -> {
                // 使用同步列表避免并发安全问题
                final List<NewVersionVO.info> pluginsVersionInfo = Collections.synchronizedList(new ArrayList<>());
                final List<NewVersionVO.info> themesVersionInfo = Collections.synchronizedList(new ArrayList<>());

                // 收集授权产品
                final Mono<List<Plugin>> pluginsMono = customService.listAuthorizationPlugins().collectList();
                final Mono<List<Theme>> themesMono = customService.listAuthorizationThemes().collectList();

                // Both listings must finish before any check starts; a failure in either ends the
                // run through the outer error handler, and the summary cache is not written.
                return Mono.zip(pluginsMono, themesMono)
                    .flatMap(tuple -> checkProductsVersion(tuple.getT1(), tuple.getT2(), pluginsVersionInfo, themesVersionInfo))
                    .then(Mono.defer(() -> finishVersionCheck(pluginsVersionInfo, themesVersionInfo)));
            })
            .timeout(VERSION_CHECK_TIMEOUT)
            .doOnError(e -> log.error("版本检查失败", e))
            .onErrorResume(e -> {
                // 失败时不覆盖现有缓存
                return Mono.empty();
            })
            .doFinally(signalType -> versionCheckRunning.set(false))
            .then();
    }

    /**
     * Every product check starts eagerly inside the loops, so all checks run concurrently. Because
     * each future already turns its own failure into null, allOf completes normally even when some
     * checks fail.
     */
    private Mono<Void> checkProductsVersion(List<Plugin> plugins,
                                           List<Theme> themes,
                                           List<NewVersionVO.info> pluginsVersionInfo,
                                           List<NewVersionVO.info> themesVersionInfo) {
        final List<CompletableFuture<Void>> allFutures = new ArrayList<>();

        // 检查插件版本更新（并行）
        for (final Plugin plugin : plugins) {
            allFutures.add(checkProductVersion(
                plugin.getMetadata().getName(),
                plugin.getSpec().getVersion(),
                plugin.getSpec().getDisplayName(),
                "插件",
                pluginsVersionInfo
            ));
        }

        // 检查主题版本更新（并行）
        for (final Theme theme : themes) {
            allFutures.add(checkProductVersion(
                theme.getMetadata().getName(),
                theme.getSpec().getVersion(),
                theme.getSpec().getDisplayName(),
                "主题",
                themesVersionInfo
            ));
        }

        // 等待所有检查完成
        if (allFutures.isEmpty()) {
            // With no products, the empty Mono still lets the following then run
            // finishVersionCheck, which caches an empty summary.
            return Mono.empty();
        }
        return Mono.fromFuture(CompletableFuture.allOf(allFutures.toArray(new CompletableFuture[0])));
    }

    /**
     * 收尾完成时输出扫描摘要，并推送版本更新事件与站内信通知。
     */
    private Mono<Void> finishVersionCheck(List<NewVersionVO.info> pluginsVersionInfo,
                                          List<NewVersionVO.info> themesVersionInfo) {
        log.debug("版本检查完成，插件更新: {}, 主题更新: {}", pluginsVersionInfo.size(), themesVersionInfo.size());

        // Futures append in completion order, so sorting by name and then by key, both
        // case-insensitively, makes the cached and notified order stable; null names and keys sort
        // as empty strings.
        sortVersionInfoList(pluginsVersionInfo);
        sortVersionInfoList(themesVersionInfo);
        final NewVersionVO newVersionVO = new NewVersionVO();
        // Copied out of the synchronized wrappers into plain lists before serialization and
        // notification.
        newVersionVO.setPlugins(new ArrayList<>(pluginsVersionInfo));
        newVersionVO.setThemes(new ArrayList<>(themesVersionInfo));

        // 将更新结果写入缓存。
        pluginCacheManager.putDataCache(CommonConstant.NEW_VERSION_INFO_CACHE_PREFIX, JSONUtil.toJsonStr(newVersionVO));

        // The event is only published when at least one update exists, while the notification step
        // always runs and does its own per-user filtering.
        if (hasVersionUpdates(newVersionVO)) {
            publishVersionUpdate(newVersionVO);
        }

        // 发送站内信通知。
        return sendVersionUpdateNotifications(newVersionVO);
    }

    /**
     * Read fresh for each scheduling decision with a 1-minute floor; any exception while reading
     * falls back to ten minutes.
     */
    private Duration resolveVersionCheckInterval() {
        try {
            CorePluginSetting corePluginSetting = pluginCacheManager.getSyncConfig(CorePluginSetting.class);
            final Integer configuredMinutes = corePluginSetting != null
                ? corePluginSetting.getVersionCheckIntervalMinutes()
                : null;
            return ScheduleIntervalSupport.resolveMinutes(
                configuredMinutes,
                DEFAULT_VERSION_CHECK_INTERVAL,
                MIN_VERSION_CHECK_INTERVAL_MINUTES,
                "版本检查间隔"
            );
        } catch (Exception e) {
            log.warn("读取版本检查间隔配置失败，将回退到默认值 {} 分钟",
                DEFAULT_VERSION_CHECK_INTERVAL.toMinutes(), e);
            return DEFAULT_VERSION_CHECK_INTERVAL;
        }
    }

    private boolean isVersionCheckEnabled() {
        try {
            CorePluginSetting corePluginSetting = pluginCacheManager.getSyncConfig(CorePluginSetting.class);
            // A missing setting object or an unset flag counts as enabled, so only an explicit
            // false stops the check.
            if (corePluginSetting == null || corePluginSetting.getVersionCheckEnabled() == null) {
                return true;
            }
            return Boolean.TRUE.equals(corePluginSetting.getVersionCheckEnabled());
        } catch (Exception e) {
            log.warn("读取版本检查开关配置失败，将回退为开启状态", e);
            return true;
        }
    }

    /**
     * 检查单个产品的版本更新
     *
     * @param productKey     产品key（插件名称或主题名称）
     * @param productVersion 当前版本
     * @param displayName    显示名称
     * @param productType    产品类型（插件/主题）
     * @param versionInfoList 版本信息列表
     * @return CompletableFuture
     */
    private CompletableFuture<Void> checkProductVersion(String productKey,
                                                        String productVersion,
                                                        String displayName,
                                                        String productType,
                                                        List<NewVersionVO.info> versionInfoList) {
        final String key = CommonConstant.VERSION_CACHE_PREFIX + productKey;

        // 先删除旧缓存
        pluginCacheManager.removeDataCache(key);

        return pluginAuthManager.checkVersionInfoAsync(productKey, productVersion)
            .thenAccept(newVersionInfo -> {
                // 获取新版本信息后，写入缓存
                if (newVersionInfo != null && !newVersionInfo.getVersion().equals(productVersion)) {
                    pluginCacheManager.putDataCache(key, JSONUtil.toJsonStr(newVersionInfo));
                    log.debug("{}【{}】发现新版本: {}", productType, productKey, newVersionInfo.getVersion());

                    // 添加到版本信息列表
                    final NewVersionVO.info info = new NewVersionVO.info();
                    info.setKey(productKey);
                    info.setName(displayName);
                    info.setVersion(newVersionInfo.getVersion());
                    info.setDownloadUrl(newVersionInfo.getDownloadUrl());
                    versionInfoList.add(info);
                }
            })
            .exceptionally(ex -> {
                // Recovering with null here keeps one product's failure from failing the combined
                // allOf future.
                log.warn("检查{}【{}】版本信息失败: {}", productType, productKey, ex.getMessage());
                return null;
            });
    }

    private void publishVersionUpdate(NewVersionVO newVersionVO) {
        versionUpdatePublisher.publish(newVersionVO);
        log.debug("已推送版本更新事件");
    }

    /**
     * 过滤已通知基线后的增量版本，并为每个接收人独立发送与记录。
     */
    private Mono<Void> sendVersionUpdateNotifications(NewVersionVO newVersionVO) {
        final List<String> notifyTargets = resolveVersionUpdateNotifyTargets();
        // When notifications are off or no users resolve, the baseline store is never read.
        if (notifyTargets.isEmpty()) {
            return Mono.empty();
        }
        return versionUpdateNotifyRecordService.getNotifiedVersions()
            .doOnError(error -> log.warn("读取版本更新通知基线失败，本轮跳过通知: {}", error.getMessage()))
            .flatMap(notifiedVersions -> notifyPendingUpdates(newVersionVO, notifiedVersions, notifyTargets));
    }

    /**
     * 仅向尚未收到当前版本的接收人发送站内信，避免单个失败拖慢或影响其他用户。
     */
    private Mono<Void> notifyPendingUpdates(NewVersionVO newVersionVO,
                                            Map<String, Map<String, String>> notifiedVersions,
                                            List<String> notifyTargets) {
        // Pending payloads are built up front from a single baseline snapshot; users with nothing
        // new get no entry.
        final Map<String, NewVersionVO> pendingByTarget = new LinkedHashMap<>();
        for (final String target : notifyTargets) {
            final NewVersionVO pending = buildPendingVersionVO(newVersionVO, notifiedVersions.get(target));
            if (pending != null) {
                pendingByTarget.put(target, pending);
            }
        }
        // Targets are processed concurrently. Each one first gets resumeNotification with its
        // recorded versions, or an empty map if it has none. It is then sent its pending payload,
        // if any, and its baseline is merged. A failure is logged and swallowed per user, so the
        // other users are unaffected.
        return Flux.fromIterable(notifyTargets)
            .flatMap(target -> versionUpdateNotifyService
                .resumeNotification(target, notifiedVersions.getOrDefault(target, Map.of()))
                .then(Mono.defer(() -> {
                    final NewVersionVO pending = pendingByTarget.get(target);
                    if (pending == null) {
                        return Mono.empty();
                    }
                    return versionUpdateNotifyService.sendNotification(pending, target)
                        .then(Mono.defer(() -> saveNotifiedBaseline(
                            List.of(target), collectVersionBaseline(pending))));
                }))
                .doOnError(error -> log.warn("向用户 [{}] 发送版本更新通知失败: {}", target, error.getMessage()))
                .onErrorResume(error -> Mono.empty()))
            .then();
    }

    /**
     * 记录站内信投递成功后的版本基线。
     */
    private Mono<Void> saveNotifiedBaseline(List<String> sentTargets, Map<String, String> currentVersions) {
        // Failures are swallowed, so the merge stays unrecorded and the same versions look pending
        // on the next run.
        if (sentTargets.isEmpty()) {
            return Mono.empty();
        }
        return versionUpdateNotifyRecordService.mergeNotifiedVersions(sentTargets, currentVersions)
            .doOnSuccess(unused -> log.debug("已记录版本更新通知基线: 接收人={} 产品数={}",
                sentTargets, currentVersions.size()))
            .doOnError(error -> log.warn("保存版本更新通知兼容基线失败，下轮重试记录，投递记录继续去重: {}", error.getMessage()))
            .onErrorResume(error -> Mono.empty());
    }

    /**
     * 按接收人生成仅包含新增或变化版本的通知载荷。
     */
    private NewVersionVO buildPendingVersionVO(NewVersionVO newVersionVO,
                                               Map<String, String> notifiedVersions) {
        // Returns null when nothing is new. For example, with baseline {plugin:foo=1.2.0} and a
        // summary holding plugin foo 1.2.0 and theme bar 2.0, only theme bar is returned.
        final List<NewVersionVO.info> pendingPlugins = filterPendingVersions(
            newVersionVO.getPlugins(), "plugin", notifiedVersions);
        final List<NewVersionVO.info> pendingThemes = filterPendingVersions(
            newVersionVO.getThemes(), "theme", notifiedVersions);
        if (pendingPlugins.isEmpty() && pendingThemes.isEmpty()) {
            return null;
        }
        final NewVersionVO pendingVersions = new NewVersionVO();
        pendingVersions.setPlugins(pendingPlugins);
        pendingVersions.setThemes(pendingThemes);
        return pendingVersions;
    }

    private List<NewVersionVO.info> filterPendingVersions(List<NewVersionVO.info> versionInfos,
                                                          String type,
                                                          Map<String, String> notifiedVersions) {
        if (versionInfos == null || versionInfos.isEmpty()) {
            return List.of();
        }
        return versionInfos.stream()
            .filter(Objects::nonNull)
            .filter(info -> notifiedVersions == null
                || !defaultValue(info.getVersion()).equals(notifiedVersions.get(buildVersionKey(type, info))))
            .toList();
    }

    /**
     * Only the pending payload is turned into a baseline, mapping "type:key" to version, and it is
     * merged into the user's existing record.
     */
    private Map<String, String> collectVersionBaseline(NewVersionVO newVersionVO) {
        final Map<String, String> baseline = new LinkedHashMap<>();
        collectVersionBaseline(newVersionVO.getPlugins(), "plugin", baseline);
        collectVersionBaseline(newVersionVO.getThemes(), "theme", baseline);
        return baseline;
    }

    private void collectVersionBaseline(List<NewVersionVO.info> versionInfos,
                                        String type,
                                        Map<String, String> baseline) {
        if (versionInfos == null) {
            return;
        }
        versionInfos.stream()
            .filter(Objects::nonNull)
            .forEach(info -> baseline.put(buildVersionKey(type, info), defaultValue(info.getVersion())));
    }

    /**
     * Prefixing the type keeps a plugin and a theme with the same key apart; a null key becomes
     * just "plugin:" or "theme:".
     */
    private String buildVersionKey(String type, NewVersionVO.info info) {
        return type + ":" + defaultValue(info.getKey());
    }

    private List<String> resolveVersionUpdateNotifyTargets() {
        try {
            CorePluginSetting corePluginSetting = pluginCacheManager.getSyncConfig(CorePluginSetting.class);
            // Unlike the version check itself, notifications stay off unless the setting is
            // explicitly TRUE.
            final boolean enabled = corePluginSetting != null
                && Boolean.TRUE.equals(corePluginSetting.getVersionUpdateNotifyEnabled());
            if (!enabled) {
                return List.of();
            }
            final List<String> notifyUsers = NotifyTargetResolver.resolve(
                corePluginSetting,
                true
            );
            // An enabled feature with an empty resolved list sends nothing and only logs at debug
            // level.
            if (!notifyUsers.isEmpty()) {
                return notifyUsers;
            }
            log.debug("版本更新通知已开启，但未配置通知用户");
            return List.of();
        } catch (Exception e) {
            log.warn("读取版本更新通知配置失败，跳过本轮通知", e);
            return List.of();
        }
    }

    private boolean hasVersionUpdates(NewVersionVO newVersionVO) {
        // Null lists are ignored; true if either the plugin list or the theme list has an entry.
        return Stream.of(newVersionVO.getPlugins(), newVersionVO.getThemes())
            .filter(Objects::nonNull)
            .anyMatch(list -> !list.isEmpty());
    }

    private void sortVersionInfoList(List<NewVersionVO.info> versionInfoList) {
        versionInfoList.sort(Comparator
            .comparing((NewVersionVO.info item) -> defaultValue(item.getName()), String.CASE_INSENSITIVE_ORDER)
            .thenComparing(item -> defaultValue(item.getKey()), String.CASE_INSENSITIVE_ORDER));
    }

    /**
     * Lets null names, keys and versions take part in sorting, key building and comparison without
     * a NullPointerException.
     */
    private String defaultValue(String value) {
        return value == null ? "" : value;
    }

    private final class VersionCheckTrigger implements Trigger {
        @Override
        public Instant nextExecution(TriggerContext triggerContext) {
            final Instant lastCompletion = triggerContext.lastCompletion();
            if (lastCompletion == null) {
                // No completion yet means the first check runs one minute from now, whatever the
                // configured interval is.
                return Instant.now().plus(INITIAL_DELAY);
            }
            // Later runs are spaced from the last completion, which comes right after
            // subscription, so a slow run can overlap the next tick, which the running flag then
            // skips.
            return lastCompletion.plus(resolveVersionCheckInterval());
        }
    }
}
