/*
 * Keeps the local license certificate of a plugin or theme installed on this site in step with a
 * marketplace authorization result. Both refresh and unbind first resolve the installed version,
 * trying the plugin and then the theme with the same trimmed key. An empty lookup becomes the
 * not-installed skipped result. Any error becomes a skipped result with a message the user can act
 * on, so callers always receive a LicenseSyncResult and never an error signal.
 */
package site.melvitro.core.store;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.Plugin;
import run.halo.app.core.extension.Theme;
import run.halo.app.extension.ReactiveExtensionClient;

import site.melvitro.core.auth.PluginAuthManager;

/**
 * 将授权结果同步到本站已安装插件或主题的本地授权证书。
 *
 * <p>该类只负责本地证书侧同步。刷新或清除失败时记录警告并返回可提示文案，
 * 日志中只记录产品 key 与异常类型。</p>
 */
@Slf4j
@Component
public class MarketplaceAuthorizationLicenseSync {

    /**
     * Each message is returned only through LicenseSyncResult.skipped, so a non-null message
     * always comes with synced false.
     */
    static final String NOT_INSTALLED_MESSAGE = "该产品尚未安装到本站，本地授权证书无需同步";
    static final String REFRESH_NOT_EFFECTIVE_MESSAGE = "本站授权证书未能生效，请确认站点访问地址与授权域名一致后重试";
    static final String REFRESH_FAILED_MESSAGE = "本站授权证书同步失败，可稍后在授权管理中重试";
    static final String UNBIND_FAILED_MESSAGE = "本站授权证书清除失败，请稍后重试";

    private final ReactiveExtensionClient extensionClient;
    private final PluginAuthManager pluginAuthManager;

    public MarketplaceAuthorizationLicenseSync(
        ReactiveExtensionClient extensionClient,
        PluginAuthManager pluginAuthManager) {
        this.extensionClient = extensionClient;
        this.pluginAuthManager = pluginAuthManager;
    }

    /**
     * 用当前已安装应用版本刷新本地授权证书。
     *
     * @param productKey 市场产品 key，通常同时对应插件或主题扩展名
     * @return 同步结果；未安装或刷新未生效时返回可提示的 skipped 结果
     */
    public Mono<LicenseSyncResult> refresh(String productKey) {
        // The version from the installed application is passed to initAuthAsync. A TRUE answer
        // gives success, while FALSE or null gives the not-effective result. An empty version
        // lookup skips initAuthAsync and falls through to defaultIfEmpty.
        return installedApplicationVersion(productKey)
            .flatMap(version -> pluginAuthManager.initAuthAsync(productKey.trim(), version)
                .map(authorized -> Boolean.TRUE.equals(authorized)
                    ? LicenseSyncResult.success()
                    : LicenseSyncResult.skipped(REFRESH_NOT_EFFECTIVE_MESSAGE)))
            .defaultIfEmpty(LicenseSyncResult.skipped(NOT_INSTALLED_MESSAGE))
            .onErrorResume(error -> {
                // The log records only the key and the simple class name of the error, not its
                // message or stack trace.
                log.warn("同步本站授权证书失败 productKey={} errorType={}", productKey, error.getClass().getSimpleName());
                return Mono.just(LicenseSyncResult.skipped(REFRESH_FAILED_MESSAGE));
            });
    }

    /**
     * 清除本地授权证书。
     *
     * @param productKey 市场产品 key，通常同时对应插件或主题扩展名
     * @return 清除结果；未安装时不调用本地清除
     */
    public Mono<LicenseSyncResult> unbind(String productKey) {
        // The installed version is only used as a gate here, so unbindAuthAsync is never called
        // for a blank key or a product that is not installed.
        return installedApplicationVersion(productKey)
            .flatMap(installedVersion -> pluginAuthManager.unbindAuthAsync(productKey.trim())
                .thenReturn(LicenseSyncResult.success()))
            .defaultIfEmpty(LicenseSyncResult.skipped(NOT_INSTALLED_MESSAGE))
            .onErrorResume(error -> {
                log.warn("清除本站授权证书失败 productKey={} errorType={}", productKey, error.getClass().getSimpleName());
                return Mono.just(LicenseSyncResult.skipped(UNBIND_FAILED_MESSAGE));
            });
    }

    /**
     * A null or blank key yields empty, which both callers turn into the not-installed result.
     */
    private Mono<String> installedApplicationVersion(String productKey) {
        if (productKey == null || productKey.isBlank()) {
            return Mono.empty();
        }

        String key = productKey.trim();
        // The plugin lookup comes first. The theme fetch is deferred so that it is only built when
        // no plugin with that name exists. The filter then drops blank versions so they count as
        // not installed.
        return extensionClient.fetch(Plugin.class, key)
            .mapNotNull(plugin -> plugin.getSpec() == null ? null : plugin.getSpec().getVersion())
            .switchIfEmpty(Mono.defer(() -> extensionClient.fetch(Theme.class, key)
                .mapNotNull(theme -> theme.getSpec() == null ? null : theme.getSpec().getVersion())))
            .filter(version -> version != null && !version.isBlank());
    }

    /**
     * 本地证书同步结果。
     *
     * @param synced 本地证书操作是否已成功完成
     * @param message 可展示给用户的说明文案
     */
    public record LicenseSyncResult(boolean synced, String message) {

        /**
         * Success carries no message, and callers should only show message when synced is false.
         */
        static LicenseSyncResult success() {
            return new LicenseSyncResult(true, null);
        }

        static LicenseSyncResult skipped(String message) {
            return new LicenseSyncResult(false, message);
        }
    }
}
