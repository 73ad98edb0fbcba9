/*
 * Talks to a remote authorization center over HTTP. It covers account lookup, site authorization,
 * the product catalogue, purchases and order follow-up, and every call is scoped to a provider id.
 * Each public operation first resolves the provider into a ProviderTransport, which pairs the
 * provider with a WebClient. The request is then run through withToken, withOptionalToken or
 * publicRequest, which attach the stored bearer token or go anonymous, put a fifteen-second limit
 * on the whole chain and pass failures through normalizeError. The exchange methods and
 * statusException turn non-2xx replies into MarketplaceException, so errors leaving these wrappers
 * are always that type. One WebClient per provider is cached in providerClients and rebuilt when
 * that provider's base URL changes.
 */
package site.melvitro.core.store.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.json.JsonMapper;

import io.netty.channel.ChannelOption;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.Exceptions;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.netty.http.client.HttpClient;

import run.halo.app.extension.ExtensionClient;

import site.melvitro.core.provider.AuthorizationProvider;
import site.melvitro.core.provider.AuthorizationProviderResolver;
import site.melvitro.core.provider.BuiltinAuthorizationProvider;
import site.melvitro.core.provider.DefaultAuthorizationProviderResolver;
import site.melvitro.core.provider.ProviderId;
import site.melvitro.core.provider.UnknownAuthorizationProviderException;
import site.melvitro.core.store.model.MarketplaceAccount;
import site.melvitro.core.store.model.MarketplaceApplicationType;
import site.melvitro.core.store.model.MarketplaceAuthorization;
import site.melvitro.core.store.model.MarketplaceAuthorizationListResult;
import site.melvitro.core.store.model.MarketplaceAuthorizationStatus;
import site.melvitro.core.store.model.MarketplaceCategory;
import site.melvitro.core.store.model.MarketplaceErrorDetails;
import site.melvitro.core.store.model.MarketplaceFulfillmentPlan;
import site.melvitro.core.store.model.MarketplaceOrder;
import site.melvitro.core.store.model.MarketplacePage;
import site.melvitro.core.store.model.MarketplacePaymentMethods;
import site.melvitro.core.store.model.MarketplaceProduct;
import site.melvitro.core.store.model.MarketplacePurchaseRequest;
import site.melvitro.core.store.model.MarketplaceQuery;
import site.melvitro.core.token.TokenManager;

@Component
public class DefaultMarketplaceRemoteClient implements MarketplaceRemoteClient {

    /**
     * Prefix for the payment-method, purchase and order-sync endpoints. It is appended to the
     * WebClient base URL, so the provider's apiBaseUrl must not already contain it.
     */
    private static final String UC_API = "/apis/uc.product.melvitro.site/v1alpha1";
    /**
     * Prefix for catalogue, authorization and fulfillment-plan endpoints.
     */
    private static final String PUBLIC_API = "/apis/public.product.melvitro.site/v1alpha1";
    /**
     * Used only to parse bodies that exchange returns as raw strings: error bodies and the
     * authorization check reply. Typed responses go through WebClient's own codecs.
     */
    private static final JsonMapper JSON_MAPPER = JsonMapper.builder().build();
    /**
     * This one value is applied twice: as the Netty per-response timeout in createWebClient, and
     * as a Reactor timeout over the whole chain, which includes token lookup and any anonymous
     * retry.
     */
    private static final Duration RESPONSE_TIMEOUT = Duration.ofSeconds(15);
    private static final int CONNECT_TIMEOUT_MILLIS = 5000;
    /**
     * A candidate error message longer than this, measured after whitespace is collapsed, is
     * skipped in favour of the next field.
     */
    private static final int MAX_STRUCTURED_ERROR_MESSAGE_LENGTH = 200;
    /**
     * Fields are tried in this order and the first acceptable text wins, so "detail" beats
     * "message" when both are present.
     */
    private static final List<String> STRUCTURED_ERROR_MESSAGE_FIELDS =
            List.of("detail", "message", "reason", "error", "title");
    /**
     * Sent only on authorization, catalogue, product, purchase and fulfillment-plan requests.
     * Account, category, payment-method and sync-payment requests go without it.
     */
    public static final String CAPABILITIES_HEADER = "X-Melvitro-Marketplace-Capabilities";
    public static final String BUNDLE_V1_CAPABILITY = "bundle-v1";
    public static final String BUNDLE_V2_CAPABILITY = "bundle-v2";
    /**
     * Resolves to "bundle-v2, bundle-v1", with the newer capability listed first.
     */
    public static final String MARKETPLACE_CAPABILITIES =
            BUNDLE_V2_CAPABILITY + ", " + BUNDLE_V1_CAPABILITY;

