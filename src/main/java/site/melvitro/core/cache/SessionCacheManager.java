package site.melvitro.core.cache;

import reactor.core.publisher.Mono;

/**
 * 会话缓存接口
 * 提供会话缓存操作
 */
public interface SessionCacheManager {

    // ============ 会话缓存操作 ============

    /**
     * 将会话缓存数据放入缓存
     */
    void putSessionCache(String sessionId, Object value);

    /**
     * 将会话缓存数据放入缓存（指定插件名称）
     */
    void putSessionCache(String pluginName, String sessionId, Object value);

    /**
     * 获取会话缓存数据（同步，默认返回 String）
     */
    String getSyncSessionCache(String sessionId);

    /**
     * 获取会话缓存数据（同步，指定返回类型）
     */
    <T> T getSyncSessionCache(String sessionId, Class<T> clazz);

    /**
     * 获取会话缓存数据（同步，指定插件名称和类型）
     */
    <T> T getSyncSessionCache(String pluginName, String sessionId, Class<T> clazz);

    /**
     * 获取会话缓存数据（异步，默认返回 String）
     */
    Mono<String> getAsyncSessionCache(String sessionId);

    /**
     * 获取会话缓存数据（异步，指定返回类型）
     */
    <T> Mono<T> getAsyncSessionCache(String sessionId, Class<T> clazz);

    /**
     * 获取会话缓存数据（异步，指定插件名称和类型）
     */
    <T> Mono<T> getAsyncSessionCache(String pluginName, String sessionId, Class<T> clazz);

    /**
     * 检查会话缓存是否存在
     */
    boolean hasSessionCache(String sessionId);

    /**
     * 检查会话缓存是否存在（指定插件名称）
     */
    boolean hasSessionCache(String pluginName, String sessionId);
}
