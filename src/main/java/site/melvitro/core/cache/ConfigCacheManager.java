package site.melvitro.core.cache;

import java.util.Map;

import reactor.core.publisher.Mono;

/**
 * 配置缓存管理器接口
 * 提供统一的缓存管理入口
 */
public interface ConfigCacheManager {

    // ========== 配置缓存操作 ==========
    
    /**
     * 存入应用配置缓存
     * 
     * @param config 配置数据
     */
    public void putConfigCache(Map<String, String> config);
    
    /**
     * 存入插件配置缓存
     * 
     * @param pluginName 插件名称
     * @param key 配置key
     * @param config 配置数据
     */
    public void putConfigCache(String pluginName, String key, Map<String,String> config);
    

    
    /**
     * 同步获取应用配置缓存
     * 
     * @param clazz 返回类型
     * @return 配置对象
     */
    public <T> T getSyncConfig(Class<T> clazz);
    
    /**
     * 同步获取插件配置缓存
     * @param pluginName 插件名称
     * @param key 配置key
     * @param clazz 返回类型
     * @return 配置对象
     */
    public <T> T getSyncConfig(String pluginName,String key, Class<T> clazz);
    
    /**
     * 异步获取应用配置缓存
     * @param clazz 返回类型
     * @return 配置对象
     */
    public <T> Mono<T> getAsyncConfig(Class<T> clazz);
    
    /**
     * 异步获取插件配置缓存
     * 
     * @param pluginName 插件名称
     * @param key 配置key
     * @param clazz 返回类型
     * @return 配置对象
     */
    public <T> Mono<T> getAsyncConfig(String pluginName, String key, Class<T> clazz);

    /**
     * 更新配置缓存
     * 
     * @param key 缓存key
     * @param configContent 新的配置内容
     */
    public void updateConfigCache(String key, String configContent);
    
    /**
     * 检查配置缓存是否存在
     * 
     * @param key 缓存key
     * @return 是否存在
     */
    public boolean hasConfigCache(String key);
    
    /**
     * 检查插件配置缓存是否存在
     * 
     * @param pluginName 插件名称
     * @param key 配置key
     * @return 是否存在
     */
    public boolean hasConfigCache(String pluginName, String key);
}
