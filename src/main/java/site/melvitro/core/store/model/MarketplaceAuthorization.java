/*
 * One authorization result for a product and domain; expireTime is kept as an unparsed string.
 */
package site.melvitro.core.store.model;

public record MarketplaceAuthorization(
    String productKey,
    String authDomain,
    MarketplaceAuthorizationStatus status,
    String authorizationId,
    String orderId,
    String expireTime
) {}
