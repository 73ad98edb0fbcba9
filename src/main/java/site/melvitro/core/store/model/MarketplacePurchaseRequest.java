/*
 * Request body to buy a marketplace product; Jackson leaves null fields out when it serializes
 * this record.
 */
package site.melvitro.core.store.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record MarketplacePurchaseRequest(
        String productKey,
        String priceStrategy,
        String paymentChannel,
        String paymentType,
        @Schema(description = "可选授权中心 providerId；为空时按商品归属解析",
                requiredMode = Schema.RequiredMode.NOT_REQUIRED)
        String providerId) {

    public MarketplacePurchaseRequest {
        // A blank providerId is cleared, so "  p1 " becomes "p1", "  " becomes null, and the field
        // is then omitted from JSON.
        providerId = providerId == null || providerId.isBlank() ? null : providerId.trim();
    }

    /**
     * Four-argument form for callers that let the product's ownership decide the provider.
     */
    public MarketplacePurchaseRequest(
            String productKey,
            String priceStrategy,
            String paymentChannel,
            String paymentType) {
        this(productKey, priceStrategy, paymentChannel, paymentType, null);
    }
}
