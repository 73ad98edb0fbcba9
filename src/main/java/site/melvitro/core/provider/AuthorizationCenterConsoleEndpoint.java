/*
 * Exposes authorization-center management as reactive HTTP routes with generated API docs:
 * listing, verifying, enabling, disabling, trusting and ignoring centers, per-provider offline
 * authorization, and directory status and sync. Each route points at one private handler. That
 * handler reads the path variable or JSON body, delegates to AuthorizationCenterService,
 * CenterDirectorySyncService or ProviderOfflineAuthorizationService, and writes the result as a
 * 200 body. Every handler ends in errorResponse, which turns any failure into an
 * AuthorizationCenterErrorResponse with a status chosen from AuthorizationCenterException.Code.
 * The two optional services may be null, and the require helpers turn that into a 500 error on
 * each request.
 */
package site.melvitro.core.provider;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.extern.slf4j.Slf4j;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;

/**
 * 授权中心控制台接口。
 */
@Slf4j
@Component
public class AuthorizationCenterConsoleEndpoint implements CustomEndpoint {

    /** 控制台授权中心路由组版本。 */
    public static final String GROUP_VERSION = "console.core.melvitro.site/v1alpha1";
    /**
     * Every route's doc builder uses this tag, so all operations group under one tag derived from
     * GROUP_VERSION, e.g. console.core.melvitro.site/v1alpha1/AuthorizationCenter.
     */
    private static final String TAG = GROUP_VERSION + "/AuthorizationCenter";

    /**
     * Required by the list, verify, enable, disable, trust and ignore handlers, which call it
     * directly with no null check.
     */
    private final AuthorizationCenterService centerService;
    /**
     * May be null when built through the shorter constructors. Only the directory handlers read
     * it, and only via requireDirectorySyncService, so a missing service yields a 500 error body
     * instead of a NullPointerException.
     */
    private final CenterDirectorySyncService directorySyncService;
    /**
     * May also be null; the three offline-authorization handlers reach it only through
     * requireOfflineAuthorizationService.
     */
    private final ProviderOfflineAuthorizationService offlineAuthorizationService;

    /** 构造授权中心控制台接口。 */
    public AuthorizationCenterConsoleEndpoint(AuthorizationCenterService centerService) {
        // Leaves both optional services null, so directory and offline-authorization routes answer
        // with INTERNAL_ERROR while the center routes still work.
        this(centerService, null, null);
    }

    /** 构造带目录同步服务的授权中心控制台接口。 */
    public AuthorizationCenterConsoleEndpoint(AuthorizationCenterService centerService,
            CenterDirectorySyncService directorySyncService) {
        // Leaves offline authorization null: directory routes work, offline-authorization routes
        // return INTERNAL_ERROR.
        this(centerService, directorySyncService, null);
    }

