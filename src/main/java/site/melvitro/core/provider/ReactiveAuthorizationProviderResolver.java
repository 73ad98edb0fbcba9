/*
 * Turns a providerId or a product key into an AuthorizationProvider, using stored
 * AuthorizationCenter records and a built-in default for "site.melvitro.auth". resolve rejects
 * disabled centers, converts trusted ones directly and passes untrusted ones to discoveredGuard.
 * If nothing is found, it falls back to the built-in default or fails as unknown.
 * resolveForProduct first identifies the product through its Plugin, then its Theme, and consults
 * hintResolver only when the center is completely unknown. A null guard or hint resolver is
 * treated as absent.
 */
package site.melvitro.core.provider;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.domain.Sort;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.Plugin;
import run.halo.app.core.extension.Theme;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

public class ReactiveAuthorizationProviderResolver implements AuthorizationProviderResolver {

    /** 内置的默认授权中心，默认 providerId 未登记时作为回退。 */
    private static final AuthorizationProvider BUILTIN_PROVIDER = BuiltinAuthorizationProvider.DEFAULT;

    private final ReactiveExtensionClient extensionClient;
    private final InstalledProductIdentityResolver identityResolver;
    private final DiscoveredProviderGuard discoveredGuard;

    private final ProductDeclaredCenterHintResolver hintResolver;

    /**
     * With no guard and no hint resolver, untrusted centers resolve as if unregistered, and
     * product hints always end as unknown.
     */
    public ReactiveAuthorizationProviderResolver(ReactiveExtensionClient extensionClient) {
        this(extensionClient, new InstalledProductIdentityResolver(), null, null);
    }

    public ReactiveAuthorizationProviderResolver(
        ReactiveExtensionClient extensionClient, InstalledProductIdentityResolver identityResolver) {
        this(extensionClient, identityResolver, null, null);
    }

    public ReactiveAuthorizationProviderResolver(
        ReactiveExtensionClient extensionClient,
        InstalledProductIdentityResolver identityResolver,
        DiscoveredProviderGuard discoveredGuard) {
        this(extensionClient, identityResolver, discoveredGuard, null);
    }

    public ReactiveAuthorizationProviderResolver(
        ReactiveExtensionClient extensionClient,
        InstalledProductIdentityResolver identityResolver,
        DiscoveredProviderGuard discoveredGuard,
        ProductDeclaredCenterHintResolver hintResolver) {
        this.extensionClient = extensionClient;
        this.identityResolver = identityResolver;
        this.discoveredGuard = discoveredGuard;
        this.hintResolver = hintResolver;
    }

    /**
     * An enabled value of null counts as enabled. switchIfEmpty also catches an empty result from
     * guardDiscovered, so an untrusted center with no guard falls back. For "site.melvitro.auth" it
     * yields BUILTIN_PROVIDER; any other id yields UnknownAuthorizationProviderException.
     */
    @Override
    public Mono<AuthorizationProvider> resolve(String providerId) {
        String normalizedProviderId = ProviderId.normalize(providerId);
        return findCenter(normalizedProviderId)
            .flatMap(center -> Boolean.FALSE.equals(center.getEnabled())
                ? Mono.error(new DisabledAuthorizationProviderException(normalizedProviderId))
                : guardDiscovered(center)
                    .onErrorResume(
                        UnknownAuthorizationProviderException.class,
                        error -> isLegacyDefaultCompatibilityFallback(center, normalizedProviderId, error)
                            ? Mono.just(BUILTIN_PROVIDER)
                            : Mono.error(error)))
            .switchIfEmpty(Mono.defer(() -> fallbackProvider(normalizedProviderId)));
    }

    /**
     * Uses only trusted centers, whatever their enabled flag. Untrusted or missing ones go to the
     * same fallback as resolve.
     */
    @Override
    public Mono<AuthorizationProvider> resolveForLocalLicense(String providerId) {
        String normalizedProviderId = ProviderId.normalize(providerId);
        return findCenter(normalizedProviderId)
            .filter(AuthorizationCenter::trusted)
            .map(this::toProvider)
            .switchIfEmpty(Mono.defer(() -> fallbackProvider(normalizedProviderId)));
    }

    /** 可信中心直接转换；未受信的中心交给 discoveredGuard 裁决，未配置时视为未找到。 */
    private Mono<AuthorizationProvider> guardDiscovered(AuthorizationCenter center) {
        if (center.trusted()) {
            return Mono.just(toProvider(center));
        }
        if (discoveredGuard == null) {
            return Mono.empty();
        }
        return discoveredGuard.guard(center);
    }

    /**
     * The declared hint is tried only for the UNKNOWN registration status. Other statuses and
     * DisabledAuthorizationProviderException propagate.
     */
    @Override
    public Mono<AuthorizationProvider> resolveForProduct(String productKey) {
        return identify(productKey)
            .flatMap(identity -> resolve(identity.providerId())
                .onErrorResume(
                    UnknownAuthorizationProviderException.class,
                    error -> error.registrationStatus() == ProviderRegistrationStatus.UNKNOWN
                        ? resolveDeclaredHint(identity)
                        : Mono.error(error)));
    }

