package site.melvitro.core.schedule;

import java.time.Instant;

/**
 * 定时任务执行上下文。
 */
public record ScheduleExecutionContext(
    ScheduleId scheduleId,
    String runId,
    Instant scheduledAt,
    Instant startedAt
) {
}
