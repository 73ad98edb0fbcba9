package site.melvitro.core.cache;

/**
 * 缓存策略接口
 * 定义基本的缓存操作规范
 */
public interface CacheStrategy {

    /**
     * 从缓存中获取值
     * 
     * @param key 缓存键
     * @param clazz 值类型
     * @return 缓存值，不存在返回null
     */
    <T> T get(String key, Class<T> clazz);
    
    /**
     * 将值存入缓存
     * 
     * @param key 缓存键
     * @param value 缓存值
     */
    void put(String key, Object value);

    /**
     * 检查缓存中是否存在指定键
     * 
     * @param key 缓存键
     * @return 是否存在
     */
    boolean has(String key);

    /**
     * 从缓存中移除指定键
     * 
     * @param key 缓存键
     */
    void remove(String key);

    /**
     * 清理过期的缓存项
     */
    void cleanupExpiredEntries();
    
    /**
     * 获取缓存统计信息
     * 
     * @return 缓存统计信息
     */
    CacheStats getStats();

    /**
     * 清空所有缓存
     */
    void clear();
 }
