/*
 * Purchase status of an item for the current user, from free through pending payment to owned.
 */
package site.melvitro.core.store.model;

public enum MarketplacePurchaseState {
    FREE,
    NOT_PURCHASED,
    PENDING_PAYMENT,
    PURCHASE_MORE,
    OWNED
}
