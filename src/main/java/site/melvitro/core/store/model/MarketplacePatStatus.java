/*
 * Binding state of a personal access token with the marketplace.
 */
package site.melvitro.core.store.model;

public enum MarketplacePatStatus {
    NOT_BOUND,
    VALID,
    INVALID,
    UNAVAILABLE
}