    private final TokenManager tokenManager;
    private final AuthorizationProviderResolver providerResolver;
    private final WebClient webClient;
    /**
     * When true, the injected webClient serves every provider and the provider's apiBaseUrl never
     * picks the host. When false, clientFor builds a client per provider.
     */
    private final boolean sharedWebClient;
    /**
     * Keyed by provider id. Entries are replaced when the base URL changes, and dropped only by
     * invalidateProvider.
     */
    private final ConcurrentMap<String, CachedProviderClient> providerClients =
            new ConcurrentHashMap<>();

    /**
     * The resolved provider paired with the client to use for it. The provider is still needed
     * after the request for its id (token lookup) and its apiBaseUrl (avatar resolution).
     */
    private record ProviderTransport(AuthorizationProvider provider, WebClient client) {
    }

    /**
     * Keeps the base URL the client was built with, so clientFor can tell when a cached client has
     * gone stale.
     */
    private record CachedProviderClient(WebClient client, URI baseUrl) {
    }

    /**
     * Ignores every provider id and product key and always yields the built-in default provider.
     * Used by the constructor that takes only a TokenManager and a WebClient.
     */
    private static final class LegacyProviderResolver
            implements AuthorizationProviderResolver {

        private static final AuthorizationProvider PROVIDER =
                BuiltinAuthorizationProvider.DEFAULT;

        @Override
        public Mono<AuthorizationProvider> resolve(String providerId) {
            return Mono.just(PROVIDER);
        }

        @Override
        public Mono<AuthorizationProvider> resolveForProduct(String productKey) {
            return Mono.just(PROVIDER);
        }

        @Override
        public Mono<List<AuthorizationProvider>> list() {
            return Mono.just(List.of(PROVIDER));
        }
    }

    /**
     * Runs in non-shared mode, so providerClient gets clients from clientFor, built from each
     * provider's apiBaseUrl.
     */
    @Autowired
    public DefaultMarketplaceRemoteClient(TokenManager tokenManager,
            AuthorizationProviderResolver providerResolver) {
        this(tokenManager, providerResolver, createWebClient(), false);
    }

    /**
     * Builds the default resolver over the given extension client; clients are again built per
     * provider.
     */
    public DefaultMarketplaceRemoteClient(TokenManager tokenManager,
            ExtensionClient extensionClient) {
        this(tokenManager, new DefaultAuthorizationProviderResolver(extensionClient),
                createWebClient(), false);
    }

    /**
     * Shared mode with the legacy resolver: every call goes to the given client as the built-in
     * default provider, whatever provider id is passed.
     */
    public DefaultMarketplaceRemoteClient(TokenManager tokenManager, WebClient webClient) {
        this(tokenManager, new LegacyProviderResolver(), webClient, true);
    }

    /**
     * Shared mode: the resolver still decides which provider's token is used, but every request
     * goes through the given client.
     */
    public DefaultMarketplaceRemoteClient(TokenManager tokenManager,
            AuthorizationProviderResolver providerResolver,
            WebClient webClient) {
        this(tokenManager, providerResolver, webClient, true);
    }

    private DefaultMarketplaceRemoteClient(TokenManager tokenManager,
            AuthorizationProviderResolver providerResolver,
            WebClient webClient,
            boolean sharedWebClient) {
        this.tokenManager = tokenManager;
        this.providerResolver = providerResolver;
        this.webClient = webClient;
        this.sharedWebClient = sharedWebClient;
    }

    @Override
    @Deprecated
    public Mono<MarketplaceAccount> getCurrentAccount() {
        return getCurrentAccount(DEFAULT_PROVIDER);
    }

    /**
     * Checks a token passed in by the caller rather than one held by tokenManager. A null or blank
     * token fails with PAT_NOT_BOUND before the provider is resolved or any request is sent.
     * Because withToken is not used here, the timeout and normalizeError are applied directly.
     */
    @Override
    public Mono<MarketplaceAccount> verifyAccount(String providerId, String token) {
        if (token == null || token.isBlank()) {
            return Mono.error(new MarketplaceException(
                    MarketplaceErrorCode.PAT_NOT_BOUND, "尚未提供授权中心 PAT"));
        }
        return providerClient(providerId)
                .flatMap(transport -> exchange(transport.client().get()
                        .uri("/apis/api.console.halo.run/v1alpha1/users/-")
                        .headers(headers -> headers.setBearerAuth(token)),
                        DetailedUserResponse.class)
                        .map(response -> toMarketplaceAccount(
                                response, transport.provider().apiBaseUrl())))
                .timeout(RESPONSE_TIMEOUT)
                .onErrorMap(this::normalizeError);
    }

