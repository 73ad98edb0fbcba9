/*
 * Blocking implementation of provider resolution and product identity lookup over Halo's
 * ExtensionClient. Each Mono method wraps a matching *Blocking method in fromCallable on the
 * boundedElastic scheduler. The blocking methods read AuthorizationCenter records through
 * findCenter or listAll and convert them with toProvider, with "site.melvitro.auth" mapped to the
 * built-in provider. Without an ExtensionClient, every lookup behaves as if no centers or products
 * exist.
 */
package site.melvitro.core.provider;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Sort;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.core.extension.Plugin;
import run.halo.app.core.extension.Theme;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.index.query.Queries;

/**
 * 授权中心解析内核默认实现。
 *
 * <ul>
 *   <li>无对应 {@code AuthorizationCenter} 时，内置默认中心 ({@code site.melvitro.auth}) 可解析；
 *   <li>停用的中心对解析返回 {@link DisabledAuthorizationProviderException}；
 *   <li>未知 providerId 返回 {@link UnknownAuthorizationProviderException}。
 * </ul>
 *
 * <p>产品身份解析走 {@code InstalledProductIdentityResolver}（已安装的 Plugin/Theme）。
 */
public class DefaultAuthorizationProviderResolver implements AuthorizationProviderResolver {
    /**
     * One shared instance, returned for every default-id result.
     */
    private static final AuthorizationProvider BUILTIN_PROVIDER = BuiltinAuthorizationProvider.DEFAULT;

    private final ExtensionClient extensionClient;
    private final InstalledProductIdentityResolver identityResolver;
    private final DiscoveredProviderGuard discoveredGuard;

    /**
     * With no client and no guard, only "site.melvitro.auth" resolves and list() returns just the
     * built-in provider. identify() always gives the default identity for a non-blank key.
     */
    public DefaultAuthorizationProviderResolver() {
        this.extensionClient = null;
        this.identityResolver = new InstalledProductIdentityResolver();
        this.discoveredGuard = null;
    }

    public DefaultAuthorizationProviderResolver(ExtensionClient extensionClient) {
        this(extensionClient, new InstalledProductIdentityResolver());
    }

    public DefaultAuthorizationProviderResolver(ExtensionClient extensionClient,
                                                InstalledProductIdentityResolver identityResolver) {
        this(extensionClient, identityResolver, null);
    }

    public DefaultAuthorizationProviderResolver(ExtensionClient extensionClient,
                                                InstalledProductIdentityResolver identityResolver,
                                                DiscoveredProviderGuard discoveredGuard) {
        this.extensionClient = extensionClient;
        this.identityResolver = identityResolver;
        this.discoveredGuard = discoveredGuard;
    }

    @Override
    public Mono<AuthorizationProvider> resolve(String providerId) {
        // fromCallable defers the store reads until subscription and turns exceptions thrown by
        // resolveBlocking into error signals.
        return Mono.fromCallable(() -> resolveBlocking(providerId))
                .subscribeOn(Schedulers.boundedElastic());
    }

    @Override
    public Mono<AuthorizationProvider> resolveForLocalLicense(String providerId) {
        return Mono.fromCallable(() -> resolveForLocalLicenseBlocking(providerId))
                .subscribeOn(Schedulers.boundedElastic());
    }

    @Override
    public Mono<AuthorizationProvider> resolveForProduct(String productKey) {
        // Identify and resolve run in one callable. An IllegalArgumentException from
        // identifyBlocking ends the Mono before any center lookup.
        return Mono.fromCallable(() -> {
            var identity = identifyBlocking(productKey);
            return resolveBlocking(identity.providerId());
        }).subscribeOn(Schedulers.boundedElastic());
    }

    @Override
    public Mono<ProductIdentity> identify(String productKey) {
        return Mono.fromCallable(() -> identifyBlocking(productKey))
                .subscribeOn(Schedulers.boundedElastic());
    }

    @Override
    public Mono<List<AuthorizationProvider>> list() {
        return Mono.fromCallable(this::listBlocking)
                .subscribeOn(Schedulers.boundedElastic());
    }

    /** 同步解析：命中中心优先；停用中心 fail-closed；无中心时仅内置默认可解析。 */
    public AuthorizationProvider resolveBlocking(String providerId) {
        // The normalized id is used both for the lookup and in every exception thrown below.
        var normalizedProviderId = ProviderId.normalize(providerId);
        var center = findCenter(normalizedProviderId);
        if (center != null) {
            // Only an explicit FALSE disables a center; null is treated as enabled.
            if (Boolean.FALSE.equals(center.getEnabled())) {
                throw new DisabledAuthorizationProviderException(normalizedProviderId);
            }
            // 未信中心须先过 DiscoveredProviderGuard 校验才可解析
            try {
                return guardDiscovered(center, normalizedProviderId);
            } catch (UnknownAuthorizationProviderException error) {
                // The catch also receives DisabledAuthorizationProviderException from the guard,
                // and its DISABLED status fails the fallback test, so it is rethrown.
                if (isLegacyDefaultCompatibilityFallback(center, normalizedProviderId, error)) {
                    return BUILTIN_PROVIDER;
                }
                throw error;
            }
        }
        if ("site.melvitro.auth".equals(normalizedProviderId)) {
            return BUILTIN_PROVIDER;
        }
        throw new UnknownAuthorizationProviderException(normalizedProviderId);
    }

