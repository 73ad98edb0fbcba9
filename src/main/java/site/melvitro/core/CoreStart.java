/*
 * Plugin lifecycle entry point. On start it registers extension schemes with the SchemeManager,
 * adding field indexes to the scheduler tracker, fulfillment task and authorization center types
 * so they can be queried and their uniqueness enforced, then begins one directory sync without
 * blocking. On stop it cancels that sync and unregisters the plugin's own schemes. An
 * AtomicBoolean makes repeated start calls fire the sync once, and stop resets it so a later start
 * can sync again. When no CenterDirectorySyncService is supplied, the sync step is skipped
 * entirely.
 */
package site.melvitro.core;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.Disposable;

import run.halo.app.core.extension.Plugin;
import run.halo.app.core.extension.Theme;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.index.IndexSpecs;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;

import site.melvitro.core.notify.ProductNotificationRecord;
import site.melvitro.core.notify.VersionUpdateNotifyRecord;
import site.melvitro.core.provider.AuthorizationCenter;
import site.melvitro.core.provider.CenterDirectorySnapshot;
import site.melvitro.core.provider.CenterDirectorySyncService;
import site.melvitro.core.schedule.SchedulerEventTracker;
import site.melvitro.core.store.MarketplaceFulfillmentTask;

@Slf4j
@Component
public class CoreStart extends BasePlugin {
    private final SchemeManager schemeManager;
    private final CenterDirectorySyncService centerDirectorySyncService;
    /**
     * Set by compareAndSet on the first trigger so repeated or concurrent starts subscribe only
     * once; cleared again in disposeInitialDirectorySync.
     */
    private final AtomicBoolean initialDirectorySyncStarted = new AtomicBoolean(false);
    /**
     * Volatile so stop, which may run on another thread, sees the subscription written by start;
     * null when no sync has been started or after stop.
     */
    private volatile Disposable initialDirectorySync;

    /**
     * Passes a null sync service, which turns triggerInitialDirectorySync into a no-op.
     */
    public CoreStart(PluginContext pluginContext, SchemeManager schemeManager) {
        this(pluginContext, schemeManager, null);
    }

    /**
     * Constructor chosen for injection when a sync service is available.
     */
    @Autowired
    public CoreStart(PluginContext pluginContext, SchemeManager schemeManager,
                     CenterDirectorySyncService centerDirectorySyncService) {
        super(pluginContext);
        this.schemeManager = schemeManager;
        this.centerDirectorySyncService = centerDirectorySyncService;
    }

