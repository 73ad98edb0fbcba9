/*
 * Supplies the built-in directory URI and the trusted root public keys, keyed by key identifier
 * and decoded once when the class loads.
 */
package site.melvitro.core.provider;

import java.net.URI;
import java.security.PublicKey;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 内置中心目录地址与可信根公钥。
 */
public final class BuiltinCenterDirectory {

    public static final String REGISTRY_BASE_URL = "https://registry.example";
    public static final String DIRECTORY_PATH =
            "/apis/public.registry.example/v1alpha1/center-directory";

    private static final Map<String, String> ROOT_PUBLIC_KEYS = Map.of(
            "registry-2026",
            "MCowBQYDK2VwAyEA1zlZ9eKrwm2ForavGLM-NFIc1jbVJeTOy7kVPmItfyU");

    /**
     * Decoding happens during static initialization, so any exception thrown by decodePublicKey
     * surfaces when the class is first loaded rather than at lookup time.
     */
    private static final Map<String, PublicKey> TRUSTED_ROOT_KEYS = decode(ROOT_PUBLIC_KEYS);

    private BuiltinCenterDirectory() {}

    public static URI directoryUri() {
        return URI.create(REGISTRY_BASE_URL + DIRECTORY_PATH);
    }

    public static Map<String, PublicKey> trustedRootKeys() {
        return TRUSTED_ROOT_KEYS;
    }

    /**
     * No seed entries are bundled; callers always get an empty list.
     */
    public static List<CenterDirectoryEntry> seedEntries() {
        return List.of();
    }

    /**
     * Returns an unmodifiable map; an empty input yields an empty map without touching the
     * decoder.
     */
    private static Map<String, PublicKey> decode(Map<String, String> encodedKeys) {
        if (encodedKeys.isEmpty()) {
            return Map.of();
        }
        Map<String, PublicKey> keys = new LinkedHashMap<>();
        encodedKeys.forEach((keyId, value) -> keys.put(keyId, CenterDirectoryVerifier.decodePublicKey(value)));
        return Map.copyOf(keys);
    }
}
