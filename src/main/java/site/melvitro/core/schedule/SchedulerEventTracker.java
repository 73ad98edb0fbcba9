/*
 * Persistent Halo extension that stores one schedule's settings alongside its run bookkeeping (run
 * ID, lease, timestamps, failure count, last error). from builds a fresh tracker out of a
 * ScheduleDefinition, and the resolved accessors read values back, with a fallback for the
 * timeout. Lombok @Data generates the accessors, and equality also compares the inherited
 * extension fields.
 */
package site.melvitro.core.schedule;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Duration;
import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "core.melvitro.site",
    version = "v1alpha1",
    kind = "SchedulerEventTracker",
    plural = "schedulerEventTrackers",
    singular = "schedulerEventTracker")
public class SchedulerEventTracker extends AbstractExtension {

    private static final String SCHEDULER_EVENT_TRACKER_EXTENSION_NAME = "schedulerEventTracker-";

    @Schema(description = "名称", requiredMode = REQUIRED)
    private String name;

    @Schema(description = "插件名称")
    private String pluginName;

    @Schema(description = "任务Key")
    private String taskKey;

    @Schema(description = "展示名称")
    private String displayName;

    @Schema(description = "是否运行", requiredMode = REQUIRED)
    private Boolean runEnabled;

    @Schema(description = "cron表达式", requiredMode = REQUIRED)
    private String cronExpression;

    @Schema(description = "时区")
    private String timezone;

    @Schema(description = "调度状态")
    private ScheduleStatus status;

    @Schema(description = "当前执行ID")
    private String runId;

    @Schema(description = "租约过期时间")
    private Instant leaseExpiresAt;

    @Schema(description = "最后开始执行时间")
    private Instant lastStartedAt;

    @Schema(description = "最后完成时间")
    private Instant lastCompletedAt;

    @Schema(description = "最后失败时间")
    private Instant lastFailedAt;

    @Schema(description = "最后调度时间")
    private Instant lastScheduledTimestamp;

    @Schema(description = "下次调度时间")
    private Instant nextSchedulingTimestamp;

    @Schema(description = "失败次数")
    private Integer failureCount;

    @Schema(description = "最后错误信息")
    private String lastErrorMessage;

    @Schema(description = "错过触发策略")
    private MisfirePolicy misfirePolicy;

    @Schema(description = "并发策略")
    private ConcurrencyPolicy concurrencyPolicy;

    @Schema(description = "超时时间（秒）")
    private Long timeoutSeconds;

    /**
     * Copies identity, cron, zone, policies and the enabled flag out of the definition; the name
     * is the schedule ID's value, so it matches the definition's identity.
     */
    public static SchedulerEventTracker from(ScheduleDefinition definition) {
        SchedulerEventTracker tracker = new SchedulerEventTracker();
        tracker.setName(definition.scheduleId().value());
        tracker.setPluginName(definition.scheduleId().pluginName());
        tracker.setTaskKey(definition.scheduleId().taskKey());
        tracker.setDisplayName(definition.displayName());
        tracker.setRunEnabled(definition.enabled());
        tracker.setCronExpression(definition.cronExpression());
        tracker.setTimezone(definition.zoneId().getId());
        // A new tracker starts PENDING with zero failures, while runId, the lease and every
        // timestamp are left null until a run sets them.
        tracker.setStatus(ScheduleStatus.PENDING);
        tracker.setFailureCount(0);
        tracker.setMisfirePolicy(definition.misfirePolicy());
        tracker.setConcurrencyPolicy(definition.concurrencyPolicy());
        // Clamped to at least one second: a 500 ms timeout gives toSeconds of 0 and is stored as
        // 1, so it is never replaced by the default later.
        tracker.setTimeoutSeconds(Math.max(1L, definition.timeout().toSeconds()));
        return tracker;
    }

    /**
     * Returns the stored expression as is, without parsing or validating it.
     */
    public String resolvedCronExpression() {
        return cronExpression;
    }

    public Duration resolvedTimeout() {
        // A null or non-positive value, for example 0, falls back to
        // ScheduleDefinition.DEFAULT_TIMEOUT, while 30 gives a 30-second Duration.
        if (timeoutSeconds == null || timeoutSeconds <= 0L) {
            return ScheduleDefinition.DEFAULT_TIMEOUT;
        }
        return Duration.ofSeconds(timeoutSeconds);
    }
}
