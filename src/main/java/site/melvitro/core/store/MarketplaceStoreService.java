package site.melvitro.core.store;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.github.zafarkhaja.semver.Version;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import reactor.core.Exceptions;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.core.extension.Plugin;
import run.halo.app.core.extension.Theme;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Secret;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.infra.SystemInfoGetter;

import site.melvitro.core.auth.ProviderRuntimeCacheRegistry;
import site.melvitro.core.cache.PluginCacheManager;
import site.melvitro.core.provider.AuthorizationCenterBinding;
import site.melvitro.core.provider.AuthorizationCenterService;
import site.melvitro.core.provider.AuthorizationCenterView;
import site.melvitro.core.provider.AuthorizationProvider;
import site.melvitro.core.provider.AuthorizationProviderResolver;
import site.melvitro.core.provider.DefaultAuthorizationProviderResolver;
import site.melvitro.core.provider.ProductIdentity;
import site.melvitro.core.provider.ProviderAvailabilityGate;
import site.melvitro.core.provider.ProviderId;
import site.melvitro.core.provider.ProviderRegistrationStatus;
import site.melvitro.core.provider.ProviderRegistrationValidator;
import site.melvitro.core.provider.UnknownAuthorizationProviderException;
import site.melvitro.core.setting.CorePluginSetting;
import site.melvitro.core.store.client.MarketplaceErrorCode;
import site.melvitro.core.store.client.MarketplaceException;
import site.melvitro.core.store.client.MarketplaceRemoteClient;
import site.melvitro.core.store.model.MarketplaceAccount;
import site.melvitro.core.store.model.MarketplaceAccountView;
import site.melvitro.core.store.model.MarketplaceApplicationType;
import site.melvitro.core.store.model.MarketplaceAuthorization;
import site.melvitro.core.store.model.MarketplaceAuthorizationListResult;
import site.melvitro.core.store.model.MarketplaceCategory;
import site.melvitro.core.store.model.MarketplaceContext;
import site.melvitro.core.store.model.MarketplaceErrorDetails;
import site.melvitro.core.store.model.MarketplaceFulfillmentCheckpointRequest;
import site.melvitro.core.store.model.MarketplaceFulfillmentPlan;
import site.melvitro.core.store.model.MarketplaceInstallationState;
import site.melvitro.core.store.model.MarketplaceOrder;
import site.melvitro.core.store.model.MarketplaceOrderStatus;
import site.melvitro.core.store.model.MarketplacePage;
import site.melvitro.core.store.model.MarketplacePatStatus;
import site.melvitro.core.store.model.MarketplacePaymentMethods;
import site.melvitro.core.store.model.MarketplacePaymentSyncResult;
import site.melvitro.core.store.model.MarketplacePrimaryAction;
import site.melvitro.core.store.model.MarketplaceProduct;
import site.melvitro.core.store.model.MarketplaceProductKind;
import site.melvitro.core.store.model.MarketplaceProvider;
import site.melvitro.core.store.model.MarketplaceProviderPaymentMethods;
import site.melvitro.core.store.model.MarketplaceProviderStatus;
import site.melvitro.core.store.model.MarketplacePurchaseRequest;
import site.melvitro.core.store.model.MarketplacePurchaseState;
import site.melvitro.core.store.model.MarketplaceQuery;
import site.melvitro.core.token.TokenManager;
import site.melvitro.core.util.CommonUtils;
import site.melvitro.core.util.QrCodeGenerator;
import site.melvitro.core.util.VersionUtils;

/**
 * 应用市场业务服务。
 *
 * <p>负责 PAT 生命周期、支付状态同步、安装状态推导和主操作建议；HTTP 远程契约由
 * {@link MarketplaceRemoteClient} 负责，前端只消费这里生成的视图模型。</p>
 */
@Slf4j
@Service
public class MarketplaceStoreService {

