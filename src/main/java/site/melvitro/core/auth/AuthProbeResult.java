/*
 * Immutable diagnosis of one probe, whose pass or fail answer comes from its outcome.
 */
package site.melvitro.core.auth;

/**
 * 一次授权链路探测的完整诊断结果。
 *
 * @param outcome    本地/链路定性结论
 * @param license    解析出的授权内容（可空）
 * @param providerId 选中的授权中心
 * @param detail     原始细节（可空）
 */
public record AuthProbeResult(AuthProbeOutcome outcome, AuthLicense license,
                              String providerId, String detail) {

    /**
     * Rejecting a null outcome keeps allowed() from throwing NullPointerException.
     */
    public AuthProbeResult {
        if (outcome == null) {
            throw new IllegalArgumentException("诊断结论不能为空");
        }
    }

    public boolean allowed() {
        return outcome.allowed();
    }
}
