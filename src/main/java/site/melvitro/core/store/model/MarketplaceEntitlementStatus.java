/*
 * Enum of the states an entitlement can take for a fulfillment plan item.
 */
package site.melvitro.core.store.model;

public enum MarketplaceEntitlementStatus {
    PENDING,
    ORDER_READY,
    FAILED
}