    /**
     * Same console user endpoint as verifyAccount, but the token comes from tokenManager, so a
     * missing binding fails with PAT_NOT_BOUND.
     */
    @Override
    public Mono<MarketplaceAccount> getCurrentAccount(String providerId) {
        return providerClient(providerId)
                .flatMap(transport -> withToken(transport,
                        token -> exchange(transport.client().get()
                                .uri("/apis/api.console.halo.run/v1alpha1/users/-")
                                .headers(headers -> headers.setBearerAuth(token)),
                                DetailedUserResponse.class)
                                .map(response -> toMarketplaceAccount(
                                        response, transport.provider().apiBaseUrl()))));
    }

    @Override
    @Deprecated
    public Mono<MarketplaceAuthorization> authorizeCurrentSite(String productKey,
            String authDomain, String orderId) {
        return authorizeCurrentSite(DEFAULT_PROVIDER,
                productKey, authDomain, orderId);
    }

    /**
     * Sends productKey, authDomain and orderId as JSON and decodes the reply straight into
     * MarketplaceAuthorization.
     */
    @Override
    public Mono<MarketplaceAuthorization> authorizeCurrentSite(String providerId,
            String productKey, String authDomain, String orderId) {
        return providerClient(providerId)
                .flatMap(transport -> withToken(transport,
                        token -> exchange(withCapabilities(transport.client().post()
                                .uri(PUBLIC_API + "/marketplace/authorizations/current-site")
                                .headers(headers -> headers.setBearerAuth(token))
                                .contentType(MediaType.APPLICATION_JSON)
                                .bodyValue(new AuthorizationRequest(
                                        productKey, authDomain, orderId))),
                                MarketplaceAuthorization.class)));
    }

    @Override
    @Deprecated
    public Mono<MarketplaceAuthorization> findCurrentSiteAuthorization(String productKey,
            String authDomain) {
        return findCurrentSiteAuthorization(DEFAULT_PROVIDER,
                productKey, authDomain);
    }

    /**
     * The reply is read as a raw String because the endpoint may answer with a plain marker
     * instead of JSON. parseExistingAuthorization turns it into an empty Mono (no authorization)
     * or an ALREADY_AUTHORIZED result. orderId is always sent as null.
     */
    @Override
    public Mono<MarketplaceAuthorization> findCurrentSiteAuthorization(String providerId,
            String productKey, String authDomain) {
        return providerClient(providerId)
                .flatMap(transport -> withToken(transport,
                        token -> exchange(withCapabilities(transport.client().post()
                                .uri(PUBLIC_API + "/product-auth-info/check")
                                .headers(headers -> headers.setBearerAuth(token))
                                .contentType(MediaType.APPLICATION_JSON)
                                .bodyValue(new AuthorizationRequest(
                                        productKey, authDomain, null))),
                                String.class)
                                .flatMap(this::parseExistingAuthorization)));
    }

    /**
     * The authDomain filter in the request body is always null, so every authorization for the
     * product is listed.
     */
    @Override
    public Mono<MarketplaceAuthorizationListResult> listAuthorizations(String providerId,
            String productKey) {
        return providerClient(providerId)
                .flatMap(transport -> withToken(transport,
                token -> exchange(withCapabilities(transport.client().post()
                        .uri(PUBLIC_API + "/marketplace/authorizations/list")
                        .headers(headers -> headers.setBearerAuth(token))
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(new AuthorizationListRequest(productKey, null))),
                        MarketplaceAuthorizationListResult.class)));
    }

    /**
     * Like deleteAuthorization, the reply is the full updated list for the product, not just the
     * changed entry.
     */
    @Override
    public Mono<MarketplaceAuthorizationListResult> changeAuthorizationDomain(
            String providerId, String productKey,
            String authorizationId, String authDomain) {
        return providerClient(providerId)
                .flatMap(transport -> withToken(transport,
                token -> exchange(withCapabilities(transport.client().post()
                        .uri(PUBLIC_API + "/marketplace/authorizations/domain-change")
                        .headers(headers -> headers.setBearerAuth(token))
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(new AuthorizationDomainChangeRequest(
                                productKey, authorizationId, authDomain))),
                        MarketplaceAuthorizationListResult.class)));
    }

    @Override
    public Mono<MarketplaceAuthorizationListResult> deleteAuthorization(
            String providerId, String productKey, String authorizationId) {
        return providerClient(providerId)
                .flatMap(transport -> withToken(transport,
                token -> exchange(withCapabilities(transport.client().post()
                        .uri(PUBLIC_API + "/marketplace/authorizations/delete")
                        .headers(headers -> headers.setBearerAuth(token))
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(new AuthorizationDeleteRequest(productKey, authorizationId))),
                        MarketplaceAuthorizationListResult.class)));
    }

    @Override
    @Deprecated
    public Mono<MarketplacePage<MarketplaceProduct>> listProducts(MarketplaceQuery query) {
        return listProducts(DEFAULT_PROVIDER, query);
    }