    /** 构造带离线授权服务的授权中心控制台接口。 */
    @Autowired
    public AuthorizationCenterConsoleEndpoint(AuthorizationCenterService centerService,
            CenterDirectorySyncService directorySyncService,
            ProviderOfflineAuthorizationService offlineAuthorizationService) {
        // The @Autowired mark makes this the constructor Spring uses for injection among the
        // three; the other two are reached only by explicit construction.
        this.centerService = centerService;
        this.directorySyncService = directorySyncService;
        this.offlineAuthorizationService = offlineAuthorizationService;
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // A RouterFunction uses the first declared route that matches, so fixed paths such as
        // /authorization-centers/directory stay reachable only while no pattern like
        // /authorization-centers/{name} with the same method is declared ahead of them. The path
        // variable is called name for center actions but providerId for offline routes, and each
        // handler reads its own name. Renaming only one side makes pathVariable throw, which ends
        // up as a 500.
        return SpringdocRouteBuilder.route()
            .GET("/authorization-centers", this::listCenters, builder -> builder
                .operationId("listAuthorizationCenters")
                .description("查询本地已发现或已信任的授权中心及其启停、校验与绑定状态摘要，不返回凭证")
                .tag(TAG)
                .response(responseBuilder().implementation(AuthorizationCenterView[].class)))
            .POST("/authorization-centers/{name}/verify", this::verifyCenter, builder -> builder
                .operationId("verifyAuthorizationCenter")
                .description("手动执行授权中心身份校验，失败也返回结构化诊断结果")
                .tag(TAG)
                .parameter(parameterBuilder().name("name").in(ParameterIn.PATH).required(true)
                    .implementation(String.class))
                .requestBody(requestBodyBuilder()
                    .required(false)
                    .content(contentBuilder()
                        .mediaType(MediaType.APPLICATION_JSON_VALUE)
                        .schema(schemaBuilder().implementation(AuthorizationCenterVerifyRequest.class))))
                .response(responseBuilder().implementation(AuthorizationCenterVerification.class)))
            .POST("/authorization-centers/{name}/enable", this::enableCenter, builder -> builder
                .operationId("enableAuthorizationCenter")
                .description("允许 Core 将该中心用于新的解析与商品路由")
                .tag(TAG)
                .parameter(parameterBuilder().name("name").in(ParameterIn.PATH).required(true)
                    .implementation(String.class))
                .response(responseBuilder().implementation(AuthorizationCenterView.class)))
            .POST("/authorization-centers/{name}/disable", this::disableCenter, builder -> builder
                .operationId("disableAuthorizationCenter")
                .description("停止该中心的新解析；已购用户的本地证书读取不受影响")
                .tag(TAG)
                .parameter(parameterBuilder().name("name").in(ParameterIn.PATH).required(true)
                    .implementation(String.class))
                .response(responseBuilder().implementation(AuthorizationCenterView.class)))
            .GET("/authorization-centers/{providerId}/offline-authorization", this::offlineAuthorizationStatus,
                builder -> builder.operationId("getProviderOfflineAuthorizationStatus")
                    .description("查询指定授权中心的离线授权状态摘要，不返回密钥或 PAT")
                    .tag(TAG)
                    .parameter(parameterBuilder().name("providerId").in(ParameterIn.PATH).required(true)
                        .implementation(String.class))
                    .response(responseBuilder().implementation(ProviderOfflineAuthorizationStatus.class)))
            .PUT("/authorization-centers/{providerId}/offline-authorization", this::updateOfflineAuthorization,
                builder -> builder.operationId("updateProviderOfflineAuthorization")
                    .description("启用或关闭指定授权中心的离线授权；各中心独立保存")
                    .tag(TAG)
                    .parameter(parameterBuilder().name("providerId").in(ParameterIn.PATH).required(true)
                        .implementation(String.class))
                    .requestBody(requestBodyBuilder().required(true)
                        .content(contentBuilder().mediaType(MediaType.APPLICATION_JSON_VALUE)
                            .schema(schemaBuilder()
                                .implementation(ProviderOfflineAuthorizationUpdateRequest.class))))
                    .response(responseBuilder().implementation(ProviderOfflineAuthorizationStatus.class)))
            .POST("/authorization-centers/{providerId}/offline-authorization/credential",
                this::offlineAuthorizationCredential,
                builder -> builder.operationId("getProviderOfflineAuthorizationCredential")
                    .description("显式生成或读取指定授权中心的离线私钥凭证；常规列表不会返回")
                    .tag(TAG)
                    .parameter(parameterBuilder().name("providerId").in(ParameterIn.PATH).required(true)
                        .implementation(String.class))
                    .response(responseBuilder()
                        .implementation(ProviderOfflineAuthorizationCredential.class)))
            .GET("/authorization-centers/directory", this::directoryStatus, builder -> builder
                .operationId("getCenterDirectoryStatus")
                .description("查询官方中心目录同步开关、最近一次成功快照与最近同步结果")
                .tag(TAG)
                .response(responseBuilder()
                    .implementation(CenterDirectoryStatusView.class)))
            .POST("/authorization-centers/directory/sync", this::syncDirectory, builder -> builder
                .operationId("syncCenterDirectory")
                .description("立即同步一次官方中心目录；上一轮未完成时返回跳过结果")
                .tag(TAG)
                .response(responseBuilder().implementation(CenterDirectorySyncService.SyncResult.class)))
            .POST("/authorization-centers/{name}/trust", this::trustCenter, builder -> builder
                .operationId("trustAuthorizationCenter")
                .description("把已发现的中心升级为已信任：可接收 PAT 并参与聚合扇出")
                .tag(TAG)
                .parameter(parameterBuilder().name("name").in(ParameterIn.PATH).required(true)
                    .implementation(String.class))
                .response(responseBuilder().implementation(AuthorizationCenterView.class)))
            .POST("/authorization-centers/{name}/ignore", this::ignoreCenter, builder -> builder
                .operationId("ignoreAuthorizationCenter")
                .description("忽略已发现的中心：停用它，后续目录同步不再重新启用")
                .tag(TAG)
                .parameter(parameterBuilder().name("name").in(ParameterIn.PATH).required(true)
                    .implementation(String.class))
                .response(responseBuilder().implementation(AuthorizationCenterView.class)))
            .build();
    }

