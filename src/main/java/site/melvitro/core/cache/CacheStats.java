/*
 * Holds an immutable snapshot of cache counters and derives totalRequests as hits plus misses,
 * from which the hit and miss rates are computed.
 */
package site.melvitro.core.cache;

import lombok.Getter;

/**
 * 缓存统计信息
 * 提供缓存性能监控数据
 */
@Getter
public class CacheStats {
    
    private final long hitCount;
    private final long missCount;
    private final long size;
    private final long expiredCount;
    private final long totalRequests;
    
    public CacheStats(long hitCount, long missCount, long size, long expiredCount) {
        this.hitCount = hitCount;
        this.missCount = missCount;
        this.size = size;
        this.expiredCount = expiredCount;
        this.totalRequests = hitCount + missCount;
    }
    
    /**
     * 获取命中率
     */
    public double getHitRate() {
        // Returns 0.0 when no requests were counted, which avoids dividing by zero; for example 3
        // hits and 1 miss give 3 / 4 = 0.75.
        return totalRequests > 0 ? (double) hitCount / totalRequests : 0.0;
    }
    
    /**
     * 获取未命中率
     */
    public double getMissRate() {
        return totalRequests > 0 ? (double) missCount / totalRequests : 0.0;
    }
    
    @Override
    public String toString() {
        // Rates are printed as percentages, and expiredCount and totalRequests are left out of the
        // text.
        return String.format(
            "CacheStats{hitCount=%d, missCount=%d, size=%d, hitRate=%.2f%%, missRate=%.2f%%}",
            hitCount, missCount, size, getHitRate() * 100, getMissRate() * 100
        );
    }
}
