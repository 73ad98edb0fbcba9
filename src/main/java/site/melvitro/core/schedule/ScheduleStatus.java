/*
 * Run outcomes stored on the tracker; trigger itself sets SKIPPED.
 */
package site.melvitro.core.schedule;

/**
 * 定时任务运行状态。
 */
public enum ScheduleStatus {
    PENDING,
    RUNNING,
    SUCCEEDED,
    FAILED,
    SKIPPED,
    TIMEOUT,
    MISFIRED
}
