/*
 * register stores a definition and arms its handler on cron; upsert and get only touch the stored
 * tracker.
 */
package site.melvitro.core.schedule;

import reactor.core.publisher.Mono;

/**
 * 插件定时任务调度门面。
 */
public interface PluginScheduler {

    Mono<SchedulerEventTracker> register(
        ScheduleDefinition definition,
        ScheduleHandler handler
    );

    Mono<SchedulerEventTracker> upsert(ScheduleDefinition definition);

    Mono<SchedulerEventTracker> get(ScheduleId scheduleId);
}
