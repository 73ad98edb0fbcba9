/*
 * Runs one scheduled handler call for a tracker and saves every status change through an injected
 * writer. execute checks its inputs and then, on each subscription, makes a fresh run id and start
 * time. It writes RUNNING with a lease, runs the handler under the tracker's timeout, and then
 * writes SUCCEEDED, TIMEOUT or FAILED before emitting that status. The same tracker object is
 * changed in place by every mark step. Whatever the writer returns is only passed through, so
 * later steps keep changing the caller's tracker.
 */
package site.melvitro.core.schedule;

import java.time.Clock;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import reactor.core.publisher.Mono;

/**
 * 定时任务执行服务。
 */
public class SchedulerExecutionService {
    private final Clock clock;
    /**
     * Saves a tracker state. It may return null or an empty Mono, and writeState falls back to the
     * given tracker in either case.
     */
    private final Function<SchedulerEventTracker, Mono<SchedulerEventTracker>> stateWriter;

    public SchedulerExecutionService(Clock clock,
                                     Function<SchedulerEventTracker, Mono<SchedulerEventTracker>> stateWriter) {
        this.clock = clock;
        this.stateWriter = stateWriter;
    }

    /**
     * Null inputs come back as an error Mono, not a thrown exception. The outer defer means
     * nothing is timed, generated or written until subscription, so each resubscription is a
     * separate run with its own runId.
     */
    public Mono<ScheduleStatus> execute(SchedulerEventTracker tracker, ScheduleHandler handler) {
        if (tracker == null) {
            return Mono.error(new SchedulerEventTrackerService.SchedulerException("定时任务追踪器不能为空"));
        }
        if (handler == null) {
            return Mono.error(new SchedulerEventTrackerService.SchedulerException("定时任务处理器不能为空"));
        }

        return Mono.defer(() -> {
            Instant startedAt = Instant.now(clock);
            String runId = UUID.randomUUID().toString();
            ScheduleId scheduleId = ScheduleId.of(tracker.getPluginName(), tracker.getTaskKey());
            ScheduleExecutionContext context = new ScheduleExecutionContext(
                    scheduleId, runId, tracker.getLastScheduledTimestamp(), startedAt);

            // then() drops any value from the handler. The timeout wraps only the handler, not the
            // state writes. The TimeoutException branch must come before the catch-all, or
            // timeouts would be recorded as FAILED. Because the catch-all sits after then(), an
            // error from the success write also ends in markFailed.
            Mono<ScheduleStatus> execution = Mono.defer(() -> handler.handle(context))
                    .timeout(tracker.resolvedTimeout())
                    .then(markSucceeded(tracker).thenReturn(ScheduleStatus.SUCCEEDED))
                    .onErrorResume(TimeoutException.class, error -> markTimeout(tracker).thenReturn(ScheduleStatus.TIMEOUT))
                    .onErrorResume(error -> markFailed(tracker, error).thenReturn(ScheduleStatus.FAILED));

            // The RUNNING write must finish before the handler starts. If that write errors, the
            // handler never runs and the error reaches the caller, because the fallbacks are
            // attached only to execution.
            return markRunning(tracker, runId, startedAt)
                    .then(execution);
        });
    }

    // 执行开始时写 RUNNING，并补齐运行号和租约信息。
    private Mono<SchedulerEventTracker> markRunning(SchedulerEventTracker tracker,
                                                    String runId,
                                                    Instant startedAt) {
        return Mono.defer(() -> {
            // 标记开始执行，记录 runId 和租约信息
            tracker.setRunId(runId);
            tracker.setStatus(ScheduleStatus.RUNNING);
            tracker.setLastStartedAt(startedAt);
            // The lease is the start time plus the timeout, e.g. a start at 10:00:00 with a 5
            // minute timeout gives 10:05:00. Every end state clears it again.
            tracker.setLeaseExpiresAt(startedAt.plus(tracker.resolvedTimeout()));
            return writeState(tracker);
        });
    }

    // 执行成功后回写成功态，并清空失败相关字段。
    private Mono<SchedulerEventTracker> markSucceeded(SchedulerEventTracker tracker) {
        return Mono.defer(() -> {
            // 标记执行成功，清空 runId、租约和失败计数
            tracker.setStatus(ScheduleStatus.SUCCEEDED);
            tracker.setLastCompletedAt(Instant.now(clock));
            tracker.setRunId(null);
            tracker.setLeaseExpiresAt(null);
            // Success resets the counter that both failure and timeout increase.
            tracker.setFailureCount(0);
            tracker.setLastErrorMessage(null);
            return writeState(tracker);
        });
    }

    // 处理器抛错时回写失败态，并追加 failureCount。
    private Mono<SchedulerEventTracker> markFailed(SchedulerEventTracker tracker, Throwable error) {
        return Mono.defer(() -> {
            // 标记执行失败，增加失败计数，记录错误信息
            tracker.setStatus(ScheduleStatus.FAILED);
            tracker.setLastFailedAt(Instant.now(clock));
            tracker.setRunId(null);
            tracker.setLeaseExpiresAt(null);
            // A null count counts as zero, so null becomes 1 and 2 becomes 3.
            tracker.setFailureCount(tracker.getFailureCount() == null ? 1 : tracker.getFailureCount() + 1);
            tracker.setLastErrorMessage(error.getMessage());
            return writeState(tracker);
        });
    }

    // 超时统一落为 TIMEOUT，而不是普通业务失败。
    private Mono<SchedulerEventTracker> markTimeout(SchedulerEventTracker tracker) {
        return Mono.defer(() -> {
            // 标记执行超时，增加失败计数，记录超时错误信息
            tracker.setStatus(ScheduleStatus.TIMEOUT);
            tracker.setLastFailedAt(Instant.now(clock));
            tracker.setRunId(null);
            tracker.setLeaseExpiresAt(null);
            tracker.setFailureCount(tracker.getFailureCount() == null ? 1 : tracker.getFailureCount() + 1);
            tracker.setLastErrorMessage("任务执行超时");
            return writeState(tracker);
        });
    }

    // 统一状态回写入口；写入器返回 null 或空时沿用当前追踪器。
    private Mono<SchedulerEventTracker> writeState(SchedulerEventTracker tracker) {
        // The defer calls the writer only at subscription, so the setters in the calling mark step
        // have already run.
        return Mono.defer(() -> {
            Mono<SchedulerEventTracker> result = stateWriter.apply(tracker);
            if (result == null) {
                return Mono.just(tracker);
            }
            return result.switchIfEmpty(Mono.just(tracker));
        });
    }
}
