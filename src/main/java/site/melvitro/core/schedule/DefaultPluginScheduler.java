/*
 * Runs plugin cron tasks. register persists a definition through SchedulerEventTrackerService,
 * keeps the handler in memory and arms a CronTrigger on a four-thread task scheduler. Each firing
 * calls trigger, which re-reads the stored tracker, decides whether to skip, and otherwise runs
 * the handler on a separate four-thread worker pool. Handlers, armed futures and in-flight keys
 * are shared maps keyed by ScheduleId.value(), and close cancels the futures and stops both pools.
 */
package site.melvitro.core.schedule;

import java.time.Clock;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

/**
 * 统一插件定时任务调度器。
 */
@Slf4j
@RequiredArgsConstructor
public class DefaultPluginScheduler implements PluginScheduler, AutoCloseable {

    private final SchedulerEventTrackerService schedulerEventTrackerService;
    /**
     * Held in memory only; a second register with the same id overwrites the earlier handler.
     */
    private final Map<String, ScheduleHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, ScheduledFuture<?>> futures = new ConcurrentHashMap<>();
    /**
     * Keys of FORBID tasks now executing in this process; add returning false is what detects an
     * overlapping run.
     */
    private final Set<String> activeExecutions = ConcurrentHashMap.newKeySet();
    private final ThreadPoolTaskScheduler taskScheduler = createTaskScheduler();
    /**
     * Handler work runs on these daemon threads, apart from the cron-firing threads, and they do
     * not keep the JVM alive.
     */
    private final ExecutorService executionExecutor = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable);
        thread.setName("lywq-plugin-scheduler-worker-" + thread.threadId());
        thread.setDaemon(true);
        return thread;
    });
    private final Scheduler executionScheduler = Schedulers.fromExecutorService(executionExecutor);

    @Override
    public Mono<SchedulerEventTracker> register(ScheduleDefinition definition, ScheduleHandler handler) {
        if (handler == null) {
            return Mono.error(new SchedulerEventTrackerService.SchedulerException("定时任务处理器不能为空"));
        }
        // The handler is stored and the cron armed only after the tracker is persisted; an upsert
        // error skips both.
        return upsert(definition)
            .doOnSuccess(tracker -> {
                handlers.put(definition.scheduleId().value(), handler);
                schedule(definition);
            });
    }

    @Override
    public Mono<SchedulerEventTracker> upsert(ScheduleDefinition definition) {
        return schedulerEventTrackerService.upsert(definition);
    }

    @Override
    public Mono<SchedulerEventTracker> get(ScheduleId scheduleId) {
        if (scheduleId == null) {
            return Mono.error(new SchedulerEventTrackerService.SchedulerException("定时任务ID不能为空"));
        }
        return schedulerEventTrackerService.getByNameAsync(scheduleId.value());
    }

    public Mono<ScheduleHandler> handler(ScheduleId scheduleId) {
        if (scheduleId == null) {
            return Mono.empty();
        }
        return Mono.justOrEmpty(handlers.get(scheduleId.value()));
    }

    private void schedule(ScheduleDefinition definition) {
        // Cancelling first makes re-registration replace the old cron, and leaves a disabled task
        // with no armed future.
        cancel(definition.scheduleId());
        if (!definition.enabled()) {
            return;
        }
        CronTrigger trigger = new CronTrigger(definition.cronExpression(), definition.zoneId());
        // Each firing subscribes to trigger and returns; results and errors are only logged, never
        // passed back to the scheduler.
        ScheduledFuture<?> future = taskScheduler.schedule(() -> trigger(definition.scheduleId())
            .subscribe(
                status -> log.debug("定时任务执行完成: scheduleId={}, status={}", definition.scheduleId().value(), status),
                error -> log.error("定时任务执行失败: scheduleId={}", definition.scheduleId().value(), error)
            ), trigger);
        if (future != null) {
            futures.put(definition.scheduleId().value(), future);
        }
    }

    private void cancel(ScheduleId scheduleId) {
        // cancel(false) stops future firings without interrupting a run already in progress.
        Optional.ofNullable(futures.remove(scheduleId.value()))
            .ifPresent(future -> future.cancel(false));
    }

    /**
     * Example for a FORBID task firing twice while its first run is active: the first call adds
     * the key and runs, and the second finds add false and returns SKIPPED without touching the
     * tracker.
     */
    Mono<ScheduleStatus> trigger(ScheduleId scheduleId) {
        return get(scheduleId)
            .flatMap(tracker -> {
                // A null or false runEnabled counts as disabled; this skip, unlike the overlap
                // skips, is saved to the tracker.
                if (!Boolean.TRUE.equals(tracker.getRunEnabled())) {
                    tracker.setStatus(ScheduleStatus.SKIPPED);
                    return schedulerEventTrackerService.updateState(tracker)
                        .thenReturn(ScheduleStatus.SKIPPED);
                }
                String scheduleKey = scheduleId.value();
                boolean concurrencyForbidden = ConcurrencyPolicy.FORBID.equals(tracker.getConcurrencyPolicy());
                if (concurrencyForbidden && !activeExecutions.add(scheduleKey))
                    return Mono.just(ScheduleStatus.SKIPPED);
                Mono<ScheduleStatus> execution;
                // With no local run active, a stored RUNNING status whose lease ends after now
                // still means skip; the key added above is released by doFinally.
                if (concurrencyForbidden && ScheduleStatus.RUNNING.equals(tracker.getStatus()) &&
                        tracker.getLeaseExpiresAt() != null && tracker.getLeaseExpiresAt().isAfter(Instant.now())) {
                    execution = Mono.just(ScheduleStatus.SKIPPED);
                } else {
                    execution = handler(scheduleId)
                        .switchIfEmpty(Mono.error(new SchedulerEventTrackerService.SchedulerException("未找到定时任务处理器: " + scheduleId.value())))
                        .flatMap(handler -> {
                            SchedulerExecutionService executionService = new SchedulerExecutionService(
                                Clock.systemDefaultZone(),
                                schedulerEventTrackerService::updateState
                            );
                            return executionService.execute(tracker, handler).subscribeOn(executionScheduler);
                        });
                }
                // doFinally frees the key on completion, error or cancellation, so a failed run or
                // missing handler does not block later FORBID runs.
                return concurrencyForbidden
                    ? execution.doFinally(signalType -> activeExecutions.remove(scheduleKey))
                    : execution;
            });
    }

    @Override
    public void close() {
        // Futures are cancelled before the pools shut down, so no new firing starts during close.
        futures.values().forEach(future -> future.cancel(false));
        futures.clear();
        activeExecutions.clear();
        taskScheduler.shutdown();
        executionScheduler.dispose();
        executionExecutor.shutdown();
    }

    private static ThreadPoolTaskScheduler createTaskScheduler() {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setPoolSize(4);
        scheduler.setThreadNamePrefix("lywq-plugin-scheduler-");
        scheduler.initialize();
        return scheduler;
    }
}
