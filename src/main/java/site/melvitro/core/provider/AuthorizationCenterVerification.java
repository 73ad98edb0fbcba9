/*
 * Immutable snapshot of one verification, built either from a validator result or as a fixed
 * skipped result, each stamped with the current time.
 */
package site.melvitro.core.provider;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

/**
 * 最近一次显式核对的展示结果，用于管理端展示。
 *
 * @param outcome        校验结论；为空表示本次操作跳过了远端核对
 * @param failureCode    校验失败分类；通过或跳过时为空
 * @param message        面向管理端展示的结果说明
 * @param suggestion     可行动建议
 * @param checkedAt      完成或跳过校验的时间
 */
public record AuthorizationCenterVerification(
        @Schema(description = "校验结论；为空表示跳过远端核对", nullable = true)
        ProviderRegistrationValidator.Outcome outcome,
        @Schema(description = "校验失败分类；通过或跳过时为空", nullable = true)
        ProviderRegistrationValidator.FailureCode failureCode,
        String message,
        @Schema(description = "可行动建议", nullable = true)
        String suggestion,
        Instant checkedAt) {

    /**
     * Copies the outcome, failure code, message and suggestion straight from the result; checkedAt
     * is when this snapshot is created.
     */
    static AuthorizationCenterVerification from(ProviderRegistrationValidator.ValidationResult result) {
        return new AuthorizationCenterVerification(result.outcome(), result.failureCode(),
                result.message(), result.suggestion(), Instant.now());
    }

    /**
     * Outcome and failureCode are both null here, which is how a skipped remote check is told
     * apart from one that ran.
     */
    static AuthorizationCenterVerification skipped() {
        return new AuthorizationCenterVerification(null, null,
                "登记时跳过了远端核对，仅完成本地格式校验",
                "远端核对方可确认该中心身份与地址；建议网络可达后重新执行校验",
                Instant.now());
    }
}
