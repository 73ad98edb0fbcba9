/*
 * Read-only lookups of authorization providers by identifier, by product key, or as a full list;
 * the default methods build on the two abstract resolve methods.
 */
package site.melvitro.core.provider;

import java.util.List;

import reactor.core.publisher.Mono;

/**
 * 授权中心只读解析器。
 */
public interface AuthorizationProviderResolver {

    String DEFAULT_PROVIDER_ID = "site.melvitro.auth";

    Mono<AuthorizationProvider> resolve(String providerId);

    /**
     * Unless overridden, local-license resolution is identical to plain resolve.
     */
    default Mono<AuthorizationProvider> resolveForLocalLicense(String providerId) {
        return resolve(providerId);
    }

    Mono<AuthorizationProvider> resolveForProduct(String productKey);

    default Mono<ProductIdentity> identify(String productKey) {
        return resolveForProduct(productKey)
                .map(provider -> ProductIdentity.of(provider.providerId(), productKey));
    }

    Mono<List<AuthorizationProvider>> list();
}
