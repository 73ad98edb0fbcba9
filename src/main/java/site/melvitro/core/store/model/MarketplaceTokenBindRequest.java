/*
 * Request to bind a marketplace personal access token, optionally for one provider; the
 * one-argument constructor leaves providerId null.
 */
package site.melvitro.core.store.model;

import io.swagger.v3.oas.annotations.media.Schema;

public record MarketplaceTokenBindRequest(
        @Schema(description = "应用市场个人访问令牌", accessMode = Schema.AccessMode.WRITE_ONLY)
        String token,
        @Schema(description = "可选的授权站 providerId；为空时自动探测已登记授权站")
        String providerId) {

    public MarketplaceTokenBindRequest(String token) {
        this(token, null);
    }
}