    /**
     * Emits the service's list result as a 200 JSON body; any error signalled by the service
     * becomes a structured error response.
     */
    private Mono<ServerResponse> listCenters(ServerRequest request) {
        return centerService.list()
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(this::errorResponse);
    }

    /**
     * An absent body makes bodyToMono complete empty, so defaultIfEmpty substitutes a request
     * built with false. verify therefore still runs for a POST with no body, matching the optional
     * request body declared in the route docs. Only errors signalled by the Mono go through
     * errorResponse.
     */
    private Mono<ServerResponse> verifyCenter(ServerRequest request) {
        return request.bodyToMono(AuthorizationCenterVerifyRequest.class)
            .defaultIfEmpty(new AuthorizationCenterVerifyRequest(false))
            .flatMap(body -> centerService.verify(request.pathVariable("name"), body))
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(this::errorResponse);
    }

    /**
     * Shares setEnabled with disableCenter, differing only in the flag; the returned view is sent
     * back as 200.
     */
    private Mono<ServerResponse> enableCenter(ServerRequest request) {
        return centerService.setEnabled(request.pathVariable("name"), true)
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(this::errorResponse);
    }

    /**
     * Same path as enableCenter with the flag set to false.
     */
    private Mono<ServerResponse> disableCenter(ServerRequest request) {
        return centerService.setEnabled(request.pathVariable("name"), false)
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(this::errorResponse);
    }

    /**
     * The service check runs first, so an unwired offline service yields 500 before the provider
     * id is read.
     */
    private Mono<ServerResponse> offlineAuthorizationStatus(ServerRequest request) {
        return requireOfflineAuthorizationService()
            .flatMap(service -> service.status(request.pathVariable("providerId")))
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(this::errorResponse);
    }

    /**
     * The body is read before the service is required. An empty body is therefore reported as
     * INVALID_REQUEST (400) even when the offline service is missing, while a present body with no
     * service gives INTERNAL_ERROR (500). The providerId path variable is read only inside the
     * inner flatMap, after both checks pass.
     */
    private Mono<ServerResponse> updateOfflineAuthorization(ServerRequest request) {
        return request.bodyToMono(ProviderOfflineAuthorizationUpdateRequest.class)
            .switchIfEmpty(Mono.error(new AuthorizationCenterException(
                AuthorizationCenterException.Code.INVALID_REQUEST, "离线授权设置不能为空")))
            .flatMap(body -> requireOfflineAuthorizationService()
                .flatMap(service -> service.update(request.pathVariable("providerId"), body)))
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(this::errorResponse);
    }

    /**
     * Mapped to POST, and only this handler returns ProviderOfflineAuthorizationCredential; the
     * status handler returns ProviderOfflineAuthorizationStatus instead.
     */
    private Mono<ServerResponse> offlineAuthorizationCredential(ServerRequest request) {
        return requireOfflineAuthorizationService()
            .flatMap(service -> service.credential(request.pathVariable("providerId")))
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(this::errorResponse);
    }

    /**
     * Both directory handlers go through requireDirectorySyncService, so a missing service gives
     * the same 500 error for status and for sync.
     */
    private Mono<ServerResponse> directoryStatus(ServerRequest request) {
        return requireDirectorySyncService()
            .flatMap(service -> service.status())
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(this::errorResponse);
    }

    /**
     * Starts the sync when the request arrives and returns its SyncResult as 200. How an
     * overlapping run is handled is left to the service.
     */
    private Mono<ServerResponse> syncDirectory(ServerRequest request) {
        return requireDirectorySyncService()
            .flatMap(service -> service.sync())
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(this::errorResponse);
    }

    /**
     * Passes the name straight to trust; the returned view becomes the 200 body.
     */
    private Mono<ServerResponse> trustCenter(ServerRequest request) {
        return centerService.trust(request.pathVariable("name"))
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(this::errorResponse);
    }

