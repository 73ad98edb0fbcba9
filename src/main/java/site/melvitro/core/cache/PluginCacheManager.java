/*
 * Caches three kinds of entries for a Halo plugin: config, data and session. All of them live in
 * one Spring cache region behind an ImprovedCacheStrategy and are told apart only by key prefix.
 * Each call resolves a plugin name, taking the current plugin from PluginContext when none is
 * given, builds a key "plugin:kind:name" and hands it to the strategy. Config reads take the
 * cached ConfigMap data map, pick the entry named by the target class's @GroupName and deserialize
 * its JSON. On a miss they fetch the ConfigMap through the blocking or reactive extension client
 * and cache it first. Async variants wrap the same strategy calls in Mono.
 */
package site.melvitro.core.cache;

import cn.hutool.core.util.StrUtil;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.plugin.PluginContext;

import site.melvitro.core.annotation.GroupName;

/**
 * 插件缓存管理器实现
 * 使用改进的缓存策略
 */
@Slf4j
@Component
public class PluginCacheManager
    implements ConfigCacheManager, DataCacheManager, SessionCacheManager {

    /**
     * One cache region is shared by every plugin and every entry kind; the key prefixes built
     * below are the only separation between them.
     */
    private static final String CACHE_NAME = "LywqPluginCore:pluginCache";
    private static final String KEY_SEPARATOR = ":";

    /**
     * Sole backing store; every read, write, TTL write, stats query and cleanup call goes through
     * it.
     */
    private final CacheStrategy cacheStrategy;

    /**
     * The blocking client serves the synchronous config paths, refreshConfigCache and
     * fetchConfigFromRemote, while reactiveExtensionClient serves the Mono-returning ones.
     */
    private final ExtensionClient extensionClient;
    private final ReactiveExtensionClient reactiveExtensionClient;
    private final PluginContext pluginContext;
    /**
     * Deserializes config group JSON and also turns cached JSON strings back into typed data or
     * session values.
     */
    private final ObjectMapper objectMapper;

    /**
     * The strategy is always an ImprovedCacheStrategy created here from the Spring CacheManager
     * and this ObjectMapper, so all entries share its serialization and TTL handling.
     */
    public PluginCacheManager(CacheManager cacheManager,
                              ExtensionClient extensionClient,
                              ReactiveExtensionClient reactiveExtensionClient,
                              PluginContext pluginContext,
                              ObjectMapper objectMapper) {
        // 直接使用指定的缓存名称 "LywqPluginCore:pluginCache"
        this.cacheStrategy = new ImprovedCacheStrategy(cacheManager, objectMapper, CACHE_NAME);
        this.extensionClient = extensionClient;
        this.reactiveExtensionClient = reactiveExtensionClient;
        this.pluginContext = pluginContext;
        this.objectMapper = objectMapper;
    }

    // 统一API方法
    public <T> T get(CacheRequest<T> request) {
        // The key depends on request type as well as plugin name, so the same key string under
        // CONFIG and DATA resolves to different entries. A null type makes buildCacheKey throw
        // before any lookup.
        String cacheKey = buildCacheKey(request);
        return cacheStrategy.get(cacheKey, request.getClazz());
    }

    public <T> Mono<T> getAsync(CacheRequest<T> request) {
        String cacheKey = buildCacheKey(request);
        // fromCallable defers the lookup until subscription and runs it on boundedElastic; a null
        // result completes the Mono empty instead of emitting a value.
        return Mono.fromCallable(() -> cacheStrategy.get(cacheKey, request.getClazz()))
                .subscribeOn(Schedulers.boundedElastic());
    }

    public void put(CacheRequest<?> request, Object value) {
        String cacheKey = buildCacheKey(request);
        cacheStrategy.put(cacheKey, value);
    }

    public boolean has(CacheRequest<?> request) {
        String cacheKey = buildCacheKey(request);
        return cacheStrategy.has(cacheKey);
    }

    public void remove(CacheRequest<?> request) {
        String cacheKey = buildCacheKey(request);
        cacheStrategy.remove(cacheKey);
    }

    public CacheStats getCacheStats() {
        return cacheStrategy.getStats();
    }

    public void cleanupExpiredCache() {
        cacheStrategy.cleanupExpiredEntries();
    }

    // ConfigCacheManager 方法
    @Override
    public void putConfigCache(Map<String, String> configData) {
        // Takes both the plugin name and its ConfigMap name from the running plugin context, so
        // this overload always writes the current plugin's own config entry.
        String pluginName = pluginContext.getName();
        String configMapName = pluginContext.getConfigMapName();
        putConfigCache(pluginName, configMapName, configData);
    }

    @Override
    public void putConfigCache(String pluginName, String configMapName, Map<String, String> configData) {
        String cacheKey = buildConfigKey(pluginName, configMapName);
        // Stores the whole ConfigMap data map, keyed by group name, so later config reads can pick
        // out one group. For example, plugin "blog" and ConfigMap "blog-config" give key
        // "blog:config:blog-config".
        cacheStrategy.put(cacheKey, configData);
    }

    public void removeConfigCache() {
        // The overloads narrow step by step: with no argument the ConfigMap name comes from the
        // context, and with one argument the current plugin name is added.
        String configMapName = pluginContext.getConfigMapName();
        removeConfigCache(configMapName);
    }

    public void removeConfigCache(String configMapName) {
        String pluginName = pluginContext.getName();
        removeConfigCache(pluginName, configMapName);
    }

    public void removeConfigCache(String pluginName, String configMapName) {
        String cacheKey = buildConfigKey(pluginName, configMapName);
        cacheStrategy.remove(cacheKey);
        log.debug("Removed config cache for key: {}", cacheKey);
    }

    // DataCacheManager 方法
    @Override
    public void putDataCache(String key, Object value) {
        String pluginName = pluginContext.getName();
        putDataCache(pluginName, key, value);
    }

    @Override
    public void putDataCache(String pluginName, String key, Object value) {
        String cacheKey = buildDataKey(pluginName, key);
        cacheStrategy.put(cacheKey, value);
    }

    public void putDataCache(String key, Object value, long ttlMillis) {
        String pluginName = pluginContext.getName();
        putDataCache(pluginName, key, value, ttlMillis);
    }

    public void putDataCache(String pluginName, String key, Object value, long ttlMillis) {
        // The ttlMillis value is forwarded unchanged to the strategy's TTL write under the same
        // data key a plain putDataCache would use.
        String cacheKey = buildDataKey(pluginName, key);
        // 使用改进的缓存策略的TTL功能
        putDataCacheWithTTL(cacheKey, value, ttlMillis);
    }

    public void removeDataCache(String key) {
        String pluginName = pluginContext.getName();
        removeDataCache(pluginName, key);
    }

    public void removeDataCache(String pluginName, String key) {
        String cacheKey = buildDataKey(pluginName, key);
        cacheStrategy.remove(cacheKey);
        log.debug("Removed data cache for key: {}", cacheKey);
    }

    // SessionCacheManager 方法
    @Override
    public void putSessionCache(String sessionId, Object value) {
        String pluginName = pluginContext.getName();
        putSessionCache(pluginName, sessionId, value);
    }

    @Override
    public void putSessionCache(String pluginName, String sessionId, Object value) {
        // For example, plugin "blog" and session "abc123" give key "blog:session:abc123".
        String cacheKey = buildSessionKey(pluginName, sessionId);
        cacheStrategy.put(cacheKey, value);
    }

    public void removeSessionCache(String sessionId) {
        String pluginName = pluginContext.getName();
        removeSessionCache(pluginName, sessionId);
    }

    public void removeSessionCache(String pluginName, String sessionId) {
        String cacheKey = buildSessionKey(pluginName, sessionId);
        cacheStrategy.remove(cacheKey);
        log.debug("Removed session cache for key: {}", cacheKey);
    }

    // 同步获取配置
    @Override
    public <T> T getSyncConfig(Class<T> clazz) {
        String pluginName = pluginContext.getName();
        String configMapName = pluginContext.getConfigMapName();
        return getSyncConfig(pluginName, configMapName, clazz);
    }

    @Override
    public <T> T getSyncConfig(String pluginName, String configMapName, Class<T> clazz) {
        // Throws CacheException on the caller's thread before any cache access if the ConfigMap
        // name is empty, the class is null, or the class lacks a non-empty @GroupName.
        validateParameters(configMapName, clazz);

        String cacheKey = buildConfigKey(pluginName, configMapName);
        String groupName = getGroupNameFromClazz(clazz);

        // 从缓存获取
        @SuppressWarnings("unchecked")
        Map<String, String> configMapData = (Map<String, String>) cacheStrategy.get(cacheKey, Map.class);

        if (configMapData != null) {
            log.debug("Config found in cache for key: {}", cacheKey);
            // On a hit, a missing or blank group returns null and unparsable JSON throws
            // CacheException; neither case falls back to the remote fetch.
            return extractConfigFromMap(configMapData, groupName, clazz);
        }

        log.debug("Config not found in cache, fetching from remote for key: {}", cacheKey);
        // On a miss, the config is fetched, cached and then extracted; a ConfigMap that does not
        // exist yields null rather than an exception.
        return fetchConfigFromRemote(pluginName, configMapName, groupName, clazz);
    }

    // 异步获取配置
    @Override
    public <T> Mono<T> getAsyncConfig(Class<T> clazz) {
        String pluginName = pluginContext.getName();
        String configMapName = pluginContext.getConfigMapName();
        return getAsyncConfig(pluginName, configMapName, clazz);
    }

    // 使用当前插件名称获取指定 ConfigMap 的配置
    public <T> Mono<T> getAsyncConfig(String configMapName, Class<T> clazz) {
        String pluginName = pluginContext.getName();
        return getAsyncConfig(pluginName, configMapName, clazz);
    }

    @Override
    public <T> Mono<T> getAsyncConfig(String pluginName, String configMapName, Class<T> clazz) {
        // 参数验证
        try {
            // Validation failures become Mono.error, so callers see them through the stream
            // instead of a thrown exception.
            validateParameters(configMapName, clazz);
        } catch (ImprovedCacheStrategy.CacheException e) {
            return Mono.error(e);
        }

        String cacheKey = buildConfigKey(pluginName, configMapName);
        String groupName = getGroupNameFromClazz(clazz);

        // 先尝试同步获取（从缓存）
        @SuppressWarnings("unchecked")
        Map<String, String> configMapData = (Map<String, String>) cacheStrategy.get(cacheKey, Map.class);

        // The cache lookup runs eagerly when the method is invoked, not at subscription; only the
        // remote fallback is deferred.
        if (configMapData != null) {
            T config = extractConfigFromMap(configMapData, groupName, clazz);
            // justOrEmpty maps a missing group, which extractConfigFromMap reports as null, to an
            // empty Mono.
            return Mono.justOrEmpty(config);
        }

        // 异步回退到远程获取
        return fetchConfigFromRemoteAsync(pluginName, configMapName, groupName, clazz);
    }

    // 同步获取数据缓存
    @Override
    public String getSyncDataCache(String key) {
        // Defaults to String, which returns the stored value without any JSON conversion.
        return getSyncDataCache(key, String.class);
    }

    @Override
    public <T> T getSyncDataCache(String key, Class<T> clazz) {
        String pluginName = pluginContext.getName();
        return getSyncDataCache(pluginName, key, clazz);
    }

    @Override
    public <T> T getSyncDataCache(String pluginName, String key, Class<T> clazz) {
        String cacheKey = buildDataKey(pluginName, key);
        // Values go through getCacheValueWithTypeConversion, so an object stored as a JSON string
        // can be read back as a typed instance.
        return getCacheValueWithTypeConversion(cacheKey, clazz);
    }

    // 异步获取数据缓存
    @Override
    public Mono<String> getAsyncDataCache(String key) {
        return getAsyncDataCache(key, String.class);
    }

    @Override
    public <T> Mono<T> getAsyncDataCache(String key, Class<T> clazz) {
        String pluginName = pluginContext.getName();
        return getAsyncDataCache(pluginName, key, clazz);
    }

    @Override
    public <T> Mono<T> getAsyncDataCache(String pluginName, String key, Class<T> clazz) {
        String cacheKey = buildDataKey(pluginName, key);
        // Conversion, including any JSON parsing, runs on boundedElastic at subscription; a null
        // result completes the Mono empty.
        return Mono.fromCallable(() -> getCacheValueWithTypeConversion(cacheKey, clazz))
                .subscribeOn(Schedulers.boundedElastic());
    }

    // 同步获取会话缓存
    @Override
    public String getSyncSessionCache(String sessionId) {
        return getSyncSessionCache(sessionId, String.class);
    }

    @Override
    public <T> T getSyncSessionCache(String sessionId, Class<T> clazz) {
        String pluginName = pluginContext.getName();
        return getSyncSessionCache(pluginName, sessionId, clazz);
    }

    @Override
    public <T> T getSyncSessionCache(String pluginName, String sessionId, Class<T> clazz) {
        String cacheKey = buildSessionKey(pluginName, sessionId);
        // Session reads use the same conversion rules as data reads and differ only in the
        // "session" key segment.
        return getCacheValueWithTypeConversion(cacheKey, clazz);
    }

    // 异步获取会话缓存
    @Override
    public Mono<String> getAsyncSessionCache(String sessionId) {
        return getAsyncSessionCache(sessionId, String.class);
    }

    @Override
    public <T> Mono<T> getAsyncSessionCache(String sessionId, Class<T> clazz) {
        String pluginName = pluginContext.getName();
        return getAsyncSessionCache(pluginName, sessionId, clazz);
    }

    @Override
    public <T> Mono<T> getAsyncSessionCache(String pluginName, String sessionId, Class<T> clazz) {
        String cacheKey = buildSessionKey(pluginName, sessionId);
        return Mono.fromCallable(() -> getCacheValueWithTypeConversion(cacheKey, clazz))
                .subscribeOn(Schedulers.boundedElastic());
    }

    // 其他工具方法
    @Override
    public void updateConfigCache(String configMapName, String configData) {
        // 参数验证
        if (StrUtil.isEmpty(configMapName) || StrUtil.isEmpty(configData)) {
            // Empty name or data is logged and ignored rather than thrown, whereas
            // updateConfigCacheAsync fails its Mono for the same input.
            log.warn("Invalid parameters for cache update: configMapName={}, configData={}",
                    configMapName, configData);
            return;
        }

        // 获取插件名称
        String pluginName = pluginContext.getName();
        // Always uses the current plugin's name, so the key is this plugin's config key, e.g.
        // "blog:config:blog-config".
        String cacheKey = buildConfigKey(pluginName, configMapName);

        // 直接更新缓存
        cacheStrategy.put(cacheKey, configData);
        log.debug("Updated config cache for ConfigMap: {}", configMapName);
    }

    public void refreshConfigCache(String pluginName, String configMapName) {
        // 参数验证
        if (StrUtil.isEmpty(pluginName) || StrUtil.isEmpty(configMapName)) {
            // Both names are required because together they form the key; empty input is only
            // logged.
            log.warn("Invalid parameters for cache refresh: pluginName={}, configMapName={}",
                    pluginName, configMapName);
            return;
        }

        String cacheKey = buildConfigKey(pluginName, configMapName);

        // 先移除现有缓存
        cacheStrategy.remove(cacheKey);
        // The entry is removed before the fetch, so if the ConfigMap is missing or the fetch
        // throws, the key stays absent and the next config read goes to the remote source.
        log.debug("Removed stale cache for key: {}", cacheKey);

        // Any exception from the fetch or the write is logged and swallowed, so the caller
        // receives no failure signal.
        try {
            // 从远程重新获取配置
            Optional<ConfigMap> optional = extensionClient.fetch(ConfigMap.class, configMapName);
            if (optional.isPresent()) {
                ConfigMap configMap = optional.get();
                Map<String, String> configMapData = configMap.getData();

                // 重新缓存，使用 Map<String, String> 类型以确保结构正确
                cacheStrategy.put(cacheKey, configMapData);
                log.info("Refreshed config cache for ConfigMap: {}", configMapName);
            } else {
                log.warn("ConfigMap not found for refresh: {}", configMapName);
            }
        } catch (Exception e) {
            log.error("Failed to refresh config cache for ConfigMap: {}", configMapName, e);
        }
    }

    /**
     * 便捷方法：自动获取当前插件配置并刷新缓存
     * 此方法是 refreshConfigCache(pluginName, configMapName) 的便捷重载版本
     */
    public void refreshConfigCache() {
        String pluginName = pluginContext.getName();
        String configMapName = pluginContext.getConfigMapName();
        refreshConfigCache(pluginName, configMapName);
    }

    // === 异步方法 ===

    public Mono<Void> updateConfigCacheAsync(String configMapName, String configData) {
        // 参数验证
        if (StrUtil.isEmpty(configMapName) || StrUtil.isEmpty(configData)) {
            log.warn("Invalid parameters for cache update: configMapName={}, configData={}",
                    configMapName, configData);
            // Validation runs at call time and returns an already-failed Mono, while the cache
            // write itself waits for subscription.
            return Mono.error(new IllegalArgumentException("configMapName and configData must not be empty"));
        }

        // Nothing is written unless the returned Mono is subscribed; then() drops the runnable's
        // empty result and signals completion.
        return Mono.fromRunnable(() -> {
            String pluginName = pluginContext.getName();
            String cacheKey = buildConfigKey(pluginName, configMapName);
            cacheStrategy.put(cacheKey, configData);
            log.debug("Updated config cache for ConfigMap: {}", configMapName);
        }).subscribeOn(Schedulers.boundedElastic()).then();
    }

    /**
     * 异步重新加载特定配置
     * 从远程重新获取配置数据并更新本地缓存
     *
     * @param pluginName 插件名称（不能为空）
     * @param configMapName 配置映射名称（不能为空）
     * @return Mono<Void> 异步操作完成信号，失败时发出错误
     */
    public Mono<Void> refreshConfigCacheAsync(String pluginName, String configMapName) {
        // 参数验证
        if (StrUtil.isEmpty(pluginName) || StrUtil.isEmpty(configMapName)) {
            log.warn("Invalid parameters for cache refresh: pluginName={}, configMapName={}",
                    pluginName, configMapName);
            return Mono.error(new IllegalArgumentException("pluginName and configMapName must not be empty"));
        }

        // The stale entry is removed when the method is called, before subscription, so it is gone
        // even if the returned Mono is never subscribed.
        String cacheKey = buildConfigKey(pluginName, configMapName);

        // 先移除现有缓存
        cacheStrategy.remove(cacheKey);
        log.debug("Removed stale cache for key: {}", cacheKey);

        // 异步从远程重新获取配置
        return reactiveExtensionClient.fetch(ConfigMap.class, configMapName)
                .switchIfEmpty(Mono.<ConfigMap>fromRunnable(() ->
                    log.warn("ConfigMap not found for refresh: {}", configMapName)
                ))
                .flatMap(configMap -> {
                    Map<String, String> configMapData = configMap.getData();

                    // 重新缓存，使用 Map<String, String> 类型以确保结构正确
                    cacheStrategy.put(cacheKey, configMapData);
                    log.info("Refreshed config cache for ConfigMap: {}", configMapName);
                    return Mono.<Void>empty();
                })
                .onErrorResume(e -> {
                    // Errors are logged and re-emitted unchanged, unlike the blocking refresh,
                    // which swallows them.
                    log.error("Failed to refresh config cache for ConfigMap: {}", configMapName, e);
                    return Mono.error(e);
                });
    }

    /**
     * 便捷方法：自动获取当前插件配置并异步刷新缓存
     * 此方法是 refreshConfigCacheAsync(pluginName, configMapName) 的便捷重载版本
     *
     * @return Mono<Void> 异步操作完成信号
     */
    public Mono<Void> refreshConfigCacheAsync() {
        String pluginName = pluginContext.getName();
        String configMapName = pluginContext.getConfigMapName();
        return refreshConfigCacheAsync(pluginName, configMapName);
    }

    // 获取通用缓存
    public <T> T getCache(String key, Class<T> clazz) {
        // 参数验证
        if (StrUtil.isEmpty(key)) {
            // The key is used as given, without a plugin or kind prefix, so callers must pass a
            // full key such as "blog:data:token".
            log.warn("Cache key cannot be empty");
            return null;
        }

        return cacheStrategy.get(key, clazz);
    }

    public boolean hasCache(String key) {
        // 参数验证
        if (StrUtil.isEmpty(key)) {
            // An empty key reports false without touching the strategy; keys from the build*Key
            // helpers always contain separators, so they never take this branch.
            return false;
        }

        return cacheStrategy.has(key);
    }

    @Override
    public boolean hasConfigCache(String configMapName) {
        String pluginName = pluginContext.getName();
        return hasConfigCache(pluginName, configMapName);
    }

    @Override
    public boolean hasConfigCache(String pluginName, String configMapName) {
        // Every has*Cache overload builds a namespaced key and then reuses hasCache.
        String cacheKey = buildConfigKey(pluginName, configMapName);
        return hasCache(cacheKey);
    }

    @Override
    public boolean hasDataCache(String key) {
        String pluginName = pluginContext.getName();
        return hasDataCache(pluginName, key);
    }

    @Override
    public boolean hasDataCache(String pluginName, String key) {
        String cacheKey = buildDataKey(pluginName, key);
        return hasCache(cacheKey);
    }

    @Override
    public boolean hasSessionCache(String sessionId) {
        String pluginName = pluginContext.getName();
        return hasSessionCache(pluginName, sessionId);
    }

    @Override
    public boolean hasSessionCache(String pluginName, String sessionId) {
        String cacheKey = buildSessionKey(pluginName, sessionId);
        return hasCache(cacheKey);
    }

    // 私有辅助方法
    private void validateParameters(String configMapName, Class<?> clazz) {
        if (StrUtil.isEmpty(configMapName)) {
            throw new ImprovedCacheStrategy.CacheException("ConfigMapName must not be empty.");
        }
        if (clazz == null) {
            throw new ImprovedCacheStrategy.CacheException("Config class must not be null.");
        }

        // The group name is required because extractConfigFromMap uses it as the key into the
        // ConfigMap data; e.g. @GroupName("basic") selects data entry "basic".
        String groupName = getGroupNameFromClazz(clazz);
        if (StrUtil.isEmpty(groupName)) {
            throw new ImprovedCacheStrategy.CacheException("配置分组注解 @GroupName 不能为空");
        }
    }

    private void putDataCacheWithTTL(String cacheKey, Object value, long ttlMillis) {
        // 如果底层是我们的改进策略，直接调用TTL方法
        if (cacheStrategy instanceof ImprovedCacheStrategy) {
            ((ImprovedCacheStrategy) cacheStrategy).putWithTTL(cacheKey, value, ttlMillis);
        } else {
            // 否则使用普通存储
            cacheStrategy.put(cacheKey, value);
        }
    }

    /**
     * 恢复缓存值的原始类型
     * - String 类型直接从缓存获取
     * - 其他类型优先从 JSON 字符串反序列化
     */
    private <T> T getCacheValueWithTypeConversion(String cacheKey, Class<T> clazz) {
        // String 类型直接从缓存获取
        if (clazz == String.class) {
            // Strings are returned as stored, so a JSON string read with String.class stays
            // unparsed.
            return clazz.cast(cacheStrategy.get(cacheKey, String.class));
        }

        // 尝试从缓存中获取 JSON 字符串并反序列化
        String jsonValue = cacheStrategy.get(cacheKey, String.class);

        if (jsonValue != null) {
            try {
                // 使用 ObjectMapper 将 JSON 字符串反序列化为目标类型
                return objectMapper.readValue(jsonValue, clazz);
            } catch (JsonProcessingException e) {
                // A string that is not valid JSON for clazz yields null, and the raw-object lookup
                // below is never tried.
                log.error("Failed to deserialize cached JSON to {} for key: {}", clazz.getName(), cacheKey, e);
                return null;
            }
        }

        // 如果缓存中没有字符串，尝试直接获取原始对象
        T result = cacheStrategy.get(cacheKey, clazz);
        if (result != null && clazz.isInstance(result)) {
            return result;
        }

        // 类型不匹配，返回 null
        if (result != null) {
            // A type mismatch is logged and reported as null, not thrown.
            log.warn("Cache value type mismatch for key: {}, expected: {}, actual: {}",
                cacheKey, clazz.getName(), result.getClass().getName());
        }
        return null;
    }

    private <T> T extractConfigFromMap(Map<String, String> configMapData, String groupName, Class<T> clazz) {
        // Each data entry holds one group's settings as a JSON string; e.g. data {"basic":
        // "{\"title\":\"Hi\"}"} read for a class annotated @GroupName("basic") parses that inner
        // string.
        String groupConfig = configMapData.get(groupName);
        // A missing or blank group is a soft miss that returns null, whereas unparsable JSON is a
        // hard CacheException.
        if (StrUtil.isEmpty(groupConfig)) {
            log.warn("No configuration found for group: {}", groupName);
            return null;
        }

        try {
            return objectMapper.readValue(groupConfig, clazz);
        } catch (JsonProcessingException e) {
            log.error("Failed to deserialize config for group: {}", groupName, e);
            throw new ImprovedCacheStrategy.CacheException("Deserialization error for config group: " + groupName, e);
        }
    }

    private String buildCacheKey(CacheRequest<?> request) {
        // Only a null plugin name falls back to the current plugin; an empty one is kept, giving
        // keys like ":data:x".
        String pluginName = request.getPluginName() != null ?
                request.getPluginName() : pluginContext.getName();
        String key = request.getKey();
        CacheRequest.CacheType type = request.getType();

        // 参数验证
        if (type == null) {
            throw new IllegalArgumentException("Cache type must be specified");
        }

        // The request key always fills the last segment; a null key becomes the text "null"
        // through string concatenation.
        switch (type) {
            case CONFIG:
                return buildConfigKey(pluginName, key);
            case DATA:
                return buildDataKey(pluginName, key);
            case SESSION:
                return buildSessionKey(pluginName, key);
            default:
                throw new IllegalArgumentException("Unsupported cache type: " + type);
        }
    }

    private String buildConfigKey(String pluginName, String configMapName) {
        // For example, ("blog", "blog-config") gives "blog:config:blog-config"; the middle segment
        // keeps config, data and session entries with the same name apart.
        return pluginName + KEY_SEPARATOR + "config" + KEY_SEPARATOR + configMapName;
    }

    private String buildDataKey(String pluginName, String key) {
        return pluginName + KEY_SEPARATOR + "data" + KEY_SEPARATOR + key;
    }

    private String buildSessionKey(String pluginName, String sessionId) {
        return pluginName + KEY_SEPARATOR + "session" + KEY_SEPARATOR + sessionId;
    }

    private <T> T fetchConfigFromRemote(String pluginName, String configMapName, String groupName, Class<T> clazz) {
        // Blocking fetch; an absent ConfigMap returns null without caching anything, so the next
        // read tries the remote source again.
        Optional<ConfigMap> optional = extensionClient.fetch(ConfigMap.class, configMapName);
        if (optional.isEmpty()) {
            log.warn("ConfigMap not found: {}", configMapName);
            return null;
        }

        ConfigMap configMap = optional.get();
        Map<String, String> configMapData = configMap.getData();

        // 更新缓存
        String cacheKey = buildConfigKey(pluginName, configMapName);
        // The full map is cached before extraction, so it stays cached even if parsing the group
        // then throws.
        cacheStrategy.put(cacheKey, configMapData);

        return extractConfigFromMap(configMapData, groupName, clazz);
    }

    private <T> Mono<T> fetchConfigFromRemoteAsync(String pluginName, String configMapName, String groupName,
            Class<T> clazz) {
        // Unlike the blocking path, a missing ConfigMap becomes a CacheException error, while a
        // found map without the group completes empty.
        return reactiveExtensionClient.fetch(ConfigMap.class, configMapName)
                .switchIfEmpty(Mono.error(new ImprovedCacheStrategy.CacheException("ConfigMap not found: " + configMapName)))
                .flatMap(configMap -> {
                    Map<String, String> configMapData = configMap.getData();

                    // 更新缓存
                    String cacheKey = buildConfigKey(pluginName, configMapName);
                    // The map is cached before extraction; a CacheException thrown by
                    // extractConfigFromMap inside flatMap surfaces as an error signal.
                    cacheStrategy.put(cacheKey, configMapData);

                    T result = extractConfigFromMap(configMapData, groupName, clazz);
                    return Mono.justOrEmpty(result);
                });
    }

    private String getGroupNameFromClazz(Class<?> clazz) {
        GroupName groupNameAnnotation = clazz.getAnnotation(GroupName.class);
        // A class without @GroupName gives null, and an empty value is passed back as is;
        // validateParameters rejects both.
        if (groupNameAnnotation == null) {
            return null;
        }
        return groupNameAnnotation.value();
    }
}
