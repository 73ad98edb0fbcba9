/*
 * Resolves the center a product declares for itself (its center hint) when no registered center
 * has that id; empty when the hint cannot be used.
 */
package site.melvitro.core.provider;

import reactor.core.publisher.Mono;

/**
 * 产品声明授权中心解析。
 */
public interface ProductDeclaredCenterHintResolver {

    Mono<AuthorizationProvider> resolve(ProductIdentity identity);
}
