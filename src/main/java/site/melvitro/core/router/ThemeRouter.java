package site.melvitro.core.router;

import cn.hutool.core.util.StrUtil;

import java.security.Principal;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.infra.model.License;
import run.halo.app.theme.TemplateNameResolver;

import site.melvitro.core.provider.AuthorizationProvider;
import site.melvitro.core.provider.AuthorizationProviderResolver;
import site.melvitro.core.themeauth.ProtectedThemeIdentity;
import site.melvitro.core.themeauth.ThemeAuthorizationPathSupport;
import site.melvitro.core.themeauth.ThemeAuthorizationService;
import site.melvitro.core.themeauth.ThemeAuthorizationState;

/**
 * 在 {@code /theme-auth} 展示当前主题的统一授权提示页。
 *
 * <p>已授权且未降级时重定向回站点首页；否则使用主题自身的 {@code theme-auth} 模板渲染，
 * 渲染过程发生异常时回退到插件内置兜底模板。
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ThemeRouter {

    static final String THEME_AUTH_TEMPLATE = "theme-auth";
    /** 内置兜底模板（不依赖任何主题资产）。 */
    static final String THEME_AUTH_FALLBACK_TEMPLATE = "theme-auth-fallback";

    private static final Set<String> ANONYMOUS_PRINCIPALS = Set.of("anonymoususer", "anonymous", "ghost");
    private static final String CONSOLE_THEMES_URL = "/console/themes";
    private static final String RECHECK_HINT = "完成授权后刷新本页即可生效";

    private final TemplateNameResolver templateNameResolver;
    private final ThemeAuthorizationService themeAuthorizationService;
    private final AuthorizationProviderResolver providerResolver;

    @Bean
    RouterFunction<ServerResponse> productRouterFunction() {
        return RouterFunctions.route()
            .GET(ThemeAuthorizationPathSupport.THEME_AUTH_PATH, this::renderThemeAuthPage)
            .build();
    }

    Mono<ServerResponse> renderThemeAuthPage(ServerRequest request) {
        return themeAuthorizationService.inspectActiveTheme()
            .flatMap(state -> shouldRedirectHome(state)
                ? redirectHome(request, state)
                : renderAuthPage(request, state))
            .onErrorResume(error -> {
                log.error("渲染主题授权提示页失败，回退到内置兜底模板", error);
                return renderFallback(request);
            });
    }

    static boolean shouldRedirectHome(ThemeAuthorizationState state) {
        return state.allowed() && !state.degraded();
    }

    private Mono<ServerResponse> renderAuthPage(ServerRequest request, ThemeAuthorizationState state) {
        return themeAuthorizationService.withDisplayExpiry(state)
            .flatMap(resolved -> providerViewOf(resolved)
                .flatMap(provider -> themeAuthorizationService.displayLicenses(resolved.themeName())
                    .map(licenses -> buildModel(resolved, provider, licenses))))
            .flatMap(model -> viewerAuthenticated(request)
                .map(authenticated -> {
                    model.put("viewerAuthenticated", authenticated);
                    return model;
                }))
            .flatMap(model -> render(request, model));
    }

    private Mono<ServerResponse> redirectHome(ServerRequest request, ThemeAuthorizationState state) {
        String contextPath = request.exchange().getRequest().getPath().contextPath().value();
        String location = contextPath == null || contextPath.isBlank() || "/".equals(contextPath) ? "/" : contextPath + "/";
        return ServerResponse.status(HttpStatus.FOUND)
            .header("Location", location)
            .header("Cache-Control", "no-store")
            .header("X-Theme-Auth-Status", state.status().name())
            .build();
    }

    Map<String, Object> buildModel(ThemeAuthorizationState state, ProviderView provider) {
        return buildModel(state, provider, List.of());
    }

    Map<String, Object> buildModel(ThemeAuthorizationState state, ProviderView provider, List<License> licenses) {
        ProtectedThemeIdentity identity = state.identity();
        Map<String, Object> model = new HashMap<>();
        model.put("licenseName", licenses.stream().map(License::getName).collect(Collectors.joining("、")));
        model.put("licenses", licenses);
        model.put("centerUrl", provider.webBaseUrl());
        model.put("themeName", identity.themeName());
        model.put("themeDisplayName", StrUtil.blankToDefault(identity.displayName(), identity.themeName()));
        model.put("status", state.status().name());
        model.put("statusLabel", state.status().label());
        model.put("allowed", state.allowed());
        model.put("degraded", state.degraded());
        model.put("reasonCode", state.reasonCode());
        model.put("reasonText", state.reasonText());
        model.put("currentDomain", state.currentDomain());
        model.put("authDomain", state.license() == null ? null : state.license().getAuthDomain());
        model.put("expireTime", state.expireTime());
        model.put("authUser", state.authUser());
        model.put("productKey", identity.productKey());
        model.put("providerId", provider.providerId());
        model.put("providerDisplayName", provider.displayName());
        model.put("explicitIdentity", identity.declarationComplete());
        model.put("consoleUrl", consoleUrl(identity.themeName()));
        model.put("recheckHint", RECHECK_HINT);
        model.put("viewerAuthenticated", false);
        return model;
    }

    private Mono<ServerResponse> render(ServerRequest request, Map<String, Object> model) {
        return templateNameResolver.resolveTemplateNameOrDefault(request.exchange(), THEME_AUTH_TEMPLATE)
            .flatMap(templateName -> page(templateName, model));
    }

    private Mono<ServerResponse> renderFallback(ServerRequest request) {
        return fallbackPage(request, Map.of());
    }

    private Mono<ServerResponse> page(String templateName, Map<String, Object> model) {
        return ServerResponse.ok()
            .header("Cache-Control", "no-store")
            .render(templateName, model);
    }

    private Mono<ServerResponse> fallbackPage(ServerRequest request, Map<String, Object> model) {
        Map<String, Object> safeModel = new HashMap<>();
        safeModel.put("licenseName", "");
        safeModel.put("licenses", List.of());
        safeModel.put("centerUrl", null);
        safeModel.put("themeDisplayName", "");
        safeModel.put("statusLabel", "");
        safeModel.put("reasonText", "");
        safeModel.put("currentDomain", "");
        safeModel.put("recheckHint", RECHECK_HINT);
        safeModel.put("consoleUrl", CONSOLE_THEMES_URL);
        safeModel.putAll(model);
        return templateNameResolver.resolveTemplateNameOrDefault(request.exchange(), THEME_AUTH_FALLBACK_TEMPLATE)
            .flatMap(templateName -> page(templateName, safeModel));
    }

    Mono<ProviderView> providerViewOf(ThemeAuthorizationState state) {
        String providerId = state.providerId();
        if (StrUtil.isBlank(providerId)) {
            return Mono.just(new ProviderView(null, null, null));
        }
        return providerResolver.resolveForLocalLicense(providerId)
            .map(provider -> new ProviderView(provider.providerId(), provider.displayName(), baseUrl(provider)))
            .onErrorResume(error -> {
                log.debug("解析主题授权中心展示信息失败，隐藏中心链接，providerId={}", providerId);
                return Mono.just(new ProviderView(providerId, null, null));
            })
            .defaultIfEmpty(new ProviderView(providerId, null, null));
    }

    private Mono<Boolean> viewerAuthenticated(ServerRequest request) {
        return request.principal()
            .map(Principal::getName)
            .map(name -> !ANONYMOUS_PRINCIPALS.contains(name.toLowerCase(Locale.ROOT)))
            .defaultIfEmpty(false)
            .onErrorReturn(false);
    }

    private static String baseUrl(AuthorizationProvider provider) {
        return provider.webBaseUrl() == null ? null : provider.webBaseUrl().toString();
    }

    private static String consoleUrl(String themeName) {
        if (StrUtil.isBlank(themeName)) {
            return CONSOLE_THEMES_URL;
        }
        return CONSOLE_THEMES_URL + "?action=auth&productKey=" + themeName;
    }

    record ProviderView(String providerId, String displayName, String webBaseUrl) {
    }

}
