/*
 * Hooks into the page head rendering so that every page except the authorization prompt page
 * checks the active theme with the authorization service. When the reported state is not allowed,
 * it appends a script to the head model that sends the browser to /theme-auth and tags the script
 * with the status name. Any error from the check is logged and swallowed, so the page still
 * renders without the script.
 */
package site.melvitro.core.processor;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.model.IModel;
import org.thymeleaf.model.IModelFactory;
import org.thymeleaf.processor.element.IElementModelStructureHandler;

import reactor.core.publisher.Mono;

import run.halo.app.theme.dialect.TemplateHeadProcessor;

import site.melvitro.core.themeauth.ThemeAuthorizationService;
import site.melvitro.core.themeauth.ThemeAuthorizationState;

@Slf4j
@Component
@RequiredArgsConstructor
public class ThemeHeadProcessor implements TemplateHeadProcessor {

    /**
     * Matched as a substring of the request's text form, so any request whose string contains it
     * is skipped, for example one whose path is /theme-auth/help.
     */
    private static final String THEME_AUTH_PATH = "/theme-auth";

    /**
     * Context variable key used to look up the current request; when nothing is stored under it,
     * the page is treated as an ordinary page and gets checked.
     */
    private static final String REQUEST_VARIABLE = "org.springframework.web.reactive.function.server.RouterFunctions.request";

    private final ThemeAuthorizationService themeAuthorizationService;

    @Override
    public Mono<Void> process(ITemplateContext context,
                              IModel model,
                              IElementModelStructureHandler structureHandler) {

        // Skipping the prompt page keeps the injected redirect from sending that page to itself
        // over and over.
        if (isThemeAuthRequest(context)) {
            return Mono.empty();
        }

        // Only an emitted state is inspected; if the service completes empty, nothing is injected,
        // and then() drops the state so the result is always an empty completion.
        return themeAuthorizationService.inspectActiveTheme()
                .doOnNext(state -> {
                    if (!state.allowed()) {
                        injectUnauthorizedScript(context, model, state);
                    }
                })
                .then()
                .onErrorResume(error -> {
                    // Turning the failure into an empty Mono lets rendering continue with the head
                    // model left unchanged.
                    log.error("主题授权兜底判定异常，本次渲染按放行处理（拦截器故障不得导致站点不可用）", error);
                    return Mono.empty();
                });
    }

    /**
     * 当前请求是否为授权提示页本身，避免在提示页上再次注入跳转脚本。
     */
    private boolean isThemeAuthRequest(ITemplateContext context) {
        Object requestObj = context.getVariable(REQUEST_VARIABLE);
        if (requestObj == null) {
            return false;
        }
        // Relies on the request's toString containing the path; no URI parsing is done.
        String requestStr = requestObj.toString();
        if (requestStr.contains(THEME_AUTH_PATH)) {
            log.debug("当前已在授权提示页，跳过授权检查");
            return true;
        }
        return false;
    }

    private void injectUnauthorizedScript(ITemplateContext context,
                                          IModel model,
                                          ThemeAuthorizationState state) {
        IModelFactory modelFactory = context.getModelFactory();
        // 跳转到授权提示页，并在 script 标签上标注授权状态
        String script = "<script data-theme-auth-status=\"" + state.status().name() + "\">\n"
                + "(function() {\n"
                + "    window.location.href = '/theme-auth';\n"
                + "})();\n"
                + "</script>";
        // The script is added as a single text node after whatever the head model already holds.
        model.add(modelFactory.createText(script));
        log.debug("主题【{}】授权状态为 {}，注入授权提示页跳转脚本", state.themeName(), state.status());
    }
}