    @Override
    public Mono<MarketplacePage<MarketplaceProduct>> listProducts(String providerId,
            MarketplaceQuery query) {
        // A null query is replaced by page 1 with a size of 12, so productListRequest can read
        // page and size without null checks.
        MarketplaceQuery safeQuery = query == null ? new MarketplaceQuery(1, 12, null, null) : query;
        // Tries the stored token first and falls back to the same request without Authorization.
        // Each product in the resulting page is stamped with the providerId exactly as the caller
        // passed it.
        return providerClient(providerId)
                .flatMap(transport -> withOptionalToken(transport,
                        token -> exchange(
                                withBearer(productListRequest(transport.client(), safeQuery), token),
                                new ParameterizedTypeReference<MarketplacePage<MarketplaceProduct>>() {
                                }),
                        () -> exchange(
                                productListRequest(transport.client(), safeQuery),
                                new ParameterizedTypeReference<MarketplacePage<MarketplaceProduct>>() {
                                })))
                .doOnNext(page -> markProvider(page, providerId));
    }

    @Override
    @Deprecated
    public Mono<List<MarketplaceCategory>> listCategories() {
        return listCategories(DEFAULT_PROVIDER);
    }

    @Override
    public Mono<List<MarketplaceCategory>> listCategories(String providerId) {
        // publicRequest never looks up or attaches a token, so categories load even when no PAT is
        // bound.
        return providerClient(providerId)
                .flatMap(transport -> publicRequest(transport, () -> exchange(transport.client().get()
                        .uri(PUBLIC_API + "/marketplace/categories"),
                        new ParameterizedTypeReference<List<MarketplaceCategory>>() {
                        })));
    }

    @Override
    @Deprecated
    public Mono<MarketplaceProduct> getProduct(String productKey) {
        return getProduct(DEFAULT_PROVIDER, productKey);
    }

    @Override
    public Mono<MarketplaceProduct> getProduct(String providerId, String productKey) {
        // Same token-or-anonymous flow as listProducts. The returned product is stamped with the
        // caller's providerId; an empty result skips the stamping.
        return providerClient(providerId)
                .flatMap(transport -> withOptionalToken(transport,
                        token -> exchange(
                                withBearer(productRequest(transport.client(), productKey), token),
                                MarketplaceProduct.class),
                        () -> exchange(
                                productRequest(transport.client(), productKey),
                                MarketplaceProduct.class)))
                .doOnNext(product -> product.setProviderId(providerId));
    }

    @Override
    @Deprecated
    public Mono<MarketplacePaymentMethods> getPaymentMethods() {
        return getPaymentMethods(DEFAULT_PROVIDER);
    }

    @Override
    public Mono<MarketplacePaymentMethods> getPaymentMethods(String providerId) {
        // Requires a bound token. There is no anonymous fallback, so a missing token fails with
        // PAT_NOT_BOUND.
        return providerClient(providerId)
                .flatMap(transport -> withToken(transport,
                        token -> exchange(transport.client().get()
                                .uri(UC_API + "/payment-methods")
                                .headers(headers -> headers.setBearerAuth(token)),
                                MarketplacePaymentMethods.class)));
    }

    @Override
    @Deprecated
    public Mono<MarketplaceOrder> purchase(MarketplacePurchaseRequest request) {
        return purchase(DEFAULT_PROVIDER, request);
    }

    @Override
    public Mono<MarketplaceOrder> purchase(String providerId,
            MarketplacePurchaseRequest request) {
        // The caller's request object is serialized as the JSON body unchanged; no fields are
        // filled in here.
        return providerClient(providerId)
                .flatMap(transport -> withToken(transport,
                        token -> exchange(withCapabilities(transport.client().post()
                                .uri(UC_API + "/product-info/buy")
                                .headers(headers -> headers.setBearerAuth(token))
                                .contentType(MediaType.APPLICATION_JSON)
                                .bodyValue(request)),
                                MarketplaceOrder.class)));
    }

    @Override
    @Deprecated
    public Mono<MarketplaceOrder> syncPayment(String orderId) {
        return syncPayment(DEFAULT_PROVIDER, orderId);
    }

    @Override
    public Mono<MarketplaceOrder> syncPayment(String providerId, String orderId) {
        // orderId is expanded into the {id} template, so the URI builder encodes it rather than it
        // being joined in as raw path text. The POST carries no body and no capabilities header.
        return providerClient(providerId)
                .flatMap(transport -> withToken(transport,
                        token -> exchange(transport.client().post()
                                .uri(uriBuilder -> uriBuilder.path(
                                        UC_API + "/product-order-info/{id}/sync-payment")
                                        .build(orderId))
                                .headers(headers -> headers.setBearerAuth(token)),
                                MarketplaceOrder.class)));
    }

    @Override
    @Deprecated
    public Mono<MarketplaceFulfillmentPlan> getFulfillmentPlan(String parentOrderId) {
        return getFulfillmentPlan(DEFAULT_PROVIDER,
                parentOrderId);
    }

