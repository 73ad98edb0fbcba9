package site.melvitro.core.provider;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 授权中心管理 API 的统一错误体。
 */
public record AuthorizationCenterErrorResponse(
    AuthorizationCenterException.Code code,
    String title,
    String message,
    @Schema(description = "可行动建议", nullable = true) String suggestion
) {
}
