/*
 * Record describing one marketplace authorization in API responses. The Swagger annotations
 * document each field, and Jackson maps JSON properties by record component name.
 */
package site.melvitro.core.store.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Unknown JSON properties are skipped instead of failing deserialization, so extra fields in a
 * payload do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(description = "应用商店授权记录")
public record MarketplaceAuthorizationView(
        @Schema(description = "授权记录 ID")
        String authorizationId,

        @Schema(description = "产品唯一标识")
        String productKey,

        @Schema(description = "授权域名")
        String authDomain,

        @Schema(description = "关联的订单 ID")
        String orderId,

        @Schema(description = "授权状态：AUTHORIZED 有效，EXPIRED 已过期")
        MarketplaceAuthorizationStatus status,

        @Schema(description = "授权有效期")
        String expireTime,

        @Schema(description = "授权创建时间")
        String createTime,

        @Schema(description = "是否已在中心侧生成过授权证书")
        boolean licenseBound
) {
}