    @Override
    public Mono<MarketplaceFulfillmentPlan> getFulfillmentPlan(String providerId,
            String parentOrderId) {
        // Also a bodyless POST. The parent order id goes into the path template the same way
        // syncPayment handles its id.
        return providerClient(providerId)
                .flatMap(transport -> withToken(transport,
                        token -> exchange(withCapabilities(transport.client().post()
                                .uri(uriBuilder -> uriBuilder.path(
                                        PUBLIC_API
                                                + "/marketplace/orders/{id}/fulfillment-plan")
                                        .build(parentOrderId))
                                .headers(headers -> headers.setBearerAuth(token))),
                                MarketplaceFulfillmentPlan.class)));
    }

    /**
     * A malformed id is ignored instead of thrown, so invalidation never fails. The next
     * providerClient call for a removed id builds a fresh client.
     */
    @Override
    public void invalidateProvider(String providerId) {
        final String normalizedProviderId;
        try {
            normalizedProviderId = ProviderId.normalize(providerId);
        } catch (IllegalArgumentException ignored) {
            return;
        }
        providerClients.remove(normalizedProviderId);
    }

    /**
     * page and size are always sent. Every other filter is added only when it carries a value, so
     * a query with just page 2 and size 12 yields ?page=2&size=12.
     */
    private WebClient.RequestHeadersSpec<?> productListRequest(WebClient client,
            MarketplaceQuery query) {
        return withCapabilities(client.get().uri(uriBuilder -> {
            var builder = uriBuilder.path(PUBLIC_API + "/marketplace/list")
                    .queryParam("page", query.page())
                    .queryParam("size", query.size());
            if (query.keyword() != null && !query.keyword().isBlank()) {
                // Expanded into {keyword} like the ids below, so "+" and braces are encoded too.
                builder.queryParam("keyword", "{keyword}");
            }
            // UNKNOWN is treated like null and omitted. Other types are sent as their
            // getProductValue form, not the enum name.
            if (query.applicationType() != null
                    && query.applicationType() != MarketplaceApplicationType.UNKNOWN) {
                builder.queryParam("applicationType",
                        query.applicationType().getProductValue());
            }
            if (query.categoryId() != null) {
                builder.queryParam("categoryId", query.categoryId());
            }
            if (query.priceType() != null) {
                builder.queryParam("priceType", query.priceType());
            }
            return builder.build(query.keyword());
        }));
    }

    /**
     * The product key is expanded into {key}, so characters such as "/" in a key are encoded
     * instead of adding path segments.
     */
    private WebClient.RequestHeadersSpec<?> productRequest(WebClient client,
            String productKey) {
        return withCapabilities(client.get().uri(uriBuilder -> uriBuilder
                .path(PUBLIC_API + "/marketplace/{key}")
                .build(productKey)));
    }

    private WebClient.RequestHeadersSpec<?> withCapabilities(
            WebClient.RequestHeadersSpec<?> request) {
        return request.header(CAPABILITIES_HEADER, MARKETPLACE_CAPABILITIES);
    }

    /**
     * Used only by the optional-token calls, where the same request spec built without it serves
     * as the anonymous fallback.
     */
    private WebClient.RequestHeadersSpec<?> withBearer(WebClient.RequestHeadersSpec<?> request,
            String token) {
        return request.headers(headers -> headers.setBearerAuth(token));
    }

    /**
     * Resolution is subscribed on boundedElastic so resolver work stays off the caller's thread.
     * An unknown id surfaces as UnknownAuthorizationProviderException, which normalizeError later
     * maps to INVALID_REQUEST.
     */
    private Mono<ProviderTransport> providerClient(String providerId) {
        return providerResolver.resolve(providerId)
                .subscribeOn(Schedulers.boundedElastic())
                .map(provider -> new ProviderTransport(provider,
                        sharedWebClient ? webClient : clientFor(provider)));
    }

    /**
     * Example: if the cache holds a client built for base URL A and the provider now reports B,
     * the equals check fails and a new client for B replaces the entry. A caller with the same id
     * and URL A gets the cached client back.
     */
    private WebClient clientFor(AuthorizationProvider provider) {
        String providerId = provider.providerId();
        URI baseUrl = provider.apiBaseUrl();
        CachedProviderClient cached = providerClients.get(providerId);
        if (cached != null && cached.baseUrl().equals(baseUrl)) {
            return cached.client();
        }
        CachedProviderClient refreshed = new CachedProviderClient(
                createWebClient(baseUrl), baseUrl);
        providerClients.put(providerId, refreshed);
        return refreshed.client();
    }