    /**
     * Upper bound on a trimmed PAT in normalizeToken; anything longer is rejected as
     * INVALID_REQUEST, just like a value not starting with pat_ or with nothing after the prefix.
     */
    private static final int MAX_PAT_LENGTH = 4096;
    /**
     * How many remote account probes buildAccountViews runs at once; flatMapSequential still
     * returns the views in the order the centers were listed.
     */
    private static final int ACCOUNT_PROBE_CONCURRENCY = 4;
    /**
     * Bounded fan-out for aggregated product, category and payment-method calls; with eight
     * eligible centers at most four remote calls are open at once, and results keep center order.
     */
    private static final int AGGREGATE_PROVIDER_CONCURRENCY = 4;
    /**
     * Hard per-center deadline in every aggregate path; a center that misses it becomes a failed
     * outcome (or an empty category list) instead of failing the whole response.
     */
    private static final Duration AGGREGATE_PROVIDER_TIMEOUT = Duration.ofSeconds(10);
    /** 聚合分页的远程响应缓存短 TTL，削平重复跳页带来的扇出。 */
    private static final Duration AGGREGATE_CACHE_TTL = Duration.ofSeconds(5);
    /**
     * Soft size limit for aggregatePageCache: reaching it only triggers a sweep of expired
     * snapshots before the next insert, so live entries are never evicted early.
     */
    private static final int AGGREGATE_CACHE_MAX_ENTRIES = 256;
    /**
     * Cap on the per-center window fetched for aggregated paging; page 3 of size 12 asks each
     * center for 36 items, while page 10 of size 12 asks for 100 rather than 120.
     */
    private static final int AGGREGATE_MAX_WINDOW = 100;
    /**
     * Shared mapper for cache snapshots; unknown properties are ignored so reading a snapshot back
     * does not fail on JSON properties the model cannot bind.
     */
    private static final JsonMapper AGGREGATE_JSON = JsonMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .build();
    /**
     * Global merge order for aggregated listings: newest updateTime first with missing times last,
     * then providerId and productKey ascending with nulls first, so the same inputs always give
     * the same order and page slices stay stable when paging.
     */
    private static final Comparator<MarketplaceProduct> AGGREGATE_ORDER =
            Comparator.comparing(MarketplaceProduct::getUpdateTime,
                            Comparator.nullsLast(Comparator.reverseOrder()))
                    .thenComparing(MarketplaceProduct::getProviderId,
                            Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparing(MarketplaceProduct::getProductKey,
                            Comparator.nullsFirst(Comparator.naturalOrder()));
    /**
     * Operator name written in audit lines when no logged-in user name can be read.
     */
    private static final String ANONYMOUS_OPERATOR = "anonymous";
    /**
     * Audit provider label used by bindToken when the caller named no center, since the real
     * center is only known after probing.
     */
    private static final String UNKNOWN_PROVIDER = "unknown";
    /**
     * Message shown per center by listPaymentMethodsByProvider when the center has no bound token;
     * no remote call is made in that case.
     */
    private static final String PAT_NOT_BOUND_MESSAGE = "该授权中心尚未绑定账号，绑定后可用";
    /**
     * Action labels written by auditSuccess and auditFailure for the three account operations.
     */
    private static final String ACTION_BIND = "bind";
    private static final String ACTION_UNBIND = "unbind";
    private static final String ACTION_SET_DEFAULT = "set-default";

    /**
     * Remote contract for every center; the built-in center uses its overloads without a provider
     * id and all other centers use the id-scoped ones (see callProvider).
     */
    private final MarketplaceRemoteClient remoteClient;
    /**
     * Reads and writes Halo Secrets for PATs and the active-center marker, and looks up installed
     * Plugin and Theme extensions by product key.
     */
    private final ReactiveExtensionClient extensionClient;
    private final SystemInfoGetter systemInfoGetter;
    /**
     * Source of stored PATs and of the active-provider marker read by effectiveDefaultProviderId.
     */
    private final TokenManager tokenManager;
    /**
     * Supplies the core plugin setting whose marketplace flag gates the public entries.
     */
    private final PluginCacheManager pluginCacheManager;
    private final ExternalUrlSupplier externalUrlSupplier;
    /**
     * Owns bundle fulfillment tasks: lookup for installation state, reconcile after a plan
     * refresh, execution requests and checkpoints.
     */
    private final MarketplaceFulfillmentTaskService fulfillmentTaskService;
    private final AuthorizationProviderResolver providerResolver;
    /**
     * May be null when the service is built through the two shorter constructors; accountSources
     * then falls back to the resolver and markProviderTrusted skips the trust update.
     */
    private final AuthorizationCenterService authorizationCenterService;
    /**
     * May be null when the service is built through the two shorter constructors;
     * probeBeforeSendingToken then skips the pre-send check.
     */
    private final ProviderRegistrationValidator registrationValidator;
    /**
     * De-duplicates concurrent purchases keyed by provider id and product key; an entry lives only
     * while its cached remote call runs and is removed in doFinally.
     */
    private final ConcurrentMap<String, Mono<MarketplaceOrder>> purchasesInFlight = new ConcurrentHashMap<>();
    /** 短 TTL（5 s）的聚合分页响应缓存，key 含 providerId + 分页 + 筛选条件。 */
    private final ConcurrentMap<String, CachedProviderPage> aggregatePageCache =
            new ConcurrentHashMap<>();

    /**
     * Minimal constructor: it uses a DefaultAuthorizationProviderResolver and leaves both the
     * center service and the registration validator null.
     */
    public MarketplaceStoreService(MarketplaceRemoteClient remoteClient,
                                   ReactiveExtensionClient extensionClient,
                                   SystemInfoGetter systemInfoGetter,
                                   TokenManager tokenManager,
                                   PluginCacheManager pluginCacheManager,
                                   ExternalUrlSupplier externalUrlSupplier,
                                   MarketplaceFulfillmentTaskService fulfillmentTaskService) {
        this(remoteClient, extensionClient, systemInfoGetter, tokenManager, pluginCacheManager, externalUrlSupplier,
                fulfillmentTaskService, new DefaultAuthorizationProviderResolver(), null, null);
    }

    /**
     * Takes a custom resolver but still leaves the center service and the validator null, so
     * account views come from the resolver and binding without a named center skips the pre-send
     * probe.
     */
    public MarketplaceStoreService(MarketplaceRemoteClient remoteClient,
                                   ReactiveExtensionClient extensionClient,
                                   SystemInfoGetter systemInfoGetter,
                                   TokenManager tokenManager,
                                   PluginCacheManager pluginCacheManager,
                                   ExternalUrlSupplier externalUrlSupplier,
                                   MarketplaceFulfillmentTaskService fulfillmentTaskService,
                                   AuthorizationProviderResolver providerResolver) {
        this(remoteClient, extensionClient, systemInfoGetter, tokenManager, pluginCacheManager, externalUrlSupplier,
                fulfillmentTaskService, providerResolver, null, null);
    }

    /**
     * Constructor used by Spring; it always builds a fresh ProviderRegistrationValidator, so the
     * pre-send probe is active for binds to the built-in center.
     */
    @Autowired
    public MarketplaceStoreService(MarketplaceRemoteClient remoteClient,
                                   ReactiveExtensionClient extensionClient,
                                   SystemInfoGetter systemInfoGetter,
                                   TokenManager tokenManager,
                                   PluginCacheManager pluginCacheManager,
                                   ExternalUrlSupplier externalUrlSupplier,
                                   MarketplaceFulfillmentTaskService fulfillmentTaskService,
                                   AuthorizationProviderResolver providerResolver,
                                   AuthorizationCenterService authorizationCenterService) {
        this(remoteClient, extensionClient, systemInfoGetter, tokenManager, pluginCacheManager, externalUrlSupplier,
                fulfillmentTaskService, providerResolver, authorizationCenterService,
                new ProviderRegistrationValidator());
    }

    /**
     * Package-private full constructor that only stores its arguments; nothing is null-checked
     * here, and the nullable collaborators are handled where they are used.
     */
    MarketplaceStoreService(MarketplaceRemoteClient remoteClient,
                            ReactiveExtensionClient extensionClient,
                            SystemInfoGetter systemInfoGetter,
                            TokenManager tokenManager,
                            PluginCacheManager pluginCacheManager,
                            ExternalUrlSupplier externalUrlSupplier,
                            MarketplaceFulfillmentTaskService fulfillmentTaskService,
                            AuthorizationProviderResolver providerResolver,
                            AuthorizationCenterService authorizationCenterService,
                            ProviderRegistrationValidator registrationValidator) {
        this.remoteClient = remoteClient;
        this.extensionClient = extensionClient;
        this.systemInfoGetter = systemInfoGetter;
        this.tokenManager = tokenManager;
        this.pluginCacheManager = pluginCacheManager;
        this.externalUrlSupplier = externalUrlSupplier;
        this.fulfillmentTaskService = fulfillmentTaskService;
        this.providerResolver = providerResolver;
        this.authorizationCenterService = authorizationCenterService;
        this.registrationValidator = registrationValidator;
    }

    /**
     * 拉取商品列表。
     *
     * @param query 查询分页、关键词和应用类型
     * @return 已补充安装状态和版本要求的商品分页
     */
    public Mono<MarketplacePage<MarketplaceProduct>> listProducts(MarketplaceQuery query) {
        // Passing no provider id selects the aggregated listing across all eligible centers.
        return listProducts(query, null);
    }

    /**
     * 拉取指定授权中心的商品列表；未传入时聚合所有已启用的可信授权中心。
     */
    public Mono<MarketplacePage<MarketplaceProduct>> listProducts(MarketplaceQuery query, String providerId) {
        // A null query becomes page 1 with 12 items and no filters.
        MarketplaceQuery safeQuery = query == null ? new MarketplaceQuery(1, 12, null, null) : query;
        return whenMarketplaceEnabled(() -> {
            // An explicit id is normalized first (a malformed id throws INVALID_REQUEST inside the
            // deferred supplier) and must resolve as registered and enabled before any listing
            // call is made.
            if (!isBlank(providerId)) {
                String normalizedProviderId = normalizeProviderId(providerId);
                return requireEnabledProvider(normalizedProviderId)
                        .then(Mono.defer(() -> listProductsFromProvider(normalizedProviderId, safeQuery)));
            }
            // aggregateCenters never yields an empty list, because an empty directory becomes a
            // single default entry, so get(0) is always available on the single-center branch.
            return aggregateCenters()
                    .flatMap(centers -> centers.size() <= 1
                            // 单中心（含仅内置默认未绑定）：零扇出，直接走单中心路径。
                            ? listProductsFromProvider(centers.get(0).providerId(), safeQuery)
                            : listProductsAggregated(centers, safeQuery));
        });
    }

    /**
     * Single-center listing: fetches one page from the chosen center, then stamps that center's id
     * on every item and fills in install state.
     */
    private Mono<MarketplacePage<MarketplaceProduct>> listProductsFromProvider(
            String providerId, MarketplaceQuery query) {
        return callProvider(providerId,
                () -> remoteClient.listProducts(query), id -> remoteClient.listProducts(id, query))
                .flatMap(page -> enrichProviderPage(page, providerId));
    }

    // @formatter:off
    private Mono<MarketplacePage<MarketplaceProduct>> enrichProviderPage(
            MarketplacePage<MarketplaceProduct> page, String providerId) {
        // A missing page becomes an empty page rather than an error, so single-center listing
        // never emits null.
        if (page == null) {
            return Mono.just(new MarketplacePage<>());
        }
        List<MarketplaceProduct> items = page.getItems() == null ? List.of() : page.getItems();
        // Installation state is resolved for up to eight items at once while flatMapSequential
        // keeps the remote order.
        return Flux.fromIterable(items)
                .flatMapSequential(this::resolveInstallationState, 8)
                .collectList()
                .map(enriched -> {
                    // The provider id is overwritten on every item so later calls (detail,
                    // purchase, bundle task lookup) target the center the page came from.
                    enriched.stream().filter(Objects::nonNull).forEach(product -> product.setProviderId(providerId));
                    page.setItems(enriched);
                    return page;
                });
    }
    // @formatter:on

    // @formatter:off
    /**
     * 多中心聚合分页（单次扇出）:
     * - 按中心顺序有界并发拉取（单中心硬超时），拼装瞬时窗口 [1, page*size]；
     * - 全局按 updateTime desc > providerId > productKey 合并，同一分页参数必得同一顺序；
     * - total = 各可用中心 total 之和（无法全域去重），providers 携带逐中心状态。
     */
    private Mono<MarketplacePage<MarketplaceProduct>> listProductsAggregated(
            List<AggregatedCenter> centers, MarketplaceQuery query) {
        // Every center gets the same window query starting at page 1, because the global order can
        // only be known once all windows are merged.
        MarketplaceQuery windowQuery = aggregateWindowQuery(query);
        return Flux.fromIterable(centers)
                .flatMapSequential(
                        center -> aggregateProviderPage(center, windowQuery),
                        AGGREGATE_PROVIDER_CONCURRENCY)
                .collectList()
                .flatMap(outcomes -> mergeAggregatedProducts(outcomes, query));
    }
    // @formatter:on

    /** 单中心分页收集：超时或失败时记录中文原因，不 fail-fast。 */
    // @formatter:off
    private Mono<ProviderPageOutcome> aggregateProviderPage(
            AggregatedCenter center, MarketplaceQuery windowQuery) {
        // The cache lookup sits inside the timeout, so a cache hit returns at once and only real
        // remote calls can time out.
        return cachedProviderPage(center.providerId(), windowQuery)
                .timeout(AGGREGATE_PROVIDER_TIMEOUT)
                .map(page -> new ProviderPageOutcome(center, page, null, null))
                .onErrorResume(error -> {
                    // Only the root cause's class name is logged, never its message.
                    log.warn("聚合商品列表时授权中心不可用 providerId={} errorType={}",
                            center.providerId(),
                            rootCause(error) == null
                                    ? "null" : rootCause(error).getClass().getSimpleName());
                    // The original error is kept so mergeAggregatedProducts can rethrow the first
                    // failure when no center succeeded.
                    return Mono.just(
                            new ProviderPageOutcome(center, null, error, providerFailureMessage(error)));
                });
    }
    // @formatter:on

    /** 聚合分页远程响应短 TTL 缓存：同键跳页在 TTL 内命中缓存。 */
    private Mono<MarketplacePage<MarketplaceProduct>> cachedProviderPage(
            String providerId, MarketplaceQuery query) {
        // Key layout is providerId|page|size|keyword|applicationType|categoryId|priceType with
        // nulls as empty text; e.g. center a, page 1, size 36 and no filters gives a|1|36||||.
        // invalidateAggregatePageCache relies on the providerId| prefix.
        String cacheKey = providerId + "|" + query.page() + "|" + query.size()
                + "|" + Objects.toString(query.keyword(), "")
                + "|" + (query.applicationType() == null ? "" : query.applicationType())
                + "|" + Objects.toString(query.categoryId(), "")
                + "|" + Objects.toString(query.priceType(), "");
        // A snapshot that decodes to null (expired or unreadable) is removed only if the map still
        // holds that same snapshot, so a fresher entry written meanwhile survives.
        CachedProviderPage cached = aggregatePageCache.get(cacheKey);
        if (cached != null) {
            MarketplacePage<MarketplaceProduct> hit = cached.decode();
            if (hit != null) {
                return Mono.just(hit);
            }
            aggregatePageCache.remove(cacheKey, cached);
        }
        // On a miss the remote page is snapshotted in doOnNext, before the merge code mutates its
        // items.
        return callProvider(providerId,
                () -> remoteClient.listProducts(query),
                id -> remoteClient.listProducts(id, query))
                .doOnNext(page -> cacheProviderPage(cacheKey, page));
    }

    /**
     * Stores a serialized snapshot; a null page, or one that fails to serialize, is simply not
     * cached.
     */
    private void cacheProviderPage(String cacheKey, MarketplacePage<MarketplaceProduct> page) {
        if (page == null) {
            return;
        }
        CachedProviderPage snapshot = CachedProviderPage.of(page, AGGREGATE_CACHE_TTL);
        if (snapshot == null) {
            return;
        }
        // Expired snapshots are swept only once the soft limit is reached; the new entry is stored
        // afterwards either way.
        if (aggregatePageCache.size() >= AGGREGATE_CACHE_MAX_ENTRIES) {
            aggregatePageCache.values().removeIf(CachedProviderPage::expired);
        }
        aggregatePageCache.put(cacheKey, snapshot);
    }

    private Mono<MarketplacePage<MarketplaceProduct>> mergeAggregatedProducts(
            List<ProviderPageOutcome> outcomes, MarketplaceQuery query) {
        // Succeeded outcomes are those carrying a page; timed-out or failed centers are kept only
        // for the providers status list.
        List<ProviderPageOutcome> succeeded = outcomes.stream()
                .filter(outcome -> outcome.page() != null)
                .toList();
        if (succeeded.isEmpty()) {
            // outcomes is non-empty here because this path runs only with two or more centers; the
            // first failure's own error is surfaced, or REMOTE_UNAVAILABLE if it carries none.
            ProviderPageOutcome firstFailure = outcomes.get(0);
            return Mono.error(firstFailure.error() == null
                    ? new MarketplaceException(MarketplaceErrorCode.REMOTE_UNAVAILABLE, "全部授权中心暂时不可用")
                    : firstFailure.error());
        }
        List<MarketplaceProduct> window = new ArrayList<>();
        for (ProviderPageOutcome outcome : succeeded) {
            List<MarketplaceProduct> items = outcome.page().getItems();
            if (items == null) {
                continue;
            }
            items.stream().filter(Objects::nonNull).forEach(product -> {
                // Items that already carry a provider id keep it; only blank ones take the id of
                // the center that returned them.
                if (isBlank(product.getProviderId())) {
                    product.setProviderId(outcome.center().providerId());
                }
                window.add(product);
            });
        }
        // Sorting happens before slicing, so the requested page is cut from the merged window, not
        // from any single center.
        window.sort(AGGREGATE_ORDER);
        // Offsets are computed in long to avoid int overflow; with a merged window of 30 items and
        // size 12, page 2 gives 12 to 24, page 3 gives 24 to 30, and page 4 gives an empty slice
        // because both ends clamp to 30.
        long fromLong = (long) (query.page() - 1) * query.size();
        int from = (int) Math.min(fromLong, window.size());
        int to = (int) Math.min(fromLong + query.size(), window.size());
        List<MarketplaceProduct> slice = window.subList(from, to);
        long total = succeeded.stream().mapToLong(outcome -> outcome.page().getTotal()).sum();
        // Installation state is resolved only for the sliced items and after the cache step, so
        // cached snapshots never hold install state.
        return Flux.fromIterable(slice)
                .flatMapSequential(this::resolveInstallationState, 8)
                .collectList()
                .map(items -> {
                    MarketplacePage<MarketplaceProduct> result = new MarketplacePage<>();
                    result.setPage(query.page());
                    result.setSize(query.size());
                    result.setTotal(total);
                    result.setItems(new ArrayList<>(items));
                    // Every center, failed or not, is listed in input order with an available flag
                    // and its failure message.
                    result.setProviders(outcomes.stream()
                            .map(outcome -> new MarketplaceProviderStatus(
                                    outcome.center().providerId(),
                                    outcome.center().displayName(),
                                    outcome.page() != null,
                                    outcome.message()))
                            .toList());
                    return result;
                });
    }

    /** 聚合窗口：每中心只拉取第一页到当前页所需的条数，并以上限封顶。 */
    private MarketplaceQuery aggregateWindowQuery(MarketplaceQuery query) {
        // Worked numbers: page 2 size 20 requests 40 per center; page 0 size 20 gives 0, which the
        // max raises to 20; page 6 size 20 would need 120 and is capped at 100.
        long requested = (long) query.page() * query.size();
        int window = (int) Math.min(Math.max(requested, query.size()), AGGREGATE_MAX_WINDOW);
        return new MarketplaceQuery(
                1, window, query.keyword(), query.applicationType(),
                query.categoryId(), query.priceType());
    }

    /**
     * 聚合商店的参与授权中心：已启用且可信的中心，
     * 按系统默认中心优先、未绑定靠后、providerId 字典序排序。
     */
    private Mono<List<AggregatedCenter>> aggregateCenters() {
        // Needs both the center directory and the effective default id before it can filter and
        // sort.
        return Mono.zip(accountSources(), effectiveDefaultProviderId())
                .flatMap(tuple -> {
                    Map<String, AggregatedCenter> centers = new LinkedHashMap<>();
                    for (AuthorizationCenterView center : tuple.getT1()) {
                        // Disabled, untrusted or id-less centers are dropped; a null or blank
                        // trust level counts as trusted (see isTrusted).
                        if (center == null || !center.enabled() || !isTrusted(center.trustLevel())
                                || isBlank(center.providerId())) {
                            continue;
                        }
                        // A center counts as bound only when its binding says so; a missing
                        // binding is treated as unbound.
                        boolean bound = center.binding() != null && center.binding().bound();
                        String displayName = isBlank(center.displayName())
                                ? center.providerId() : center.displayName();
                        // putIfAbsent keeps the first view when a provider id appears twice.
                        centers.putIfAbsent(center.providerId(),
                                new AggregatedCenter(center.providerId(), displayName, bound));
                    }
                    String defaultProviderId = tuple.getT2();
                    // 目录为空时退化为单中心语义（默认中心），保持零扇出。
                    if (centers.isEmpty()) {
                        // The token lookup is blocking, so isTokenBoundAsync moves it onto the
                        // bounded elastic scheduler.
                        return isTokenBoundAsync(defaultProviderId)
                                .map(bound -> List.<AggregatedCenter>of(new AggregatedCenter(
                                        defaultProviderId, defaultProviderId, bound)));
                    }
                    List<AggregatedCenter> aggregated = new ArrayList<>(centers.values());
                    // Sort keys are booleans where false sorts first: with default b and centers a
                    // (unbound), b (bound), c (bound), the order becomes b, c, a.
                    aggregated.sort(Comparator
                            .comparing((AggregatedCenter center) -> !center.providerId().equals(defaultProviderId))
                            .thenComparing(center -> !center.bound())
                            .thenComparing(AggregatedCenter::providerId));
                    return Mono.just(aggregated);
                });
    }

    /**
     * Wraps the blocking Secret read of isTokenBound for use inside reactive chains.
     */
    private Mono<Boolean> isTokenBoundAsync(String providerId) {
        return Mono.fromCallable(() -> isTokenBound(providerId))
                .subscribeOn(Schedulers.boundedElastic());
    }

    /**
     * Maps a per-center failure to a user-facing reason: a Reactor timeout gives the timeout text,
     * a MarketplaceException gives its code's message, anything else a generic unavailable text.
     */
    private String providerFailureMessage(Throwable error) {
        if (error instanceof TimeoutException) {
            return "授权中心请求超时";
        }
        if (error instanceof MarketplaceException marketplaceException) {
            return marketplaceException.getCode().getMessage();
        }
        return "授权中心暂时不可用";
    }

    // @formatter:off
    /** PAT 未绑定的远端错误统一转换为可操作的中文引导。 */
    private <T> Mono<T> withPatBindingGuidance(Mono<T> operation, String providerId) {
        // Only PAT_NOT_BOUND errors with a known provider id are replaced; every other error
        // passes through unchanged.
        return operation.onErrorMap(
                error -> isPatNotBound(error) && !isBlank(providerId) ? patNotBound(providerId) : error);
    }
    // @formatter:on

    private static boolean isPatNotBound(Throwable error) {
        // Unwraps Reactor's wrapped exceptions so a PAT_NOT_BOUND cause is still recognized.
        Throwable unwrapped = Exceptions.unwrap(error);
        return unwrapped instanceof MarketplaceException exception
                && exception.getCode() == MarketplaceErrorCode.PAT_NOT_BOUND;
    }

    /**
     * Builds the guidance error that names the center; the remaining detail slots are left null.
     */
    private MarketplaceException patNotBound(String providerId) {
        return new MarketplaceException(
                MarketplaceErrorCode.PAT_NOT_BOUND,
                "授权中心 " + providerId + " 尚未绑定账号，无法购买或使用账号级数据",
                new MarketplaceErrorDetails(
                        "该授权中心尚未绑定账号",
                        "未绑定账号的授权中心只展示公开商品信息；购买、支付与一键授权需要该中心的访问令牌。",
                        "本次请求没有可用的 PAT，已停止向该中心发起账号级操作。",
                        "请在商店账号区找到「" + providerId + "」并完成令牌绑定后重试。",
                        null, null, null, null));
    }

    /**
     * Drops every cached page whose key starts with this id followed by a pipe, so clearing id a
     * leaves entries for ab intact; null or blank ids do nothing.
     */
    private void invalidateAggregatePageCache(String providerId) {
        if (providerId == null || providerId.isBlank()) {
            return;
        }
        String prefix = providerId + "|";
        aggregatePageCache.keySet().removeIf(key -> key.startsWith(prefix));
    }

    /**
     * 拉取商品详情。
     *
     * @param productKey 远程商品标识
     * @return 商品详情和当前站点安装状态
     */
    public Mono<MarketplaceProduct> getProduct(String productKey) {
        // With no provider id, resolveProviderFor first tries to identify the owning center from
        // the product key.
        return getProduct(productKey, null);
    }

    /**
     * 按 providerId 拉取商品详情；未传入时按商品标识识别所属中心，识别不到则使用当前生效中心。
     */
    public Mono<MarketplaceProduct> getProduct(String productKey, String providerId) {
        // Steps run in order: resolve the center, fetch the detail, stamp the provider id, derive
        // install or bundle state, then look up the current site's authorization; an empty remote
        // result stays empty.
        return whenMarketplaceEnabled(() -> resolveProviderFor(productKey, providerId).flatMap(resolvedProviderId ->
                callProvider(resolvedProviderId,
                        () -> remoteClient.getProduct(productKey),
                        id -> remoteClient.getProduct(id, productKey))
                        .doOnNext(product -> {
                            if (product != null) {
                                product.setProviderId(resolvedProviderId);
                            }
                        })
                        .flatMap(this::resolveDetailInstallationState)
                        .flatMap(this::resolveCurrentSiteAuthorization)));
    }

    /**
     * 拉取远程分类列表。
     *
     * @return 远程分类列表
     */
    public Mono<List<MarketplaceCategory>> listCategories() {
        // A null provider id triggers aggregation across eligible centers.
        return listCategories(null);
    }

    /**
     * 按 providerId 拉取远程分类列表；未传入时聚合所有已启用的可信授权中心。
     *
     * @param providerId 可选授权中心标识，用于指定分类来源
     * @return 合并去重后的分类列表；单个中心不可用时退化为局部结果或空列表
     */
    public Mono<List<MarketplaceCategory>> listCategories(String providerId) {
        return whenMarketplaceEnabled(() -> {
            // Same explicit-provider rule as listProducts: normalize, then require the center to
            // be registered and enabled before calling it.
            if (!isBlank(providerId)) {
                String normalizedProviderId = normalizeProviderId(providerId);
                return requireEnabledProvider(normalizedProviderId)
                        .then(Mono.defer(() -> listCategoriesFromProvider(normalizedProviderId)));
            }
            // A single eligible center is queried directly, without timeout or merging.
            return aggregateCenters()
                    .flatMap(centers -> centers.size() <= 1
                            ? listCategoriesFromProvider(centers.get(0).providerId())
                            : listCategoriesAggregated(centers));
        });
    }

    /**
     * The method references pick the no-argument call for the built-in center and the id-scoped
     * overload for every other center.
     */
    private Mono<List<MarketplaceCategory>> listCategoriesFromProvider(String providerId) {
        return callProvider(providerId,
                remoteClient::listCategories,
                remoteClient::listCategories);
    }

    /**
     * Each center gets the aggregate timeout, and a failing center contributes an empty list, so
     * one center's error never fails the whole call.
     */
    private Mono<List<MarketplaceCategory>> listCategoriesAggregated(List<AggregatedCenter> centers) {
        return Flux.fromIterable(centers)
                .flatMapSequential(
                        center -> listCategoriesFromProvider(center.providerId())
                                .timeout(AGGREGATE_PROVIDER_TIMEOUT)
                                .map(categories -> new ProviderCategories(center.providerId(), categories))
                                .onErrorResume(error -> {
                                    log.warn("聚合商品分类时授权中心不可用 providerId={} errorType={}",
                                            center.providerId(),
                                            rootCause(error) == null
                                                    ? "null" : rootCause(error).getClass().getSimpleName());
                                    return Mono.just(new ProviderCategories(center.providerId(), List.of()));
                                }),
                        AGGREGATE_PROVIDER_CONCURRENCY)
                .collectList()
                .map(this::mergeCategories);
    }

    // @formatter:off
    /** 合并分类：按名称去重；id 碰撞时加授权中心前缀。 */
    private List<MarketplaceCategory> mergeCategories(List<ProviderCategories> results) {
        // Worked example: center a gives (1, Blog); center b gives (1, Blog) and (1, Theme). b's
        // Blog is dropped by name, and b's Theme keeps its name but its id becomes b:1 because id
        // 1 is already used. Blank ids fall back to the trimmed name.
        Map<String, MarketplaceCategory> byName = new LinkedHashMap<>();
        Set<String> usedIds = new HashSet<>();
        for (ProviderCategories result : results) {
            if (result.categories() == null) {
                continue;
            }
            for (MarketplaceCategory category : result.categories()) {
                if (category == null || isBlank(category.getName())) {
                    continue;
                }
                String name = category.getName().trim();
                // Names are trimmed before comparing, and the first center in list order wins.
                if (byName.containsKey(name)) {
                    continue;
                }
                String id = isBlank(category.getId()) ? name : category.getId().trim();
                if (!usedIds.add(id)) {
                    id = result.providerId() + ":" + id;
                    usedIds.add(id);
                }
                MarketplaceCategory merged = new MarketplaceCategory();
                merged.setId(id);
                merged.setName(name);
                byName.put(name, merged);
            }
        }
        // Returns an unmodifiable copy in first-seen order.
        return List.copyOf(byName.values());
    }
    // @formatter:on

    /**
     * 拉取可选授权中心清单。
     *
     * @return 授权中心列表
     */
    public Mono<List<MarketplaceProvider>> listProviders() {
        // The resolver's list is subscribed on the bounded elastic scheduler; each provider is
        // mapped with sorted capabilities and flagged active when its id equals the effective
        // default id.
        return whenMarketplaceEnabled(() ->
                providerResolver.list()
                        .subscribeOn(Schedulers.boundedElastic())
                        .flatMap(providers -> {
                            List<AuthorizationProvider> availableProviders = providers == null ? List.of() : providers;
                            return activeProviderIdMono().map(activeProviderId -> availableProviders.stream().filter(Objects::nonNull)
                                    .map(provider -> new MarketplaceProvider(
                                            provider.providerId(),
                                            provider.displayName(),
                                            provider.webBaseUrl().toString(),
                                            provider.capabilities().stream().sorted().toList(),
                                            provider.providerId().equals(activeProviderId)))
                                    .toList());
                        }));
    }

    /** 拉取商店账号中心状态。 */
    public Mono<List<MarketplaceAccountView>> listAccounts() {
        // Views list every center from accountSources, but remote accounts are probed only for
        // bound centers.
        return whenMarketplaceEnabled(this::buildAccountViews);
    }

    /** 安全解绑授权中心 PAT；不返回旧 token。 */
    public Mono<List<MarketplaceAccountView>> unbindToken(String providerId) {
        // The id is normalized before timing starts, so a malformed id fails before any audit or
        // Secret work.
        return whenMarketplaceEnabled(() -> {
            String normalizedProviderId = normalizeProviderId(providerId);
            long startedAt = System.nanoTime();
            // Order: clear the token (which also resets that center's availability backoff), move
            // the default marker back to the built-in center if this one was the default, drop its
            // cached pages, then rebuild views; success and failure are audited with operator and
            // elapsed time.
            return currentOperator()
                    .flatMap(operator -> Mono.fromCallable(() -> normalizedProviderId)
                            .subscribeOn(Schedulers.boundedElastic())
                            .flatMap(this::clearProviderToken)
                            .flatMap(this::resetDefaultMarkerIfUnbound)
                            .doOnSuccess(this::invalidateAggregatePageCache)
                            .then(Mono.defer(this::buildAccountViews))
                            .doOnSuccess(views -> auditSuccess(ACTION_UNBIND, normalizedProviderId, operator, startedAt))
                            .doOnError(error -> auditFailure(
                                    ACTION_UNBIND, normalizedProviderId, operator, startedAt, error)));
        });
    }

    /** 设置系统默认店铺；目标授权中心必须已登记并启用。 */
    public Mono<List<MarketplaceAccountView>> setDefaultAccount(String providerId) {
        return whenMarketplaceEnabled(() -> {
            String normalizedProviderId = normalizeProviderId(providerId);
            long startedAt = System.nanoTime();
            // The marker is written only after the center resolves as enabled; caches are then
            // cleared globally because the default id changes which center unqualified requests
            // reach.
            return currentOperator()
                    .flatMap(operator -> requireEnabledProvider(normalizedProviderId)
                            .then(Mono.defer(() -> saveActiveProviderMarker(normalizedProviderId)))
                            .then(Mono.fromRunnable(this::invalidateDefaultCenterRuntimeCaches))
                            .then(Mono.defer(this::buildAccountViews))
                            .doOnSuccess(views -> auditSuccess(
                                    ACTION_SET_DEFAULT, normalizedProviderId, operator, startedAt))
                            .doOnError(error -> auditFailure(
                                    ACTION_SET_DEFAULT, normalizedProviderId, operator, startedAt, error)));
        });
    }

    /** 默认授权中心变更是全局语义，同步失效所有可能保存旧中心语义的进程内缓存。 */
    private void invalidateDefaultCenterRuntimeCaches() {
        // The page count is taken before clearing for the log line; the availability gate is reset
        // with null here, not with a single provider id.
        int cachedPages = aggregatePageCache.size();
        aggregatePageCache.clear();
        ProviderRuntimeCacheRegistry.invalidateAll();
        ProviderAvailabilityGate.reset(null);
        log.info("默认授权中心变更，已全量清理授权运行时缓存、可用性退避状态与聚合列表缓存: aggregatePages={}", cachedPages);
    }

    /**
     * Account views are probed in directory order, with at most four remote checks in flight.
     */
    private Mono<List<MarketplaceAccountView>> buildAccountViews() {
        return Mono.zip(accountSources(), effectiveDefaultProviderId())
                .flatMap(tuple -> Flux.fromIterable(tuple.getT1())
                        .flatMapSequential(center -> accountView(center, tuple.getT2()), ACCOUNT_PROBE_CONCURRENCY)
                        .collectList());
    }

    /**
     * Prefers the center service's directory; without it each resolver provider becomes a trusted,
     * enabled view. publishOn moves that mapping onto the bounded elastic scheduler because
     * fallbackCenterView reads a Secret for every provider.
     */
    private Mono<List<AuthorizationCenterView>> accountSources() {
        if (authorizationCenterService != null) {
            return authorizationCenterService.list().defaultIfEmpty(List.of());
        }
        return providerResolver.list()
                .defaultIfEmpty(List.of())
                .publishOn(Schedulers.boundedElastic())
                .map(providers -> providers.stream().filter(Objects::nonNull)
                        .map(this::fallbackCenterView)
                        .toList());
    }

    /**
     * Builds a view for a resolver provider: the built-in id gets a null first field and builtin
     * true, trust is fixed to trusted, and the binding comes from a blocking token read.
     */
    private AuthorizationCenterView fallbackCenterView(AuthorizationProvider provider) {
        String providerId = provider.providerId();
        boolean builtin = "site.melvitro.auth".equals(providerId);
        return new AuthorizationCenterView(
                builtin ? null : providerId,
                providerId,
                provider.issuer(),
                provider.displayName(),
                provider.apiBaseUrl() == null ? null : provider.apiBaseUrl().toString(),
                provider.webBaseUrl() == null ? null : provider.webBaseUrl().toString(),
                provider.capabilities() == null ? List.of() : provider.capabilities().stream().sorted().toList(),
                true, builtin, "manual", "trusted", null, null, false, null,
                new AuthorizationCenterBinding(isTokenBound(providerId), false));
    }

    /**
     * Unbound centers get NOT_BOUND without a remote call and bound ones are probed; the view is
     * flagged as default when its id equals the effective default id.
     */
    private Mono<MarketplaceAccountView> accountView(AuthorizationCenterView center,
                                                     String defaultProviderId) {
        String providerId = center.providerId();
        boolean bound = center.binding() != null && center.binding().bound();
        Mono<AccountProbe> probe = bound
                ? probeAccount(providerId)
                : Mono.just(new AccountProbe(MarketplacePatStatus.NOT_BOUND, null));
        return probe.map(result -> new MarketplaceAccountView(
                providerId,
                center.displayName(),
                center.webBaseUrl(),
                center.builtin(),
                center.enabled(),
                bound,
                result.status(),
                result.account(),
                center.verification() == null ? null : center.verification().checkedAt(),
                center.verification(),
                providerId.equals(defaultProviderId)));
    }

    /**
     * A successful account fetch yields VALID; unauthorized or forbidden errors yield INVALID, and
     * any other failure yields UNAVAILABLE.
     */
    private Mono<AccountProbe> probeAccount(String providerId) {
        Mono<MarketplaceAccount> request = callProvider(providerId,
                remoteClient::getCurrentAccount,
                id -> remoteClient.getCurrentAccount(id));
        return request
                .map(account -> new AccountProbe(MarketplacePatStatus.VALID, account))
                .onErrorResume(error -> Mono.just(new AccountProbe(patFailureStatus(error), null)));
    }

    /**
     * Removes only the token key from the provider's Secret and deletes the Secret when nothing
     * else remains; a missing Secret is skipped, and the availability backoff is reset in both
     * cases before the id is emitted.
     */
    private Mono<String> clearProviderToken(String providerId) {
        String secretName = TokenManager.secretNameForProvider(providerId);
        return extensionClient.fetch(Secret.class, secretName)
                .flatMap(secret -> {
                    Map<String, String> stringData = new HashMap<>();
                    if (secret.getStringData() != null) { stringData.putAll(secret.getStringData()); }
                    stringData.remove("token");
                    if (stringData.isEmpty()) { return extensionClient.delete(secret).then(); }
                    secret.setStringData(stringData);
                    return extensionClient.update(secret).then();
                })
                .then(Mono.fromRunnable(() -> ProviderAvailabilityGate.reset(providerId)))
                .then(Mono.just(providerId));
    }

    /**
     * The built-in center is never re-pointed; for any other center the marker moves back to the
     * built-in id only if this center was the effective default.
     */
    private Mono<String> resetDefaultMarkerIfUnbound(String providerId) {
        if ("site.melvitro.auth".equals(providerId)) {
            return Mono.just(providerId);
        }
        return effectiveDefaultProviderId()
                .filter(providerId::equals)
                .flatMap(ignored -> saveActiveProviderMarker("site.melvitro.auth"))
                .then(Mono.just(providerId));
    }

    /**
     * A null resolve result counts as unknown; UnknownAuthorizationProviderException becomes a
     * disabled or not-registered error, and all other errors pass through.
     */
    private Mono<Void> requireEnabledProvider(String providerId) {
        Mono<AuthorizationProvider> resolution = providerResolver.resolve(providerId);
        // resolve 返回 null 时按“未登记”转成业务异常，而不是在调用点触发 NPE。
        if (resolution == null) {
            return Mono.error(unregisteredProvider(providerId, ProviderRegistrationStatus.UNKNOWN));
        }
        return resolution
                .onErrorMap(UnknownAuthorizationProviderException.class,
                        error -> unregisteredProvider(error.providerId(), error.registrationStatus()))
                .then();
    }

    /**
     * Only DISABLED maps to PROVIDER_DISABLED; every other status, including UNKNOWN, is reported
     * as not registered.
     */
    private MarketplaceException unregisteredProvider(String providerId,
                                                      ProviderRegistrationStatus status) {
        boolean disabled = status == ProviderRegistrationStatus.DISABLED;
        String message = disabled ? "授权中心已禁用: " + providerId : "授权中心未登记: " + providerId;
        MarketplaceErrorDetails details = new MarketplaceErrorDetails(
                disabled ? "授权中心已禁用" : "授权中心未登记",
                message,
                disabled
                        ? "该授权中心已被管理员停用，无法用于本次请求；停用仅停止新的解析，不影响已购买数据。"
                        : "本地没有该授权中心的可信配置，无法用于本次请求。",
                disabled
                        ? "请在「设置 → 授权中心」中启用该授权中心后重试。"
                        : "请在「设置 → 授权中心」中登记该授权中心后重试。",
                null, null, null, null);
        return new MarketplaceException(disabled
                ? MarketplaceErrorCode.PROVIDER_DISABLED
                : MarketplaceErrorCode.PROVIDER_NOT_REGISTERED, message, details);
    }

    /**
     * Throws synchronously; callers run it inside Mono.defer so it reaches subscribers as an error
     * signal.
     */
    private void ensureMarketplaceEnabled() {
        if (!isMarketplaceEnabled()) {
            throw new MarketplaceException(MarketplaceErrorCode.MARKETPLACE_DISABLED,
                    MarketplaceErrorCode.MARKETPLACE_DISABLED.getMessage());
        }
    }

    /**
     * Fails open: a missing setting, a null flag or an exception while reading the config all
     * count as enabled; only an explicit false disables the marketplace.
     */
    private boolean isMarketplaceEnabled() {
        try {
            CorePluginSetting setting = pluginCacheManager.getSyncConfig(CorePluginSetting.class);
            return setting == null
                    || setting.getMarketplaceEnabled() == null
                    || Boolean.TRUE.equals(setting.getMarketplaceEnabled());
        } catch (RuntimeException ignored) {
            return true;
        }
    }

    /**
     * 读取 PAT 与远程账号状态。
     *
     * @return 前端店铺工作台所需的最小上下文
     */
    public Mono<MarketplaceContext> getContext() {
        // Context for the effective default center; this entry is not wrapped in
        // whenMarketplaceEnabled, and the enabled flag is reported inside the context instead.
        return activeProviderIdMono().flatMap(this::getContext);
    }

    /**
     * 按生效的授权中心读取 PAT 与远程账号状态。
     *
     * <p>远程账号验证不借用其他中心的身份；鉴权被拒时标记为 INVALID，其余调用失败只把远程状态
     * 标记为 UNAVAILABLE。</p>
     *
     * @param providerId 生效中的授权中心标识
     * @return 上下文；providerId 与 activeProviderId 保持一致
     */
    private Mono<MarketplaceContext> getContext(String providerId) {
        // The token read runs on the bounded elastic scheduler; a blank or missing token
        // short-circuits to NOT_BOUND without any remote call.
        Mono<PatSession> patSession = Mono.fromCallable(() -> readToken(providerId))
                .subscribeOn(Schedulers.boundedElastic())
                .filter(token -> token != null && !token.isBlank())
                .flatMap(token -> callProvider(providerId,
                        remoteClient::getCurrentAccount, remoteClient::getCurrentAccount)
                        .map(account -> new PatSession(true, MarketplacePatStatus.VALID, account, providerId))
                        .onErrorResume(error -> Mono.just(new PatSession(
                                true, patFailureStatus(error), null, providerId))))
                .switchIfEmpty(Mono.just(new PatSession(
                        false, MarketplacePatStatus.NOT_BOUND, null, providerId)))
                // token 读取属于本地状态恢复；单一 provider 异常只能降级该中心，不得破坏整个上下文接口。
                .onErrorReturn(new PatSession(false, MarketplacePatStatus.NOT_BOUND, null, providerId));
        // An unconfigured external URL makes the domain empty rather than failing the context.
        Mono<String> siteDomain = Mono.fromCallable(this::currentSiteDomain).onErrorReturn("");
        // The context repeats the provider id for both provider fields and lists the ids of every
        // resolver provider that currently has a token.
        return Mono.zip(patSession, currentHaloVersion(), siteDomain, boundProviderIds())
                .map(tuple -> new MarketplaceContext(isMarketplaceEnabled(), tuple.getT1().patBound(),
                        tuple.getT1().status(), tuple.getT1().account(),
                        tuple.getT2(), tuple.getT3(), tuple.getT1().providerId(),
                        tuple.getT1().providerId(),
                        tuple.getT4()));
    }

    /**
     * Lists ids of resolver providers with a non-blank token; token reads are blocking, hence
     * publishOn before the map.
     */
    private Mono<List<String>> boundProviderIds() {
        return providerResolver.list()
                .defaultIfEmpty(List.of())
                .publishOn(Schedulers.boundedElastic())
                .map(providers -> providers.stream()
                        .filter(Objects::nonNull)
                        .map(AuthorizationProvider::providerId)
                        .filter(providerId -> providerId != null && !providerId.isBlank())
                        .filter(this::isTokenBound)
                        .toList());
    }

    /**
     * Blocking helper; a read failure counts as unbound so that one broken Secret cannot fail a
     * listing.
     */
    private boolean isTokenBound(String providerId) {
        try {
            String token = readToken(providerId);
            return token != null && !token.isBlank();
        } catch (RuntimeException error) {
            // 单个 Secret 读取失败时该中心按未绑定降级。
            log.debug("读取授权中心绑定状态失败 providerId={}: {}", providerId, error.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * 验证并保存 PAT。
     *
     * @param token 用户输入的远程访问令牌
     * @return 最新账号上下文
     */
    public Mono<MarketplaceContext> bindToken(String token) {
        // With no provider id, the PAT is verified against the built-in center after the pre-send
        // probe.
        return bindToken(token, null);
    }

    /**
     * 指定授权中心后验证并保存 PAT。
     */
    public Mono<MarketplaceContext> bindToken(String token, String requestedProviderId) {
        return whenMarketplaceEnabled(() -> {
            // Normalization throws for a malformed PAT; inside the deferred supplier this becomes
            // an error before any audit or remote work.
            String normalizedToken = normalizeToken(token);
            long startedAt = System.nanoTime();
            // The audit label is fixed before probing: failures are logged under the requested id
            // or unknown, while successes use the resolved provider id.
            String auditProviderId = isBlank(requestedProviderId)
                    ? UNKNOWN_PROVIDER : normalizeProviderId(requestedProviderId);
            // The PAT is saved only after remote verification succeeds; then the center is marked
            // trusted, its cached pages are dropped and the fresh context is returned.
            return currentOperator()
                    .flatMap(operator -> probeProvider(normalizedToken, requestedProviderId)
                    // 两个 Secret 只能分步写入。
                    .flatMap(provider -> saveTokenForProvider(provider.providerId(), normalizedToken)
                            .then(markProviderTrusted(provider.providerId()))
                            .doOnSuccess(ignored ->
                                    invalidateAggregatePageCache(provider.providerId()))
                            .then(getContext(provider.providerId()))
                            .doOnSuccess(context -> auditSuccess(
                                    ACTION_BIND, provider.providerId(), operator, startedAt)))
                    .doOnError(error -> auditFailure(
                            ACTION_BIND, auditProviderId, operator, startedAt, error)));
        });
    }

    /** 绑定验证通过后把 provider 标记为可信。 */
    private Mono<Void> markProviderTrusted(String providerId) {
        // Without a center service there is nothing to mark, so the step completes empty.
        if (authorizationCenterService == null) {
            return Mono.empty();
        }
        return authorizationCenterService.markTrusted(providerId);
    }

    /**
     * Writes to the default PAT Secret name without a provider marker.
     */
    private Mono<Secret> saveToken(Optional<Secret> existing, String pat) {
        return saveToken(existing, pat, "lywq-plugin-core-pat-secret");
    }

    private Mono<Secret> saveToken(Optional<Secret> existing, String pat, String secretName) {
        return saveToken(existing, pat, secretName, null);
    }

    /**
     * Merges into existing string data so keys other than token survive, adds the marker only when
     * one is given, and creates or updates depending on whether a Secret was fetched.
     */
    private Mono<Secret> saveToken(Optional<Secret> existing, String pat, String secretName,
                                   String activeProviderId) {
        Secret secret = existing.orElseGet(() -> {
            Secret created = new Secret();
            created.setMetadata(new Metadata());
            created.getMetadata().setName(secretName);
            created.setType("Opaque");
            return created;
        });
        Map<String, String> stringData = new HashMap<>();
        if (secret.getStringData() != null) {
            stringData.putAll(secret.getStringData());
        }
        stringData.put("token", pat);
        if (activeProviderId != null) { stringData.put("activeProviderId", activeProviderId); }
        secret.setStringData(stringData);
        return existing.isPresent() ? extensionClient.update(secret) : extensionClient.create(secret);
    }

    /**
     * The built-in center stores its own id as marker in the same write; any other center gets its
     * token Secret first and then becomes the active center through the marker in the default
     * Secret.
     */
    private Mono<Secret> saveTokenForProvider(String providerId, String pat) {
        String normalizedProviderId = normalizeProviderId(providerId);
        String secretName = TokenManager.secretNameForProvider(normalizedProviderId);
        return extensionClient.fetch(Secret.class, secretName)
                .map(Optional::of)
                .defaultIfEmpty(Optional.empty())
                .flatMap(existing -> saveToken(existing, pat, secretName,
                        "site.melvitro.auth".equals(normalizedProviderId)
                                ? normalizedProviderId : null))
                .flatMap(saved -> "site.melvitro.auth".equals(normalizedProviderId)
                        ? Mono.just(saved)
                        : saveActiveProviderMarker(normalizedProviderId).thenReturn(saved))
                // 只有 PAT 与地址标记都提交后才清退避。
                .doOnSuccess(saved -> ProviderAvailabilityGate.reset(normalizedProviderId));
    }

    /** 仅在默认令牌的 Secret 内维护当前授权中心标记，并通过 Extension API 保持更新语义。 */
    private Mono<Secret> saveActiveProviderMarker(String providerId) {
        // Read-modify-write of the default PAT Secret: only activeProviderId changes, other keys
        // including the token are copied over, and the Secret is created if absent.
        return extensionClient.fetch(Secret.class, "lywq-plugin-core-pat-secret")
                .map(Optional::of).defaultIfEmpty(Optional.empty())
                .flatMap(existing -> {
                    Secret secret = existing.orElseGet(() -> {
                        Secret created = new Secret();
                        created.setMetadata(new Metadata());
                        created.getMetadata().setName("lywq-plugin-core-pat-secret");
                        created.setType("Opaque");
                        return created;
                    });
                    Map<String, String> stringData = new HashMap<>();
                    if (secret.getStringData() != null) { stringData.putAll(secret.getStringData()); }
                    stringData.put("activeProviderId", providerId);
                    secret.setStringData(stringData);
                    return existing.isPresent() ? extensionClient.update(secret) : extensionClient.create(secret);
                });
    }

    // @formatter:off
    /**
     * 用远端授权中心验证 PAT 绑定结果。
     *
     * <p>指定 providerId 时只验证该中心；未指定时只验证内置默认中心，且发送 PAT 之前
     * 先通过注册校验探测。</p>
     */
    private Mono<AuthorizationProvider> probeProvider(String pat, String requestedProviderId) {
        // Explicit ids go straight to verification; otherwise the built-in center is resolved and
        // must pass the pre-send probe before the PAT leaves the process.
        boolean explicitProvider = requestedProviderId != null && !requestedProviderId.isBlank();
        Mono<AuthorizationProvider> resolved = explicitProvider
                ? providerResolver.resolve(normalizeProviderId(requestedProviderId))
                : providerResolver.resolve("site.melvitro.auth");
        // 默认身份同样经过解析器的登记/启用校验，不做字符串级短路。
        Mono<AuthorizationProvider> candidate = resolved == null
                ? Mono.empty()
                // 未显式指定中心时，先通过发送前探测，再携带 PAT 验证。
                : explicitProvider ? resolved : resolved.flatMap(this::probeBeforeSendingToken);
        // An empty candidate, from a null resolve result or an empty resolution, ends as
        // REMOTE_UNAUTHORIZED; unknown-provider errors become the disabled or not-registered
        // error.
        return candidate
                .flatMap(provider -> verifyProvider(provider, pat).thenReturn(provider))
                .onErrorMap(UnknownAuthorizationProviderException.class,
                        error -> unregisteredProvider(error.providerId(), error.registrationStatus()))
                .switchIfEmpty(Mono.error(new MarketplaceException(
                        MarketplaceErrorCode.REMOTE_UNAUTHORIZED,
                        "PAT 未能通过所选授权中心的验证，请确认令牌属于该中心后重试")));
    }
    // @formatter:on

    private Mono<AuthorizationProvider> probeBeforeSendingToken(AuthorizationProvider provider) {
        // With no validator configured the probe is skipped and the provider is used as it is.
        if (registrationValidator == null) {
            return Mono.just(provider);
        }
        // A failing validation result stops the flow with a probe error before verifyProvider can
        // send the PAT.
        return registrationValidator.validate(toRegistrationCandidate(provider), true)
                .flatMap(result -> result.passed()
                        ? Mono.just(provider)
                        : Mono.error(probeFailure(result)));
    }

    /**
     * Copies the provider into a validator candidate, turning URLs into strings and null
     * capabilities into an empty list.
     */
    private ProviderRegistrationValidator.Candidate toRegistrationCandidate(AuthorizationProvider provider) {
        return new ProviderRegistrationValidator.Candidate(
                provider.providerId(),
                provider.issuer(),
                provider.displayName(),
                provider.apiBaseUrl() == null ? null : provider.apiBaseUrl().toString(),
                provider.webBaseUrl() == null ? null : provider.webBaseUrl().toString(),
                provider.capabilities() == null
                        ? List.of()
                        : List.copyOf(provider.capabilities()));
    }

    private MarketplaceException probeFailure(ProviderRegistrationValidator.ValidationResult result) {
        ProviderRegistrationValidator.FailureCode failureCode = result.failureCode();
        // Reachability problems (unreachable or redirected) map to REMOTE_UNAVAILABLE; any other
        // failure code maps to REMOTE_UNAUTHORIZED.
        MarketplaceErrorCode errorCode = failureCode == ProviderRegistrationValidator.FailureCode.UNREACHABLE
                || failureCode == ProviderRegistrationValidator.FailureCode.REDIRECTED
                ? MarketplaceErrorCode.REMOTE_UNAVAILABLE
                : MarketplaceErrorCode.REMOTE_UNAUTHORIZED;
        String reason = result.message() == null || result.message().isBlank()
                ? "发送前探测未通过"
                : result.message();
        return new MarketplaceException(errorCode,
                "已拒绝向目标地址发送 PAT：" + reason + "；请先修复授权中心可达性，"
                        + "或在商店账号区显式选择要绑定的授权中心后重试");
    }

    private Mono<MarketplaceAccount> verifyProvider(AuthorizationProvider provider, String pat) {
        if (provider == null) {
            return Mono.empty();
        }
        // Uses the id-scoped verification with the new PAT; when the client returns null or
        // reports UnsupportedOperationException, only the built-in center falls back to
        // getCurrentAccount and every other center fails.
        Mono<MarketplaceAccount> verification = remoteClient.verifyAccount(provider.providerId(), pat);
        if (verification == null) {
            if ("site.melvitro.auth".equals(provider.providerId())) {
                return remoteClient.getCurrentAccount();
            }
            return Mono.error(new UnsupportedOperationException("provider PAT 校验未实现"));
        }
        return verification.onErrorResume(UnsupportedOperationException.class, ignored ->
                "site.melvitro.auth".equals(provider.providerId())
                        ? remoteClient.getCurrentAccount() : Mono.error(ignored));
    }

    // @formatter:off
    /**
     * 读取默认授权中心的 canonical providerId。
     *
     * <p>这里返回的是业务身份，而不是展示名。调用方可用它决定读取遗留默认令牌还是隔离令牌。</p>
     *
     * @return 已登记并启用的默认 providerId；未设置或非法/禁用/未登记时降级为内置默认站
     */
    private Mono<String> effectiveDefaultProviderId() {
        // Reads the marker on the bounded elastic scheduler; a null marker gives an empty Mono
        // that ends at the built-in id, a malformed one is normalized to it, and any other id must
        // still resolve.
        return Mono.fromCallable(tokenManager::getActiveProviderId)
                .subscribeOn(Schedulers.boundedElastic())
                .map(this::normalizeOrFallbackProviderId)
                .flatMap(providerId -> "site.melvitro.auth".equals(providerId)
                        ? Mono.just(providerId)
                        : verifiedProviderId(providerId))
                .defaultIfEmpty("site.melvitro.auth");
    }
    // @formatter:on

    private String normalizeOrFallbackProviderId(String providerId) {
        // Blank or malformed markers fall back to the built-in id; the warning does not include
        // the raw marker.
        if (providerId == null || providerId.isBlank()) {
            return "site.melvitro.auth";
        }
        try { return ProviderId.normalize(providerId); } catch (RuntimeException error) {
            log.warn("默认授权中心标记格式非法，已降级为内置默认站");
            return "site.melvitro.auth";
        }
    }

    /**
     * Returns the resolved provider's own id; a null resolution, empty result, blank id or any
     * error falls back to the built-in id with a warning.
     */
    private Mono<String> verifiedProviderId(String providerId) {
        Mono<AuthorizationProvider> resolution = providerResolver.resolve(providerId);
        if (resolution == null) {
            return fallbackDefaultProviderId(providerId, null);
        }
        return resolution.map(AuthorizationProvider::providerId)
                .filter(id -> id != null && !id.isBlank())
                .switchIfEmpty(Mono.defer(() ->
                        fallbackDefaultProviderId(providerId, null)))
                .onErrorResume(error -> fallbackDefaultProviderId(providerId, error));
    }

    /**
     * Logs only the error class and always answers the built-in id.
     */
    private Mono<String> fallbackDefaultProviderId(String providerId, Throwable error) {
        log.warn("默认授权中心 {} 未登记或已禁用，已降级为内置默认站{}", providerId,
                error == null ? "" : "（" + error.getClass().getSimpleName() + "）");
        return Mono.just("site.melvitro.auth");
    }

    /**
     * 读取当前应访问的授权中心。
     *
     * @return 当前 providerId，内置默认站为 "site.melvitro.auth"
     */
    private Mono<String> activeProviderIdMono() {
        // Always the same value as effectiveDefaultProviderId.
        return effectiveDefaultProviderId();
    }

    /** 显式 providerId 必须已登记并启用；否则写入口不会触发任何远程副作用。 */
    private Mono<String> resolveProviderFor(String productKey, String explicitProviderId) {
        // Explicit ids are validated and returned normalized; otherwise the product key is used to
        // find the owning center, falling back to the active one.
        if (!isBlank(explicitProviderId)) {
            String normalizedProviderId = normalizeProviderId(explicitProviderId);
            return requireEnabledProvider(normalizedProviderId)
                    .thenReturn(normalizedProviderId);
        }
        return activeProviderIdMono().flatMap(active -> providerIdForProduct(productKey, active));
    }

    /** 按商品标识识别所属授权中心；识别不到或失败时回落到当前中心。 */
    private Mono<String> providerIdForProduct(String productKey, String active) {
        // identify may throw, return null, error, complete empty or give a blank id; each of these
        // falls back to the active center.
        Mono<ProductIdentity> identity;
        try {
            identity = providerResolver.identify(productKey);
        } catch (RuntimeException error) {
            return Mono.just(active);
        }
        if (identity == null) {
            return Mono.just(active);
        }
        return identity
                .subscribeOn(Schedulers.boundedElastic())
                .map(ProductIdentity::providerId)
                .filter(id -> id != null && !id.isBlank())
                // 单一解析抛错不能让整个入口失败。
                .onErrorReturn(active)
                .defaultIfEmpty(active);
    }

    /**
     * Null and blank values count as trusted; anything else must equal trusted, ignoring case.
     */
    private static boolean isTrusted(String trustLevel) {
        return trustLevel == null || trustLevel.isBlank() || "trusted".equalsIgnoreCase(trustLevel);
    }

    /**
     * Turns any normalization failure into INVALID_REQUEST; it throws, so callers use it inside
     * deferred suppliers or reactive operators.
     */
    private String normalizeProviderId(String providerId) {
        try {
            return ProviderId.normalize(providerId);
        } catch (RuntimeException error) {
            throw new MarketplaceException(MarketplaceErrorCode.INVALID_REQUEST, "providerId 格式非法");
        }
    }

    /**
     * The built-in center uses the token getter without an id; every other center uses the
     * per-provider getter.
     */
    private String readToken(String providerId) {
        return "site.melvitro.auth".equals(providerId)
                // 默认站点沿用遗留 Secret。
                ? tokenManager.getToken() : tokenManager.getToken(providerId);
    }

    private <T> Mono<T> callProvider(String providerId, Supplier<Mono<T>> legacyCall,
                                     Function<String, Mono<T>> providerCall) {
        // Only the exact built-in id takes the legacy call; the chosen call is invoked
        // immediately, so a client method that throws does so before any Mono exists.
        Mono<T> result = "site.melvitro.auth".equals(providerId)
                ? legacyCall.get() : providerCall.apply(providerId);
        // 远程调用可能返回 null；统一转换为空 Mono，异常仍照常传播给各入口的降级逻辑。
        return result == null ? Mono.empty() : result;
    }

    private String normalizeToken(String pat) {
        String normalized = pat == null ? "" : pat.trim();
        // Examples: "  pat_abc " passes as "pat_abc"; "pat_" alone, "PAT_abc" (the prefix is
        // case-sensitive), null and anything over 4096 characters fail.
        if (!normalized.startsWith("pat_") || normalized.length() <= "pat_".length()
                || normalized.length() > MAX_PAT_LENGTH) {
            // 这里只执行最小、宽松的格式校验。
            throw new MarketplaceException(MarketplaceErrorCode.INVALID_REQUEST, "请输入有效的应用市场令牌，格式为 pat_xxxxxx");
        }
        return normalized;
    }

    /**
     * Only direct MarketplaceException instances with REMOTE_UNAUTHORIZED or REMOTE_FORBIDDEN
     * count as INVALID; wrapped exceptions and every other error count as UNAVAILABLE.
     */
    private MarketplacePatStatus patFailureStatus(Throwable error) {
        if (error instanceof MarketplaceException marketplaceException
                && (marketplaceException.getCode() == MarketplaceErrorCode.REMOTE_UNAUTHORIZED
                || marketplaceException.getCode() == MarketplaceErrorCode.REMOTE_FORBIDDEN)) {
            return MarketplacePatStatus.INVALID;
        }
        return MarketplacePatStatus.UNAVAILABLE;
    }

    /**
     * Derives the domain sent as authDomain: the lowercased host plus any explicit port, e.g. host
     * MyHost with port 8090 gives myhost:8090 and with no explicit port just myhost; a missing or
     * blank host throws IllegalStateException.
     */
    private String currentSiteDomain() {
        // @formatter:off
        URL externalUrl = externalUrlSupplier.getRaw();
        if (externalUrl == null || externalUrl.getHost() == null || externalUrl.getHost().isBlank()) {
            throw new IllegalStateException("请先配置正确的 Halo 外部访问地址");
        }
        String host = externalUrl.getHost().toLowerCase(Locale.ROOT);
        // 含 ':' 的 IPv6 字面量补回方括号形态，避免与端口混淆。
        if (host.contains(":") && !host.startsWith("[")) {
            host = "[" + host + "]";
        }
        return externalUrl.getPort() < 0 ? host : host + ":" + externalUrl.getPort();
        // @formatter:on
    }

    /**
     * 为当前站点申请或复用授权。
     *
     * @param productKey 远程商品标识
     * @return 远程授权记录
     */
    public Mono<MarketplaceAuthorization> authorizeCurrentSite(String productKey) {
        // No explicit center and no order.
        return authorizeCurrentSite(productKey, null, null);
    }

    /**
     * 为当前站点申请或复用授权，并使用指定订单。
     *
     * @param productKey 远程商品标识
     * @param orderId    可选购买订单标识
     * @return 远程授权记录
     */
    public Mono<MarketplaceAuthorization> authorizeCurrentSite(String productKey, String orderId) {
        return authorizeCurrentSite(productKey, null, orderId);
    }

    /** 按指定 providerId 完成一键授权。 */
    public Mono<MarketplaceAuthorization> authorizeCurrentSite(String productKey, String providerId, String orderId) {
        return whenMarketplaceEnabled(() -> {
            if (isBlank(productKey)) {
                return Mono.error(new MarketplaceException(MarketplaceErrorCode.INVALID_REQUEST, "产品标识不能为空"));
            }
            // Both keys are trimmed, and a blank order id means no order.
            String normalizedProductKey = productKey.trim();
            String normalizedOrderId = isBlank(orderId) ? null : orderId.trim();
            // Computed synchronously; a missing external URL throws inside the deferred supplier
            // and fails the call before any remote request.
            String authDomain = currentSiteDomain();
            return resolveProviderFor(normalizedProductKey, providerId)
                    .flatMap(resolvedProviderId -> {
                        // 默认站未指定订单时调用不带订单的重载。
                        Mono<MarketplaceAuthorization> authorization = callProvider(resolvedProviderId,
                                () -> normalizedOrderId == null
                                        ? remoteClient.authorizeCurrentSite(normalizedProductKey, authDomain)
                                        : remoteClient.authorizeCurrentSite(
                                        normalizedProductKey, authDomain, normalizedOrderId),
                                id -> remoteClient.authorizeCurrentSite(
                                        id, normalizedProductKey, authDomain, normalizedOrderId));
                        // A REMOTE_FORBIDDEN failure is first diagnosed with a read-only lookup;
                        // the guidance wrapper then replaces any PAT_NOT_BOUND error, including
                        // one from the diagnosis, with binding instructions.
                        return withPatBindingGuidance(authorization
                                .onErrorResume(error -> diagnoseAuthorizationError(
                                        error, resolvedProviderId, normalizedProductKey, authDomain, normalizedOrderId)),
                                resolvedProviderId);
                    });
        });
    }

    /** 读取产品全部授权。 */
    public Mono<MarketplaceAuthorizationListResult> listAuthorizations(String productKey) {
        return listAuthorizations(productKey, null);
    }

    /** 按 providerId 读取授权列表。 */
    public Mono<MarketplaceAuthorizationListResult> listAuthorizations(String productKey, String providerId) {
        return whenMarketplaceEnabled(() -> {
            // Blank product keys are rejected before any provider resolution.
            if (isBlank(productKey)) {
                return Mono.error(new MarketplaceException(MarketplaceErrorCode.INVALID_REQUEST, "产品标识不能为空"));
            }
            String normalizedProductKey = productKey.trim();
            // Even the built-in center is called with its id passed explicitly here; the guidance
            // wrapper turns PAT_NOT_BOUND into binding instructions.
            return resolveProviderFor(normalizedProductKey, providerId)
                    .flatMap(resolvedProviderId -> withPatBindingGuidance(callProvider(resolvedProviderId,
                            () -> remoteClient.listAuthorizations("site.melvitro.auth", normalizedProductKey),
                            id -> remoteClient.listAuthorizations(id, normalizedProductKey)),
                            resolvedProviderId));
        });
    }

    /** 修改授权域名；与其它写操作一样先解析生效授权中心。 */
    public Mono<MarketplaceAuthorizationListResult> changeAuthorizationDomain(
            String productKey, String authorizationId, String authDomain, String providerId) {
        return whenMarketplaceEnabled(() -> {
            // Both the product key and the authorization id must be non-blank; the new domain is
            // passed through untrimmed.
            if (isBlank(productKey) || isBlank(authorizationId)) {
                return Mono.error(new MarketplaceException(
                        MarketplaceErrorCode.INVALID_REQUEST, "产品标识与授权记录 ID 不能为空"));
            }
            String normalizedProductKey = productKey.trim();
            String normalizedAuthorizationId = authorizationId.trim();
            // Errors pass through the PAT guidance first and then through
            // toAuthorizationRecordError, so PRODUCT_NOT_FOUND is reported as a missing
            // authorization record.
            return resolveProviderFor(normalizedProductKey, providerId)
                    .flatMap(resolvedProviderId -> withPatBindingGuidance(callProvider(resolvedProviderId,
                            () -> remoteClient.changeAuthorizationDomain("site.melvitro.auth",
                                    normalizedProductKey, normalizedAuthorizationId, authDomain),
                            id -> remoteClient.changeAuthorizationDomain(id,
                                    normalizedProductKey, normalizedAuthorizationId, authDomain)),
                            resolvedProviderId)
                            .onErrorMap(error -> toAuthorizationRecordError(error)));
        });
    }

    /**
     * Only PRODUCT_NOT_FOUND, after unwrapping, is rewritten; otherwise the original error object
     * is returned.
     */
    private Throwable toAuthorizationRecordError(Throwable error) {
        Throwable unwrapped = Exceptions.unwrap(error);
        if (unwrapped instanceof MarketplaceException exception
                && exception.getCode() == MarketplaceErrorCode.PRODUCT_NOT_FOUND) {
            return new MarketplaceException(
                    MarketplaceErrorCode.PRODUCT_NOT_FOUND,
                    "授权记录不存在或已被删除",
                    new MarketplaceErrorDetails(
                            "授权记录不存在或已被删除",
                            "授权中心没有找到这条授权记录，可能已在其它页面被删除。",
                            "本次操作没有产生任何变更。",
                            "请重新打开「管理授权」刷新授权清单后再试。",
                            null, null, null, null));
        }
        return error;
    }

    /** 删除授权必须在同一生效授权中心内完成。 */
    public Mono<MarketplaceAuthorizationListResult> deleteAuthorization(
            String productKey, String authorizationId, String providerId) {
        return whenMarketplaceEnabled(() -> {
            if (isBlank(productKey) || isBlank(authorizationId)) {
                return Mono.error(new MarketplaceException(
                        MarketplaceErrorCode.INVALID_REQUEST, "产品标识与授权记录 ID 不能为空"));
            }
            String normalizedProductKey = productKey.trim();
            String normalizedAuthorizationId = authorizationId.trim();
            // Same resolution and error mapping as changeAuthorizationDomain; unless a center is
            // named, the delete goes to the center identified from the product key.
            return resolveProviderFor(normalizedProductKey, providerId)
                    .flatMap(resolvedProviderId -> withPatBindingGuidance(callProvider(resolvedProviderId,
                            () -> remoteClient.deleteAuthorization("site.melvitro.auth",
                                    normalizedProductKey, normalizedAuthorizationId),
                            id -> remoteClient.deleteAuthorization(id,
                                    normalizedProductKey, normalizedAuthorizationId)),
                            resolvedProviderId)
                            .onErrorMap(error -> toAuthorizationRecordError(error)));
        });
    }

    // @formatter:off
    /**
     * 诊断一键授权接口的拒绝。
     *
     * <p>仅对 HTTP 403 做只读确认：查询当前站点是否已存在授权，并据此丰富错误提示。
     * 查询本身失败时按不存在授权处理；这一步不引入额外远程写请求。</p>
     *
     * @param providerId        生效授权中心；诊断只对同一身份调用只读接口
     * @param expectedOrderId   可选：本次请求携带的订单；仅命中同一订单时才视为已存在授权
     */
    private Mono<MarketplaceAuthorization> diagnoseAuthorizationError(
            Throwable error, String providerId, String productKey, String authDomain, String expectedOrderId) {
        // Only a direct REMOTE_FORBIDDEN error triggers diagnosis; everything else is rethrown
        // unchanged.
        if (error instanceof MarketplaceException marketplaceException
                && marketplaceException.getCode() == MarketplaceErrorCode.REMOTE_FORBIDDEN) {
            Mono<MarketplaceAuthorization> existingRequest = callProvider(providerId,
                    () -> remoteClient.findCurrentSiteAuthorization(productKey, authDomain),
                    id -> remoteClient.findCurrentSiteAuthorization(id, productKey, authDomain));
            // The lookup result becomes an Optional; with an expected order only a matching order
            // id counts, a failed lookup counts as none, and the chain always ends in an enriched
            // REMOTE_FORBIDDEN error.
            return existingRequest
                    .map(Optional::of)
                    .defaultIfEmpty(Optional.empty())
                    .map(existing -> existing.filter(authorization -> expectedOrderId == null
                            || expectedOrderId.equals(authorization.orderId())))
                    .onErrorReturn(Optional.empty())
                    .flatMap(existing -> Mono.error(
                            enrichAuthorizationError(productKey, authDomain, existing.orElse(null))));
        }
        return Mono.error(error);
    }
    // @formatter:on

    private MarketplaceException enrichAuthorizationError(
            String productKey, String authDomain, MarketplaceAuthorization existingAuthorization) {
        // The texts differ only by whether an authorization exists; status 403, product key,
        // domain and any found authorization are attached to the details.
        boolean alreadyAuthorized = existingAuthorization != null;
        MarketplaceErrorDetails details = new MarketplaceErrorDetails(
                alreadyAuthorized ? "当前站点已存在授权，但一键授权接口权限异常"
                        : "授权中心接口权限未配置",
                alreadyAuthorized
                        ? "已确认当前域名存在有效授权；授权中心同时拒绝了一键授权接口，本次新增或幂等处理未执行。"
                        : "授权中心拒绝访问一键授权接口，本次请求未进入授权业务处理。",
                alreadyAuthorized
                        ? "一键授权接口在业务处理前返回 HTTP 403（insufficient_scope）；独立只读查询已确认该产品和域名存在有效授权，因此当前不是未购买或域名不允许。"
                        : "授权中心返回 HTTP 403（insufficient_scope）。该状态发生在业务处理之前，不能据此判断购买状态、授权名额、是否已存在授权或域名是否合法。",
                (alreadyAuthorized ? "当前授权已经有效，无需重复新增。" : "")
                        + "请更新并重新加载授权中心的 PluginProduct，确认一键授权接口已通过 aggregate-to-authenticated 聚合到 authenticated 角色后重试。",
                403, productKey, authDomain, existingAuthorization);
        return new MarketplaceException(
                MarketplaceErrorCode.REMOTE_FORBIDDEN, MarketplaceErrorCode.REMOTE_FORBIDDEN.getMessage(), details);
    }

    public Mono<MarketplacePaymentMethods> getPaymentMethods() {
        // With no center given, the effective default is used.
        return getPaymentMethods(null);
    }

    public Mono<MarketplacePaymentMethods> getPaymentMethods(String providerId) {
        // Payment methods need the PAT, so an unbound center surfaces as binding guidance.
        return whenMarketplaceEnabled(() -> catalogProviderId(providerId)
                .flatMap(resolvedProviderId -> withPatBindingGuidance(callProvider(resolvedProviderId,
                        remoteClient::getPaymentMethods, remoteClient::getPaymentMethods), resolvedProviderId)));
    }

    /**
     * 聚合各授权中心的支付方式。
     *
     * <p>单中心失败隔离为该中心的错误文案，不 fail-fast 拖垮整体结果。</p>
     */
    public Mono<List<MarketplaceProviderPaymentMethods>> listPaymentMethodsByProvider() {
        return whenMarketplaceEnabled(() -> aggregateCenters()
                .flatMap(centers -> Flux.fromIterable(centers)
                        .flatMapSequential(center -> {
                            // Unbound centers are answered locally without a remote call.
                            if (!center.bound()) {
                                // 未绑定账号的中心没有可用 token，直接按未绑定状态展示。
                                return Mono.just(new MarketplaceProviderPaymentMethods(
                                        center.providerId(), null, PAT_NOT_BOUND_MESSAGE));
                            }
                            // Bound centers get the aggregate timeout, and failures become a
                            // per-center message, so the result has exactly one entry per eligible
                            // center, in center order.
                            return callProvider(center.providerId(),
                                    remoteClient::getPaymentMethods, remoteClient::getPaymentMethods)
                                    .timeout(AGGREGATE_PROVIDER_TIMEOUT)
                                    .map(methods -> new MarketplaceProviderPaymentMethods(
                                            center.providerId(), methods, null))
                                    .onErrorResume(error -> Mono.just(new MarketplaceProviderPaymentMethods(
                                            center.providerId(), null, providerFailureMessage(error))));
                        }, AGGREGATE_PROVIDER_CONCURRENCY)
                        .collectList()));
    }

    /** 显式 providerId 必须已登记并启用；未传入时使用当前生效中心。 */
    private Mono<String> catalogProviderId(String providerId) {
        // Blank means the effective default; a named center must be registered and enabled, and
        // its normalized id is returned.
        if (isBlank(providerId)) {
            return activeProviderIdMono();
        }
        String normalizedProviderId = normalizeProviderId(providerId);
        return requireEnabledProvider(normalizedProviderId).thenReturn(normalizedProviderId);
    }

    public Mono<MarketplaceOrder> purchase(MarketplacePurchaseRequest request) {
        return whenMarketplaceEnabled(() -> {
            // Validation throws INVALID_REQUEST before any center is resolved.
            validatePurchaseRequest(request);
            String key = request.productKey().trim();
            return resolveProviderFor(key, request.providerId()).flatMap(providerId -> {
                // 同一中心同一商品的并发购买请求共享同一次远程调用。
                String inFlightKey = providerId + ":" + key;
                // computeIfAbsent installs one cached Mono per provider:product key, so a caller
                // arriving while the first call runs shares its result; doFinally removes the
                // entry on termination, so a later request starts fresh. E.g. two quick clicks for
                // prov:plugin-a produce one remote purchase.
                return purchasesInFlight.computeIfAbsent(inFlightKey,
                        ignored -> withPatBindingGuidance(createOrResumePurchase(new MarketplacePurchaseRequest(key,
                                request.priceStrategy(), request.paymentChannel(), request.paymentType(),
                                request.providerId()), providerId), providerId)
                                .doFinally(signal -> purchasesInFlight.remove(inFlightKey))
                                .cache());
            });
        });
    }

    public Mono<MarketplacePaymentSyncResult> syncPayment(String orderId) {
        return syncPayment(orderId, null);
    }

    public Mono<MarketplacePaymentSyncResult> syncPayment(String orderId, String providerId) {
        return whenMarketplaceEnabled(() -> {
            // The order id is not trimmed here; it is passed to the remote call as given.
            if (orderId == null || orderId.isBlank()) {
                return Mono.error(new MarketplaceException(MarketplaceErrorCode.INVALID_REQUEST, "订单 ID 不能为空"));
            }
            return catalogProviderId(providerId).flatMap(resolvedProviderId -> {
                Mono<MarketplaceOrder> sync = callProvider(resolvedProviderId,
                        () -> remoteClient.syncPayment(orderId), id -> remoteClient.syncPayment(id, orderId));
                // QR data is added first; only a SUCCEED order with a product key loads the
                // product, and bundles also fetch the fulfillment plan, which reconciles the local
                // task.
                return sync
                        .map(this::withPaymentPresentation)
                        .flatMap(order -> {
                            if (order.getStatus() != MarketplaceOrderStatus.SUCCEED
                                    || order.getProductKey() == null
                                    || order.getProductKey().isBlank()) {
                                return Mono.just(new MarketplacePaymentSyncResult(order, null));
                            }
                            return getProduct(order.getProductKey(), resolvedProviderId)
                                    .flatMap(product -> product.getProductKind() == MarketplaceProductKind.BUNDLE
                                            ? getFulfillmentPlan(order.getId(), resolvedProviderId)
                                            .map(plan -> new MarketplacePaymentSyncResult(order, product, plan))
                                            : Mono.just(new MarketplacePaymentSyncResult(order, product)));
                        });
            });
        });
    }

    public Mono<MarketplaceFulfillmentPlan> getFulfillmentPlan(String parentOrderId) {
        return getFulfillmentPlan(parentOrderId, null);
    }

    public Mono<MarketplaceFulfillmentPlan> getFulfillmentPlan(String parentOrderId, String providerId) {
        return whenMarketplaceEnabled(() -> {
            if (isBlank(parentOrderId)) {
                return Mono.error(new MarketplaceException(MarketplaceErrorCode.INVALID_REQUEST, "父订单 ID 不能为空"));
            }
            String normalizedOrderId = parentOrderId.trim();
            return catalogProviderId(providerId).flatMap(resolvedProviderId -> {
                Mono<MarketplaceFulfillmentPlan> planRequest = callProvider(resolvedProviderId,
                        () -> remoteClient.getFulfillmentPlan(normalizedOrderId),
                        id -> remoteClient.getFulfillmentPlan(id, normalizedOrderId));
                // Items are handled one at a time: a product missing a provider id takes the
                // resolved one and gets install state; then the local task is reconciled with the
                // plan and attached to it. An empty plan response stays empty.
                return planRequest.flatMap(plan -> Flux.fromIterable(plan.getItems() == null
                                ? List.of() : plan.getItems())
                        .concatMap(item -> {
                            if (item.getProduct() == null) { return Mono.just(item); }
                            if (isBlank(item.getProduct().getProviderId())) {
                                item.getProduct().setProviderId(resolvedProviderId);
                            }
                            return resolveInstallationState(item.getProduct())
                                    .map(product -> {
                                        item.setProduct(product);
                                        return item;
                                    });
                        })
                        .then(fulfillmentTaskService.reconcile(resolvedProviderId, normalizedOrderId, plan))
                        .map(task -> {
                            plan.setTask(task);
                            return plan;
                        }));
            });
        });
    }

    public Mono<MarketplaceFulfillmentTask> startFulfillment(String parentOrderId) {
        return startFulfillment(parentOrderId, null);
    }

    public Mono<MarketplaceFulfillmentTask> startFulfillment(String parentOrderId, String providerId) {
        // Checked up front; this method is not wrapped in whenMarketplaceEnabled itself, but
        // getFulfillmentPlan is.
        if (isBlank(parentOrderId)) {
            return Mono.error(new MarketplaceException(MarketplaceErrorCode.INVALID_REQUEST, "父订单 ID 不能为空"));
        }
        String normalizedOrderId = parentOrderId.trim();
        // The plan is refreshed first, which reconciles the local task, and only then is execution
        // requested; the center is resolved a second time for that step.
        return getFulfillmentPlan(normalizedOrderId, providerId)
                .then(Mono.defer(() -> catalogProviderId(providerId).flatMap(resolvedProviderId ->
                        fulfillmentTaskService.requestExecution(resolvedProviderId, normalizedOrderId))));
    }

    public Mono<MarketplaceFulfillmentTask> checkpointFulfillment(
            String parentOrderId, String childOrderId, MarketplaceFulfillmentCheckpointRequest request) {
        return checkpointFulfillment(parentOrderId, childOrderId, request, null);
    }

    public Mono<MarketplaceFulfillmentTask> checkpointFulfillment(
            String parentOrderId, String childOrderId,
            MarketplaceFulfillmentCheckpointRequest request, String providerId) {
        // Ids and request are forwarded unchanged to the task service for the resolved center.
        return whenMarketplaceEnabled(() -> catalogProviderId(providerId).flatMap(resolvedProviderId ->
                fulfillmentTaskService.checkpoint(
                        resolvedProviderId, parentOrderId, childOrderId, request)));
    }

    /** 应用市场关闭时直接返回错误，不执行后续操作。 */
    private <T> Mono<T> whenMarketplaceEnabled(Supplier<Mono<T>> operation) {
        // defer runs the enabled check and the operation's assembly per subscription, so
        // validation errors thrown there become error signals.
        return Mono.defer(() -> {
            ensureMarketplaceEnabled();
            return operation.get();
        });
    }

    private Mono<MarketplaceOrder> createOrResumePurchase(MarketplacePurchaseRequest request,
            String providerId) {
        // 先读远端商品状态：复用待支付订单，拒绝免费商品和已拥有的套餐建单。
        return callProvider(providerId,
                () -> remoteClient.getProduct(request.productKey()),
                id -> remoteClient.getProduct(id, request.productKey()))
                .flatMap(product -> {
                    // A pending order on the product is reused instead of creating a new one; an
                    // owned non-bundle product still gets a new order.
                    if (product.getPendingOrder() != null
                            && product.getPendingOrder().getStatus() == MarketplaceOrderStatus.PENDING) {
                        return Mono.just(withPaymentPresentation(product.getPendingOrder()));
                    }
                    if (product.isFree()) {
                        return Mono.error(new MarketplaceException(
                                MarketplaceErrorCode.PURCHASE_NOT_REQUIRED, "免费商品无需创建付费订单"));
                    }
                    if (product.isOwned() && product.getProductKind() == MarketplaceProductKind.BUNDLE) {
                        return Mono.error(new MarketplaceException(
                                MarketplaceErrorCode.PURCHASE_NOT_REQUIRED, "套餐商品暂不支持重复购买"));
                    }
                    // The provider id is stripped before sending, since the call itself already
                    // selects the center.
                    return callProvider(providerId,
                            () -> remoteClient.purchase(withoutProviderId(request)),
                            id -> remoteClient.purchase(id, withoutProviderId(request)))
                            .map(this::withPaymentPresentation);
                });
    }

    /**
     * Returns the same request when it has no provider id, otherwise a copy without it.
     */
    private MarketplacePurchaseRequest withoutProviderId(MarketplacePurchaseRequest request) {
        if (request.providerId() == null) {
            return request;
        }
        return new MarketplacePurchaseRequest(request.productKey(),
                request.priceStrategy(), request.paymentChannel(), request.paymentType());
    }

    // @formatter:off
    /**
     * 补充安装状态与购买/主操作状态。
     *
     * <p>套餐按履约任务推导；其余商品以当前 Halo 版本与本地已安装版本推导。</p>
     */
    private Mono<MarketplaceProduct> resolveInstallationState(MarketplaceProduct product) {
        if (product.getProductKind() == MarketplaceProductKind.BUNDLE) {
            // Bundle task lookup falls back to the built-in center when the product has no
            // provider id, and uses the fulfillment order id when present, else the latest task
            // for the product.
            String providerId = isBlank(product.getProviderId()) ? "site.melvitro.auth" : product.getProviderId();
            Mono<MarketplaceFulfillmentTask> taskMono = isBlank(product.getFulfillmentOrderId())
                    ? fulfillmentTaskService.findLatestByProduct(providerId, product.getProductKey())
                    : fulfillmentTaskService.get(providerId, product.getFulfillmentOrderId());
            return taskMono
                    .map(task -> applyBundleInstallationState(product, task))
                    .defaultIfEmpty(applyBundleInstallationState(product, null));
        }
        // Non-bundles need the Halo version and the locally installed plugin or theme before state
        // can be derived.
        return currentHaloVersion()
                .flatMap(haloVersion -> resolveInstalledApplication(product)
                        .map(installed -> applyInstallationState(product, haloVersion, installed)));
    }

    /** 商品详情：已有父订单的套餐先对齐履约计划，可降级的错误回退到本地任务。 */
    private Mono<MarketplaceProduct> resolveDetailInstallationState(MarketplaceProduct product) {
        // Only bundles with a parent order refresh the plan remotely; everything else uses the
        // plain path.
        if (product.getProductKind() == MarketplaceProductKind.BUNDLE
                && !isBlank(product.getFulfillmentOrderId())) {
            String parentOrderId = product.getFulfillmentOrderId().trim();
            return getFulfillmentPlan(parentOrderId, product.getProviderId())
                    .map(plan -> applyBundleInstallationState(product, plan.getTask()))
                    .onErrorResume(this::canUseCachedBundleTask,
                            ignored -> resolveInstallationState(product));
        }
        return resolveInstallationState(product);
    }

    /** 套餐详情降级只接受明确可降级的鉴权/网络错误。 */
    private boolean canUseCachedBundleTask(Throwable error) {
        // Only these auth and network codes allow falling back to the locally stored task; e.g.
        // PRODUCT_NOT_FOUND still fails the detail request.
        return error instanceof MarketplaceException marketplaceException
                && switch (marketplaceException.getCode()) {
                    case PAT_NOT_BOUND,
                            REMOTE_UNAUTHORIZED,
                            REMOTE_FORBIDDEN,
                            REMOTE_TIMEOUT,
                            REMOTE_UNAVAILABLE -> true;
                    default -> false;
                };
    }

    /**
     * Bundles are never installed as one unit: installed, version and update flags are cleared and
     * compatibility forced to true before state is derived.
     */
    private MarketplaceProduct applyBundleInstallationState(MarketplaceProduct product,
                                                            MarketplaceFulfillmentTask task) {
        if (product.getPendingOrder() != null) {
            product.setPendingOrder(withPaymentPresentation(product.getPendingOrder()));
        }
        product.setInstalled(false);
        product.setInstalledVersion(null);
        product.setUpdateAvailable(false);
        // 兼容性属于单个子项，不在套餐级伪造整体版本兼容语义。
        product.setCompatible(true);
        product.setFulfillmentTask(task);
        product.setPurchaseState(resolvePurchaseState(product));
        // Task status maps READY to installed; PENDING, RUNNING, WAITING_RELOAD and PARTIAL_FAILED
        // to partial; no task or no status to not installed.
        MarketplaceInstallationState state = switch (task == null ? null : task.getStatus()) {
            case READY -> MarketplaceInstallationState.BUNDLE_INSTALLED;
            case PENDING, RUNNING, WAITING_RELOAD, PARTIAL_FAILED ->
                    MarketplaceInstallationState.BUNDLE_PARTIAL;
            case null -> MarketplaceInstallationState.BUNDLE_NOT_INSTALLED;
        };
        product.setInstallationState(state);
        // Purchase state decides first: unpurchased means buy and pending means pay; owned states
        // act by install state, continuing a partial install only when canContinueBundle allows
        // it.
        MarketplacePrimaryAction action = switch (product.getPurchaseState()) {
            case NOT_PURCHASED -> MarketplacePrimaryAction.PURCHASE;
            case PENDING_PAYMENT -> MarketplacePrimaryAction.PAY;
            case OWNED, FREE, PURCHASE_MORE -> switch (state) {
                case BUNDLE_INSTALLED -> MarketplacePrimaryAction.NONE;
                case BUNDLE_PARTIAL -> canContinueBundle(task)
                        ? MarketplacePrimaryAction.CONTINUE_INSTALL
                        : MarketplacePrimaryAction.NONE;
                default -> MarketplacePrimaryAction.INSTALL_BUNDLE;
            };
        };
        product.setPrimaryAction(action);
        return product;
    }

    /**
     * No task or no items allows continuing. Otherwise items are sorted by sequence and COMPLETE
     * or SKIPPED ones passed over: with 1 COMPLETE, 2 FAILED with retryable false, 3 PENDING it
     * stops at 2 and returns false; if 2 were RUNNING it returns true; if all are done it returns
     * false.
     */
    private boolean canContinueBundle(MarketplaceFulfillmentTask task) {
        if (task == null || task.getItems() == null || task.getItems().isEmpty()) {
            return true;
        }
        // 首个未完成项不是失败、或失败但权益仍可重试时才允许继续。
        return task.getItems().stream()
                .sorted(Comparator.comparingInt(MarketplaceFulfillmentTaskItem::getSequence))
                .filter(item -> item.getStatus() != MarketplaceFulfillmentTaskItemStatus.COMPLETE
                        && item.getStatus() != MarketplaceFulfillmentTaskItemStatus.SKIPPED)
                .findFirst()
                .map(item -> item.getStatus() != MarketplaceFulfillmentTaskItemStatus.FAILED
                        || !Boolean.FALSE.equals(item.getEntitlementRetryable()))
                .orElse(false);
    }

    /**
     * 商品详情里查询当前域名是否已存在授权。
     *
     * <p>只对已拥有的非免费、非套餐商品查询；查询失败时保持商品原样返回。</p>
     */
    private Mono<MarketplaceProduct> resolveCurrentSiteAuthorization(MarketplaceProduct product) {
        // Only owned, paid, non-bundle products with a product key get the lookup.
        if (product.getProductKind() == MarketplaceProductKind.BUNDLE || product.isFree()
                || !product.isOwned() || isBlank(product.getProductKey())) {
            return Mono.just(product);
        }
        // Domain, center choice and lookup share one chain, so any failure, including a missing
        // external URL or a malformed provider id, returns the product unchanged; an empty lookup
        // also leaves it unchanged.
        return Mono.fromCallable(this::currentSiteDomain)
                .flatMap(authDomain -> {
                    Mono<String> providerId = product.getProviderId() == null
                            ? activeProviderIdMono()
                            : Mono.just(normalizeProviderId(product.getProviderId()));
                    return providerId.flatMap(id -> callProvider(id,
                            () -> remoteClient.findCurrentSiteAuthorization(product.getProductKey().trim(), authDomain),
                            remoteProviderId -> remoteClient.findCurrentSiteAuthorization(
                                    remoteProviderId, product.getProductKey().trim(), authDomain)));
                })
                .doOnNext(product::setCurrentSiteAuthorization)
                .thenReturn(product)
                .onErrorReturn(product);
    }

    private Mono<String> currentHaloVersion() {
        // Uses the normal version form of the reported version, and falls back to 0.0.0 when no
        // system info is emitted.
        return systemInfoGetter.get()
                .map(systemInfo -> systemInfo.getVersion().getNormalVersion())
                .defaultIfEmpty("0.0.0");
    }

    /**
     * Finds the installed version by fetching the Plugin or Theme whose name equals the product
     * key; null or UNKNOWN types never touch the extension client, and every type other than
     * PLUGIN is looked up as a Theme.
     */
    private Mono<Optional<InstalledApplication>> resolveInstalledApplication(MarketplaceProduct product) {
        if (product.getApplicationType() == null
                || product.getApplicationType() == MarketplaceApplicationType.UNKNOWN) {
            return Mono.just(Optional.empty());
        }
        if (product.getApplicationType() == MarketplaceApplicationType.PLUGIN) {
            return extensionClient.fetch(Plugin.class, product.getProductKey())
                    .map(plugin -> Optional.of(new InstalledApplication(plugin.getSpec().getVersion())))
                    .defaultIfEmpty(Optional.empty());
        }
        return extensionClient.fetch(Theme.class, product.getProductKey())
                .map(theme -> Optional.of(new InstalledApplication(theme.getSpec().getVersion())))
                .defaultIfEmpty(Optional.empty());
    }

    /**
     * Order matters: purchase state must be set before hasDownloadEntitlement is used in the
     * missing-package check and in applyVersionInstallationStates.
     */
    private MarketplaceProduct applyInstallationState(MarketplaceProduct product,
                                                      String haloVersion,
                                                      Optional<InstalledApplication> installedApplication) {
        if (product.getPendingOrder() != null) {
            product.setPendingOrder(withPaymentPresentation(product.getPendingOrder()));
        }
        product.setInstalled(installedApplication.isPresent());
        product.setInstalledVersion(installedApplication.map(InstalledApplication::version).orElse(null));
        product.setCompatible(isCompatible(haloVersion, product.getSupportVersionRange()));
        // No installed copy counts as NOT_NEWER, so updateAvailable stays false; e.g. latest 1.3.0
        // over installed v1.2.0 is NEWER.
        VersionRelation versionRelation = installedApplication
                .map(installed -> compareVersions(product.getLatestVersion(), installed.version()))
                .orElse(VersionRelation.NOT_NEWER);
        product.setUpdateAvailable(versionRelation == VersionRelation.NEWER);
        product.setPurchaseState(resolvePurchaseState(product));
        applyVersionInstallationStates(product, haloVersion, installedApplication);

        MarketplaceInstallationState state;
        // Precedence is unknown type, then incompatible, then missing package, then not installed,
        // then the version relation; an owned compatible plugin at 2.0.0 with no download URL is
        // MISSING_PACKAGE even if installed, while without entitlement no URL is required.
        if (product.getApplicationType() == null
                || product.getApplicationType() == MarketplaceApplicationType.UNKNOWN) {
            state = MarketplaceInstallationState.UNKNOWN_APPLICATION_TYPE;
        } else if (!product.isCompatible()) {
            state = MarketplaceInstallationState.INCOMPATIBLE;
        } else if (!product.isPackageAvailable()
                || product.getLatestVersion() == null
                || product.getLatestVersion().isBlank()
                || (hasDownloadEntitlement(product) && (!product.isDownloadAvailable()
                || isBlank(product.getDownloadUrl())))) {
            // 缺少安装包或版本号，或已有下载权益却没有可用下载地址时视为缺包。
            state = MarketplaceInstallationState.MISSING_PACKAGE;
        } else if (!product.isInstalled()) {
            state = MarketplaceInstallationState.NOT_INSTALLED;
        } else {
            // 任何无法比较已安装版本/最新版本的情况都标记为待确认，避免前端把未知关系误读为稳定或更新。
            state = switch (versionRelation) {
                case NEWER -> MarketplaceInstallationState.UPDATE_AVAILABLE;
                case NOT_NEWER -> MarketplaceInstallationState.INSTALLED_LATEST;
                case UNKNOWN -> MarketplaceInstallationState.VERSION_UNKNOWN;
            };
        }
        product.setInstallationState(state);
        product.setPrimaryAction(resolvePrimaryAction(product));
        return product;
    }

    /**
     * Sets per-version flags and an action; only plugin or theme products with a download
     * entitlement, a compatible range, a ready package and a version other than the installed one
     * get an action.
     */
    private void applyVersionInstallationStates(MarketplaceProduct product,
                                                String haloVersion,
                                                Optional<InstalledApplication> installedApplication) {
        if (product.getVersions() == null || product.getVersions().isEmpty()) {
            return;
        }
        boolean knownApplicationType = product.getApplicationType() == MarketplaceApplicationType.PLUGIN
                || product.getApplicationType() == MarketplaceApplicationType.THEME;
        boolean entitled = hasDownloadEntitlement(product);
        String installedVersion = installedApplication.map(InstalledApplication::version).orElse(null);
        product.getVersions().forEach(version -> {
            boolean compatible = isCompatible(haloVersion, version.getSupportVersionRange());
            // Installed means equal after trimming and dropping a leading v, so v1.0.0 matches
            // 1.0.0.
            boolean installed = versionsEqual(version.getVersion(), installedVersion);
            version.setCompatible(compatible);
            version.setInstalled(installed);
            MarketplacePrimaryAction action = MarketplacePrimaryAction.NONE;
            boolean packageReady = version.isPackageAvailable()
                    && version.isDownloadAvailable()
                    && !isBlank(version.getDownloadUrl());
            if (knownApplicationType && entitled && compatible && packageReady && !installed) {
                if (installedApplication.isEmpty()) {
                    action = MarketplacePrimaryAction.INSTALL;
                } else {
                    // Compared with the installed version, a newer one means UPDATE, any other
                    // comparable one means DOWNGRADE, and uncomparable versions get no action.
                    action = switch (compareVersions(version.getVersion(), installedVersion)) {
                        case NEWER -> MarketplacePrimaryAction.UPDATE;
                        case NOT_NEWER -> MarketplacePrimaryAction.DOWNGRADE;
                        case UNKNOWN -> MarketplacePrimaryAction.NONE;
                    };
                }
            }
            version.setPrimaryAction(action);
        });
    }

    /**
     * Precedence is free, then pending payment, then owned, then not purchased; owned non-bundles
     * become PURCHASE_MORE, which allows buying again.
     */
    private MarketplacePurchaseState resolvePurchaseState(MarketplaceProduct product) {
        if (product.isFree()) { return MarketplacePurchaseState.FREE; }
        if (product.getPendingOrder() != null && product.getPendingOrder().getStatus() == MarketplaceOrderStatus.PENDING) {
            return MarketplacePurchaseState.PENDING_PAYMENT;
        }
        if (product.isOwned()) {
            return product.getProductKind() == MarketplaceProductKind.BUNDLE
                    ? MarketplacePurchaseState.OWNED
                    : MarketplacePurchaseState.PURCHASE_MORE;
        }
        return MarketplacePurchaseState.NOT_PURCHASED;
    }

    private MarketplacePrimaryAction resolvePrimaryAction(MarketplaceProduct product) {
        // States that block installation always give NONE, even for unpurchased products.
        if (product.getInstallationState() == MarketplaceInstallationState.UNKNOWN_APPLICATION_TYPE
                || product.getInstallationState() == MarketplaceInstallationState.INCOMPATIBLE
                || product.getInstallationState() == MarketplaceInstallationState.MISSING_PACKAGE
                || product.getInstallationState() == MarketplaceInstallationState.VERSION_UNKNOWN) {
            return MarketplacePrimaryAction.NONE;
        }
        if (product.getPurchaseState() == MarketplacePurchaseState.NOT_PURCHASED) {
            return MarketplacePrimaryAction.PURCHASE;
        }
        if (product.getPurchaseState() == MarketplacePurchaseState.PENDING_PAYMENT) {
            return MarketplacePrimaryAction.PAY;
        }
        // Owned, free or purchase-more products install when absent and update when newer;
        // INSTALLED_LATEST gives NONE.
        return switch (product.getInstallationState()) {
            case NOT_INSTALLED -> MarketplacePrimaryAction.INSTALL;
            case UPDATE_AVAILABLE -> MarketplacePrimaryAction.UPDATE;
            default -> MarketplacePrimaryAction.NONE;
        };
    }

    /**
     * Pending payment and not purchased carry no download right.
     */
    private boolean hasDownloadEntitlement(MarketplaceProduct product) {
        return product.getPurchaseState() == MarketplacePurchaseState.FREE
                || product.getPurchaseState() == MarketplacePurchaseState.OWNED
                || product.getPurchaseState() == MarketplacePurchaseState.PURCHASE_MORE;
    }

    /**
     * Delegates to VersionUtils.satisfiesRequires, and any exception it throws is treated as
     * incompatible.
     */
    private boolean isCompatible(String haloVersion, String supportVersionRange) {
        try {
            return VersionUtils.satisfiesRequires(haloVersion, supportVersionRange);
        } catch (RuntimeException ignored) {
            // 无法解析版本要求时按不兼容处理，避免误开放安装。
            return false;
        }
    }

    /** 将安装状态推导中的版本关系固定为三态，调用方不能把 UNKNOWN 误解为兼容或可更新。 */
    private VersionRelation compareVersions(String latestVersion, String installedVersion) {
        // Surrounding whitespace and a leading v or V are ignored, so v1.2.0 against 1.2.0 is
        // NOT_NEWER and 1.3.0 over 1.2.9 is NEWER; a null side gives UNKNOWN.
        if (latestVersion == null || installedVersion == null) {
            return VersionRelation.UNKNOWN;
        }
        String latest = normalizeVersion(latestVersion);
        String installed = normalizeVersion(installedVersion);
        if (latest.equals(installed)) { return VersionRelation.NOT_NEWER; }
        try {
            return Version.valueOf(latest).greaterThan(Version.valueOf(installed))
                    ? VersionRelation.NEWER : VersionRelation.NOT_NEWER;
        } catch (RuntimeException ignored) {
            // 无法按 SemVer 解析时返回未知，避免伪造更新入口。
            return VersionRelation.UNKNOWN;
        }
    }

    /**
     * Null on either side is never equal; otherwise both are compared after normalizeVersion.
     */
    private boolean versionsEqual(String first, String second) {
        return first != null && second != null
                && normalizeVersion(first).equals(normalizeVersion(second));
    }

    /**
     * Strips surrounding whitespace and one leading v or V.
     */
    private String normalizeVersion(String version) {
        String normalized = version.trim();
        return normalized.startsWith("v") || normalized.startsWith("V")
                ? normalized.substring(1) : normalized;
    }

    /** 基于远端 payUrl 生成本地二维码数据，不改写远端订单原始字段。 */
    private MarketplaceOrder withPaymentPresentation(MarketplaceOrder order) {
        // Orders without a pay URL, or that already carry QR data, are returned untouched;
        // otherwise the same order object is mutated and returned.
        if (order == null || order.getPayUrl() == null || order.getPayUrl().isBlank()
                || order.getQrCodeDataUrl() != null) {
            return order;
        }
        String payUrl = order.getPayUrl().trim();
        // Both prefix checks ignore case and run on the trimmed URL.
        boolean paymentOwnedLink = payUrl.regionMatches(true, 0, "weixin://", 0, "weixin://".length())
                || payUrl.regionMatches(true, 0, "https://qr.alipay.com/",
                0, "https://qr.alipay.com/".length());
        if (!paymentOwnedLink) {
            // 只为微信/支付宝支付链接生成二维码，其余链接原样保留。
            return order;
        }
        // 二维码只是兜底展示；生成失败不能中断支付流程。
        try {
            order.setQrCodeDataUrl("data:image/png;base64," + QrCodeGenerator.generateQrCodeBase64(payUrl));
        } catch (RuntimeException ignored) {
        }
        return order;
    }

    private void validatePurchaseRequest(MarketplacePurchaseRequest request) {
        // Product key, price strategy, payment channel and payment type must all be non-blank; the
        // provider id is optional.
        if (request == null || isBlank(request.productKey()) || isBlank(request.priceStrategy())
                || isBlank(request.paymentChannel()) || isBlank(request.paymentType())) {
            throw new MarketplaceException(MarketplaceErrorCode.INVALID_REQUEST, "购买参数不完整");
        }
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /** 读取当前登录用户名；无上下文或读取失败时归一为匿名。 */
    private Mono<String> currentOperator() {
        // An empty or blank name and an error both collapse to the anonymous operator, so reading
        // the user never fails the operation.
        return CommonUtils.getCurrentUserName()
                .filter(name -> name != null && !name.isBlank())
                .defaultIfEmpty(ANONYMOUS_OPERATOR)
                .onErrorReturn(ANONYMOUS_OPERATOR);
    }

    /** 敏感操作审计：只记录动作、授权中心 ID、操作人、耗时和结果，不记录 PAT。 */
    private void auditSuccess(String action, String providerId, String operator, long startedAt) {
        log.info("marketplace-account audit action={} providerId={} operator={} result=SUCCESS durationMs={}",
                action, providerId, operator, elapsedMillis(startedAt));
    }

    /** 失败审计只记录根因类名，不输出异常 message 或 token。 */
    private void auditFailure(String action, String providerId, String operator, long startedAt, Throwable error) {
        Throwable root = rootCause(error);
        log.warn("marketplace-account audit action={} providerId={} operator={} result=FAILED durationMs={} errorType={}",
                action, providerId, operator, elapsedMillis(startedAt),
                root == null ? "null" : root.getClass().getSimpleName());
    }

    private long elapsedMillis(long startedAt) {
        // Uses nanoTime deltas, so wall-clock changes do not affect the measured duration.
        return Duration.ofNanos(System.nanoTime() - startedAt).toMillis();
    }

    /**
     * Walks the cause chain for at most 16 steps and stops at a self-referencing cause; a null
     * error returns null.
     */
    private Throwable rootCause(Throwable error) {
        Throwable current = error;
        int depth = 0;
        while (current != null && current.getCause() != null
                && current.getCause() != current && depth++ < 16) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Holds only the installed version string.
     */
    private record InstalledApplication(String version) {
    }

    /** 聚合商店参与的授权中心：已启用、可信。 */
    private record AggregatedCenter(String providerId, String displayName, boolean bound) {
    }

    /** 单中心分页收集结果：成功携带响应，失败携带错误与中文原因。 */
    private record ProviderPageOutcome(AggregatedCenter center,
                                       MarketplacePage<MarketplaceProduct> page,
                                       Throwable error, String message) {
    }

    /**
     * Category list tagged with its center id, used to prefix colliding category ids.
     */
    private record ProviderCategories(String providerId, List<MarketplaceCategory> categories) {
    }

    /**
     * 聚合分页远程响应的短 TTL 快照，只用于合并拉取阶段削平高频跳页扇出；
     * 安装状态在合并后统一刷新（resolveInstallationState）。
     */
    private record CachedProviderPage(String payload, long expiresAtNanos) {
        /**
         * Serializes the page at cache time, so later mutation of the live objects (provider ids,
         * install state) never reaches the cache; the deadline is nanoTime plus the TTL, and a
         * serialization failure returns null so nothing is cached.
         */
        static CachedProviderPage of(MarketplacePage<MarketplaceProduct> page, Duration ttl) {
            try {
                return new CachedProviderPage(AGGREGATE_JSON.writeValueAsString(page),
                        System.nanoTime() + ttl.toNanos());
            } catch (JsonProcessingException error) {
                return null;
            }
        }

        /**
         * Each hit decodes a fresh object graph that callers may mutate; expired or unreadable
         * snapshots return null and are removed by the caller.
         */
        MarketplacePage<MarketplaceProduct> decode() {
            if (expired()) {
                return null;
            }
            try {
                return AGGREGATE_JSON.readValue(payload,
                        new TypeReference<MarketplacePage<MarketplaceProduct>>() {
                        });
            } catch (JsonProcessingException error) {
                return null;
            }
        }

        /**
         * Compares the raw nanoTime reading against the stored deadline.
         */
        boolean expired() {
            return System.nanoTime() > expiresAtNanos;
        }
    }

    /**
     * Probe outcome; the account is null unless the status is VALID.
     */
    private record AccountProbe(MarketplacePatStatus status, MarketplaceAccount account) {
    }

    /**
     * Outcome of the context's PAT check; patBound is true only when a non-blank token was read.
     */
    private record PatSession(boolean patBound,
                              MarketplacePatStatus status,
                              MarketplaceAccount account,
                              String providerId) {
    }

    /**
     * Three-way result of compareVersions; UNKNOWN means the two versions could not be compared.
     */
    private enum VersionRelation {
        NEWER,
        NOT_NEWER,
        UNKNOWN
    }
}
