package site.melvitro.core.store.model;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * One provider's payment-method snapshot.
 */
public record MarketplaceProviderPaymentMethods(
        String providerId,
        @Schema(description = "该中心支持的支付方式；不可用时为空", nullable = true)
        MarketplacePaymentMethods methods,
        @Schema(description = "该中心不可用时的原因摘要；正常时为空", nullable = true)
        String message) {}
