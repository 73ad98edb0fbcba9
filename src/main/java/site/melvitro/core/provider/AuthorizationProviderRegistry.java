/*
 * Single-method lookup that asynchronously resolves a provider identifier to an authorization
 * provider.
 */
package site.melvitro.core.provider;

import reactor.core.publisher.Mono;

/**
 * 授权站注册表。
 */
public interface AuthorizationProviderRegistry {
    Mono<AuthorizationProvider> resolve(String providerId);
}
