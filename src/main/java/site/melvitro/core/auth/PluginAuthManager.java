/*
 * The plug-in's own licence logic for plug-ins and themes. Each product keeps its licence and the
 * public key that opens it under <plugins root>/configs/lywqPlugins/<productKey>/. A probe finds
 * the product's authorization center, opens the stored licence, checks product, site domain and
 * expiry, and lets the center confirm licences it issued online. Activation asks the center for
 * this site's licence, version checks read the product detail from the center, and unbinding
 * deletes the two local files.
 */
package site.melvitro.core.auth;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.PluginsRootGetter;

import site.melvitro.core.auth.expiry.AuthorizationExpiryResolver;
import site.melvitro.core.auth.expiry.AuthorizationExpiryTime;
import site.melvitro.core.constant.CommonConstant;
import site.melvitro.core.provider.AuthorizationProvider;
import site.melvitro.core.provider.AuthorizationProviderResolver;
import site.melvitro.core.provider.DisabledAuthorizationProviderException;
import site.melvitro.core.provider.ProviderRegistrationStatus;
import site.melvitro.core.provider.UnknownAuthorizationProviderException;
import site.melvitro.core.token.TokenManager;

/**
 * 插件/主题授权管理
 */
@Slf4j
public class PluginAuthManager implements ProviderRuntimeCacheInvalidator {

    /**
     * Each remote call appends its own path to this prefix, and publicUri places the result under
     * the resolved center's apiBaseUrl, so licence, check and marketplace requests all go to the
     * same public API group.
     */
    private static final String PUBLIC_API = "/apis/public.product.melvitro.site/v1alpha1";
    /**
     * Applied to each HTTP exchange in initAuthAsync, confirmWithCenter and checkVersionInfoAsync;
     * the PAT lookup runs before the exchange and is not bounded by it.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(15);

    private final ExternalUrlSupplier externalUrlSupplier;
    private final PluginsRootGetter pluginsRootGetter;
    private final AuthorizationProviderResolver providerResolver;
    private final TokenManager tokenManager;
    /**
     * One client with default settings for every center; it has no base URL because each request
     * builds an absolute URI from the provider resolved for that product.
     */
    private final WebClient webClient = WebClient.create();

    /**
     * The plug-in context and the reactive client are part of the bean's wiring but not needed
     * here; the blocking client only backs the TokenManager that reads each center's PAT.
     */
    public PluginAuthManager(ExternalUrlSupplier externalUrlSupplier, PluginContext pluginContext,
                             PluginsRootGetter pluginsRootGetter, ExtensionClient extensionClient,
                             AuthorizationProviderResolver providerResolver,
                             ReactiveExtensionClient reactiveExtensionClient) {
        this.externalUrlSupplier = externalUrlSupplier;
        this.pluginsRootGetter = pluginsRootGetter;
        this.providerResolver = providerResolver;
        // The TokenManager uses the blocking ExtensionClient, so every getToken call below is
        // wrapped in fromCallable on boundedElastic instead of running on the event loop.
        this.tokenManager = new TokenManager(extensionClient);
        // Registering lets provider cache invalidations reach this manager along with the other
        // registered invalidators.
        ProviderRuntimeCacheRegistry.register(this);
    }

    /**
     * Verdicts are not cached: every probe reads the local files and, for online licences, asks
     * the center again, so there is nothing to drop.
     */
    @Override
    public void invalidateProviderRuntimeCache(String providerId) {
    }

    /**
     * 授权链路探测：外链地址 → 授权中心 → 本地证书 → 中心确认（在线签发的证书）。
     */
    public Mono<AuthProbeResult> probeAuthAsync(String productKey, String version) {
        String domain = currentDomain();
        if (domain == null) {
            return Mono.just(new AuthProbeResult(AuthProbeOutcome.NO_EXTERNAL_URL, null, null,
                    "站点未设置外部访问地址"));
        }
        // Files are read on boundedElastic, and only a locally allowed licence flagged for online
        // checking goes to the center. An empty resolution becomes CENTER_UNKNOWN. Unknown,
        // disabled or unverified provider errors are mapped through centerOutcome with the
        // provider id attached, and other errors pass through.
        return providerResolver.resolveForProduct(productKey)
                .flatMap(provider -> Mono.fromCallable(
                                () -> inspectLocal(productKey, domain, provider.providerId()))
                        .subscribeOn(Schedulers.boundedElastic())
                        .flatMap(local -> local.allowed()
                                && AuthorizationExpiryResolver.isOnlineCheckCertificate(local.license())
                                ? confirmWithCenter(provider, local.license())
                                : Mono.just(local)))
                .switchIfEmpty(Mono.fromSupplier(() -> new AuthProbeResult(
                        AuthProbeOutcome.CENTER_UNKNOWN, null, null, "无法解析产品的授权中心")))
                .onErrorResume(UnknownAuthorizationProviderException.class,
                        error -> Mono.just(new AuthProbeResult(centerOutcome(error), null,
                                error.providerId(), error.getMessage())));
    }

