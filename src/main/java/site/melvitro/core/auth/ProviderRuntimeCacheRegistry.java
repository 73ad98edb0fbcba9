/*
 * Keeps a process-wide, weakly referenced set of cache invalidators, including PluginAuthManager
 * instances, and broadcasts per-provider or full invalidation to each. Entries drop out once
 * nothing else references them.
 */
package site.melvitro.core.auth;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/** 已注册授权管理器与失效器的 Provider 运行态缓存失效入口（弱引用持有）。 */
public final class ProviderRuntimeCacheRegistry {

    /**
     * WeakHashMap keys wrapped in a synchronized set; iterating it still needs the set's lock,
     * which snapshot takes.
     */
    private static final Set<ProviderRuntimeCacheInvalidator> INSTANCES =
        Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private ProviderRuntimeCacheRegistry() {}

    static void register(PluginAuthManager manager) {
        if (manager != null) {
            INSTANCES.add(manager);
        }
    }

    static void unregister(PluginAuthManager manager) {
        INSTANCES.remove(manager);
    }

    /** 注册额外的运行态缓存失效器。 */
    public static void registerInvalidator(ProviderRuntimeCacheInvalidator invalidator) {
        if (invalidator != null) {
            INSTANCES.add(invalidator);
        }
    }

    /**
     * A null providerId means invalidate everything, as invalidateAll passes.
     */
    public static void invalidateProvider(String providerId) {
        for (var instance : snapshot()) {
            instance.invalidateProviderRuntimeCache(providerId);
        }
    }

    public static void invalidateAll() {
        invalidateProvider(null);
    }

    /**
     * Copies under the lock so callbacks run outside it and may register or unregister without
     * ConcurrentModificationException.
     */
    private static List<ProviderRuntimeCacheInvalidator> snapshot() {
        synchronized (INSTANCES) {
            return List.copyOf(INSTANCES);
        }
    }
}
