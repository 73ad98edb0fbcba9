package site.melvitro.core.provider;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;

/**
 * 管理端授权中心视图。
 */
public record AuthorizationCenterView(
        @Schema(description = "本地授权中心资源名；兼容旧版内置默认站响应时可能为空", nullable = true) String name,
        String providerId,
        String issuer,
        String displayName,
        String apiBaseUrl,
        String webBaseUrl,
        List<String> capabilities,
        @Schema(description = "是否允许 Core 路由到该中心") boolean enabled,
        @Schema(description = "兼容字段：是否为历史运行时默认站；管理列表不返回历史内置记录") boolean builtin,
        @Schema(description = "条目进入本地注册表的通道：manual / directory / product-declared；builtin 仅用于历史兼容记录") String source,
        @Schema(description = "本地信任级别：trusted（可接收 PAT、可参与聚合）/ discovered（仅可解析）") String trustLevel,
        @Schema(description = "来源目录的修订号；非目录来源为空", nullable = true) Long directoryRevision,
        @Schema(description = "目录条目最近一次同步时间；非目录来源为空", nullable = true) Instant syncedAt,
        @Schema(description = "管理员是否已忽略该发现条目", nullable = true) Boolean ignored,
        @Schema(description = "最近一次本地校验结果；从未校验时为空", nullable = true) AuthorizationCenterVerification verification,
        AuthorizationCenterBinding binding) {}