    private <T> Mono<T> withToken(ProviderTransport transport,
            Function<String, Mono<T>> request) {
        // getToken runs on boundedElastic inside fromCallable. A null return becomes an empty
        // Mono, and the filter also empties a blank token, so both reach switchIfEmpty and fail
        // with PAT_NOT_BOUND before any request is built.
        return Mono.fromCallable(() -> tokenManager.getToken(transport.provider().providerId()))
                .subscribeOn(Schedulers.boundedElastic())
                .filter(token -> token != null && !token.isBlank())
                .switchIfEmpty(Mono.error(new MarketplaceException(
                        MarketplaceErrorCode.PAT_NOT_BOUND, "尚未绑定授权中心 PAT")))
                .flatMap(request)
                .timeout(RESPONSE_TIMEOUT)
                .onErrorMap(this::normalizeError);
    }

    // Uses the bound token when present and falls back to an anonymous request
    // when no token is bound or the remote side rejects it.
    private <T> Mono<T> withOptionalToken(ProviderTransport transport,
            Function<String, Mono<T>> authenticatedRequest,
            Supplier<Mono<T>> anonymousRequest) {
        // Only 401 and 403 from the authenticated call trigger the anonymous retry; other failures
        // propagate unchanged. Because switchIfEmpty sits after flatMap, an authenticated call
        // that completes with no value also falls back to the anonymous request. Mono.defer delays
        // building that fallback until it is needed.
        return Mono.fromCallable(() -> tokenManager.getToken(transport.provider().providerId()))
                .subscribeOn(Schedulers.boundedElastic())
                .filter(token -> token != null && !token.isBlank())
                .flatMap(token -> authenticatedRequest.apply(token)
                        .onErrorResume(this::isRemoteAuthorizationError,
                                ignored -> anonymousFallback(anonymousRequest)))
                .switchIfEmpty(Mono.defer(() -> anonymousFallback(anonymousRequest)))
                .timeout(RESPONSE_TIMEOUT)
                .onErrorMap(this::normalizeError);
    }

    /**
     * If the anonymous call is also refused with 401 or 403, that failure is rewritten to
     * REMOTE_UNAVAILABLE with a gateway-configuration message, so it is not reported as a rejected
     * PAT.
     */
    private <T> Mono<T> anonymousFallback(Supplier<Mono<T>> anonymousRequest) {
        return Mono.defer(anonymousRequest)
                .onErrorMap(this::isRemoteAuthorizationError,
                        ignored -> new MarketplaceException(
                                MarketplaceErrorCode.REMOTE_UNAVAILABLE,
                                "授权中心拒绝了匿名目录访问，请检查授权中心的公开接口与网关配置"));
    }

    /**
     * The 401/403 rewrite must come before normalizeError. normalizeError returns
     * MarketplaceException instances unchanged, so the rewritten error passes through intact. The
     * transport parameter plays no part in the request.
     */
    private <T> Mono<T> publicRequest(ProviderTransport transport,
            Supplier<Mono<T>> request) {
        return Mono.defer(request)
                .timeout(RESPONSE_TIMEOUT)
                .onErrorMap(this::isRemoteAuthorizationError,
                        ignored -> new MarketplaceException(
                                MarketplaceErrorCode.REMOTE_UNAVAILABLE,
                                "授权中心拒绝了匿名目录访问，请检查授权中心的公开接口与网关配置"))
                .onErrorMap(this::normalizeError);
    }

    /**
     * Tolerates a null page, null items and null entries. Each remaining product gets the id as
     * passed, not the normalized form.
     */
    private void markProvider(MarketplacePage<MarketplaceProduct> page, String providerId) {
        if (page != null && page.getItems() != null) {
            page.getItems().forEach(product -> {
                if (product != null) {
                    product.setProviderId(providerId);
                }
            });
        }
    }

    /**
     * A 2xx with an empty body completes empty instead of failing. On any other status the body is
     * read as text, and defaultIfEmpty ensures an error is still raised when there is no body at
     * all.
     */
    private <T> Mono<T> exchange(WebClient.RequestHeadersSpec<?> request,
            Class<T> responseType) {
        return request.exchangeToMono(response -> {
            if (response.statusCode().is2xxSuccessful()) {
                return response.bodyToMono(responseType);
            }
            return response.bodyToMono(String.class)
                    .defaultIfEmpty("")
                    .flatMap(body -> Mono.error(statusException(response.statusCode(), body)));
        });
    }

    /**
     * Same status handling as the Class-based overload, for generic targets such as pages and
     * lists.
     */
    private <T> Mono<T> exchange(WebClient.RequestHeadersSpec<?> request,
            ParameterizedTypeReference<T> responseType) {
        return request.exchangeToMono(response -> {
            if (response.statusCode().is2xxSuccessful()) {
                return response.bodyToMono(responseType);
            }
            return response.bodyToMono(String.class)
                    .defaultIfEmpty("")
                    .flatMap(body -> Mono.error(statusException(response.statusCode(), body)));
        });
    }

