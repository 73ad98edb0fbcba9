/*
 * Lets an untrusted stored center resolve only after a strict manifest check (weak verification
 * off). A verified provider is remembered per provider id until the runtime caches are invalidated
 * for that id, or for all ids with null. Every other outcome is the error
 * UnknownAuthorizationProviderException with status UNVERIFIED; the Mono is never empty.
 */
package site.melvitro.core.provider;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import reactor.core.publisher.Mono;

import site.melvitro.core.auth.ProviderRuntimeCacheInvalidator;

/**
 * 未信授权中心的 Manifest 门禁。
 */
public class DiscoveredProviderGuard implements ProviderRuntimeCacheInvalidator {

    private final ProviderRegistrationValidator registrationValidator;

    private final Map<String, AuthorizationProvider> verified = new ConcurrentHashMap<>();

    public DiscoveredProviderGuard(ProviderRegistrationValidator registrationValidator) {
        this.registrationValidator = registrationValidator;
    }

    public Mono<AuthorizationProvider> guard(AuthorizationCenter center) {
        final String providerId;
        try {
            providerId = ProviderId.normalize(center.getProviderId());
        } catch (IllegalArgumentException error) {
            return Mono.error(new UnknownAuthorizationProviderException(
                    center.getProviderId(), ProviderRegistrationStatus.UNVERIFIED));
        }
        AuthorizationProvider remembered = verified.get(providerId);
        if (remembered != null) {
            return Mono.just(remembered);
        }
        var candidate = new ProviderRegistrationValidator.Candidate(
                center.getProviderId(),
                center.getIssuer(),
                center.getDisplayName(),
                center.getApiBaseUrl(),
                center.getWebBaseUrl(),
                center.getCapabilities());
        return registrationValidator.validate(candidate, false)
                .onErrorResume(error -> Mono.empty())
                .filter(result -> result.outcome() == ProviderRegistrationValidator.Outcome.VERIFIED)
                .map(result -> {
                    verified.put(providerId, result.provider());
                    return result.provider();
                })
                .switchIfEmpty(Mono.error(() -> new UnknownAuthorizationProviderException(
                        providerId, ProviderRegistrationStatus.UNVERIFIED)));
    }

    @Override
    public void invalidateProviderRuntimeCache(String providerId) {
        if (providerId == null) {
            verified.clear();
        } else {
            verified.remove(providerId.trim().toLowerCase(Locale.ROOT));
        }
    }
}
