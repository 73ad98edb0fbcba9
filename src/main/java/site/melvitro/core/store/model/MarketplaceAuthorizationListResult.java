/*
 * Authorization records and quota counts for one product; unknown JSON fields are ignored during
 * deserialization.
 */
package site.melvitro.core.store.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(description = "应用商店授权清单与授权名额")
public record MarketplaceAuthorizationListResult(
    @Schema(description = "产品唯一标识") String productKey,
    @Schema(description = "当前账号在该产品下的授权记录") List<MarketplaceAuthorizationView> items,
    @Schema(description = "单个订单允许的授权数量") int authCountLimit,
    @Schema(description = "当前账号的有效订单数量") int validOrderCount,
    @Schema(description = "已占用的授权数量") int usedCount,
    @Schema(description = "剩余可授权数量") int remainingCount
) {
    /**
     * Replaces a null items component with an empty list, so callers never need a null check; the
     * stored component itself can still be null.
     */
    public List<MarketplaceAuthorizationView> items() {
        return items == null ? List.of() : items;
    }

    /**
     * Builds a result for the given product with no records and every count at zero.
     */
    public static MarketplaceAuthorizationListResult unavailable(String productKey) {
        return new MarketplaceAuthorizationListResult(
            productKey,
            List.of(),
            0,
            0,
            0,
            0
        );
    }
}
