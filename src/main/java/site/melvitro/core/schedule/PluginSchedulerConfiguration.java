/*
 * Bean definitions brought in by EnablePluginScheduler: the tracker service is built from the
 * reactive and blocking extension clients, and the scheduler from that service, each only when no
 * bean of its type exists.
 */
package site.melvitro.core.schedule;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ReactiveExtensionClient;

/**
 * 插件定时任务配置类。
 */
public class PluginSchedulerConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public SchedulerEventTrackerService schedulerEventTrackerService(
        ReactiveExtensionClient reactiveExtensionClient,
        ExtensionClient extensionClient
    ) {
        return new SchedulerEventTrackerService(reactiveExtensionClient, extensionClient);
    }

    /**
     * destroyMethod close cancels cron futures and stops the thread pools when the context shuts
     * down.
     */
    @Bean(destroyMethod = "close")
    @ConditionalOnMissingBean
    public PluginScheduler pluginScheduler(
        SchedulerEventTrackerService schedulerEventTrackerService
    ) {
        return new DefaultPluginScheduler(schedulerEventTrackerService);
    }
}