    /**
     * Unlike resolveBlocking, this path ignores the enabled flag and never calls the guard. A
     * center whose trusted() is false is skipped, so the default id yields the built-in provider
     * and any other id throws UnknownAuthorizationProviderException.
     */
    private AuthorizationProvider resolveForLocalLicenseBlocking(String providerId) {
        var normalizedProviderId = ProviderId.normalize(providerId);
        var center = findCenter(normalizedProviderId);
        if (center != null && center.trusted()) {
            return toProvider(center);
        }
        if ("site.melvitro.auth".equals(normalizedProviderId)) {
            return BUILTIN_PROVIDER;
        }
        throw new UnknownAuthorizationProviderException(normalizedProviderId);
    }

    /** 同步列出：内置默认置首，其后追加启用的中心，同 providerId 后者覆盖前者。 */
    public List<AuthorizationProvider> listBlocking() {
        // Insertion order keeps the built-in provider first. Example: centers A (enabled), B
        // (disabled) and one with id "site.melvitro.auth" (enabled) give [that center, A], because
        // replacing a key keeps its first position.
        Map<String, AuthorizationProvider> providers = new LinkedHashMap<>();
        providers.put("site.melvitro.auth", BUILTIN_PROVIDER);
        if (extensionClient == null) {
            return List.copyOf(providers.values());
        }
        List<AuthorizationCenter> centers = extensionClient.listAll(
                AuthorizationCenter.class, ListOptions.builder().build(), Sort.unsorted());
        if (centers != null) {
            for (AuthorizationCenter center : centers) {
                // Null entries are skipped, and a null enabled flag counts as enabled. trusted()
                // is not checked, so a listed center may still fail resolve.
                if (center == null || Boolean.FALSE.equals(center.getEnabled())) {
                    continue;
                }
                var provider = toProvider(center);
                providers.put(provider.providerId(), provider);
            }
        }
        return List.copyOf(providers.values());
    }

    /**
     * 由已安装的插件/主题解析授权身份；未找到对应产品时以内置默认 + 产品 key 为身份。
     */
    public ProductIdentity identifyBlocking(String productKey) {
        // The blank check runs before trimming, so "  " is rejected and " foo " becomes "foo".
        if (productKey == null || productKey.isBlank()) {
            throw new IllegalArgumentException("productKey 不能为空");
        }
        var normalizedProductKey = productKey.trim();
        if (extensionClient != null) {
            // Plugins are checked before themes, so a shared name resolves to the plugin. A
            // product that is found but declares no identity throws rather than falling back to
            // the default.
            Optional<Plugin> plugin = extensionClient.fetch(Plugin.class, normalizedProductKey);
            if (plugin != null && plugin.isPresent()) {
                return identityResolver.resolve(plugin.get())
                        .orElseThrow(() -> new IllegalArgumentException(
                                "产品未声明授权身份: " + normalizedProductKey));
            }
            Optional<Theme> theme = extensionClient.fetch(Theme.class, normalizedProductKey);
            if (theme != null && theme.isPresent()) {
                return identityResolver.resolve(theme.get())
                        .orElseThrow(() -> new IllegalArgumentException(
                                "产品未声明授权身份: " + normalizedProductKey));
            }
        }
        // Reached only when the key matches no plugin or theme, or when there is no client.
        return ProductIdentity.of("site.melvitro.auth", normalizedProductKey);
    }

    private AuthorizationCenter findCenter(String normalizedProviderId) {
        if (extensionClient == null) {
            return null;
        }
        // The field query narrows the results by providerId. The stream then re-checks normalized
        // equality on each result and takes the first; results are unsorted, so with duplicates
        // whichever comes first wins.
        List<AuthorizationCenter> centers = extensionClient.listAll(
                AuthorizationCenter.class,
                ListOptions.builder()
                        .fieldQuery(Queries.equal("providerId", normalizedProviderId))
                        .build(),
                Sort.unsorted());
        if (centers == null) {
            return null;
        }
        return centers.stream()
                .filter(center -> center != null
                        && normalizedProviderId.equals(ProviderId.normalize(center.getProviderId())))
                .findFirst()
                .orElse(null);
    }

    /** 已信中心直接放行；未信中心须过 DiscoveredProviderGuard，无门禁时 fail-closed 视为未信。 */
    private AuthorizationProvider guardDiscovered(AuthorizationCenter center, String normalizedProviderId) {
        if (center.trusted()) {
            return toProvider(center);
        }
        if (discoveredGuard == null) {
            throw new UnknownAuthorizationProviderException(normalizedProviderId);
        }
        // block() waits for the guard and rethrows its error, so an
        // UnknownAuthorizationProviderException reaches the catch in resolveBlocking.
        return discoveredGuard.guard(center).block();
    }

    /**
     * Same rule as the registry's: only the default id with a center whose trusted() is false and
     * UNVERIFIED status may fall back to the built-in provider.
     */
    private static boolean isLegacyDefaultCompatibilityFallback(
            AuthorizationCenter center,
            String normalizedProviderId,
            UnknownAuthorizationProviderException error
    ) {
        return "site.melvitro.auth".equals(normalizedProviderId)
                && center != null
                && !center.trusted()
                && error != null
                && error.registrationStatus() == ProviderRegistrationStatus.UNVERIFIED;
    }

    /**
     * Capabilities become an immutable set, with null mapped to empty. URI.create throws
     * IllegalArgumentException on a malformed URL.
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
