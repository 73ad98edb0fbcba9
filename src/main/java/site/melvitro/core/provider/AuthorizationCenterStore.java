package site.melvitro.core.provider;

import reactor.core.publisher.Mono;

/**
 * 授权中心注册表查询抽象。
 */
@FunctionalInterface
public interface AuthorizationCenterStore {

    /**
     * 按供应商标识查询注册中心资源。
     *
     * @param providerId 授权中心供应商标识
     * @return 匹配的授权中心资源，无匹配时不发射元素
     */
    Mono<AuthorizationCenter> findByProviderId(String providerId);

}
