package site.melvitro.core.schedule;

/**
 * 定时任务并发策略。
 */
public enum ConcurrencyPolicy {
    /**
     * 单次执行结束前禁止重叠执行。
     */
    FORBID,

    /**
     * 允许重叠执行。
     */
    ALLOW
}