    /**
     * Passes the name straight to ignore; the returned view becomes the 200 body.
     */
    private Mono<ServerResponse> ignoreCenter(ServerRequest request) {
        return centerService.ignore(request.pathVariable("name"))
            .flatMap(result -> ServerResponse.ok().bodyValue(result))
            .onErrorResume(this::errorResponse);
    }

    /**
     * Wraps the nullable field in a Mono so handlers can chain it with flatMap. The null case
     * becomes an error signal that onErrorResume maps to 500, rather than an exception thrown
     * while the pipeline is assembled.
     */
    private Mono<CenterDirectorySyncService> requireDirectorySyncService() {
        return directorySyncService == null
            ? Mono.error(new AuthorizationCenterException(
                AuthorizationCenterException.Code.INTERNAL_ERROR, "中心目录同步服务不可用"))
            : Mono.just(directorySyncService);
    }

    /**
     * Same pattern as requireDirectorySyncService, for the offline authorization service.
     */
    private Mono<ProviderOfflineAuthorizationService> requireOfflineAuthorizationService() {
        return offlineAuthorizationService == null
            ? Mono.error(new AuthorizationCenterException(
                AuthorizationCenterException.Code.INTERNAL_ERROR, "离线授权服务不可用"))
            : Mono.just(offlineAuthorizationService);
    }

    /**
     * Handles every failure from the handlers. Only an AuthorizationCenterException carries its
     * own code, message and suggestion into the body; any other throwable is logged and answered
     * as INTERNAL_ERROR with the code's title as message.
     */
    private Mono<ServerResponse> errorResponse(Throwable error) {
        var centerException = error instanceof AuthorizationCenterException exception ? exception : null;
        if (centerException == null) {
            // Only the class names of the error and its root cause are logged, not their messages.
            // The null checks keep the log call from throwing if error is null.
            var root = rootCause(error);
            log.error("授权中心管理请求出现未处理异常, type={}, rootType={}",
                error == null ? "null" : error.getClass().getName(),
                root == null ? "null" : root.getClass().getName());
        }
        var code = centerException == null
            ? AuthorizationCenterException.Code.INTERNAL_ERROR
            : centerException.getCode();
        // An exhaustive switch expression with no default, so adding a constant to Code without a
        // case here stops compilation. For example NOT_FOUND maps to 404, ALREADY_EXISTS to 409
        // and VERIFICATION_FAILED to 422.
        HttpStatus status = switch (code) {
            case INVALID_REQUEST -> HttpStatus.BAD_REQUEST;
            case NOT_FOUND -> HttpStatus.NOT_FOUND;
            case ALREADY_EXISTS -> HttpStatus.CONFLICT;
            case VERIFICATION_FAILED -> HttpStatus.UNPROCESSABLE_ENTITY;
            case INTERNAL_ERROR -> HttpStatus.INTERNAL_SERVER_ERROR;
        };
        // Falls back to the code's title when the message is null or blank, and always for
        // non-center errors, so a foreign exception's text is never sent. Example: new
        // AuthorizationCenterException(NOT_FOUND, " ") gives status 404 with both title and
        // message equal to NOT_FOUND's title.
        var message = centerException == null || centerException.getMessage() == null
            || centerException.getMessage().isBlank()
            ? code.getTitle()
            : centerException.getMessage();
        // The suggestion is null for non-center errors and for center errors built with the
        // two-argument constructor.
        var response = new AuthorizationCenterErrorResponse(code, code.getTitle(), message,
            centerException == null ? null : centerException.getSuggestion());
        return ServerResponse.status(status).bodyValue(response);
    }

    /**
     * Follows getCause links to the deepest cause, stopping when a cause is null or is the
     * throwable itself. depth++ < 16 caps the walk at 16 steps, so a longer cycle such as A→B→A
     * ends instead of looping forever; the throwable reached at the cap is returned. A null error
     * returns null.
     */
    private Throwable rootCause(Throwable error) {
        var current = error;
        var depth = 0;
        while (current != null
            && current.getCause() != null
            && current.getCause() != current
            && depth++ < 16) {
            current = current.getCause();
        }
        return current;
    }

    @Override
    public GroupVersion groupVersion() {
        // Parsed from the same constant as TAG, so the routes' group and version and the doc tag
        // stay in step.
        return GroupVersion.parseAPIVersion(GROUP_VERSION);
    }
}
