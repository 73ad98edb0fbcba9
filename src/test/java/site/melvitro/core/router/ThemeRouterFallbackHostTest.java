/*
 * J11 theme-auth page in the started host: when the auth page cannot be rendered, the fallback
 * page is rendered under the name the host's TemplateNameResolver gives it (the plug-in's own
 * template), not under the bare template name.
 */
package site.melvitro.core.router;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.web.reactive.function.server.HandlerStrategies;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.result.view.View;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.server.HttpServer;

import run.halo.app.theme.TemplateNameResolver;

import site.melvitro.core.HostStackTest;
import site.melvitro.core.provider.AuthorizationProviderResolver;
import site.melvitro.core.themeauth.ThemeAuthorizationService;

class ThemeRouterFallbackHostTest extends HostStackTest {

    @Test
    void fallbackPageIsResolvedLikeTheAuthPage() {
        // These are the started host's plug-in context and its own TemplateNameResolver.
        var context = stack.host().pluginContext();
        var hostNames = context.getBean(TemplateNameResolver.class);
        // The host's resolver, except that the auth page itself cannot be resolved.
        var names = new TemplateNameResolver() {
            @Override
            public Mono<String> resolveTemplateNameOrDefault(ServerWebExchange exchange, String name) {
                // Only the two-argument lookup of the auth template fails. Every other name passes
                // to the host's resolver, so the fallback gets whatever name the host gives it.
                return ThemeRouter.THEME_AUTH_TEMPLATE.equals(name)
                    ? Mono.error(new IllegalStateException("auth page unavailable"))
                    : hostNames.resolveTemplateNameOrDefault(exchange, name);
            }

            @Override
            public Mono<String> resolveTemplateNameOrDefault(ServerWebExchange exchange, String name,
                                                             String defaultName) {
                return hostNames.resolveTemplateNameOrDefault(exchange, name, defaultName);
            }

            @Override
            public Mono<Boolean> isTemplateAvailableInTheme(ServerWebExchange exchange, String name) {
                return hostNames.isTemplateAvailableInTheme(exchange, name);
            }
        };
        // The router is built with the wrapped resolver and with the plug-in's real service and
        // provider resolver.
        var router = new ThemeRouter(names, context.getBean(ThemeAuthorizationService.class),
            context.getBean(AuthorizationProviderResolver.class));
        List<String> rendered = new ArrayList<>();
        // This view completes the response without writing a body, so only its name is recorded
        // and the status stays 200.
        View empty = (model, contentType, exchange) -> exchange.getResponse().setComplete();
        // The server binds a free loopback port and serves only the product routes. Its view
        // resolver records every view name it is asked for.
        var server = HttpServer.create().host("127.0.0.1").port(0)
            .handle(new ReactorHttpHandlerAdapter(RouterFunctions.toHttpHandler(router.productRouterFunction(),
                HandlerStrategies.builder().viewResolver((viewName, locale) -> {
                    rendered.add(viewName);
                    return Mono.just(empty);
                }).build())))
            .bindNow();
        try {
            int status = HttpClient.create().get().uri("http://127.0.0.1:" + server.port() + "/theme-auth")
                .response().block().status().code();
            assertEquals(200, status);
            // Exactly one view is expected, under the host-resolved plugin:LywqPluginCore: name.
            // The bare fallback template name would fail this check.
            assertEquals(List.of("plugin:LywqPluginCore:" + ThemeRouter.THEME_AUTH_FALLBACK_TEMPLATE), rendered);
        } finally {
            // The server is disposed of in finally, so it is released even when an assertion
            // fails.
            server.disposeNow();
        }
    }
}
