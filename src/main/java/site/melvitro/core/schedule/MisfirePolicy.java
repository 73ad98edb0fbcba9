package site.melvitro.core.schedule;

/**
 * 错过执行点后的补偿策略。
 */
public enum MisfirePolicy {
    /** 不执行补偿。 */
    DO_NOTHING,
    /** 补偿执行一次。 */
    FIRE_ONCE,
    /** 按错过的执行点逐个补偿。 */
    CATCH_UP
}
