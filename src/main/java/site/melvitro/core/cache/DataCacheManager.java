package site.melvitro.core.cache;

import reactor.core.publisher.Mono;

/**
 * 数据缓存管理器接口
 * 提供统一的缓存管理入口
 */
public interface DataCacheManager {

    // ========== 同步数据缓存操作 ==========
    
    /**
     * 存入应用数据缓存
     * 
     * @param key 数据key
     * @param data 数据对象
     */
    public void putDataCache(String key, Object data);
    
    /**
     * 存入插件数据缓存
     * 
     * @param pluginName 插件名称
     * @param key 数据key
     * @param data 数据对象
     */
    public void putDataCache(String pluginName, String key, Object data);
    
    /**
     * 同步获取应用数据缓存（原始JSON数据）
     * 
     * @param key 缓存key
     * @return 原始JSON数据，如果不存在返回null
     */
    public String getSyncDataCache(String key);
    
    /**
     * 同步获取应用数据缓存（指定类型）
     * 
     * @param key 缓存key
     * @param clazz 返回类型
     * @return 数据对象，如果不存在返回null
     */
    public <T> T getSyncDataCache(String key, Class<T> clazz);
    
    /**
     * 同步获取插件数据缓存
     * 
     * @param pluginName 插件名称
     * @param key 缓存key
     * @param clazz 返回类型
     * @return 数据对象
     */
    public <T> T getSyncDataCache(String pluginName, String key, Class<T> clazz);
    
    // ========== 异步数据缓存操作 ==========
    
    /**
     * 异步获取应用数据缓存（原始JSON数据）
     * 
     * @param key 缓存key
     * @return 原始JSON数据，如果不存在返回empty
     */
    public Mono<String> getAsyncDataCache(String key);
    
    /**
     * 异步获取应用数据缓存（指定类型）
     * 
     * @param key 缓存key
     * @param clazz 返回类型
     * @return 数据对象，如果不存在返回empty
     */
    public <T> Mono<T> getAsyncDataCache(String key, Class<T> clazz);
    
    /**
     * 异步获取插件数据缓存
     * 
     * @param pluginName 插件名称
     * @param key 缓存key
     * @param clazz 返回类型
     * @return 数据对象
     */
    public <T> Mono<T> getAsyncDataCache(String pluginName, String key, Class<T> clazz);

    /**
     * 检查数据缓存是否存在
     * 
     * @param key 缓存key
     * @return 是否存在
     */
    public boolean hasDataCache(String key);
    
    /**
     * 检查插件数据缓存是否存在
     * 
     * @param pluginName 插件名称
     * @param key 缓存key
     * @return 是否存在
     */
    public boolean hasDataCache(String pluginName, String key);
}
