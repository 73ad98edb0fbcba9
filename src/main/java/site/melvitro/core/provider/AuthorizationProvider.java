/*
 * Immutable description of an authorization center. The compact constructor normalizes the
 * identifier, trims the required issuer and display name, and forces both base URLs through HTTPS
 * base-URL normalization, so any instance that exists has already passed these checks.
 */
package site.melvitro.core.provider;

import java.net.URI;
import java.util.Set;

/**
 * 授权中心。
 */
public record AuthorizationProvider(
        String providerId,
        String issuer,
        String displayName,
        URI apiBaseUrl,
        URI webBaseUrl,
        Set<String> capabilities) {

    public AuthorizationProvider {
        providerId = ProviderId.normalize(providerId);
        issuer = requireText(issuer, "issuer");
        displayName = requireText(displayName, "授权站名称");
        apiBaseUrl = ProviderUrl.normalizeHttpsBaseUrl(
                apiBaseUrl == null ? null : apiBaseUrl.toString(), "授权站 API 地址");
        webBaseUrl = ProviderUrl.normalizeHttpsBaseUrl(
                webBaseUrl == null ? null : webBaseUrl.toString(), "授权站网站地址");
        // Null capabilities become an empty set; otherwise an unmodifiable copy is kept.
        capabilities = capabilities == null ? Set.of() : Set.copyOf(capabilities);
    }

    private static String requireText(String value, String fieldName) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(fieldName + "不能为空");
        }
        return value.trim();
    }
}
