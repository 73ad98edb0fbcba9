/*
 * Pairs a synced order with its product; the fulfillment plan is optional, and the two-argument
 * constructor leaves it null.
 */
package site.melvitro.core.store.model;

public record MarketplacePaymentSyncResult(
        MarketplaceOrder order,
        MarketplaceProduct product,
        MarketplaceFulfillmentPlan fulfillmentPlan) {

    public MarketplacePaymentSyncResult(MarketplaceOrder order, MarketplaceProduct product) {
        this(order, product, null);
    }
}
