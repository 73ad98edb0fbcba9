/*
 * Immutable description of one cron task, created through the builder, which validates the cron
 * text and timeout and fills in defaults. The builder starts with enabled true, the default zone,
 * FIRE_ONCE, FORBID and a five-minute timeout. build replaces any null zone or policy with those
 * same defaults.
 */
package site.melvitro.core.schedule;

import cn.hutool.core.util.StrUtil;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.ZoneId;

import org.springframework.scheduling.support.CronExpression;

/**
 * 插件定时任务定义。
 */
public record ScheduleDefinition(
    ScheduleId scheduleId,
    String displayName,
    boolean enabled,
    String cronExpression,
    ZoneId zoneId,
    MisfirePolicy misfirePolicy,
    ConcurrencyPolicy concurrencyPolicy,
    Duration timeout
) {

    /**
     * Used both as the builder's starting zone and as the replacement when zoneId was set to null.
     */
    public static final ZoneId DEFAULT_ZONE_ID = ZoneId.of("Asia/Shanghai");
    public static final Duration DEFAULT_TIMEOUT = Duration.ofMinutes(5);

    public static Builder builder(String pluginName, String taskKey) {
        return new Builder(pluginName, taskKey);
    }

    /**
     * 定时任务定义构建器。
     */
    public static class Builder {
        private final String pluginName;
        private final String taskKey;
        private String displayName;
        private boolean enabled = true;
        private String cronExpression;
        private ZoneId zoneId = DEFAULT_ZONE_ID;
        private MisfirePolicy misfirePolicy = MisfirePolicy.FIRE_ONCE;
        private ConcurrencyPolicy concurrencyPolicy = ConcurrencyPolicy.FORBID;
        private Duration timeout = DEFAULT_TIMEOUT;

        private Builder(String pluginName, String taskKey) {
            this.pluginName = pluginName;
            this.taskKey = taskKey;
        }

        public Builder displayName(String displayName) { this.displayName = displayName; return this; }
        public Builder enabled(boolean enabled) { this.enabled = enabled; return this; }
        public Builder cronExpression(String cronExpression) { this.cronExpression = cronExpression; return this; }
        /**
         * Unlike timezone, this accepts null; build later swaps a null for the default zone.
         */
        public Builder zoneId(ZoneId zoneId) { this.zoneId = zoneId; return this; }
        /**
         * A DateTimeException from an unknown or malformed id becomes IllegalArgumentException,
         * matching the errors thrown by build.
         */
        public Builder timezone(String timezone) {
            try {
                this.zoneId = ZoneId.of(timezone);
            } catch (DateTimeException e) {
                throw new IllegalArgumentException("无效的时区ID: " + timezone, e);
            }
            return this;
        }
        public Builder misfirePolicy(MisfirePolicy misfirePolicy) { this.misfirePolicy = misfirePolicy; return this; }
        public Builder concurrencyPolicy(ConcurrencyPolicy concurrencyPolicy) { this.concurrencyPolicy = concurrencyPolicy; return this; }
        public Builder timeout(Duration timeout) { this.timeout = timeout; return this; }

        /**
         * 构建定时任务定义，并校验Cron表达式与超时时间。
         */
        public ScheduleDefinition build() {
            // Checks run in order: blank cron, then cron syntax, then timeout; the first failure
            // is thrown.
            if (StrUtil.isBlank(cronExpression)) {
                throw new IllegalArgumentException("Cron表达式不能为空");
            }
            // Syntax follows Spring CronExpression, so a five-field Unix-style cron is rejected
            // because Spring expects six fields.
            if (!CronExpression.isValidExpression(cronExpression)) {
                throw new IllegalArgumentException("Cron表达式无效: " + cronExpression);
            }
            // Timeout must be strictly positive: null, Duration.ZERO or a negative value all fail.
            if (timeout == null || timeout.isZero() || timeout.isNegative()) {
                throw new IllegalArgumentException("任务超时时间必须大于0");
            }
            // The id is built here, so an invalid pluginName or taskKey surfaces from build; a
            // blank displayName falls back to taskKey.
            return new ScheduleDefinition(
                ScheduleId.of(pluginName, taskKey),
                StrUtil.blankToDefault(displayName, taskKey),
                enabled,
                cronExpression,
                zoneId == null ? DEFAULT_ZONE_ID : zoneId,
                misfirePolicy == null ? MisfirePolicy.FIRE_ONCE : misfirePolicy,
                concurrencyPolicy == null ? ConcurrencyPolicy.FORBID : concurrencyPolicy,
                timeout
            );
        }
    }
}
