/*
 * Collects expiry facts for installed themes and plugins that carry authorization. Each named
 * product is probed with its name and version through PluginAuthManager. The probe result is
 * turned into expiry text by AuthorizationExpiryResolver and wrapped as an
 * AuthorizationExpiryItem. Themes and plugins run as two streams merged into one, so output order
 * follows completion rather than type. Nothing is cached, so every call probes every product
 * again.
 */
package site.melvitro.core.auth.expiry;

import cn.hutool.core.util.StrUtil;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.Plugin;
import run.halo.app.core.extension.Theme;

import site.melvitro.core.auth.AuthProbeResult;
import site.melvitro.core.auth.PluginAuthManager;
import site.melvitro.core.service.CustomService;

/**
 * 已安装授权产品的只读到期信息采集器。
 *
 * <p>它只完成三步事实读取：列出本地已安装插件/主题中带授权标识的产品 → 复用
 * {@link PluginAuthManager#probeAuthAsync} 解析各产品授权结论 → 通过 {@link AuthorizationExpiryResolver}
 * 折算到期时间。它不包含授权写入或重新授权流程，不发送通知，也不缓存结果。
 *
 * <p>单个产品的到期解析失败时跳过该产品而不影响其他产品。
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class AuthorizationExpiryInspector {

    private final CustomService customService;
    private final PluginAuthManager pluginAuthManager;
    private final AuthorizationExpiryResolver expiryResolver;

    /**
     * 采集所有已安装插件与主题的授权到期信息。
     * 单个产品探测、到期折算失败时仅记录并跳过该产品，不影响其他产品。
     */
    public Flux<AuthorizationExpiryItem> inspectAll() {
        // merge subscribes to both sources at once, so theme and plugin items can interleave.
        // Callers that need a fixed order sort afterwards, as the analyzer does.
        return Flux.merge(inspectThemes(), inspectPlugins());
    }

    Flux<AuthorizationExpiryItem> inspectThemes() {
        // Products without a metadata name are dropped before probing. The name becomes the
        // product key, and AuthorizationExpiryItem rejects a blank key. A missing spec passes null
        // display name and version through.
        return customService.listAuthorizationThemes()
                .filter(theme -> StrUtil.isNotBlank(nameOf(theme)))
                .flatMap(theme -> probe(AuthorizationExpiryItem.ProductType.THEME, nameOf(theme),
                        theme.getSpec() == null ? null : theme.getSpec().getDisplayName(),
                        theme.getSpec() == null ? null : theme.getSpec().getVersion()));
    }

    Flux<AuthorizationExpiryItem> inspectPlugins() {
        // Same filtering and null handling as for themes.
        return customService.listAuthorizationPlugins()
                .filter(plugin -> StrUtil.isNotBlank(nameOf(plugin)))
                .flatMap(plugin -> probe(AuthorizationExpiryItem.ProductType.PLUGIN, nameOf(plugin),
                        plugin.getSpec() == null ? null : plugin.getSpec().getDisplayName(),
                        plugin.getSpec() == null ? null : plugin.getSpec().getVersion()));
    }

    private Mono<AuthorizationExpiryItem> probe(AuthorizationExpiryItem.ProductType productType,
                                                String productKey, String displayName, String version) {
        return pluginAuthManager.probeAuthAsync(productKey, version)
                .flatMap(result -> itemOf(productType, productKey, displayName, result))
                .onErrorResume(e -> {
                    log.warn("{}【{}】授权到期判定失败，本轮跳过: {}",
                            productType.label(), productKey, e.getMessage());
                    return Mono.empty();
                });
    }

    private Mono<AuthorizationExpiryItem> itemOf(AuthorizationExpiryItem.ProductType productType,
                                                 String productKey, String displayName,
                                                 AuthProbeResult result) {
        // When the resolver returns empty, no item is emitted and nothing is logged here. When map
        // does run, the license is non-null, because the resolver returns empty for a null
        // license.
        return expiryResolver.resolveAuthorizationExpiry(result)
                .map(expireTime -> new AuthorizationExpiryItem(productType, productKey, displayName,
                        expireTime, result.providerId(), result.license().getProductKey(),
                        result.license().getAuthDomain()));
    }

    /**
     * Returns null when metadata is absent, which the blank-name filter treats like an empty name.
     */
    private static String nameOf(Theme theme) {
        return theme.getMetadata() == null ? null : theme.getMetadata().getName();
    }

    private static String nameOf(Plugin plugin) {
        return plugin.getMetadata() == null ? null : plugin.getMetadata().getName();
    }
}
