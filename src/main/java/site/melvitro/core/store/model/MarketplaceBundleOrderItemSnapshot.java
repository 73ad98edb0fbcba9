/*
 * Mutable snapshot of one child item of a bundle order, with accessors from Lombok @Data. The
 * strategies and the expiry time are held as plain strings.
 */
package site.melvitro.core.store.model;

import lombok.Data;

/**
 * 方案子项订单快照。
 */
@Data
public class MarketplaceBundleOrderItemSnapshot {

    private int sequence;

    private String productKey;

    private String productName;

    private MarketplaceApplicationType applicationType;

    private String childOrderId;

    private String durationStrategy;

    private String priceStrategy;

    private String expireTime;
}