    /** 按产品声明的授权中心提示解析；无提示解析器或无结果时视为未知授权中心。 */
    private Mono<AuthorizationProvider> resolveDeclaredHint(ProductIdentity identity) {
        if (hintResolver == null) {
            return Mono.error(new UnknownAuthorizationProviderException(identity.providerId()));
        }
        return hintResolver.resolve(identity)
            .switchIfEmpty(Mono.defer(
                () -> Mono.error(new UnknownAuthorizationProviderException(identity.providerId()))));
    }

    /**
     * Plugins take precedence over themes with the same key. A product that exists but declares no
     * identity fails with IllegalArgumentException instead of falling through to the next step.
     */
    @Override
    public Mono<ProductIdentity> identify(String productKey) {
        if (productKey == null || productKey.isBlank()) {
            return Mono.error(new IllegalArgumentException("productKey 不能为空"));
        }
        String normalizedProductKey = productKey.trim();
        return extensionClient
            .fetch(Plugin.class, normalizedProductKey)
            .map(plugin -> identityResolver.resolve(plugin)
                .orElseThrow(() -> new IllegalArgumentException("产品未声明授权身份: " + normalizedProductKey)))
            .switchIfEmpty(Mono.defer(() ->
                extensionClient
                    .fetch(Theme.class, normalizedProductKey)
                    .map(theme -> identityResolver.resolve(theme)
                        .orElseThrow(() -> new IllegalArgumentException("产品未声明授权身份: " + normalizedProductKey)))))
            .switchIfEmpty(Mono.fromSupplier(() -> ProductIdentity.of("site.melvitro.auth", normalizedProductKey)));
    }

    /**
     * Disabled centers are skipped, and untrusted ones are still listed.
     */
    @Override
    public Mono<List<AuthorizationProvider>> list() {
        return extensionClient
            .listAll(AuthorizationCenter.class, ListOptions.builder().build(), Sort.unsorted())
            .collectList()
            .map(this::mergeWithBuiltin);
    }

    /**
     * Only the default id has a built-in provider. Every other id with no usable center is
     * reported as unknown.
     */
    private Mono<AuthorizationProvider> fallbackProvider(String normalizedProviderId) {
        if ("site.melvitro.auth".equals(normalizedProviderId)) {
            return Mono.just(BUILTIN_PROVIDER);
        }
        return Mono.error(new UnknownAuthorizationProviderException(normalizedProviderId));
    }

    /**
     * Applies only when the default id has a stored center that is untrusted and the guard
     * rejected it as UNVERIFIED. In that case resolve serves BUILTIN_PROVIDER instead of failing.
     */
    private static boolean isLegacyDefaultCompatibilityFallback(
        AuthorizationCenter center, String normalizedProviderId, UnknownAuthorizationProviderException error) {
        return "site.melvitro.auth".equals(normalizedProviderId)
            && center != null
            && !center.trusted()
            && error != null
            && error.registrationStatus() == ProviderRegistrationStatus.UNVERIFIED;
    }

    /**
     * Both sides are normalized here, so a stored providerId in a different form still matches.
     * Null entries are skipped, and with an unsorted listing the first match wins.
     */
    private Mono<AuthorizationCenter> findCenter(String normalizedProviderId) {
        return extensionClient
            .listAll(
                AuthorizationCenter.class,
                ListOptions.builder()
                    .fieldQuery(Queries.equal("providerId", normalizedProviderId))
                    .build(),
                Sort.unsorted())
            .filter(center -> center != null && normalizedProviderId.equals(ProviderId.normalize(center.getProviderId())))
            .next();
    }

    /**
     * LinkedHashMap keeps the built-in provider in first position. An enabled center with the same
     * id replaces it in that slot, and later duplicates replace earlier ones. The returned list
     * cannot be modified.
     */
    private List<AuthorizationProvider> mergeWithBuiltin(List<AuthorizationCenter> centers) {
        Map<String, AuthorizationProvider> providers = new LinkedHashMap<>();
        providers.put("site.melvitro.auth", BUILTIN_PROVIDER);
        for (AuthorizationCenter center : centers) {
            if (center == null || Boolean.FALSE.equals(center.getEnabled())) {
                continue;
            }
            AuthorizationProvider provider = toProvider(center);
            providers.put(provider.providerId(), provider);
        }
        return List.copyOf(providers.values());
    }

    /**
     * URI.create throws if a stored URL is null or cannot be parsed, so the calling resolve or
     * list fails.
     */
    private AuthorizationProvider toProvider(AuthorizationCenter center) {
        return new AuthorizationProvider(
            center.getProviderId(),
            center.getIssuer(),
            center.getDisplayName(),
            URI.create(center.getApiBaseUrl()),
            URI.create(center.getWebBaseUrl()),
            center.getCapabilities() == null ? Set.of() : Set.copyOf(center.getCapabilities()));
    }
}
