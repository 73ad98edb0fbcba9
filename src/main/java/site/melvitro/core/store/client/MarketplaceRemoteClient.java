/*
 * Contract for calling a remote authorization center, with every result returned as a Reactor
 * Mono. Most operations pair an abstract provider-less form with a default provider-aware overload
 * that drops providerId and delegates. An implementation bound to one center therefore works
 * unchanged, while a multi-provider one overrides the overloads. Operations with no provider-less
 * form default to a Mono that errors with UnsupportedOperationException.
 */
package site.melvitro.core.store.client;

import java.util.List;

import reactor.core.publisher.Mono;

import site.melvitro.core.store.model.MarketplaceAccount;
import site.melvitro.core.store.model.MarketplaceAuthorization;
import site.melvitro.core.store.model.MarketplaceAuthorizationListResult;
import site.melvitro.core.store.model.MarketplaceCategory;
import site.melvitro.core.store.model.MarketplaceFulfillmentPlan;
import site.melvitro.core.store.model.MarketplaceOrder;
import site.melvitro.core.store.model.MarketplacePage;
import site.melvitro.core.store.model.MarketplacePaymentMethods;
import site.melvitro.core.store.model.MarketplaceProduct;
import site.melvitro.core.store.model.MarketplacePurchaseRequest;
import site.melvitro.core.store.model.MarketplaceQuery;

public interface MarketplaceRemoteClient {

    /**
     * Provider id of the default center; the default methods of this interface never read it.
     */
    String DEFAULT_PROVIDER = "site.melvitro.auth";

    Mono<MarketplaceAccount> getCurrentAccount();

    /**
     * Nothing is thrown by the call itself; the UnsupportedOperationException reaches subscribers
     * as an error signal.
     */
    default Mono<MarketplaceAccount> verifyAccount(String providerId, String token) {
        return Mono.error(new UnsupportedOperationException("当前远程客户端不支持 provider PAT 验证"));
    }

    /**
     * Ignores providerId, so every provider reports the same account unless an implementation
     * overrides this.
     */
    default Mono<MarketplaceAccount> getCurrentAccount(String providerId) {
        return getCurrentAccount();
    }

    /**
     * Passes a null orderId, so the authorization request is not tied to any order.
     */
    default Mono<MarketplaceAuthorization> authorizeCurrentSite(String productKey, String authDomain) {
        return authorizeCurrentSite(productKey, authDomain, null);
    }

    Mono<MarketplaceAuthorization> authorizeCurrentSite(String productKey, String authDomain, String orderId);

    /**
     * providerId comes first and is dropped. A call with three strings therefore binds to the
     * (productKey, authDomain, orderId) overload, not to this one.
     */
    default Mono<MarketplaceAuthorization> authorizeCurrentSite(String providerId, String productKey,
                                                                String authDomain, String orderId) {
        return authorizeCurrentSite(productKey, authDomain, orderId);
    }

    Mono<MarketplaceAuthorization> findCurrentSiteAuthorization(String productKey, String authDomain);

    /**
     * Drops providerId like the other default overloads.
     */
    default Mono<MarketplaceAuthorization> findCurrentSiteAuthorization(String providerId, String productKey,
                                                                        String authDomain) {
        return findCurrentSiteAuthorization(productKey, authDomain);
    }

    /**
     * There is no provider-less fallback for this method or the two mutation methods below. Unless
     * an implementation overrides them, subscribers receive UnsupportedOperationException.
     */
    default Mono<MarketplaceAuthorizationListResult> listAuthorizations(String providerId, String productKey) {
        return Mono.error(new UnsupportedOperationException("当前远程客户端不支持授权清单查询"));
    }

    /**
     * Returns the refreshed list and quota for the product, not only the changed record.
     */
    default Mono<MarketplaceAuthorizationListResult> changeAuthorizationDomain(
        String providerId,
        String productKey,
        String authorizationId,
        String authDomain
    ) {
        return Mono.error(new UnsupportedOperationException("当前远程客户端不支持修改授权域名"));
    }

    default Mono<MarketplaceAuthorizationListResult> deleteAuthorization(
        String providerId,
        String productKey,
        String authorizationId
    ) {
        return Mono.error(new UnsupportedOperationException("当前远程客户端不支持删除授权记录"));
    }

    Mono<MarketplacePage<MarketplaceProduct>> listProducts(MarketplaceQuery query);

    default Mono<MarketplacePage<MarketplaceProduct>> listProducts(String providerId,
                                                                   MarketplaceQuery query) {
        return listProducts(query);
    }

    Mono<List<MarketplaceCategory>> listCategories();

    default Mono<List<MarketplaceCategory>> listCategories(String providerId) {
        return listCategories();
    }

    Mono<MarketplaceProduct> getProduct(String productKey);

    default Mono<MarketplaceProduct> getProduct(String providerId, String productKey) {
        return getProduct(productKey);
    }

    Mono<MarketplacePaymentMethods> getPaymentMethods();

    default Mono<MarketplacePaymentMethods> getPaymentMethods(String providerId) {
        return getPaymentMethods();
    }

    Mono<MarketplaceOrder> purchase(MarketplacePurchaseRequest request);

    default Mono<MarketplaceOrder> purchase(String providerId, MarketplacePurchaseRequest request) {
        return purchase(request);
    }

    Mono<MarketplaceOrder> syncPayment(String orderId);

    default Mono<MarketplaceOrder> syncPayment(String providerId, String orderId) {
        return syncPayment(orderId);
    }

    Mono<MarketplaceFulfillmentPlan> getFulfillmentPlan(String parentOrderId);

    default Mono<MarketplaceFulfillmentPlan> getFulfillmentPlan(String providerId, String parentOrderId) {
        return getFulfillmentPlan(parentOrderId);
    }

    /**
     * Hook with an empty default, so a call has no effect unless an implementation overrides it.
     */
    default void invalidateProvider(String providerId) {
        // 默认不做任何事，由具体实现按需覆盖。
    }
}
