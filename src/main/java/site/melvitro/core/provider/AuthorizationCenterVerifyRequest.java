package site.melvitro.core.provider;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 显式核对授权中心时的控制参数。
 *
 * @param allowWeakVerification 中心未实现 Provider Manifest 时是否允许弱校验通过
 */
public record AuthorizationCenterVerifyRequest(
        @Schema(description = "中心未实现 Provider Manifest 时是否允许弱校验通过；缺省为 false", nullable = true)
        Boolean allowWeakVerification) {
}
