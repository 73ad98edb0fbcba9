/*
 * Implements a two-level cache: a per-instance ConcurrentHashMap in front of the Spring cache
 * named by cacheName. Writes wrap each value in a JSON envelope with a schema version and an
 * absolute expiry time, store that string in the Spring cache, and keep the raw object locally
 * with the same expiry. Reads try the local map first, then parse and validate the Spring entry,
 * evicting anything that is malformed, of another version, expired or not a string, and refill the
 * local map on success. Hit, miss and expired counters are shared atomics, reported by getStats
 * and reset by clear.
 */
package site.melvitro.core.cache;

import cn.hutool.core.util.StrUtil;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;

/**
 * 缓存策略实现类
 * 本地一级缓存加 Spring 二级缓存，并记录命中、未命中和过期统计
 */
@Slf4j
public class ImprovedCacheStrategy implements CacheStrategy {

    /**
     * Envelope version; Spring entries whose schemaVersion differs fail isStoredEntry and are
     * evicted on read.
     */
    private static final int STORED_SCHEMA_VERSION = 1;
    private static final String STORED_SCHEMA_VERSION_FIELD = "schemaVersion";
    private static final String STORED_VALUE_FIELD = "value";
    private static final String STORED_EXPIRE_TIME_FIELD = "expireTime";

    private final CacheManager springCacheManager;
    /**
     * First-level store holding already deserialized values with their expiry, so reads served
     * from here for the stored type skip JSON parsing entirely.
     */
    private final Map<String, CacheEntry<?>> localCache;
    private final ObjectMapper objectMapper;
    private final String cacheName;
    
    // 统计信息
    private final AtomicLong hitCount = new AtomicLong(0);
    private final AtomicLong missCount = new AtomicLong(0);
    /**
     * Counts expired entries found while reading; get counts a key at most once even when both
     * levels had expired it.
     */
    private final AtomicLong expiredCount = new AtomicLong(0);


    public ImprovedCacheStrategy(CacheManager springCacheManager, ObjectMapper objectMapper, String cacheName) {
        this.springCacheManager = springCacheManager;
        this.objectMapper = objectMapper;
        this.cacheName = cacheName;
        this.localCache = new ConcurrentHashMap<>();
    }

    @Override
    public <T> T get(String key, Class<T> clazz) {
        // Empty or null keys never touch either level and are not counted as misses.
        if (StrUtil.isEmpty(key)) {
            return null;
        }
        // Remembers that the local copy was already counted as expired, so an expired Spring entry
        // for the same key is not counted a second time.
        boolean localEntryExpired = false;
        // 本地一级缓存
        CacheEntry<?> cacheEntry = localCache.get(key);
        if (cacheEntry != null) {
            if (!cacheEntry.isExpired()) {
                // The local copy is the object as put; like the second level, it is mapped to
                // clazz, and a value that does not map to it is a miss.
                Object localValue = cacheEntry.getValue();
                T value;
                try {
                    value = clazz.isInstance(localValue) ? clazz.cast(localValue)
                            : objectMapper.convertValue(localValue, clazz);
                } catch (IllegalArgumentException e) {
                    missCount.incrementAndGet();
                    return null;
                }
                hitCount.incrementAndGet();
                log.debug("Cache hit in local cache for key: {}", key);
                return value;
            }
            // 读到过期项时立即淘汰，避免过期数据在热点读取时长期滞留。
            localCache.remove(key);
            expiredCount.incrementAndGet();
            localEntryExpired = true;
        }

        // Spring二级缓存
        Cache cache = springCacheManager.getCache(cacheName);
        if (cache != null) {
            Cache.ValueWrapper wrapper = cache.get(key);
            if (wrapper != null) {
                Object storedValue = wrapper.get();
                // Only strings written by putWithTTL are accepted; the envelope is parsed as a
                // tree so its version and expiry can be checked before value is mapped to clazz.
                if (storedValue instanceof String jsonValue) {
                    try {
                        JsonNode storedEntry = objectMapper.readTree(jsonValue);
                        if (!isStoredEntry(storedEntry)) {
                            // 非当前版本写入的缓存内容直接淘汰，避免结构性脏数据反复命中失败。
                            cache.evict(key);
                            missCount.incrementAndGet();
                            return null;
                        }

                        // isStoredEntry has already guaranteed that this field exists and converts
                        // to a long.
                        long expireTime = storedEntry.get(STORED_EXPIRE_TIME_FIELD).longValue();
                        if (isExpired(expireTime)) {
                            // 从远端二级缓存读取到已过期条目时立即删除，避免持续重复反序列化。
                            cache.evict(key);
                            if (!localEntryExpired) {
                                expiredCount.incrementAndGet();
                            }
                            missCount.incrementAndGet();
                            return null;
                        }

                        // Mapping the value node to clazz happens only after validation; if it
                        // fails with a JsonProcessingException, the entry is evicted and the read
                        // falls through to a miss.
                        T value = objectMapper.treeToValue(storedEntry.get(STORED_VALUE_FIELD), clazz);
                        // 同步回填本地缓存，但写入的是远端内容自己的绝对过期时间，不再重新延长寿命。
                        localCache.put(key, CacheEntry.expiringAt(value, expireTime));
                        hitCount.incrementAndGet();
                        return value;
                    } catch (JsonProcessingException e) {
                        log.error("Failed to deserialize cached data for key: {}", key, e);
                        cache.evict(key);
                    }
                } else if (storedValue != null) {
                    // 当前缓存只允许存放我们写入的 JSON 字符串，其他格式一律清除。
                    cache.evict(key);
                }
            }
        }

        // Reached when no level held a usable entry, including after a parse failure or after a
        // non-string value was evicted.
        missCount.incrementAndGet();
        return null;
    }

