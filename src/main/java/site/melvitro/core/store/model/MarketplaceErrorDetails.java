/*
 * Record with the descriptive parts of a marketplace error. remoteStatus is a boxed Integer, so it
 * can be null.
 */
package site.melvitro.core.store.model;

public record MarketplaceErrorDetails(
        String title,
        String message,
        String detail,
        String suggestion,
        Integer remoteStatus,
        String productKey,
        String authDomain,
        MarketplaceAuthorization authorization
) {
}
