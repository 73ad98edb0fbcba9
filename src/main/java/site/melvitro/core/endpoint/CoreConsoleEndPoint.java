/*
 * Exposes the core plugin's console HTTP API as reactive routes: authorization checks and
 * initialization, offline certificate retrieval, license saving, version checks, plugin status,
 * and a paged list of payment channels. Each handler reads the request body or parameters and
 * delegates to an injected service. It then maps the result or known failures to a response,
 * mostly 200 with a value or 400 with a message. License saving first chooses a public key, either
 * provider-scoped or read from a fixed Secret, then decrypts and persists the license on a bounded
 * elastic thread. A successful authorization or license save invalidates the theme authorization
 * verdict for that plugin key.
 */
package site.melvitro.core.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.json.JSONUtil;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Secret;
import run.halo.app.infra.SystemInfoGetter;

import site.melvitro.core.auth.AuthLicenseManager;
import site.melvitro.core.auth.AuthLicenseVO;
import site.melvitro.core.auth.PluginAuthManager;
import site.melvitro.core.cache.PluginCacheManager;
import site.melvitro.core.constant.CommonConstant;
import site.melvitro.core.model.NewVersionVO;
import site.melvitro.core.model.PluginAuthRequest;
import site.melvitro.core.payment.enums.PaymentChannel;
import site.melvitro.core.payment.enums.PaymentType;
import site.melvitro.core.payment.model.PaymentChannelOption;
import site.melvitro.core.payment.model.PaymentRequest;
import site.melvitro.core.payment.provider.PaymentAutoProvider;
import site.melvitro.core.provider.AuthorizationCenterException;
import site.melvitro.core.provider.ProviderOfflineAuthorizationService;
import site.melvitro.core.service.CustomService;
import site.melvitro.core.themeauth.ThemeAuthorizationService;
import site.melvitro.core.util.VersionUtils;

/**
 * Registered as a Spring component and implementing CustomEndpoint; Lombok generates a constructor
 * that takes every final field below, in declaration order.
 */
@Component
@RequiredArgsConstructor
public class CoreConsoleEndPoint implements CustomEndpoint {
    // 版本检测响应记录
    public record CheckVersionResponse(
            Boolean hasNewVersion, Boolean isCompatible, PluginAuthManager.ProductVersionInfoVO versionInfo,
            String msg
    ) {}
    /**
     * Pseudo-option with an empty value that stands for payment being turned off; it is prepended
     * to the first page of supportedPaymentChannels results and never counted in the total.
     */
    private static final PaymentChannelOption CLOSE_PAYMENT_CHANNEL_OPTION =
        new PaymentChannelOption("关闭", "");
    /**
     * All collaborators arrive through the generated constructor and are never reassigned, so the
     * handlers share no mutable state of their own.
     */
    private final PluginAuthManager pluginAuthManager;
    private final PluginCacheManager pluginCacheManager;
    private final ReactiveExtensionClient client;
    private final SystemInfoGetter systemInfoGetter;
    private final CustomService customService;
    private final PaymentAutoProvider paymentAutoProvider;
    private final ProviderOfflineAuthorizationService offlineAuthorizationService;
    private final ThemeAuthorizationService themeAuthorizationService;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Groups these operations under one tag in the generated API description.
        var tag = CONSOLE_TAG;

