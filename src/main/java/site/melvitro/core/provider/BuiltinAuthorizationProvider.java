/*
 * Holds the built-in default provider as a constant; the private constructor prevents
 * instantiation.
 */
package site.melvitro.core.provider;

import java.net.URI;
import java.util.Set;

/**
 * 内置默认授权站。
 */
public final class BuiltinAuthorizationProvider {

    /**
     * Its identifier and issuer both equal the resolver's default provider identifier.
     */
    public static final AuthorizationProvider DEFAULT = new AuthorizationProvider(
            "site.melvitro.auth",
            "site.melvitro.auth",
            "示例授权中心",
            URI.create("https://api.auth.example"),
            URI.create("https://auth.example"),
            Set.of("license-v1", "marketplace-v1", "bundle-v2", "bundle-v1"));

    private BuiltinAuthorizationProvider() {}
}
