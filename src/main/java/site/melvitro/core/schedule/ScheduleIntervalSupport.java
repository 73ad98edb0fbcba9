/*
 * Turns an optional minutes setting into a Duration, falling back to the default when the value is
 * absent or below the minimum.
 */
package site.melvitro.core.schedule;

import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

/**
 * 定时任务间隔配置解析工具。
 */
@Slf4j
public final class ScheduleIntervalSupport {

    private ScheduleIntervalSupport() {
    }

    /**
     * 解析间隔分钟配置，非法配置回退到默认间隔。
     *
     * @param configuredMinutes 用户配置的间隔分钟数，为空时使用默认间隔
     * @param defaultInterval 默认间隔
     * @param minMinutes 最小允许间隔分钟数
     * @param label 日志中展示的配置名称
     * @return 解析后的时间间隔
     */
    public static Duration resolveMinutes(
        Integer configuredMinutes,
        Duration defaultInterval,
        int minMinutes,
        String label
    ) {
        if (configuredMinutes == null) {
            return defaultInterval;
        }
        // Example: with minMinutes 5, a setting of 3 logs a warning and returns the default, while
        // 5 yields five minutes; there is no upper bound.
        if (configuredMinutes < minMinutes) {
            log.warn("{}配置无效: {}，将回退到默认值 {} 分钟",
                label, configuredMinutes, defaultInterval.toMinutes());
            return defaultInterval;
        }
        return Duration.ofMinutes(configuredMinutes);
    }
}
