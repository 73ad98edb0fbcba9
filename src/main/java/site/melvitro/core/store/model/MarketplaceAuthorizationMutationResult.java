/*
 * Outcome of an authorization change: the updated list, whether the local license synced, and a
 * message only when it did not.
 */
package site.melvitro.core.store.model;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "应用商店授权变更结果")
public record MarketplaceAuthorizationMutationResult(
    @Schema(description = "变更后的授权清单与名额") MarketplaceAuthorizationListResult authorizations,
    @Schema(description = "本站本地授权证书是否同步成功") boolean licenseSynced,
    @Schema(description = "本地授权证书同步说明；同步成功时为空") String licenseSyncMessage
) {}
