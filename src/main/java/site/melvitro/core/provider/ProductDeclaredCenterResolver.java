/*
 * Resolves a product-declared center: a product whose center is not registered may name that
 * center's API base address (its center hint). The hint is used only when the center directory
 * allows it (CenterDirectorySyncService#decideProductHint) and the address serves a manifest that
 * matches (ProviderRegistrationValidator#validateHint VERIFIED). The center is then stored, or
 * refreshed, as an untrusted AuthorizationCenter of source product-declared named by its provider
 * id, and the provider is emitted. Every other case completes empty.
 */
package site.melvitro.core.provider;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Optional;

import reactor.core.publisher.Mono;

import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;

/**
 * 产品声明授权中心解析器。
 */
public class ProductDeclaredCenterResolver implements ProductDeclaredCenterHintResolver {

    private final ReactiveExtensionClient extensionClient;
    private final CenterDirectorySyncService directorySyncService;
    private final ProviderRegistrationValidator registrationValidator;

    public ProductDeclaredCenterResolver(ReactiveExtensionClient extensionClient,
            CenterDirectorySyncService directorySyncService,
            ProviderRegistrationValidator registrationValidator) {
        this.extensionClient = extensionClient;
        this.directorySyncService = directorySyncService;
        this.registrationValidator = registrationValidator;
    }

    @Override
    public Mono<AuthorizationProvider> resolve(ProductIdentity identity) {
        if (identity == null || identity.centerHint() == null || identity.centerHint().isBlank()) {
            return Mono.empty();
        }
        final URI hint;
        try {
            hint = new URI(identity.centerHint().trim());
        } catch (URISyntaxException error) {
            return Mono.empty();
        }
        return directorySyncService.decideProductHint(identity.providerId(), hint)
                .filter(CenterDirectorySyncService.HintDecision::allowed)
                .flatMap(decision -> registrationValidator.validateHint(identity.providerId(), hint.toString()))
                .filter(result -> result.outcome() == ProviderRegistrationValidator.Outcome.VERIFIED)
                .flatMap(result -> save(result.provider()).thenReturn(result.provider()));
    }

    private Mono<AuthorizationCenter> save(AuthorizationProvider provider) {
        return extensionClient.fetch(AuthorizationCenter.class, provider.providerId())
                .map(Optional::of)
                .defaultIfEmpty(Optional.empty())
                .flatMap(existing -> {
                    AuthorizationCenter center = existing.orElseGet(() -> {
                        AuthorizationCenter created = new AuthorizationCenter();
                        created.setMetadata(new Metadata());
                        created.getMetadata().setName(provider.providerId());
                        return created;
                    });
                    center.setProviderId(provider.providerId());
                    center.setIssuer(provider.issuer());
                    center.setDisplayName(provider.displayName());
                    center.setApiBaseUrl(provider.apiBaseUrl().toString());
                    center.setWebBaseUrl(provider.webBaseUrl().toString());
                    center.setCapabilities(new ArrayList<>(provider.capabilities().stream().sorted().toList()));
                    center.setEnabled(true);
                    center.setSource(AuthorizationCenter.SOURCE_PRODUCT_DECLARED);
                    center.setTrustLevel(AuthorizationCenter.TRUST_DISCOVERED);
                    return existing.isPresent() ? extensionClient.update(center) : extensionClient.create(center);
                });
    }
}