    /**
     * 404 is always reported as PRODUCT_NOT_FOUND, whichever endpoint answered. Every status not
     * listed, including 5xx, 429 and redirects, becomes REMOTE_UNAVAILABLE.
     */
    private MarketplaceException statusException(HttpStatusCode status, String responseBody) {
        if (status.value() == 401) {
            return new MarketplaceException(MarketplaceErrorCode.REMOTE_UNAUTHORIZED,
                    "授权中心拒绝了当前 PAT");
        }
        if (status.value() == 403) {
            return new MarketplaceException(MarketplaceErrorCode.REMOTE_FORBIDDEN,
                    "当前账号无权访问该商城资源");
        }
        if (status.value() == 404) {
            return new MarketplaceException(MarketplaceErrorCode.PRODUCT_NOT_FOUND,
                    "商品不存在或已下架");
        }
        if (status.value() == 400 || status.value() == 409) {
            return invalidRequestException(status, responseBody);
        }
        return new MarketplaceException(MarketplaceErrorCode.REMOTE_UNAVAILABLE,
                "授权中心暂时不可用");
    }

    /**
     * When no usable message is found, the code's default message is used and no details are
     * attached. Otherwise the extracted text becomes both the exception message and the detail,
     * together with the numeric status.
     */
    private MarketplaceException invalidRequestException(
            HttpStatusCode status,
            String responseBody) {
        String message = structuredErrorMessage(responseBody);
        if (message == null) {
            return new MarketplaceException(MarketplaceErrorCode.INVALID_REQUEST,
                    MarketplaceErrorCode.INVALID_REQUEST.getMessage());
        }
        MarketplaceErrorDetails details = new MarketplaceErrorDetails(
                "授权中心拒绝了本次请求",
                message,
                null,
                null,
                status.value(),
                null,
                null,
                null);
        return new MarketplaceException(MarketplaceErrorCode.INVALID_REQUEST, message, details);
    }

    /**
     * Example: {"detail":"  bad\n  domain ","message":"x"} gives "bad domain". If detail were
     * non-text, blank or longer than 200 characters, "message" would be tried next. Bodies that
     * are not JSON, not objects, or have no acceptable field give null.
     */
    private String structuredErrorMessage(String responseBody) {
        if (responseBody == null || responseBody.isBlank()) {
            return null;
        }
        try {
            JsonNode response = JSON_MAPPER.readTree(responseBody);
            if (response == null) {
                return null;
            }
            for (String field : STRUCTURED_ERROR_MESSAGE_FIELDS) {
                JsonNode message = response.path(field);
                if (!message.isTextual()) {
                    continue;
                }
                // Trimming first and then collapsing every whitespace run to one space turns
                // multi-line server text into a single line before the length check runs.
                String normalized = message.asText().trim().replaceAll("\\s+", " ");
                // The ISO control check runs after collapsing, so it only rejects control
                // characters that are not whitespace.
                if (!normalized.isBlank()
                        && normalized.length() <= MAX_STRUCTURED_ERROR_MESSAGE_LENGTH
                        && normalized.chars().noneMatch(Character::isISOControl)) {
                    return normalized;
                }
            }
        } catch (JsonProcessingException ignored) {
            return null;
        }
        return null;
    }

    /**
     * Exceptions.unwrap removes Reactor's wrapping of checked exceptions before the type checks.
     * The order matters: MarketplaceException passes through first, so codes set by
     * statusException or the fallbacks are never downgraded to timeout or unavailable.
     */
    private Throwable normalizeError(Throwable error) {
        Throwable unwrapped = Exceptions.unwrap(error);
        if (unwrapped instanceof MarketplaceException) {
            return unwrapped;
        }
        if (unwrapped instanceof UnknownAuthorizationProviderException) {
            return new MarketplaceException(MarketplaceErrorCode.INVALID_REQUEST,
                    unwrapped.getMessage());
        }
        if (isTimeout(unwrapped)) {
            return new MarketplaceException(MarketplaceErrorCode.REMOTE_TIMEOUT, "授权中心请求超时");
        }
        return new MarketplaceException(MarketplaceErrorCode.REMOTE_UNAVAILABLE, "授权中心暂时不可用");
    }

    /**
     * True only for REMOTE_UNAUTHORIZED or REMOTE_FORBIDDEN, which statusException produces from
     * 401 and 403.
     */
    private boolean isRemoteAuthorizationError(Throwable error) {
        Throwable unwrapped = Exceptions.unwrap(error);
        return unwrapped instanceof MarketplaceException marketplaceException
                && (marketplaceException.getCode() == MarketplaceErrorCode.REMOTE_UNAUTHORIZED
                        || marketplaceException.getCode() == MarketplaceErrorCode.REMOTE_FORBIDDEN);
    }

