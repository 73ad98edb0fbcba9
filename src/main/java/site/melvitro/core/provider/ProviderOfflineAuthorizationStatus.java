/*
 * Response that pairs a provider id with its offline flag and whether both RSA keys exist.
 */
package site.melvitro.core.provider;

import io.swagger.v3.oas.annotations.media.Schema;

public record ProviderOfflineAuthorizationStatus(
    String providerId,
    @Schema(description = "是否已为该授权中心开启离线授权")
    boolean enabled,
    @Schema(description = "是否已准备好可用于导入离线许可证的 RSA 凭证对")
    boolean credentialReady) {
}
