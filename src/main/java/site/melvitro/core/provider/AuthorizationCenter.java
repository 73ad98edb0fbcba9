/*
 * A Halo extension resource for one authorization site in the local registry, holding its
 * identity, API and web base URLs, required capabilities and an enable flag. The source and trust
 * level fields may be null; the resolver methods map null or blank to manual and trusted, so
 * records without them act as manually registered trusted entries. The directory revision and sync
 * time are described as empty for non-directory sources, and the ignored flag marks discovered
 * entries an administrator has set aside.
 */
package site.melvitro.core.provider;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * 授权站在本地注册表中的条目。
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "AuthorizationCenter", group = "core.melvitro.site", version = "v1alpha1", singular = "authorizationcenter", plural = "authorizationcenters")
public class AuthorizationCenter extends AbstractExtension {

    /** 来源：手工登记，是缺省来源。 */
    public static final String SOURCE_MANUAL = "manual";
    /** 来源：目录下发。 */
    public static final String SOURCE_DIRECTORY = "directory";
    /** 来源：产品声明。 */
    public static final String SOURCE_PRODUCT_DECLARED = "product-declared";
    /** 来源：内置——仅用于历史兼容记录。 */
    public static final String SOURCE_BUILTIN = "builtin";

    /** 信任：可信——可接收 PAT、可参与聚合；缺省信任级别。 */
    public static final String TRUST_TRUSTED = "trusted";
    /** 信任：发现——仅可解析。 */
    public static final String TRUST_DISCOVERED = "discovered";

    @Schema(description = "不可变的授权站 Provider ID", requiredMode = Schema.RequiredMode.REQUIRED)
    private String providerId;

    @Schema(description = "授权证书签发方标识", requiredMode = Schema.RequiredMode.REQUIRED)
    private String issuer;

    @Schema(description = "授权站显示名称", requiredMode = Schema.RequiredMode.REQUIRED)
    private String displayName;

    @Schema(description = "授权站 API HTTPS 基础地址", requiredMode = Schema.RequiredMode.REQUIRED)
    private String apiBaseUrl;

    @Schema(description = "授权站网站 HTTPS 基础地址", requiredMode = Schema.RequiredMode.REQUIRED)
    private String webBaseUrl;

    /**
     * Starts as an empty list on a new instance, so callers see an empty list rather than null
     * until a setter replaces it.
     */
    @Schema(description = "本地要求该授权站提供的协议能力")
    private List<String> capabilities = new ArrayList<>();

    /**
     * Defaults to true on construction; being a Boolean, it can still be set to null.
     */
    @Schema(description = "是否允许 Core 路由到该授权站")
    private Boolean enabled = true;

    @Schema(description = "条目进入本地注册表的通道：manual / directory / product-declared；builtin 仅用于历史兼容记录", nullable = true)
    private String source;

    @Schema(description = "本地信任级别：trusted（可接收 PAT、可参与聚合）/ discovered（仅可解析）", nullable = true)
    private String trustLevel;

    @Schema(description = "来源目录的修订号；非目录来源为空", nullable = true)
    private Long directoryRevision;

    @Schema(description = "目录条目最近一次同步时间；非目录来源为空", nullable = true)
    private Instant syncedAt;

    @Schema(description = "管理员是否已忽略该发现条目：忽略后目录同步不再启用它，也不参与解析", nullable = true)
    private Boolean ignored;

    /** 解析当前生效的来源——空值回落到 {@link #SOURCE_MANUAL}。 */
    public String resolvedSource() {
        // Blank counts as absent, so "  " resolves to manual; any other non-blank value is
        // returned unchanged, even one outside the defined constants.
        return source == null || source.isBlank() ? SOURCE_MANUAL : source;
    }

    /** 解析当前生效的信任级别——空值回落到 {@link #TRUST_TRUSTED}。 */
    public String resolvedTrustLevel() {
        // Same fallback as the source: null or "" resolves to trusted, so an entry with no level
        // set is treated as trusted.
        return trustLevel == null || trustLevel.isBlank() ? TRUST_TRUSTED : trustLevel;
    }

    /** 是否可信。 */
    public boolean trusted() {
        // Case-insensitive, so "TRUSTED" passes; "discovered" or any other value gives false.
        return TRUST_TRUSTED.equalsIgnoreCase(resolvedTrustLevel());
    }

    /** 是否由目录下发。 */
    public boolean directoryManaged() {
        // Works on the resolved source, so a null source becomes manual and gives false;
        // "Directory" in any case gives true.
        return SOURCE_DIRECTORY.equalsIgnoreCase(resolvedSource());
    }

    /** 是否已被管理员忽略。 */
    public boolean ignored() {
        // Null-safe: a null or false flag both count as not ignored.
        return Boolean.TRUE.equals(ignored);
    }
}