    @Override
    public void put(String key, Object value) {
        // Default lifetime is one hour, i.e. 3,600,000 ms.
        putWithTTL(key, value, TimeUnit.HOURS.toMillis(1));
    }

    public void putWithTTL(String key, Object value, long ttlMillis) {
        // Null values are ignored without error, so a cached null can never be told apart from a
        // miss.
        if (StrUtil.isEmpty(key) || value == null) {
            return;
        }

        try {
            long expireTime = resolveExpireTime(ttlMillis);
            // Map.of rejects null values; value was checked above and the other two entries are a
            // constant and a primitive, so the envelope always has all three fields.
            String jsonValue = objectMapper.writeValueAsString(
                    Map.of(
                            STORED_SCHEMA_VERSION_FIELD, STORED_SCHEMA_VERSION,
                            STORED_VALUE_FIELD, value,
                            STORED_EXPIRE_TIME_FIELD, expireTime
                    )
            );

            Cache cache = springCacheManager.getCache(cacheName);
            if (cache != null) {
                // 远端二级缓存保存的是包装后的 JSON，而不是裸 value。
                cache.put(key, jsonValue);
            }
            // 本地缓存和远端缓存使用同一个绝对过期时间，保证两级语义一致。
            localCache.put(key, CacheEntry.expiringAt(value, expireTime));
        } catch (JsonProcessingException e) {
            // Serialization fails before either put, so neither level is written for that key and
            // the caller receives the unchecked CacheException.
            log.error("Failed to serialize cache data for key: {}", key, e);
            throw new CacheException("Failed to serialize cache data", e);
        }
    }

    @Override
    public boolean has(String key) {
        if (StrUtil.isEmpty(key)) {
            return false;
        }

        // Unlike get, has never changes the hit, miss or expired counters, and a true answer from
        // the Spring level does not refill the local map.
        CacheEntry<?> cacheEntry = localCache.get(key);
        if (cacheEntry != null) {
            if (!cacheEntry.isExpired()) {
                return true;
            }
            localCache.remove(key);
        }

        Cache cache = springCacheManager.getCache(cacheName);
        if (cache != null) {
            Cache.ValueWrapper wrapper = cache.get(key);
            if (wrapper == null) {
                return false;
            }

            Object storedValue = wrapper.get();
            if (storedValue instanceof String jsonValue) {
                try {
                    JsonNode storedEntry = objectMapper.readTree(jsonValue);
                    // The order of the checks matters: the expiry field is read only after
                    // isStoredEntry has proved it present and numeric.
                    if (!isStoredEntry(storedEntry) || isExpired(storedEntry.get(STORED_EXPIRE_TIME_FIELD).longValue())) {
                        // 仅存在性检查也要帮助清理脏数据，减少后续读路径的重复失败。
                        cache.evict(key);
                        return false;
                    }
                    return true;
                } catch (JsonProcessingException e) {
                    log.error("Failed to inspect cached data for key: {}", key, e);
                    cache.evict(key);
                }
            } else if (storedValue != null) {
                cache.evict(key);
            }
        }
        return false;
    }

