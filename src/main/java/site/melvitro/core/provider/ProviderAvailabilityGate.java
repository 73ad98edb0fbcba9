/*
 * Process-wide back-off per key (provider ids and "directory:<host>"). Each failure in a row opens
 * a window, 30 s after the first and doubling with each further one up to 10 min, in which
 * isShortCircuited answers true; a success or a reset clears the key, and reset(null) clears all.
 */
package site.melvitro.core.provider;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 授权中心可用性退避门。
 */
public final class ProviderAvailabilityGate {

    private static final Duration BASE_WINDOW = Duration.ofSeconds(30);
    private static final Duration MAX_WINDOW = Duration.ofMinutes(10);

    private static final Map<String, Backoff> STATES = new ConcurrentHashMap<>();

    private ProviderAvailabilityGate() {}

    public static boolean isShortCircuited(String key) {
        Backoff backoff = key == null ? null : STATES.get(key);
        return backoff != null && System.nanoTime() - backoff.openUntilNanos() < 0;
    }

    public static void recordSuccess(String key) {
        if (key != null) {
            STATES.remove(key);
        }
    }

    public static void recordFailure(String key) {
        if (key == null) {
            return;
        }
        STATES.compute(key, (ignored, previous) -> {
            int failures = previous == null ? 1 : previous.failures() + 1;
            long window = Math.min(BASE_WINDOW.toNanos() << Math.min(failures - 1, 20), MAX_WINDOW.toNanos());
            return new Backoff(failures, System.nanoTime() + window);
        });
    }

    public static void reset(String key) {
        if (key == null) {
            STATES.clear();
        } else {
            STATES.remove(key);
        }
    }

    private record Backoff(int failures, long openUntilNanos) {}
}
