/*
 * Request body holding the enabled flag, which the service rejects when it is null.
 */
package site.melvitro.core.provider;

import io.swagger.v3.oas.annotations.media.Schema;

public record ProviderOfflineAuthorizationUpdateRequest(
    @Schema(description = "是否启用离线授权", requiredMode = Schema.RequiredMode.REQUIRED)
    Boolean enabled) {
}