    @Override
    public void remove(String key) {
        if (StrUtil.isEmpty(key)) {
            return;
        }

        localCache.remove(key);
        Cache cache = springCacheManager.getCache(cacheName);
        if (cache != null) {
            cache.evict(key);
        }
    }

    @Override
    public void cleanupExpiredEntries() {
        int removedCount = 0;
        // Only the local map is cleaned. Iteration over a ConcurrentHashMap is weakly consistent,
        // and remove(key, value) deletes only if the mapping is still that same entry, so a fresh
        // put for the key during the loop survives.
        for (Map.Entry<String, CacheEntry<?>> entry : localCache.entrySet()) {
            if (entry.getValue().isExpired()) {
                if (localCache.remove(entry.getKey(), entry.getValue())) {
                    removedCount++;
                }
            }
        }
        if (removedCount > 0) {
            log.debug("Cleaned up {} expired cache entries", removedCount);
        }
    }
    
    @Override
    public CacheStats getStats() {
        // size reports only the local map, not the Spring cache.
        return new CacheStats(
                hitCount.get(),
                missCount.get(),
                localCache.size(),
                expiredCount.get()
        );
    }
    
    @Override
    public void clear() {
        // Clears both levels and zeroes the counters, so stats taken after clear describe only
        // later activity.
        localCache.clear();
        Cache cache = springCacheManager.getCache(cacheName);
        if (cache != null) {
            cache.clear();
        }
        // 重置统计
        hitCount.set(0);
        missCount.set(0);
        expiredCount.set(0);
    }

    /**
     * 缓存条目，包装值和过期时间
     */
    static class CacheEntry<T> {
        private final T value;
        private final long expireTime;

        private CacheEntry(T value, long expireTime) {
            this.value = value;
            this.expireTime = expireTime;
        }

        static <T> CacheEntry<T> expiringAt(T value, long expireTime) {
            return new CacheEntry<>(value, expireTime);
        }

        T getValue() {
            return value;
        }

        /**
         * An entry counts as expired from its exact expireTime onward, because the check uses >=.
         */
        boolean isExpired() {
            return System.currentTimeMillis() >= expireTime;
        }
    }

    public static class CacheException extends RuntimeException {
        public CacheException(String message) {
            super(message);
        }

        public CacheException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Validates the envelope: a JSON object with an integer schemaVersion equal to the current
     * one, a value field, and an expireTime convertible to long; any failure makes callers evict
     * the entry.
     */
    private boolean isStoredEntry(JsonNode storedEntry) {
        return storedEntry != null
                && storedEntry.isObject()
                && storedEntry.has(STORED_SCHEMA_VERSION_FIELD)
                && storedEntry.get(STORED_SCHEMA_VERSION_FIELD).canConvertToInt()
                && storedEntry.get(STORED_SCHEMA_VERSION_FIELD).intValue() == STORED_SCHEMA_VERSION
                && storedEntry.has(STORED_VALUE_FIELD)
                && storedEntry.has(STORED_EXPIRE_TIME_FIELD)
                && storedEntry.get(STORED_EXPIRE_TIME_FIELD).canConvertToLong();
    }

    private boolean isExpired(long expireTime) {
        return System.currentTimeMillis() >= expireTime;
    }

    /**
     * Negative TTLs become 0, which gives an entry that is already expired on the next read. For
     * now = 1,000 and ttl = Long.MAX_VALUE the sum would overflow, so Long.MAX_VALUE is returned
     * instead.
     */
    private long resolveExpireTime(long ttlMillis) {
        long now = System.currentTimeMillis();
        long normalizedTtl = Math.max(0L, ttlMillis);
        // 防止 now + ttl 溢出
        if (normalizedTtl > Long.MAX_VALUE - now) {
            return Long.MAX_VALUE;
        }
        return now + normalizedTtl;
    }
}
