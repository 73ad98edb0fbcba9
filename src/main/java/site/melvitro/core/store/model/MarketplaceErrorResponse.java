/*
 * Error payload record that pairs a MarketplaceErrorCode with the same fields, in the same order,
 * as MarketplaceErrorDetails.
 */
package site.melvitro.core.store.model;

import site.melvitro.core.store.client.MarketplaceErrorCode;

public record MarketplaceErrorResponse(
        MarketplaceErrorCode code,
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
