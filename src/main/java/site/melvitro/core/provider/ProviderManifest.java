/*
 * The provider-manifest-v1 document a center publishes about itself. Unknown JSON fields are
 * ignored, so a center may publish more than this.
 */
package site.melvitro.core.provider;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * 授权中心自述清单（Provider Manifest）。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ProviderManifest(
        String contractVersion,
        String providerId,
        String issuer,
        String displayName,
        String apiBaseUrl,
        String webBaseUrl,
        List<String> capabilities) {
}
