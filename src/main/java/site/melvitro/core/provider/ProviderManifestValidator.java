/*
 * Compares a fetched provider manifest with the center it should describe and returns the manifest
 * in normal form. The addresses are normalized with ProviderUrl.normalizeHttpsBaseUrl, the same
 * form AuthorizationProvider keeps, so a center configured on this machine can pass. Any mismatch
 * is an IllegalArgumentException.
 */
package site.melvitro.core.provider;

import java.util.List;

/**
 * Provider Manifest 核对。
 */
public class ProviderManifestValidator {

    public ProviderManifest verify(AuthorizationProvider provider, ProviderManifest manifest) {
        if (manifest == null) {
            throw new IllegalArgumentException("Provider Manifest 为空");
        }
        if (!"provider-manifest-v1".equals(manifest.contractVersion())) {
            throw new IllegalArgumentException("不支持的 Provider Manifest 版本");
        }
        var providerId = ProviderId.normalize(manifest.providerId());
        if (!provider.providerId().equals(providerId)) {
            throw new IllegalArgumentException("Provider Manifest 的 providerId 与登记不一致");
        }
        var issuer = manifest.issuer() == null ? null : manifest.issuer().trim();
        if (!provider.issuer().equals(issuer)) {
            throw new IllegalArgumentException("Provider Manifest 的 issuer 与登记不一致");
        }
        var apiBaseUrl = ProviderUrl.normalizeHttpsBaseUrl(manifest.apiBaseUrl(), "Manifest API 地址");
        if (!provider.apiBaseUrl().equals(apiBaseUrl)) {
            throw new IllegalArgumentException("Provider Manifest 的 API 地址与登记不一致");
        }
        var webBaseUrl = ProviderUrl.normalizeHttpsBaseUrl(manifest.webBaseUrl(), "Manifest 网站地址");
        if (!provider.webBaseUrl().equals(webBaseUrl)) {
            throw new IllegalArgumentException("Provider Manifest 的网站地址与登记不一致");
        }
        List<String> capabilities = manifest.capabilities() == null ? List.of() : manifest.capabilities();
        if (!capabilities.containsAll(provider.capabilities())) {
            throw new IllegalArgumentException("Provider Manifest 未声明登记要求的协议能力");
        }
        return new ProviderManifest(
                "provider-manifest-v1",
                providerId,
                issuer,
                manifest.displayName() == null ? null : manifest.displayName().trim(),
                apiBaseUrl.toString(),
                webBaseUrl.toString(),
                capabilities);
    }
}
