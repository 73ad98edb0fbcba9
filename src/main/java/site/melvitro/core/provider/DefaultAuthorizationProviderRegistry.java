/*
 * Resolves a provider id to an AuthorizationProvider reactively from stored AuthorizationCenter
 * records. It normalizes the id, rejects disabled centers, and sends centers whose trusted() is
 * false through DiscoveredProviderGuard. When no center matches, only the default id resolves, to
 * the built-in provider.
 */
package site.melvitro.core.provider;

import java.net.URI;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
public class DefaultAuthorizationProviderRegistry implements AuthorizationProviderRegistry {
    public static final String DEFAULT_PROVIDER_ID = "site.melvitro.auth";

    private final AuthorizationCenterStore authorizationCenterStore;
    /**
     * Null when the single-argument constructor is used; then every center whose trusted() is
     * false fails with UnknownAuthorizationProviderException.
     */
    private final DiscoveredProviderGuard discoveredGuard;

    public DefaultAuthorizationProviderRegistry(AuthorizationCenterStore authorizationCenterStore) {
        this(authorizationCenterStore, null);
    }

    @Autowired
    public DefaultAuthorizationProviderRegistry(
            AuthorizationCenterStore authorizationCenterStore,
            DiscoveredProviderGuard discoveredGuard
    ) {
        this.authorizationCenterStore = authorizationCenterStore;
        this.discoveredGuard = discoveredGuard;
    }

    @Override
    public Mono<AuthorizationProvider> resolve(String providerId) {
        var normalizedProviderId = ProviderId.normalize(providerId);
        // An empty store result falls to switchIfEmpty. Mono.defer keeps the exception from being
        // built unless that branch actually runs.
        return authorizationCenterStore.findByProviderId(normalizedProviderId)
                .flatMap(center -> {
                    // Only an explicit FALSE disables a center; a null getEnabled() counts as
                    // enabled.
                    if (Boolean.FALSE.equals(center.getEnabled())) {
                        return Mono.<AuthorizationProvider>error(
                                new DisabledAuthorizationProviderException(normalizedProviderId));
                    }
                    // 未信中心必须先通过 DiscoveredProviderGuard 校验才可解析
                    return guardDiscovered(center, normalizedProviderId)
                            .onErrorResume(UnknownAuthorizationProviderException.class,
                                    error -> isLegacyDefaultCompatibilityFallback(
                                            center, normalizedProviderId, error)
                                            ? Mono.just(BuiltinAuthorizationProvider.DEFAULT)
                                            : Mono.error(error));
                })
                .switchIfEmpty(Mono.defer(() -> DEFAULT_PROVIDER_ID.equals(normalizedProviderId)
                        ? Mono.just(BuiltinAuthorizationProvider.DEFAULT)
                        : Mono.error(new UnknownAuthorizationProviderException(normalizedProviderId))));
    }

    private Mono<AuthorizationProvider> guardDiscovered(
            AuthorizationCenter center, String normalizedProviderId
    ) {
        if (center.trusted()) {
            return Mono.just(toProvider(center));
        }
        if (discoveredGuard == null) {
            // 未装配门禁时视为未信（fail-closed）
            return Mono.error(new UnknownAuthorizationProviderException(normalizedProviderId));
        }
        return discoveredGuard.guard(center);
    }

    /**
     * DisabledAuthorizationProviderException is a subclass, so onErrorResume also catches it. Its
     * DISABLED status fails this test and it is re-emitted; only UNVERIFIED on the default id
     * falls back.
     */
    private static boolean isLegacyDefaultCompatibilityFallback(
            AuthorizationCenter center,
            String normalizedProviderId,
            UnknownAuthorizationProviderException error
    ) {
        return DEFAULT_PROVIDER_ID.equals(normalizedProviderId)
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
