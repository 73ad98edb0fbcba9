/*
 * Mutable Lombok data holder for one marketplace order: its status, chosen price strategy, exact
 * BigDecimal amount and payment links.
 */
package site.melvitro.core.store.model;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class MarketplaceOrder {

    private String id;
    private MarketplaceOrderStatus status;
    private String priceStrategy;
    private BigDecimal price;
    private String payUrl;
    private String qrCodeDataUrl;
    private String expireTime;
    private String productKey;
    private String paymentId;
}
