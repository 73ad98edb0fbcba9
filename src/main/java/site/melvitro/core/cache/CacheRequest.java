/*
 * Collects the plugin name, key, target class and CacheType for one cache lookup through a fluent
 * builder. of fixes the class, while plugin, key and type each set one field on the same instance
 * and return it for chaining.
 */
package site.melvitro.core.cache;

import lombok.Getter;

@Getter
public class CacheRequest<T> {
    
    public enum CacheType {
        CONFIG,
        DATA,
        SESSION
    }
    
    private String pluginName;
    private String key;
    private Class<T> clazz;
    private CacheType type;
    
    private CacheRequest(Class<T> clazz) {
        this.clazz = clazz;
    }
    
    public static <T> CacheRequest<T> of(Class<T> clazz) {
        return new CacheRequest<>(clazz);
    }
    
    public CacheRequest<T> plugin(String pluginName) {
        this.pluginName = pluginName;
        return this;
    }
    
    public CacheRequest<T> key(String key) {
        this.key = key;
        return this;
    }
    
    public CacheRequest<T> type(CacheType type) {
        this.type = type;
        return this;
    }
}
