package site.melvitro.core.provider;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 授权中心的绑定状态：是否已保存 PAT，以及是否为默认中心。
 */
public record AuthorizationCenterBinding(
        @Schema(description = "是否已保存该中心的 PAT") boolean bound,
        @Schema(description = "是否为商品归属兜底的默认中心") boolean isDefault) {
}
