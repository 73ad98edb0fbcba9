/*
 * Request body naming an authorization record and the new domain to assign it; both fields are
 * schema-required.
 */
package site.melvitro.core.store.model;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "修改授权域名入参")
public record MarketplaceAuthorizationDomainChangeRequest(
    @Schema(description = "待修改的授权记录 ID", requiredMode = Schema.RequiredMode.REQUIRED)
    String authorizationId,
    @Schema(description = "新的授权域名", requiredMode = Schema.RequiredMode.REQUIRED)
    String authDomain
) {}