    public Mono<Boolean> checkAuthAsync(String productKey, String version) {
        // Keeps only the allowed() verdict and drops the outcome and message.
        return probeAuthAsync(productKey, version).map(AuthProbeResult::allowed);
    }

    public boolean checkAuth(String productKey, String version) {
        // Reactor refuses block() on its non-blocking threads, so this is for blocking callers
        // only; an empty result also counts as false through Boolean.TRUE.equals.
        return Boolean.TRUE.equals(checkAuthAsync(productKey, version).block());
    }

    /**
     * 本地证书校验：可用公钥解开、产品与站点域名一致且未过期。
     */
    public boolean checkLocalAuth(String productKey) {
        String domain = currentDomain();
        // Offline only: no provider is resolved and the center is never asked, so an online-check
        // licence passes here when its files, product, domain and expiry match. The file reads run
        // on the caller's thread.
        return domain != null && inspectLocal(productKey, domain, null).allowed();
    }

    /**
     * 向授权中心申请本站证书并保存，结果为本地校验结论；中心拒绝或不可达时为 false。
     */
    public Mono<Boolean> initAuthAsync(String productKey, String version) {
        String domain = currentDomain();
        if (domain == null) {
            return Mono.just(false);
        }
        // The PAT is fetched off the event loop, then the licence request is posted. The saves
        // return to boundedElastic because they write files. && short-circuits, so a blank licence
        // writes no key and a blank key skips the re-check. An unresolved center or a missing PAT
        // ends empty and gives false.
        return providerResolver.resolveForProduct(productKey)
                .flatMap(provider -> Mono.fromCallable(() -> tokenManager.getToken(provider.providerId()))
                        .subscribeOn(Schedulers.boundedElastic())
                        .flatMap(token -> webClient.post()
                                .uri(publicUri(provider, "/product-auth-info/license"))
                                .headers(headers -> headers.setBearerAuth(token))
                                .contentType(MediaType.APPLICATION_JSON)
                                .bodyValue(new LicenseRequest(productKey, domain, version))
                                .retrieve()
                                .bodyToMono(AuthLicenseVO.class)
                                .timeout(TIMEOUT)))
                .publishOn(Schedulers.boundedElastic())
                .map(licenseVO -> saveLicense(productKey, licenseVO.getLicense())
                        && savePublicKey(productKey, licenseVO.getPublicKey())
                        && checkLocalAuth(productKey))
                .defaultIfEmpty(false)
                .onErrorResume(error -> {
                    // Covers unknown centers, HTTP error statuses from retrieve, timeouts and
                    // write failures; only the message is logged.
                    log.warn("产品【{}】授权激活失败: {}", productKey, error.getMessage());
                    return Mono.just(false);
                });
    }

    public boolean saveLicense(String productKey, String license) {
        // A blank licence returns false and leaves any existing file as it is.
        return write(productFile(productKey, CommonConstant.LICENSE_PATH), license);
    }

    public boolean savePublicKey(String productKey, String publicKey) {
        return write(productFile(productKey, CommonConstant.PUBLIC_KEY_PATH), publicKey);
    }

    /**
     * 删除本地证书与公钥；授权中心 PAT 与其他产品不受影响。
     */
    public Mono<Void> unbindAuthAsync(String productKey) {
        // Deletion runs only on subscription. A missing file is not an error. If deleting the
        // licence fails, the public key is not attempted and the Mono errors with AuthException.
        return Mono.<Void>fromRunnable(() -> {
                    try {
                        Files.deleteIfExists(productFile(productKey, CommonConstant.LICENSE_PATH));
                        Files.deleteIfExists(productFile(productKey, CommonConstant.PUBLIC_KEY_PATH));
                    } catch (IOException error) {
                        throw new AuthException("解绑失败：无法删除本地授权证书", error);
                    }
                })
                .subscribeOn(Schedulers.boundedElastic());
    }

