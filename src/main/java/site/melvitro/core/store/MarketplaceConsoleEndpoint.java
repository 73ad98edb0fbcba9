/*
 * Exposes the marketplace as console routes with generated API docs: catalogue, categories,
 * centers and product detail; context, accounts and PAT binding; site authorizations; payment
 * methods, purchase and payment sync; bundle fulfilment plan, start and checkpoint. Each route
 * points at one handler that reads path variables, query parameters (providerId is optional
 * wherever the service takes one) or a JSON body, delegates to MarketplaceStoreService and writes
 * the result as a 200 body. Changing a domain and deleting an authorization also sync this site's
 * local licence through MarketplaceAuthorizationLicenseSync and answer a
 * MarketplaceAuthorizationMutationResult. Every handler ends in errorResponse, which turns any
 * failure into a MarketplaceErrorResponse with a status chosen from MarketplaceErrorCode.
 */
package site.melvitro.core.store;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springdoc.core.fn.builders.operation.Builder;
import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.Exceptions;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;

import site.melvitro.core.store.client.MarketplaceErrorCode;
import site.melvitro.core.store.client.MarketplaceException;
import site.melvitro.core.store.model.MarketplaceAccountView;
import site.melvitro.core.store.model.MarketplaceApplicationType;
import site.melvitro.core.store.model.MarketplaceAuthorization;
import site.melvitro.core.store.model.MarketplaceAuthorizationDomainChangeRequest;
import site.melvitro.core.store.model.MarketplaceAuthorizationListResult;
import site.melvitro.core.store.model.MarketplaceAuthorizationMutationResult;
import site.melvitro.core.store.model.MarketplaceAuthorizationView;
import site.melvitro.core.store.model.MarketplaceCategory;
import site.melvitro.core.store.model.MarketplaceContext;
import site.melvitro.core.store.model.MarketplaceErrorDetails;
import site.melvitro.core.store.model.MarketplaceErrorResponse;
import site.melvitro.core.store.model.MarketplaceFulfillmentCheckpointRequest;
import site.melvitro.core.store.model.MarketplaceFulfillmentPlan;
import site.melvitro.core.store.model.MarketplaceOrder;
import site.melvitro.core.store.model.MarketplacePage;
import site.melvitro.core.store.model.MarketplacePaymentMethods;
import site.melvitro.core.store.model.MarketplacePaymentSyncResult;
import site.melvitro.core.store.model.MarketplaceProduct;
import site.melvitro.core.store.model.MarketplaceProvider;
import site.melvitro.core.store.model.MarketplaceProviderPaymentMethods;
import site.melvitro.core.store.model.MarketplacePurchaseRequest;
import site.melvitro.core.store.model.MarketplaceQuery;
import site.melvitro.core.store.model.MarketplaceTokenBindRequest;

