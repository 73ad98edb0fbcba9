/*
 * Status values a remote center reports for this site's authorization of a product.
 */
package site.melvitro.core.store.model;

public enum MarketplaceAuthorizationStatus {
    AVAILABLE,
    AUTHORIZED,
    ALREADY_AUTHORIZED,
    NOT_OWNED,
    LIMIT_REACHED,
    EXPIRED
}