    /**
     * 从授权中心的产品详情读取最新版本；中心没有该产品或没有版本时为 null。
     */
    public CompletableFuture<ProductVersionInfoVO> checkVersionInfoAsync(String productKey, String version) {
        // 404 becomes empty, 2xx is parsed as JSON, and other statuses become errors that complete
        // the future exceptionally. An empty result, from an unresolved center, a 404 or a blank
        // latestVersion, completes the future with null. For {"latestVersion":"1.2.0"}, version is
        // "1.2.0" and the other two fields are null, since path() gives a missing node and
        // asText(null) returns the default.
        return providerResolver.resolveForProduct(productKey)
                .flatMap(provider -> webClient.get()
                        .uri(publicUri(provider, "/marketplace/{key}", productKey))
                        .exchangeToMono(response -> response.statusCode().value() == HttpStatus.NOT_FOUND.value()
                                ? Mono.<JsonNode>empty()
                                : response.statusCode().is2xxSuccessful()
                                ? response.bodyToMono(JsonNode.class)
                                : response.createError())
                        .timeout(TIMEOUT))
                .filter(product -> StrUtil.isNotBlank(product.path("latestVersion").asText(null)))
                .map(product -> {
                    ProductVersionInfoVO versionInfo = new ProductVersionInfoVO();
                    // asText() without a default is enough here because the filter has already
                    // required a non-blank latestVersion.
                    versionInfo.setVersion(product.path("latestVersion").asText());
                    versionInfo.setDownloadUrl(product.path("downloadUrl").asText(null));
                    versionInfo.setSupportVersionRange(product.path("supportVersionRange").asText(null));
                    return versionInfo;
                })
                .toFuture();
    }

    /**
     * The checks run in a fixed order and the first failure wins: missing licence, unreadable
     * licence, product, domain, then expiry. Results from the first two carry no licence; the rest
     * carry the parsed licence for messages and online confirmation.
     */
    private AuthProbeResult inspectLocal(String productKey, String domain, String providerId) {
        String license = read(productFile(productKey, CommonConstant.LICENSE_PATH));
        if (StrUtil.isBlank(license)) {
            return new AuthProbeResult(AuthProbeOutcome.NO_CERTIFICATE, null, providerId, "未找到授权证书");
        }
        String publicKey = read(productFile(productKey, CommonConstant.PUBLIC_KEY_PATH));
        AuthLicense authLicense;
        // A missing key and a parse exception both end in INVALID_CERTIFICATE, so a corrupt file
        // gives a verdict instead of failing the probe.
        try {
            authLicense = StrUtil.isBlank(publicKey) ? null : AuthLicenseManager.parseLicense(license, publicKey);
        } catch (RuntimeException error) {
            authLicense = null;
        }
        if (authLicense == null) {
            return new AuthProbeResult(AuthProbeOutcome.INVALID_CERTIFICATE, null, providerId, "授权证书无法解析");
        }
        if (!productKey.equals(authLicense.getProductKey())) {
            return new AuthProbeResult(AuthProbeOutcome.PRODUCT_MISMATCH, authLicense, providerId,
                    "证书产品为 " + authLicense.getProductKey());
        }
        if (!domain.equals(authLicense.getAuthDomain())) {
            return new AuthProbeResult(AuthProbeOutcome.DOMAIN_MISMATCH, authLicense, providerId,
                    "证书域名为 " + authLicense.getAuthDomain() + "，当前站点为 " + domain);
        }
        Instant expireTime = AuthorizationExpiryTime.parse(authLicense.getExpireTime());
        // When parse yields null the licence never counts as expired, and isBefore is strict, so
        // an expiry equal to now still passes.
        if (expireTime != null && expireTime.isBefore(Instant.now())) {
            return new AuthProbeResult(AuthProbeOutcome.EXPIRED, authLicense, providerId,
                    "证书已于 " + authLicense.getExpireTime() + " 过期");
        }
        return new AuthProbeResult(AuthProbeOutcome.AUTHORIZED, authLicense, providerId, null);
    }