/**
 * 应用市场控制台接口。
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class MarketplaceConsoleEndpoint implements CustomEndpoint {

    /** 控制台应用市场路由组版本。 */
    public static final String GROUP_VERSION = "console.core.melvitro.site/v1alpha1";
    /** Every operation of this endpoint is grouped under this tag. */
    private static final String TAG = GROUP_VERSION + "/Marketplace";

    /**
     * Every handler delegates its work to this service, and the siteDomain and authorizationDomain
     * helpers also read from it to decide whether a mutation touches this site's licence.
     */
    private final MarketplaceStoreService storeService;
    /**
     * Used only after a domain change or a delete, through withLicenseSync. Its refresh or unbind
     * result is folded into the MarketplaceAuthorizationMutationResult.
     */
    private final MarketplaceAuthorizationLicenseSync licenseSync;

    /**
     * Each route pairs a handler with a lambda that fills in its API docs. Routes wrapped in
     * providerParameter also document the optional providerId query parameter. Providers, context,
     * accounts, bind, unbind, default account, payment methods by provider and purchase are not
     * wrapped: they take no providerId or read it from the path or body.
     */
    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Fixed paths and paths with a different number of segments never shadow each other here,
        // so the declaration order only follows the service's order of operations.
        return SpringdocRouteBuilder.route()
            .GET("/marketplace/products", this::listProducts, builder -> providerParameter(builder
                .operationId("listMarketplaceProducts")
                .description("分页查询应用市场商品；未指定 providerId 时聚合所有已启用的可信授权中心")
                .tag(TAG)
                .parameter(queryParameter("page", Integer.class))
                .parameter(queryParameter("size", Integer.class))
                .parameter(queryParameter("keyword", String.class))
                .parameter(queryParameter("applicationType", MarketplaceApplicationType.class))
                .parameter(queryParameter("categoryId", String.class))
                .parameter(queryParameter("priceType", String.class))
                .response(responseBuilder().implementation(MarketplacePage.class))))
            .GET("/marketplace/products/{productKey}", this::getProduct, builder -> providerParameter(builder
                .operationId("getMarketplaceProduct")
                .description("查询商品详情与本站安装、购买状态")
                .tag(TAG)
                .parameter(pathParameter("productKey"))
                .response(responseBuilder().implementation(MarketplaceProduct.class))))
            .GET("/marketplace/categories", this::listCategories, builder -> providerParameter(builder
                .operationId("listMarketplaceCategories")
                .description("查询商品分类；未指定 providerId 时合并各授权中心的分类")
                .tag(TAG)
                .response(responseBuilder().implementation(MarketplaceCategory[].class))))
            .GET("/marketplace/providers", this::listProviders, builder -> builder
                .operationId("listMarketplaceProviders")
                .description("查询可选授权中心清单")
                .tag(TAG)
                .response(responseBuilder().implementation(MarketplaceProvider[].class)))
            .GET("/marketplace/context", this::getContext, builder -> builder
                .operationId("getMarketplaceContext")
                .description("查询当前生效授权中心的 PAT 绑定与账号状态，不返回 PAT")
                .tag(TAG)
                .response(responseBuilder().implementation(MarketplaceContext.class)))
            .GET("/marketplace/accounts", this::listAccounts, builder -> builder
                .operationId("listMarketplaceAccounts")
                .description("查询各授权中心的账号绑定状态")
                .tag(TAG)
                .response(responseBuilder().implementation(MarketplaceAccountView[].class)))
            .POST("/marketplace/accounts/bind", this::bindToken, builder -> builder
                .operationId("bindMarketplaceToken")
                .description("验证并保存授权中心 PAT")
                .tag(TAG)
                .requestBody(requestBodyBuilder().required(true)
                    .content(contentBuilder().mediaType(MediaType.APPLICATION_JSON_VALUE)
                        .schema(schemaBuilder().implementation(MarketplaceTokenBindRequest.class))))
                .response(responseBuilder().implementation(MarketplaceContext.class)))
            .POST("/marketplace/accounts/{providerId}/unbind", this::unbindToken, builder -> builder
                .operationId("unbindMarketplaceToken")
                .description("解绑指定授权中心的 PAT")
                .tag(TAG)
                .parameter(pathParameter("providerId"))
                .response(responseBuilder().implementation(MarketplaceAccountView[].class)))
            .POST("/marketplace/accounts/{providerId}/default", this::setDefaultAccount, builder -> builder
                .operationId("setDefaultMarketplaceAccount")
                .description("把指定授权中心设为默认店铺")
                .tag(TAG)
                .parameter(pathParameter("providerId"))
                .response(responseBuilder().implementation(MarketplaceAccountView[].class)))
            .POST("/marketplace/products/{productKey}/authorizations/current-site", this::authorizeCurrentSite,
                builder -> providerParameter(builder
                    .operationId("authorizeMarketplaceCurrentSite")
                    .description("为当前站点申请或复用商品授权")
                    .tag(TAG)
                    .parameter(pathParameter("productKey"))
                    .parameter(queryParameter("orderId", String.class))
                    .response(responseBuilder().implementation(MarketplaceAuthorization.class))))
            .GET("/marketplace/products/{productKey}/authorizations", this::listAuthorizations,
                builder -> providerParameter(builder
                    .operationId("listMarketplaceAuthorizations")
                    .description("查询商品的全部授权记录与名额")
                    .tag(TAG)
                    .parameter(pathParameter("productKey"))
                    .response(responseBuilder().implementation(MarketplaceAuthorizationListResult.class))))
            .POST("/marketplace/products/{productKey}/authorizations/domain-change", this::changeAuthorizationDomain,
                builder -> providerParameter(builder
                    .operationId("changeMarketplaceAuthorizationDomain")
                    .description("修改授权域名，并同步本站本地授权证书")
                    .tag(TAG)
                    .parameter(pathParameter("productKey"))
                    .requestBody(requestBodyBuilder().required(true)
                        .content(contentBuilder().mediaType(MediaType.APPLICATION_JSON_VALUE)
                            .schema(schemaBuilder()
                                .implementation(MarketplaceAuthorizationDomainChangeRequest.class))))
                    .response(responseBuilder().implementation(MarketplaceAuthorizationMutationResult.class))))
            .DELETE("/marketplace/products/{productKey}/authorizations/{authorizationId}", this::deleteAuthorization,
                builder -> providerParameter(builder
                    .operationId("deleteMarketplaceAuthorization")
                    .description("删除授权记录，并同步本站本地授权证书")
                    .tag(TAG)
                    .parameter(pathParameter("productKey"))
                    .parameter(pathParameter("authorizationId"))
                    .response(responseBuilder().implementation(MarketplaceAuthorizationMutationResult.class))))
            .GET("/marketplace/payment-methods", this::getPaymentMethods, builder -> providerParameter(builder
                .operationId("getMarketplacePaymentMethods")
                .description("查询授权中心支持的支付方式")
                .tag(TAG)
                .response(responseBuilder().implementation(MarketplacePaymentMethods.class))))
            .GET("/marketplace/payment-methods/by-provider", this::listPaymentMethodsByProvider, builder -> builder
                .operationId("listMarketplacePaymentMethodsByProvider")
                .description("按授权中心分别查询支付方式；单个中心失败只影响该中心")
                .tag(TAG)
                .response(responseBuilder().implementation(MarketplaceProviderPaymentMethods[].class)))
            .POST("/marketplace/orders", this::purchase, builder -> builder
                .operationId("purchaseMarketplaceProduct")
                .description("购买商品，返回待支付订单")
                .tag(TAG)
                .requestBody(requestBodyBuilder().required(true)
                    .content(contentBuilder().mediaType(MediaType.APPLICATION_JSON_VALUE)
                        .schema(schemaBuilder().implementation(MarketplacePurchaseRequest.class))))
                .response(responseBuilder().implementation(MarketplaceOrder.class)))
            .POST("/marketplace/orders/{orderId}/sync-payment", this::syncPayment, builder -> providerParameter(builder
                .operationId("syncMarketplacePayment")
                .description("向授权中心同步订单支付状态")
                .tag(TAG)
                .parameter(pathParameter("orderId"))
                .response(responseBuilder().implementation(MarketplacePaymentSyncResult.class))))
            .GET("/marketplace/orders/{orderId}/fulfillment-plan", this::getFulfillmentPlan,
                builder -> providerParameter(builder
                    .operationId("getMarketplaceFulfillmentPlan")
                    .description("查询套餐订单的交付计划，并对齐本地交付任务")
                    .tag(TAG)
                    .parameter(pathParameter("orderId"))
                    .response(responseBuilder().implementation(MarketplaceFulfillmentPlan.class))))
            .POST("/marketplace/orders/{orderId}/fulfillment/start", this::startFulfillment,
                builder -> providerParameter(builder
                    .operationId("startMarketplaceFulfillment")
                    .description("开始执行套餐交付任务")
                    .tag(TAG)
                    .parameter(pathParameter("orderId"))
                    .response(responseBuilder().implementation(MarketplaceFulfillmentTask.class))))
            .POST("/marketplace/orders/{orderId}/fulfillment/items/{childOrderId}/checkpoint",
                this::checkpointFulfillment, builder -> providerParameter(builder
                    .operationId("checkpointMarketplaceFulfillment")
                    .description("记录套餐交付任务中一个子订单的进度")
                    .tag(TAG)
                    .parameter(pathParameter("orderId"))
                    .parameter(pathParameter("childOrderId"))
                    .requestBody(requestBodyBuilder().required(true)
                        .content(contentBuilder().mediaType(MediaType.APPLICATION_JSON_VALUE)
                            .schema(schemaBuilder()
                                .implementation(MarketplaceFulfillmentCheckpointRequest.class))))
                    .response(responseBuilder().implementation(MarketplaceFulfillmentTask.class))))
            .build();
    }

    /**
     * Builds the MarketplaceQuery from page, size, keyword, applicationType, categoryId and
     * priceType; missing page and size give 1 and 12, and the record normalizes the rest.
     */
    private Mono<ServerResponse> listProducts(ServerRequest request) {
        // fromCallable defers building the query into the Mono. A MarketplaceException thrown by
        // intParam then becomes an error signal that onErrorResume catches, instead of escaping
        // the handler. For example, ?page=abc ends as a 400 INVALID_REQUEST body rather than an
        // unhandled failure.
        return Mono.fromCallable(() -> new MarketplaceQuery(
                intParam(request, "page", 1),
                intParam(request, "size", 12),
                request.queryParam("keyword").orElse(null),
                MarketplaceApplicationType.fromValue(request.queryParam("applicationType").orElse(null)),
                request.queryParam("categoryId").orElse(null),
                request.queryParam("priceType").orElse(null)))
            .flatMap(query -> storeService.listProducts(query, providerId(request)))
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(this::errorResponse);
    }

    /**
     * An empty result from the service is turned into PRODUCT_NOT_FOUND with that code's own
     * message, so errorResponse answers 404 instead of an empty 200.
     */
    private Mono<ServerResponse> getProduct(ServerRequest request) {
        return storeService.getProduct(request.pathVariable("productKey"), providerId(request))
            .switchIfEmpty(Mono.error(new MarketplaceException(MarketplaceErrorCode.PRODUCT_NOT_FOUND,
                MarketplaceErrorCode.PRODUCT_NOT_FOUND.getMessage())))
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(this::errorResponse);
    }

    /**
     * Passes the optional providerId through unchanged; null when the query parameter is absent.
     */
    private Mono<ServerResponse> listCategories(ServerRequest request) {
        return storeService.listCategories(providerId(request))
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(this::errorResponse);
    }

    /**
     * Takes no parameters; the whole provider list from the service becomes the body.
     */
    private Mono<ServerResponse> listProviders(ServerRequest request) {
        return storeService.listProviders()
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(this::errorResponse);
    }

    /**
     * The same context call is reused by siteDomain to learn this site's domain before
     * authorization mutations.
     */
    private Mono<ServerResponse> getContext(ServerRequest request) {
        return storeService.getContext()
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(this::errorResponse);
    }

    /**
     * Takes no parameters and returns the account views as the service builds them.
     */
    private Mono<ServerResponse> listAccounts(ServerRequest request) {
        return storeService.listAccounts()
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(this::errorResponse);
    }

    /**
     * The PAT itself is checked by the service, so a malformed one answers INVALID_REQUEST (400).
     */
    private Mono<ServerResponse> bindToken(ServerRequest request) {
        // A request with no body becomes INVALID_REQUEST (400) before the service is called. The
        // body's providerId is passed through as given, possibly null.
        return request.bodyToMono(MarketplaceTokenBindRequest.class)
            .switchIfEmpty(Mono.error(new MarketplaceException(
                MarketplaceErrorCode.INVALID_REQUEST, "PAT 不能为空")))
            .flatMap(body -> storeService.bindToken(body.token(), body.providerId()))
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(this::errorResponse);
    }

    private Mono<ServerResponse> unbindToken(ServerRequest request) {
        // Here providerId is a required path variable, not the optional query parameter the other
        // routes read.
        return storeService.unbindToken(request.pathVariable("providerId"))
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(this::errorResponse);
    }

    private Mono<ServerResponse> setDefaultAccount(ServerRequest request) {
        // Like unbindToken, the center is named by the path, and the service answers with the
        // updated account list.
        return storeService.setDefaultAccount(request.pathVariable("providerId"))
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(this::errorResponse);
    }

    private Mono<ServerResponse> authorizeCurrentSite(ServerRequest request) {
        // The optional orderId query parameter is passed as null when absent.
        return storeService.authorizeCurrentSite(request.pathVariable("productKey"), providerId(request),
                request.queryParam("orderId").orElse(null))
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(this::errorResponse);
    }

    private Mono<ServerResponse> listAuthorizations(ServerRequest request) {
        // The same service call backs authorizationDomain, which searches this list for one
        // record's domain.
        return storeService.listAuthorizations(request.pathVariable("productKey"), providerId(request))
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(this::errorResponse);
    }

    /**
     * Reads the record's domain before the change. After the change the local licence is
     * refreshed when the new domain is this site's, unbound when the old one was, and left alone
     * otherwise.
     */
    private Mono<ServerResponse> changeAuthorizationDomain(ServerRequest request) {
        // Path variable and query parameter are read once up front, so the nested lambdas below
        // all use the same values.
        var productKey = request.pathVariable("productKey");
        var providerId = providerId(request);
        // An empty body fails with INVALID_REQUEST before any domain is read or changed.
        return request.bodyToMono(MarketplaceAuthorizationDomainChangeRequest.class)
            .switchIfEmpty(Mono.error(new MarketplaceException(
                MarketplaceErrorCode.INVALID_REQUEST, "修改授权域名参数不能为空")))
            .flatMap(body -> Mono.zip(siteDomain(),
                    authorizationDomain(productKey, body.authorizationId(), providerId))
                .flatMap(domains -> storeService.changeAuthorizationDomain(
                        productKey, body.authorizationId(), body.authDomain(), providerId)
                    .flatMap(result -> {
                        // The new domain is checked first. If it equals the site domain, the
                        // licence is refreshed even when the old domain was this site's too.
                        // Example: site "shop.test", new " Shop.test " matches after trimming and
                        // ignoring case, so refresh runs.
                        if (sameDomain(body.authDomain(), domains.getT1())) {
                            return withLicenseSync(result, licenseSync.refresh(productKey));
                        }
                        // Uses the domain captured before the change. If the record used to belong
                        // to this site and the new domain does not, the local licence is unbound.
                        // Example: old "shop.test", new "other.test".
                        if (sameDomain(domains.getT2(), domains.getT1())) {
                            return withLicenseSync(result, licenseSync.unbind(productKey));
                        }
                        // Neither the old nor the new domain is this site's, so the licence is
                        // untouched: synced is false and there is no message.
                        return Mono.just(new MarketplaceAuthorizationMutationResult(result, false, null));
                    })))
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(this::errorResponse);
    }

    /**
     * Unbinds the local licence after the delete only when the deleted record was this site's.
     */
    private Mono<ServerResponse> deleteAuthorization(ServerRequest request) {
        // The productKey is reused by the licence unbind, so the same key names both the remote
        // record and the local licence.
        var productKey = request.pathVariable("productKey");
        var authorizationId = request.pathVariable("authorizationId");
        var providerId = providerId(request);
        // The record's domain must be read before the delete. Afterwards it is gone from the list
        // and authorizationDomain would return empty text, so a deleted record of this site would
        // never unbind the licence.
        return Mono.zip(siteDomain(), authorizationDomain(productKey, authorizationId, providerId))
            .flatMap(domains -> storeService.deleteAuthorization(productKey, authorizationId, providerId)
                .flatMap(result -> sameDomain(domains.getT2(), domains.getT1())
                    ? withLicenseSync(result, licenseSync.unbind(productKey))
                    : Mono.just(new MarketplaceAuthorizationMutationResult(result, false, null))))
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(this::errorResponse);
    }

    /**
     * Queries one center's payment methods; which center when providerId is absent is left to the
     * service.
     */
    private Mono<ServerResponse> getPaymentMethods(ServerRequest request) {
        return storeService.getPaymentMethods(providerId(request))
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(this::errorResponse);
    }

    /**
     * Returns one entry per center; the route description says a failing center affects only its
     * own entry.
     */
    private Mono<ServerResponse> listPaymentMethodsByProvider(ServerRequest request) {
        return storeService.listPaymentMethodsByProvider()
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(this::errorResponse);
    }

    /**
     * The provider id travels inside the purchase request, so this route takes no providerId
     * parameter.
     */
    private Mono<ServerResponse> purchase(ServerRequest request) {
        // An empty body fails with INVALID_REQUEST. Otherwise the whole request object, provider
        // id included, goes to the service unchanged.
        return request.bodyToMono(MarketplacePurchaseRequest.class)
            .switchIfEmpty(Mono.error(new MarketplaceException(
                MarketplaceErrorCode.INVALID_REQUEST, "购买参数不完整")))
            .flatMap(storeService::purchase)
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(this::errorResponse);
    }

    private Mono<ServerResponse> syncPayment(ServerRequest request) {
        // The orderId comes from the path and the center from the optional providerId query
        // parameter.
        return storeService.syncPayment(request.pathVariable("orderId"), providerId(request))
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(this::errorResponse);
    }

    private Mono<ServerResponse> getFulfillmentPlan(ServerRequest request) {
        // The route description says this also aligns the local fulfilment task with the plan; the
        // handler only relays the result.
        return storeService.getFulfillmentPlan(request.pathVariable("orderId"), providerId(request))
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(this::errorResponse);
    }

    /**
     * Marks the task for execution; the task reconciler then runs the coordinator.
     */
    private Mono<ServerResponse> startFulfillment(ServerRequest request) {
        // Returns the task as the service leaves it; execution happens later, outside this
        // request.
        return storeService.startFulfillment(request.pathVariable("orderId"), providerId(request))
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(this::errorResponse);
    }

    private Mono<ServerResponse> checkpointFulfillment(ServerRequest request) {
        // An empty checkpoint body fails with INVALID_REQUEST. Path variables are read only once a
        // body is present.
        return request.bodyToMono(MarketplaceFulfillmentCheckpointRequest.class)
            .switchIfEmpty(Mono.error(new MarketplaceException(
                MarketplaceErrorCode.INVALID_REQUEST, "交付进度不能为空")))
            .flatMap(body -> storeService.checkpointFulfillment(request.pathVariable("orderId"),
                request.pathVariable("childOrderId"), body, providerId(request)))
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(this::errorResponse);
    }

    /** This site's domain as the marketplace context reports it; empty text when unknown. */
    private Mono<String> siteDomain() {
        // defaultIfEmpty guarantees a value, so Mono.zip in the mutation handlers still fires when
        // the context gives none. Empty text never matches in sameDomain, because a blank domain
        // is rejected and a non-blank one cannot equal "". So an unknown site domain means no
        // licence sync.
        return storeService.getContext().map(MarketplaceContext::siteDomain).defaultIfEmpty("");
    }

    /**
     * The current domain of one authorization record, or empty text when the list does not hold
     * it.
     */
    private Mono<String> authorizationDomain(String productKey, String authorizationId, String providerId) {
        // The id is trimmed so " a1 " finds the record "a1". Records that are null or have a null
        // authDomain are skipped, and the first remaining match wins. A missing record yields
        // empty text, which sameDomain treats as not this site.
        var id = authorizationId == null ? null : authorizationId.trim();
        return storeService.listAuthorizations(productKey, providerId)
            .map(list -> list.items().stream()
                .filter(item -> item != null && Objects.equals(item.authorizationId(), id))
                .map(MarketplaceAuthorizationView::authDomain)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(""));
    }

    /**
     * A null or blank domain never matches, and a null site domain never matches. Both sides are
     * trimmed and compared ignoring case, so "Shop.test " and "shop.test" are the same domain.
     */
    private boolean sameDomain(String domain, String siteDomain) {
        return domain != null && !domain.isBlank() && siteDomain != null
            && domain.trim().equalsIgnoreCase(siteDomain.trim());
    }

    private Mono<MarketplaceAuthorizationMutationResult> withLicenseSync(
            MarketplaceAuthorizationListResult result,
            Mono<MarketplaceAuthorizationLicenseSync.LicenseSyncResult> sync) {
        // The synced flag and message are copied from the sync result. If the sync fails, the
        // error reaches errorResponse, although the change on the center has already been made.
        return sync.map(synced -> new MarketplaceAuthorizationMutationResult(
            result, synced.synced(), synced.message()));
    }

    private String providerId(ServerRequest request) {
        // Absent gives null. Unlike intParam, a blank value is passed through as-is.
        return request.queryParam("providerId").orElse(null);
    }

    /** A value that is not a whole number answers INVALID_REQUEST. */
    private int intParam(ServerRequest request, String name, int defaultValue) {
        // A blank value counts as absent. So "page=" gives the default, " 20 " parses to 20, and
        // "1.5" or "abc" fails with INVALID_REQUEST. No range is checked here.
        var value = request.queryParam(name).filter(text -> !text.isBlank()).orElse(null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new MarketplaceException(MarketplaceErrorCode.INVALID_REQUEST, name + " 必须是整数");
        }
    }

    /**
     * Adds the optional providerId query parameter to an operation's docs. It has no effect on how
     * the handler reads the request.
     */
    private Builder providerParameter(Builder builder) {
        return builder.parameter(queryParameter("providerId", String.class));
    }

    /**
     * Path parameters are always documented as required strings.
     */
    private static org.springdoc.core.fn.builders.parameter.Builder pathParameter(String name) {
        return parameterBuilder().name(name).in(ParameterIn.PATH).required(true).implementation(String.class);
    }

    /**
     * The type only shapes the generated docs, for example the enum for applicationType. Handlers
     * still read every query value as text.
     */
    private static org.springdoc.core.fn.builders.parameter.Builder queryParameter(String name, Class<?> type) {
        return parameterBuilder().name(name).in(ParameterIn.QUERY).required(false).implementation(type);
    }

    /**
     * Only a MarketplaceException carries its own code, message and details into the body; any
     * other failure is logged by type and answered as INTERNAL_ERROR.
     */
    private Mono<ServerResponse> errorResponse(Throwable error) {
        // Exceptions.unwrap strips Reactor's wrapping, so a MarketplaceException thrown inside a
        // callable, such as the one from intParam, is still recognised with its own code.
        var unwrapped = Exceptions.unwrap(error);
        var marketplaceException = unwrapped instanceof MarketplaceException exception ? exception : null;
        if (marketplaceException == null) {
            // Only the exception's class name is logged, not its message or stack trace.
            log.error("应用市场请求出现未处理异常, type={}", unwrapped.getClass().getName());
        }
        var code = marketplaceException == null
            ? MarketplaceErrorCode.INTERNAL_ERROR
            : marketplaceException.getCode();
        // A switch expression over the enum with no default must cover every constant. A new
        // MarketplaceErrorCode therefore fails to compile until it is given a status here.
        HttpStatus status = switch (code) {
            case INVALID_REQUEST -> HttpStatus.BAD_REQUEST;
            case PAT_NOT_BOUND, REMOTE_UNAUTHORIZED -> HttpStatus.UNAUTHORIZED;
            case REMOTE_FORBIDDEN, MARKETPLACE_DISABLED -> HttpStatus.FORBIDDEN;
            case PRODUCT_NOT_FOUND, PROVIDER_NOT_REGISTERED -> HttpStatus.NOT_FOUND;
            case PURCHASE_NOT_REQUIRED, PROVIDER_DISABLED -> HttpStatus.CONFLICT;
            case REMOTE_UNAVAILABLE -> HttpStatus.SERVICE_UNAVAILABLE;
            case REMOTE_TIMEOUT -> HttpStatus.GATEWAY_TIMEOUT;
            case INTERNAL_ERROR -> HttpStatus.INTERNAL_SERVER_ERROR;
        };
        // Details exist only on a MarketplaceException; other failures answer with the bare code.
        MarketplaceErrorDetails details = marketplaceException == null ? null : marketplaceException.getDetails();
        // A missing or blank exception message falls back to the code's own message, so the body
        // always carries text.
        var message = marketplaceException == null || marketplaceException.getMessage() == null
            || marketplaceException.getMessage().isBlank()
            ? code.getMessage()
            : marketplaceException.getMessage();
        // Without details, the title is the code's message and every extra field is null. With
        // details, a non-null title or message from the details replaces the defaults, and the
        // remaining fields are copied as given. Example: intParam's failure for page becomes 400
        // with the code's message as title and "page 必须是整数" as message.
        var response = details == null
            ? new MarketplaceErrorResponse(code, code.getMessage(), message, null, null, null, null, null, null)
            : new MarketplaceErrorResponse(code,
                details.title() == null ? code.getMessage() : details.title(),
                details.message() == null ? message : details.message(),
                details.detail(), details.suggestion(), details.remoteStatus(),
                details.productKey(), details.authDomain(), details.authorization());
        // The status chosen above is the only non-200 path: every handler's onErrorResume ends
        // here.
        return ServerResponse.status(status).bodyValue(response);
    }

    @Override
    public GroupVersion groupVersion() {
        // GROUP_VERSION is parsed into the group and version this CustomEndpoint reports, and TAG
        // is derived from the same constant.
        return GroupVersion.parseAPIVersion(GROUP_VERSION);
    }
}
