/*
 * Mutable bean for one plan entry that ties a child order and its product to an entitlement status
 * and error details.
 */
package site.melvitro.core.store.model;

import lombok.Data;

@Data
public class MarketplaceFulfillmentPlanItem {

    private int sequence;

    private String childOrderId;

    private MarketplaceEntitlementStatus entitlementStatus;

    private String errorSummary;

    private String errorCode;

    /**
     * Boxed Boolean, so null is possible alongside true and false.
     */
    private Boolean retryable;

    private MarketplaceProduct product;
}