    /**
     * 在线签发的证书需经授权中心确认：NoAuthInfo 为未绑定，401/403 为未授权，无应答为不可达。
     */
    private Mono<AuthProbeResult> confirmWithCenter(AuthorizationProvider provider, AuthLicense license) {
        String providerId = provider.providerId();
        // If getToken yields null, fromCallable completes empty and switchIfEmpty below reports
        // NOT_AUTHORIZED for the missing PAT instead of sending a request.
        return Mono.fromCallable(() -> tokenManager.getToken(providerId))
                .subscribeOn(Schedulers.boundedElastic())
                .flatMap(token -> webClient.post()
                        .uri(publicUri(provider, "/product-auth-info/check"))
                        .headers(headers -> headers.setBearerAuth(token))
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(new CheckRequest(license.getProductKey(), license.getAuthDomain(), null))
                        .exchangeToMono(response -> {
                            int status = response.statusCode().value();
                            // Rejections are told apart from failures: 401 or 403 means the center
                            // refused this site, while any other non-2xx status counts as
                            // unreachable.
                            if (status == 401 || status == 403) {
                                return Mono.just(new AuthProbeResult(AuthProbeOutcome.NOT_AUTHORIZED,
                                        license, providerId, "授权中心拒绝：HTTP " + status));
                            }
                            if (!response.statusCode().is2xxSuccessful()) {
                                return Mono.just(new AuthProbeResult(AuthProbeOutcome.CENTER_UNREACHABLE,
                                        license, providerId, "授权中心无有效应答：HTTP " + status));
                            }
                            // A 2xx reply with an empty or blank body, or the body "NoAuthInfo" in
                            // any case after trimming, means UNBOUND; any other 2xx body confirms
                            // AUTHORIZED.
                            return response.bodyToMono(String.class)
                                    .defaultIfEmpty("")
                                    .map(body -> StrUtil.isBlank(body) || "NoAuthInfo".equalsIgnoreCase(body.trim())
                                            ? new AuthProbeResult(AuthProbeOutcome.UNBOUND, license, providerId,
                                            "授权中心无本站授权记录")
                                            : new AuthProbeResult(AuthProbeOutcome.AUTHORIZED, license, providerId, null));
                        })
                        .timeout(TIMEOUT)
                        .onErrorResume(error -> Mono.just(new AuthProbeResult(AuthProbeOutcome.CENTER_UNREACHABLE,
                                license, providerId, "授权中心不可达: " + error.getMessage()))))
                .switchIfEmpty(Mono.fromSupplier(() -> new AuthProbeResult(AuthProbeOutcome.NOT_AUTHORIZED,
                        license, providerId, "未绑定授权中心 PAT")));
    }

    private static AuthProbeOutcome centerOutcome(UnknownAuthorizationProviderException error) {
        // This check must come first because a disabled-provider error is also an
        // UnknownAuthorizationProviderException. Of the rest, UNVERIFIED gives CENTER_NOT_TRUSTED
        // and any other status gives CENTER_UNKNOWN.
        if (error instanceof DisabledAuthorizationProviderException) {
            return AuthProbeOutcome.CENTER_DISABLED;
        }
        return error.registrationStatus() == ProviderRegistrationStatus.UNVERIFIED
                ? AuthProbeOutcome.CENTER_NOT_TRUSTED
                : AuthProbeOutcome.CENTER_UNKNOWN;
    }

    private static URI publicUri(AuthorizationProvider provider, String path, Object... variables) {
        // Variables are expanded before encode(), so a value with a space, such as key "a b",
        // comes out as marketplace/a%20b under any path the base URL already has.
        return UriComponentsBuilder.fromUri(provider.apiBaseUrl())
                .path(PUBLIC_API + path)
                .buildAndExpand(variables)
                .encode()
                .toUri();
    }

    /** 站点外部访问地址的 host[:port]，未设置时为 null。 */
    private String currentDomain() {
        URL externalUrl = externalUrlSupplier.getRaw();
        return externalUrl == null ? null : externalUrl.getAuthority();
    }

    private Path productFile(String productKey, String fileName) {
        // The product key is joined as given with ROOT_PATH and the file name, and the result is
        // resolved against the plugins root.
        return pluginsRootGetter.get().resolve(CommonConstant.ROOT_PATH + productKey + fileName);
    }

    private static String read(Path path) {
        // A missing path or a directory reads as null, which inspectLocal treats like a blank
        // file.
        return Files.isRegularFile(path) ? FileUtil.readUtf8String(path.toFile()) : null;
    }

    private static boolean write(Path path, String content) {
        // Blank content is refused so that an empty center answer never overwrites a stored
        // licence or key.
        if (StrUtil.isBlank(content)) {
            return false;
        }
        FileUtil.writeUtf8String(content, path.toFile());
        return true;
    }

    /**
     * Jackson writes this as the licence request body, with the component names as JSON keys.
     */
    private record LicenseRequest(String productKey, String authDomain, String version) {
    }

    private record CheckRequest(String productKey, String authDomain, String orderId) {
    }

    /**
     * 授权操作失败（例如解绑时无法删除本地文件）。
     */
    public static class AuthException extends RuntimeException {
        public AuthException(String message, Throwable cause) {
            // Raised inside the unbind runnable, so it reaches subscribers as the Mono's error
            // signal.
            super(message, cause);
        }
    }

    /**
     * 产品最新版本信息
     */
    @Data
    public static class ProductVersionInfoVO {
        /**
         * Filled from latestVersion, which is never blank here; downloadUrl and
         * supportVersionRange stay null when the center omits them.
         */
        private String version;
        private String downloadUrl;
        private String supportVersionRange;
    }
}