    /**
     * Walks the whole cause chain, so a wrapped timeout still counts. The simple-name match
     * catches timeout types from other libraries that do not extend
     * java.util.concurrent.TimeoutException.
     */
    private boolean isTimeout(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof TimeoutException
                    || current.getClass().getSimpleName().contains("Timeout")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Thrown inside a map operator, this becomes an error signal that normalizeError passes on
     * unchanged. A null or blank displayName falls back to the username.
     */
    private MarketplaceAccount toMarketplaceAccount(DetailedUserResponse response,
            URI apiBaseUrl) {
        if (response == null || response.user() == null
                || response.user().metadata() == null || response.user().spec() == null) {
            throw new MarketplaceException(MarketplaceErrorCode.REMOTE_UNAVAILABLE,
                    "授权中心用户信息格式异常");
        }
        String username = response.user().metadata().name();
        String displayName = response.user().spec().displayName();
        if (displayName == null || displayName.isBlank()) {
            displayName = username;
        }
        return new MarketplaceAccount(username, displayName,
                absoluteAuthCenterUrl(response.user().spec().avatar(), apiBaseUrl));
    }

    /**
     * A null, blank or "NoAuthInfo" body (in any letter case, ignoring surrounding whitespace)
     * means no authorization exists. So does JSON without an id. Unparseable JSON is an error
     * rather than an empty result.
     */
    private Mono<MarketplaceAuthorization> parseExistingAuthorization(String responseBody) {
        if (responseBody == null || responseBody.isBlank()
                || "NoAuthInfo".equalsIgnoreCase(responseBody.trim())) {
            return Mono.empty();
        }
        try {
            ExistingAuthorization existing = JSON_MAPPER.readValue(
                    responseBody, ExistingAuthorization.class);
            if (existing.id() == null || existing.id().isBlank()) {
                return Mono.empty();
            }
            return Mono.just(new MarketplaceAuthorization(
                    existing.productKey(), existing.authDomain(),
                    MarketplaceAuthorizationStatus.ALREADY_AUTHORIZED,
                    existing.id(), existing.orderId(), existing.expireTime()));
        } catch (JsonProcessingException ignored) {
            return Mono.error(new MarketplaceException(
                    MarketplaceErrorCode.REMOTE_UNAVAILABLE, "授权中心返回的授权诊断信息格式异常"));
        }
    }

    /**
     * The "/" is appended so relative paths resolve beneath the base path. With a base ending in
     * /api, "a.png" becomes .../api/a.png instead of replacing the api segment. An absolute URL in
     * value comes back unchanged, and a value starting with "/" resolves from the host root.
     */
    private String absoluteAuthCenterUrl(String value, URI apiBaseUrl) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return URI.create(apiBaseUrl + "/").resolve(value.trim()).toString();
    }

    /**
     * This record and the three below mirror only the user fields read by toMarketplaceAccount.
     * ignoreUnknown lets the rest of the console user payload be skipped without failing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private record DetailedUserResponse(RemoteUser user) {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private record RemoteUser(RemoteMetadata metadata, RemoteUserSpec spec) {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private record RemoteMetadata(String name) {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private record RemoteUserSpec(String displayName, String avatar) {
    }

    /**
     * Request bodies are serialized from these records. A null component is passed as given, for
     * example orderId in the authorization check.
     */
    private record AuthorizationRequest(String productKey, String authDomain, String orderId) {
    }

    private record AuthorizationListRequest(String productKey, String authDomain) {
    }

    private record AuthorizationDomainChangeRequest(String productKey,
                                                   String authorizationId,
                                                   String authDomain) {
    }

    private record AuthorizationDeleteRequest(String productKey, String authorizationId) {
    }

    /**
     * expireTime is kept as the raw string and handed to MarketplaceAuthorization without parsing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private record ExistingAuthorization(String id, String productKey, String authDomain,
                                         String orderId, String expireTime) {
    }

    /**
     * Builds a client for the built-in default provider's base URL.
     */
    private static WebClient createWebClient() {
        return createWebClient(BuiltinAuthorizationProvider.DEFAULT.apiBaseUrl());
    }

    /**
     * The 5-second connect timeout and the 15-second response timeout apply to each HTTP exchange,
     * separately from the Reactor timeout placed on each operation. Every request asks for JSON
     * and sends Cache-Control: no-cache.
     */
    private static WebClient createWebClient(URI baseUrl) {
        HttpClient httpClient = HttpClient.create()
                .responseTimeout(RESPONSE_TIMEOUT)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, CONNECT_TIMEOUT_MILLIS);
        return WebClient.builder()
                .baseUrl(baseUrl.toString())
                .clientConnector(new ReactorClientHttpConnector(httpClient))
                .defaultHeader(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE)
                .defaultHeader(HttpHeaders.CACHE_CONTROL, "no-cache")
                .build();
    }
}
