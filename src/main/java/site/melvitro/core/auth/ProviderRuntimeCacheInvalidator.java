package site.melvitro.core.auth;

/**
 * Provider 运行态缓存的失效端口。
 */
public interface ProviderRuntimeCacheInvalidator {

    /**
     * 失效指定 Provider；{@code providerId=null} 表示整体失效。
     */
    void invalidateProviderRuntimeCache(String providerId);
}
