/*
 * Contract for installing or updating marketplace plugins and themes, making sure a plugin runs,
 * and checking product authorization.
 */
package site.melvitro.core.store;

import reactor.core.publisher.Mono;

import site.melvitro.core.store.model.MarketplaceProduct;

public interface MarketplaceApplicationOperator {

    Mono<Void> installOrUpdate(MarketplaceProduct product);

    Mono<Void> ensurePluginStarted(String productKey);

    Mono<Boolean> verifyAuthorization(String productKey, String version);
}
