package site.melvitro.core.store.model;

import io.swagger.v3.oas.annotations.media.Schema;

/** Per-provider aggregate result. */
public record MarketplaceProviderStatus(
        String providerId,
        @Schema(description = "中心展示名；本地登记缺失时回退为 providerId", nullable = true)
        String displayName,
        @Schema(description = "该中心本次聚合请求是否成功")
        boolean ok,
        @Schema(description = "失败原因摘要；成功时为空", nullable = true)
        String message) {}
