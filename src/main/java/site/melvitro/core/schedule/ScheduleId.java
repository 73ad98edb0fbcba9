/*
 * Builds and validates task ids; value joins pluginName and taskKey with a colon.
 */
package site.melvitro.core.schedule;

import cn.hutool.core.util.StrUtil;

import java.util.regex.Pattern;

/**
 * 定时任务唯一标识，稳定格式为 {@code pluginName:taskKey}。
 */
public record ScheduleId(String pluginName, String taskKey, String value) {

    /**
     * One or more lowercase-alphanumeric groups joined by single hyphens: report-sync passes,
     * while Report, -a, a--b and a_b fail.
     */
    private static final Pattern TASK_KEY_PATTERN = Pattern.compile("^[a-z0-9]+(?:-[a-z0-9]+)*$");

    public static ScheduleId of(String pluginName, String taskKey) {
        if (StrUtil.isBlank(pluginName)) {
            throw new IllegalArgumentException("插件名称不能为空");
        }
        if (StrUtil.isBlank(taskKey)) {
            throw new IllegalArgumentException("任务Key不能为空");
        }
        if (!TASK_KEY_PATTERN.matcher(taskKey).matches()) {
            throw new IllegalArgumentException("任务Key只能包含小写字母、数字和短横线");
        }
        // pluginName is only checked for blankness, so its characters are not restricted.
        return new ScheduleId(pluginName, taskKey, pluginName + ":" + taskKey);
    }
}
