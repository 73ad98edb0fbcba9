/*
 * Enum of the fulfillment states a bundle order can be in.
 */
package site.melvitro.core.store.model;

public enum MarketplaceBundleFulfillmentStatus {
    WAITING_PAYMENT,
    PROVISIONING,
    READY,
    PARTIAL_FAILED
}