    @Override
    public void start() {
        // The name index is unique, so two trackers cannot share a name; status is indexed by its
        // enum name, or null when unset.
        schemeManager.register(SchedulerEventTracker.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<SchedulerEventTracker, String>single("name", String.class)
                .unique(true)
                .indexFunc(SchedulerEventTracker::getName));
            indexSpecs.add(IndexSpecs.<SchedulerEventTracker, Boolean>single("runEnabled", Boolean.class)
                .indexFunc(SchedulerEventTracker::getRunEnabled));
            indexSpecs.add(IndexSpecs.<SchedulerEventTracker, String>single("pluginName", String.class)
                .indexFunc(SchedulerEventTracker::getPluginName));
            indexSpecs.add(IndexSpecs.<SchedulerEventTracker, String>single("taskKey", String.class)
                .indexFunc(SchedulerEventTracker::getTaskKey));
            indexSpecs.add(IndexSpecs.<SchedulerEventTracker, String>single("cronExpression", String.class)
                .indexFunc(SchedulerEventTracker::getCronExpression));
            indexSpecs.add(IndexSpecs.<SchedulerEventTracker, String>single("status", String.class)
                .indexFunc(tracker -> tracker.getStatus() == null ? null : tracker.getStatus().name()));
            indexSpecs.add(IndexSpecs.<SchedulerEventTracker, Instant>single("lastScheduledTimestamp", Instant.class)
                .indexFunc(SchedulerEventTracker::getLastScheduledTimestamp));
            indexSpecs.add(IndexSpecs.<SchedulerEventTracker, Instant>single("lastStartedAt", Instant.class)
                .indexFunc(SchedulerEventTracker::getLastStartedAt));
            indexSpecs.add(IndexSpecs.<SchedulerEventTracker, Instant>single("lastCompletedAt", Instant.class)
                .indexFunc(SchedulerEventTracker::getLastCompletedAt));
            indexSpecs.add(IndexSpecs.<SchedulerEventTracker, Instant>single("lastFailedAt", Instant.class)
                .indexFunc(SchedulerEventTracker::getLastFailedAt));
            indexSpecs.add(IndexSpecs.<SchedulerEventTracker, Instant>single("nextSchedulingTimestamp", Instant.class)
                .indexFunc(SchedulerEventTracker::getNextSchedulingTimestamp));
        });

        // parentOrderId is unique, allowing at most one fulfillment task per parent order.
        schemeManager.register(MarketplaceFulfillmentTask.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<MarketplaceFulfillmentTask, String>single("parentOrderId", String.class)
                .unique(true)
                .indexFunc(MarketplaceFulfillmentTask::getParentOrderId));
            indexSpecs.add(IndexSpecs.<MarketplaceFulfillmentTask, String>single("parentProductKey", String.class)
                .indexFunc(MarketplaceFulfillmentTask::getParentProductKey));
            indexSpecs.add(IndexSpecs.<MarketplaceFulfillmentTask, String>single("status", String.class)
                .indexFunc(task -> task.getStatus() == null ? null : task.getStatus().name()));
            indexSpecs.add(IndexSpecs.<MarketplaceFulfillmentTask, Instant>single("updatedAt", Instant.class)
                .indexFunc(MarketplaceFulfillmentTask::getUpdatedAt));
        });

        // providerId and issuer are both unique and non-nullable, so every center must carry both
        // and no two centers may share either value.
        schemeManager.register(AuthorizationCenter.class, indexSpecs -> {
            indexSpecs.add(IndexSpecs.<AuthorizationCenter, String>single("providerId", String.class)
                .unique(true)
                .nullable(false)
                .indexFunc(AuthorizationCenter::getProviderId));
            indexSpecs.add(IndexSpecs.<AuthorizationCenter, String>single("issuer", String.class)
                .unique(true)
                .nullable(false)
                .indexFunc(AuthorizationCenter::getIssuer));
            indexSpecs.add(IndexSpecs.<AuthorizationCenter, Boolean>single("enabled", Boolean.class)
                .indexFunc(AuthorizationCenter::getEnabled));
        });
        // The remaining types are registered without extra indexes.
        schemeManager.register(CenterDirectorySnapshot.class);
        schemeManager.register(VersionUpdateNotifyRecord.class);
        schemeManager.register(ProductNotificationRecord.class);
        schemeManager.register(ConfigMap.class);
        schemeManager.register(Plugin.class);
        schemeManager.register(Theme.class);

        log.info("{}启动成功", "Acme核心插件");
        // Placed last so the sync starts only after every scheme above is registered.
        triggerInitialDirectorySync();
    }

    @Override
    public void stop() {
        // Cancels any in-flight sync before the schemes are unregistered.
        disposeInitialDirectorySync();
        schemeManager.unregister(Scheme.buildFromType(SchedulerEventTracker.class));
        schemeManager.unregister(Scheme.buildFromType(MarketplaceFulfillmentTask.class));
        schemeManager.unregister(Scheme.buildFromType(AuthorizationCenter.class));
        schemeManager.unregister(Scheme.buildFromType(CenterDirectorySnapshot.class));
        schemeManager.unregister(Scheme.buildFromType(VersionUpdateNotifyRecord.class));
        schemeManager.unregister(Scheme.buildFromType(ProductNotificationRecord.class));
        log.info("{}停止成功！", "Acme核心插件");
    }

    /** 插件启动后尽快同步发现中心目录，但绝不阻塞启动生命周期。 */
    private void triggerInitialDirectorySync() {
        // Returns when no service was injected, or when a sync was already started since the last
        // stop; compareAndSet makes check and set one atomic step.
        if (centerDirectorySyncService == null || !initialDirectorySyncStarted.compareAndSet(false, true)) {
            return;
        }
        // subscribe returns at once, so start does not wait; results are logged at debug level and
        // errors are logged rather than rethrown.
        initialDirectorySync = centerDirectorySyncService.sync().subscribe(
            result -> log.debug("插件启动首轮中心目录同步已提交 outcome={} revision={}",
                result.outcome(), result.revision()),
            error -> log.error("插件启动首轮中心目录同步异常", error));
    }

    private void disposeInitialDirectorySync() {
        // Reads the volatile field once into a local so the null check and dispose act on the same
        // reference.
        var current = initialDirectorySync;
        if (current != null && !current.isDisposed()) {
            current.dispose();
        }
        // Clearing both the field and the guard lets a later start run the sync again.
        initialDirectorySync = null;
        initialDirectorySyncStarted.set(false);
    }
}
