/*
 * Persists the directory state from the last signature-verified sync as a Halo extension, meant to
 * exist as a single instance named SNAPSHOT_NAME. Lombok generates the accessors, and the class
 * itself holds no logic.
 */
package site.melvitro.core.provider;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 中心目录最近一次已验签响应的持久快照（extension，单例约定）。
 * 验签成功后原始响应体原样落库。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(
        group = "core.melvitro.site",
        version = "v1alpha1",
        kind = "CenterDirectorySnapshot",
        plural = "centerdirectorysnapshots",
        singular = "centerdirectorysnapshot"
)
public class CenterDirectorySnapshot extends AbstractExtension {

    /** 唯一快照名。 */
    public static final String SNAPSHOT_NAME = "center-directory-last-verified";
    /** 目录同步写入的来源。 */
    public static final String SOURCE_DIRECTORY = "directory";
    /** 旧的本地种子来源；仅用于读取历史快照。 */
    @Deprecated
    public static final String SOURCE_SEED = "seed";

    @Schema(description = "目录契约版本", requiredMode = REQUIRED)
    private String contractVersion;

    /**
     * A primitive long, so an unset value reads as 0.
     */
    @Schema(description = "目录修订号，注册站侧单调递增", requiredMode = REQUIRED)
    private long revision;

    /**
     * Kept as the directory's own text rather than parsed into an Instant like syncedAt.
     */
    @Schema(description = "目录生成时间", requiredMode = REQUIRED)
    private String generatedAt;

    @Schema(description = "验签使用的签名公钥 keyId")
    private String keyId;

    /**
     * A primitive boolean, so it defaults to false when unset.
     */
    @Schema(description = "本次同步是否验签通过并落库")
    private boolean verified;

    @Schema(description = "快照来源：directory；seed 仅用于读取历史兼容快照")
    private String source;

    @Schema(description = "本次同步完成时间", requiredMode = REQUIRED)
    private Instant syncedAt;

    @Schema(description = "原始目录响应体，验签通过后原样保留")
    private String rawBody;
}
