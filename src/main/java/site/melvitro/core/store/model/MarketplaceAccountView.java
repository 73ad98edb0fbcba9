/*
 * Admin view of one authorization center. It combines the center's configuration flags, whether a
 * PAT is bound, the last local verification and the verified account.
 */
package site.melvitro.core.store.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import site.melvitro.core.provider.AuthorizationCenterVerification;

public record MarketplaceAccountView(
    String providerId,
    @Schema(description = "中心显示名") String displayName,
    @Schema(description = "管理员跳转用站点地址") String webBaseUrl,
    @Schema(description = "是否为内置默认站") boolean builtin,
    @Schema(description = "是否已启用；停用只影响新的解析与路由") boolean enabled,
    @Schema(description = "本站点是否已保存该中心的 PAT") boolean bound,
    @Schema(description = "PAT 校验状态；未绑定时为 NOT_BOUND") MarketplacePatStatus patStatus,
    @Schema(description = "校验通过时的账号展示信息", nullable = true) MarketplaceAccount account,
    @Schema(description = "最近一次本地校验时间，未校验时为空", nullable = true)
    Instant lastVerifiedAt,
    @Schema(description = "该中心最近一次本地校验结果；未校验或旧版核心插件时为空", nullable = true)
    AuthorizationCenterVerification verification,
    @Schema(description = "是否为商品归属兜底中心") boolean isDefault
) {
    /**
     * Fills a missing patStatus: a bound center defaults to UNAVAILABLE and an unbound one to
     * NOT_BOUND. For example, bound=true with a null patStatus reports UNAVAILABLE. An explicit
     * status is kept even when it disagrees with bound.
     */
    public MarketplaceAccountView {
        if (patStatus == null) {
            patStatus = bound ? MarketplacePatStatus.UNAVAILABLE
                : MarketplacePatStatus.NOT_BOUND;
        }
    }
}
