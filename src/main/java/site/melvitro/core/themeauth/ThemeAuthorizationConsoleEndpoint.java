/*
 * Registers console routes that list, read and unbind theme authorizations. Each route answers
 * with ThemeAuthorizationView records built from a freshly inspected state. Every route goes
 * through inspectFresh, which drops the service's cached entry for the theme before calling
 * inspectTheme and then withDisplayExpiry. Unbinding first calls PluginAuthManager and only then
 * re-inspects, so the returned view shows the status after the unbind.
 */
package site.melvitro.core.themeauth;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import cn.hutool.core.util.StrUtil;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.Theme;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;

import site.melvitro.core.auth.AuthLicense;
import site.melvitro.core.auth.PluginAuthManager;
import site.melvitro.core.service.CustomService;

/**
 * 控制台端：列出含授权身份声明的主题、查询授权状态、解绑。
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ThemeAuthorizationConsoleEndpoint implements CustomEndpoint {

    public static final String GROUP_VERSION = "console.core.melvitro.site/v1alpha1";
    public static final String RESOURCE_NAME = "theme-authorizations";
    private static final String TAG = GROUP_VERSION + "/ThemeAuthorization";

    private final ThemeAuthorizationService themeAuthorizationService;
    private final CustomService customService;
    private final PluginAuthManager pluginAuthManager;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Paths are relative to the group version from groupVersion(). The single-theme GET and
        // DELETE routes share the themeName path variable and differ only by HTTP method.
        return SpringdocRouteBuilder.route()
                .GET(RESOURCE_NAME, this::listThemeAuthorizations, builder -> builder
                        .operationId("listThemeAuthorizations")
                        .description("列出所有包含授权身份声明的主题及其当前授权状态")
                        .tag(TAG)
                        .response(responseBuilder().implementationArray(ThemeAuthorizationView.class)))
                .GET(RESOURCE_NAME + "/{themeName}", this::getThemeAuthorization, builder -> builder
                        .operationId("getThemeAuthorization")
                        .description("查询单个主题的授权状态、原因码与证书摘要")
                        .tag(TAG)
                        .parameter(parameterBuilder().name("themeName").in(ParameterIn.PATH)
                                .description("name of theme").required(true).implementation(String.class))
                        .response(responseBuilder().implementation(ThemeAuthorizationView.class)))
                .DELETE(RESOURCE_NAME + "/{themeName}", this::unbindThemeAuthorization, builder -> builder
                        .operationId("unbindThemeAuthorization")
                        .description("解绑主题在本站保存的授权证书与公钥；不影响授权中心账号绑定，也不影响同一中心下的其它产品")
                        .tag(TAG)
                        .parameter(parameterBuilder().name("themeName").in(ParameterIn.PATH)
                                .description("name of theme").required(true).implementation(String.class))
                        .response(responseBuilder().implementation(ThemeAuthorizationView.class)))
                .build();
    }

    private Mono<ServerResponse> listThemeAuthorizations(ServerRequest request) {
        // concatMap inspects one theme at a time in source order, so the list keeps the order of
        // listAuthorizationThemes and each cache invalidation finishes before the next theme
        // starts. An empty source gives an empty JSON array.
        return customService.listAuthorizationThemes()
                .map(ThemeAuthorizationConsoleEndpoint::themeNameOf)
                .filter(Objects::nonNull)
                .concatMap(this::inspectFresh)
                .collectList()
                .flatMap(views -> ServerResponse.ok().bodyValue(views));
    }

    private Mono<ServerResponse> getThemeAuthorization(ServerRequest request) {
        // The path variable is passed unchanged, and the cache for that exact name is invalidated
        // before the lookup.
        return inspectFresh(request.pathVariable("themeName"))
                .flatMap(view -> ServerResponse.ok().bodyValue(view));
    }

    /**
     * 解绑后返回该主题最新的授权状态。
     */
    private Mono<ServerResponse> unbindThemeAuthorization(ServerRequest request) {
        String themeName = request.pathVariable("themeName");
        // Mono.defer holds off inspectFresh until the unbind completes. Without it, invalidate
        // would run while the chain is assembled, before the unbind, and the cache could be
        // refilled with the old state. Only AuthException becomes a 400 carrying its message, or a
        // default text when that message is blank; any other error passes through.
        return pluginAuthManager.unbindAuthAsync(themeName)
                .then(Mono.defer(() -> inspectFresh(themeName)))
                .flatMap(view -> ServerResponse.ok().bodyValue(view))
                .onErrorResume(PluginAuthManager.AuthException.class, error -> ServerResponse.badRequest()
                        .bodyValue(Map.of("message", StrUtil.blankToDefault(error.getMessage(), "解绑失败，请稍后重试"))));
    }

    /** 先清除缓存再重新校验主题授权状态。 */
    private Mono<ThemeAuthorizationView> inspectFresh(String themeName) {
        // This runs at call time, not on subscription, so a caller that needs it after some other
        // step must defer the call, as the unbind handler does.
        themeAuthorizationService.invalidate(themeName);
        // withDisplayExpiry is flatMapped, so it can supply a different state before that state is
        // turned into the view.
        return themeAuthorizationService.inspectTheme(themeName)
                .flatMap(themeAuthorizationService::withDisplayExpiry)
                .map(this::toView);
    }

    /** 转换为控制台视图，仅包含状态与证书摘要字段。 */
    private ThemeAuthorizationView toView(ThemeAuthorizationState state) {
        ProtectedThemeIdentity identity = state.identity();
        AuthLicense license = state.license();
        // The provider id is read from the state but the product key from the identity. authDomain
        // is null whenever the state carries no license.
        return new ThemeAuthorizationView(
                identity.themeName(), identity.displayName(), identity.version(),
                identity.protectedTheme(), state.status().name(), state.status().label(),
                state.allowed(), state.degraded(), state.reasonCode(), state.reasonText(),
                state.providerId(), identity.productKey(), identity.legacyFallback(),
                identity.declarationComplete(), identity.declarationProblem(),
                state.currentDomain(),
                license == null ? null : license.getAuthDomain(),
                state.expireTime(), state.authUser(), state.bound());
    }

    private static String themeNameOf(Theme theme) {
        // Returns null for a null theme or a theme without metadata.
        return theme != null && theme.getMetadata() != null ? theme.getMetadata().getName() : null;
    }

    @Override
    public GroupVersion groupVersion() {
        // Parses the same constant used in TAG, so the routes are mounted under that group and
        // version.
        return GroupVersion.parseAPIVersion(GROUP_VERSION);
    }
}