        // Each route binds a relative path to a handler and attaches OpenAPI metadata. The four
        // auth and version POSTs declare a required PluginAuthRequest JSON body.
        // offlineCertificate and newVersion declare no body, and supportedPaymentChannels takes
        // only optional query parameters.
        return SpringdocRouteBuilder.route()
                .POST("offlineCertificate", this::offlineCertificate,
                        builder -> builder.operationId("offlineCertificate")
                                .description("offlineCertificate")
                                .tag(tag)
                                .response(responseBuilder().implementation(String.class)))
                .POST("checkAuth", this::checkAuth,
                        builder -> builder.operationId("checkAuth")
                                .description("checkAuth")
                                .tag(tag)
                                .requestBody(requestBodyBuilder().required(true)
                                        .content(contentBuilder().mediaType(MediaType.APPLICATION_JSON_VALUE)
                                                .schema(schemaBuilder().implementation(PluginAuthRequest.class))))
                                .response(responseBuilder().implementation(Boolean.class)))
                .POST("auth", this::auth,
                        builder -> builder.operationId("auth")
                                .description("auth")
                                .tag(tag)
                                .requestBody(requestBodyBuilder().required(true)
                                        .content(contentBuilder().mediaType(MediaType.APPLICATION_JSON_VALUE)
                                                .schema(schemaBuilder().implementation(PluginAuthRequest.class))))
                                .response(responseBuilder().implementation(Boolean.class)))
                .POST("saveLicense", this::saveLicense,
                        builder -> builder.operationId("saveLicense")
                                .description("saveLicense")
                                .tag(tag)
                                .requestBody(requestBodyBuilder().required(true)
                                        .content(contentBuilder().mediaType(MediaType.APPLICATION_JSON_VALUE)
                                                .schema(schemaBuilder().implementation(PluginAuthRequest.class))))
                                .response(responseBuilder().implementation(Boolean.class)))
                .POST("checkVersion", this::checkVersion,
                        builder -> builder.operationId("checkVersion")
                                .description("checkVersion")
                                .tag(tag)
                                .requestBody(requestBodyBuilder().required(true)
                                        .content(contentBuilder().mediaType(MediaType.APPLICATION_JSON_VALUE)
                                                .schema(schemaBuilder().implementation(PluginAuthRequest.class))))
                                .response(responseBuilder().implementation(CheckVersionResponse.class)))
                .POST("newVersion", this::newVersion, builder -> builder.operationId("newVersion")
                        .description("newVersion")
                        .tag(tag)
                        .response(responseBuilder().implementation(NewVersionVO.class)))
                .GET("checkPluginStatus/{pluginName}", this::checkPluginStatus, builder -> builder
                        .operationId("checkPluginStatus")
                        .description("checkPluginStatus")
                        .tag(tag)
                        .parameter(parameterBuilder().name("pluginName")
                                .in(ParameterIn.PATH)
                                .description("name of plugin")
                                .required(true)
                                .implementation(String.class))
                        .response(responseBuilder().implementation(CustomService.PluginStatusResponse.class)))
                .GET("supportedPaymentChannels", this::supportedPaymentChannels, builder -> builder
                        .operationId("supportedPaymentChannels")
                        .description("supportedPaymentChannels")
                        .tag(tag)
                        .parameter(parameterBuilder().name("paymentType")
                                .in(ParameterIn.QUERY)
                                .description("payment type")
                                .required(false)
                                .implementation(String.class))
                        .parameter(parameterBuilder().name("paymentChannel")
                                .in(ParameterIn.QUERY)
                                .description("payment channel")
                                .required(false)
                                .implementation(String.class))
                        .parameter(parameterBuilder().name("page")
                                .in(ParameterIn.QUERY)
                                .description("page number")
                                .required(false)
                                .implementation(Integer.class))
                        .parameter(parameterBuilder().name("size")
                                .in(ParameterIn.QUERY)
                                .description("page size")
                                .required(false)
                                .implementation(Integer.class))
                        .response(responseBuilder().implementation(ListResult.generateGenericClass(
                                PaymentChannelOption.class)))
                )
                .build();
    }

    private Mono<ServerResponse> offlineCertificate(ServerRequest request) {
        // Requests the credential for the fixed product id and returns only its credential field;
        // an AuthorizationCenterException becomes a 400 carrying its message, while any other
        // error propagates unchanged.
        return offlineAuthorizationService.credential("site.melvitro.auth")
                .flatMap(result -> ServerResponse.ok().bodyValue(result.credential()))
                .onErrorResume(AuthorizationCenterException.class,
                        error -> ServerResponse.badRequest().bodyValue(error.getMessage()));
    }

    // 检查插件授权状态
    public Mono<ServerResponse> checkAuth(ServerRequest request) {
        // The body's plugin key is passed as the plugin name; whatever Boolean the manager emits
        // is written as the 200 body, with no error mapping here.
        return request.bodyToMono(PluginAuthRequest.class)
                .flatMap(requestBody -> {
                    String pluginName = requestBody.getPluginKey();
                    String version = requestBody.getVersion();
                    return pluginAuthManager.checkAuthAsync(pluginName, version);
                })
                .flatMap(auth -> ServerResponse.ok().bodyValue(auth));
    }

    // 初始化插件授权
    private Mono<ServerResponse> auth(ServerRequest request) {
        // Initializes authorization for the key and version; only when the emitted result is true
        // is the theme verdict invalidated, before the value is written as the 200 body.
        return request.bodyToMono(PluginAuthRequest.class)
                .flatMap(requestBody -> pluginAuthManager.initAuthAsync(
                        requestBody.getPluginKey(), requestBody.getVersion())
                        .doOnNext(authorized -> invalidateThemeVerdict(requestBody.getPluginKey(), authorized)))
                .flatMap(auth -> ServerResponse.ok().bodyValue(auth));
    }

    // 保存license
    public Mono<ServerResponse> saveLicense(ServerRequest request) {
        // A provider id with any non-blank text selects the provider-scoped key; null, empty or
        // whitespace-only, for example "  ", falls back to the key held in the fixed Secret.
        return request.bodyToMono(PluginAuthRequest.class)
                .flatMap(requestBody -> hasText(requestBody.getProviderId())
                        ? saveProviderScopedLicense(requestBody)
                        : saveLegacyDefaultLicense(requestBody));
    }

    private Mono<ServerResponse> saveLegacyDefaultLicense(PluginAuthRequest requestBody) {
        // Two distinct 400 replies: one when the Secret exists but has no string data, and one
        // when the fetch is empty because the Secret is absent. A missing "publicKey" entry yields
        // null, which saveLicenseWithPublicKey then rejects.
        return client.fetch(Secret.class, "lywq-plugin-core-pat-secret")
                .flatMap(secret -> {
                    Map<String, String> stringData = secret.getStringData();
                    if (ObjectUtil.isEmpty(stringData)) {
                        return ServerResponse.badRequest()
                                .bodyValue("请前往【Lywq核心插件】账号绑定设置中，选择离线授权并且按照说明生成离线授权证书");
                    }

                    return saveLicenseWithPublicKey(requestBody, stringData.get("publicKey"));
                })
                .switchIfEmpty(ServerResponse.badRequest()
                        .bodyValue("请前往【Lywq核心插件】设置页面进行离线授权凭证获取"));
    }

    private Mono<ServerResponse> saveProviderScopedLicense(PluginAuthRequest requestBody) {
        // Resolves the provider for the product and provider id, fetches that provider's public
        // key, then saves with it; an AuthorizationCenterException from any of these steps becomes
        // a 400 with its message.
        return offlineAuthorizationService.resolveProviderForProduct(requestBody.getPluginKey(), requestBody.getProviderId())
                .flatMap(offlineAuthorizationService::publicKey)
                .flatMap(publicKey -> saveLicenseWithPublicKey(requestBody, publicKey))
                .onErrorResume(AuthorizationCenterException.class,
                        error -> ServerResponse.badRequest().bodyValue(error.getMessage()));
    }

    private Mono<ServerResponse> saveLicenseWithPublicKey(PluginAuthRequest requestBody, String publicKey) {
        String pluginKey = requestBody.getPluginKey();
        String license = requestBody.getLicense();
        // Checked before decryption so an empty license or key never reaches AuthLicenseManager;
        // ObjectUtil.isEmpty treats null and "" alike.
        if (ObjectUtil.isEmpty(license) || ObjectUtil.isEmpty(publicKey)) {
            return ServerResponse.badRequest().bodyValue("license异常，请重新生成license");
        }

        // Decrypts the license with the public key, parses the JSON into AuthLicenseVO, and stores
        // the license and public key it contains under the plugin key. Both saves always run, but
        // && reaches checkLocalAuth only when both return true. The result is true only if both
        // saves and the local check succeed. subscribeOn moves these synchronous calls onto the
        // bounded elastic scheduler, off the request thread.
        return Mono.fromCallable(() -> {
                    String decrypt = AuthLicenseManager.decrypt(license, publicKey);
                    AuthLicenseVO authLicenseVO = JSONUtil.toBean(decrypt, AuthLicenseVO.class);
                    boolean savedLicense = pluginAuthManager.saveLicense(pluginKey, authLicenseVO.getLicense());
                    boolean savedPublicKey = pluginAuthManager.savePublicKey(pluginKey, authLicenseVO.getPublicKey());
                    return savedLicense && savedPublicKey && pluginAuthManager.checkLocalAuth(pluginKey);
                })
                .subscribeOn(Schedulers.boundedElastic())
                .flatMap(saved -> {
                    // Only a true result clears the theme verdict; false is still returned with
                    // status 200.
                    invalidateThemeVerdict(pluginKey, saved);
                    // Any failure inside the callable skips this step and falls into the generic
                    // 400 below. Examples are a decryption error, unparsable JSON, a null
                    // AuthLicenseVO or a save that throws.
                    return ServerResponse.ok().bodyValue(saved);
                })
                .onErrorResume(error -> ServerResponse.badRequest().bodyValue("license异常，请重新生成license"));
    }

    private void invalidateThemeVerdict(String pluginKey, Boolean authorized) {
        // Boolean.TRUE.equals accepts null and treats it like false, so only an explicit true
        // clears the verdict.
        if (Boolean.TRUE.equals(authorized)) {
            themeAuthorizationService.invalidate(pluginKey);
        }
    }

    private boolean hasText(String value) {
        // isBlank also rejects whitespace-only strings such as " \t", so these count as having no
        // text.
        return value != null && !value.isBlank();
    }

    // 检查插件版本
    private Mono<ServerResponse> checkVersion(ServerRequest request) {
        // Answers with one of three CheckVersionResponse shapes: a new version found (compatible
        // or not), already the latest, or no cached info yet.
        return request.bodyToMono(PluginAuthRequest.class)
                .flatMap(requestBody -> {
                  String pluginKey = requestBody.getPluginKey();
                    String pluginVersion = requestBody.getVersion();

                    // The cache key is "check_version:" plus the plugin key, e.g.
                    // "check_version:demo"; an empty cache result triggers the switchIfEmpty reply
                    // that asks to retry later.
                    return pluginCacheManager.getAsyncDataCache(CommonConstant.VERSION_CACHE_PREFIX + pluginKey, PluginAuthManager.ProductVersionInfoVO.class)
                            .flatMap(versionInfoVO -> {
                                // 当获取到版本信息时，与当前版本进行比较
                                if (!ObjectUtil.isEmpty(versionInfoVO)) {
                                    String currentVersion = versionInfoVO.getVersion();

                                    // Plain string inequality decides. For example, request 1.2.0
                                    // against cached 1.3.0 reports a new version, and so does any
                                    // other differing text.
                                    if (!pluginVersion.equals(currentVersion)) {
                                        // 当前版本不等于最新版本，表示有新版本
                                        return systemInfoGetter.get().flatMap(systemInfo -> {
                                            // The running system's normal version is tested
                                            // against the cached support range. The outcome only
                                            // sets isCompatible and chooses the message;
                                            // hasNewVersion stays true either way.
                                            String normalVersion = systemInfo.getVersion().getNormalVersion();

                                            // 进行插件与系统版本兼容性检查
                                            String supportVersionRange = versionInfoVO.getSupportVersionRange();
                                            boolean isCompatible = VersionUtils.satisfiesRequires(
                                                    normalVersion,supportVersionRange);

                                            // 根据兼容性返回不同的消息
                                            CheckVersionResponse checkVersionResponse = new CheckVersionResponse(
                                                    true,isCompatible, versionInfoVO,isCompatible ? "有新版本" : "有新版本，但版本不兼容"
                                            );
                                            return ServerResponse.ok().bodyValue(checkVersionResponse);
                                        });
                                    }
                                }

                                // 如果版本信息为空或当前版本与最新版本一致
                                CheckVersionResponse checkVersionResponse = new CheckVersionResponse(
                                        false, false, null, "当前版本已是最新版本"
                                );
                                // Reached when the cached object is empty per ObjectUtil.isEmpty
                                // or its version equals the requested one; both flags are false
                                // and no version info is returned.
                                return ServerResponse.ok().bodyValue(checkVersionResponse);
                            })
                            .switchIfEmpty(
                                    // 如果异步操作没有返回数据
                                    ServerResponse.ok().bodyValue(new CheckVersionResponse(
                                            false, false, null, "暂未获取到版本信息，请稍后重试"
                                    ))
                            );
                });
    }

    private Mono<ServerResponse> newVersion(ServerRequest serverRequest) {
        // Returns the info cached under a fixed key as the 200 body.
        return pluginCacheManager.getAsyncDataCache(CommonConstant.NEW_VERSION_INFO_CACHE_PREFIX, NewVersionVO.class)
                .flatMap(newVersionVO -> ServerResponse.ok().bodyValue(newVersionVO));
    }

    // 检查插件状态
    private Mono<ServerResponse> checkPluginStatus(ServerRequest request) {
        // The path segment goes unchanged to the service, whose status object becomes the 200
        // body.
        String pluginName = request.pathVariable("pluginName");
        return customService.checkPluginStatus(pluginName)
                .flatMap(response -> ServerResponse.ok().bodyValue(response));
    }

    private Mono<ServerResponse> supportedPaymentChannels(ServerRequest request) {
        PaymentRequest paymentRequest = new PaymentRequest();

        // Page and size fall back to 1 and 20 when the parameter is missing, non-numeric or not
        // positive.
        int page = parsePositiveInt(request.queryParam("page"), 1);
        int size = parsePositiveInt(request.queryParam("size"), 20);

        // 支付类型为空时不传入，未知时直接返回空列表
        PaymentType paymentType = request.queryParam("paymentType")
            .map(PaymentType::fromValue)
            .orElse(null);
        // An unknown type short-circuits to an empty result; on page 1 that result still holds the
        // close option, with total 0.
        if (paymentType != null && paymentType.isUnknown()) {
            return ServerResponse.ok().bodyValue(toPaymentChannelOptionListResult(List.of(), page, size));
        }
        if (paymentType != null) {
            paymentRequest.setPaymentType(paymentType);
        }

        // 支付渠道为空时不传入，未知时直接返回空列表
        PaymentChannel paymentChannel = request.queryParam("paymentChannel")
            .map(PaymentChannel::fromValue)
            .orElse(null);
        // The type check runs first, so an unknown type returns early even when the channel is
        // valid.
        if (paymentChannel != null && paymentChannel.isUnknown()) {
            return ServerResponse.ok().bodyValue(toPaymentChannelOptionListResult(List.of(), page, size));
        }
        if (paymentChannel != null) {
            paymentRequest.setPaymentChannel(paymentChannel);
        }

        // Paging happens here rather than in the provider, so the full option list is fetched for
        // every page.
        return paymentAutoProvider.supportedPaymentChannels(paymentRequest)
            .map(options -> toPaymentChannelOptionListResult(options, page, size))
            .flatMap(response -> ServerResponse.ok().bodyValue(response));
    }

    /**
     * Examples: "5" gives 5, while "0" and "-3" give the default. "abc" and values beyond int
     * range throw NumberFormatException and also give the default, as does an absent parameter.
     */
    private int parsePositiveInt(Optional<String> queryParam, int defaultValue) {
        return queryParam
            .map(value -> {
                try {
                    int parsed = Integer.parseInt(value);
                    return parsed > 0 ? parsed : defaultValue;
                } catch (NumberFormatException ex) {
                    return defaultValue;
                }
            })
            .orElse(defaultValue);
    }

    private ListResult<PaymentChannelOption> toPaymentChannelOptionListResult(List<PaymentChannelOption> options,
                                                                               int page, int size) {
        // A null list is treated as empty so the paging arithmetic below needs no null checks.
        List<PaymentChannelOption> safeOptions = options == null ? List.of() : options;
        long total = safeOptions.size();
        // With 45 options and size 20, page 3 gives start 40 and end 45, so 5 items. Page 5 gives
        // start min(80, 45) = 45 and an empty slice. Clamping both ends keeps subList within
        // bounds for any page past the end.
        int start = Math.min((page - 1) * size, safeOptions.size());
        int end = Math.min(start + size, safeOptions.size());

        // 在第一页时，在列表开头添加"关闭"选项
        List<PaymentChannelOption> items = safeOptions.subList(start, end);
        if (page == 1) {
            // subList is a view that may be immutable and would write through to the source list,
            // so it is copied before the close option is added; page 1 therefore holds up to size
            // + 1 items.
            items = new ArrayList<>(items);
            items.addFirst(CLOSE_PAYMENT_CHANNEL_OPTION);
        }

        // total counts only the real options and excludes the close option.
        return new ListResult<>(page, size, total, items);
    }

    /**
     * Group version shared by the route tag and by groupVersion.
     */
    public static final String CONSOLE_GROUP_VERSION = "console.core.melvitro.site/v1alpha1";
    public static final String CONSOLE_TAG = CONSOLE_GROUP_VERSION + "/CorePlugin";

    @Override
    public GroupVersion groupVersion() {
        // Parsed from the constant on every call.
        return GroupVersion.parseAPIVersion(CONSOLE_GROUP_VERSION);
    }
}
