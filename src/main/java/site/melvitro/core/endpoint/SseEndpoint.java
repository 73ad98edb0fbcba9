/*
 * Streams server-sent events to the console: a heartbeat every 30 seconds merged with version
 * updates taken from the publisher's stream. Each update becomes a "version-update" event carrying
 * the NewVersionVO. The merged stream is returned as a text/event-stream response for as long as
 * the client stays connected.
 */
package site.melvitro.core.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;

import java.time.Duration;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.MediaType;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;

import site.melvitro.core.model.NewVersionVO;
import site.melvitro.core.publisher.VersionUpdatePublisher;

/**
 * SSE 端点 - 提供服务器推送事件能力
 * <p>
 * 用于推送版本更新等实时事件到 Halo 控制台。
 * </p>
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class SseEndpoint implements CustomEndpoint {

    /**
     * Every connection calls getUpdateStream and subscribes to the result.
     */
    private final VersionUpdatePublisher versionUpdatePublisher;

    // ========== SSE 端点 ==========

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Resolves to the group version plus "/SSE", separating these operations from the
        // CorePlugin tag.
        var tag = SSE_TAG;

        return SpringdocRouteBuilder.route()
                .GET("sse/version-updates", this::versionUpdates, builder -> builder
                        .operationId("versionUpdates")
                        .description("SSE 版本更新推送")
                        .tag(tag)
                        .response(responseBuilder()
                                .description("SSE 事件流")))
                .build();
    }

    /**
     * SSE 事件流端点
     * <p>
     * 建立 SSE 连接后，服务器会：
     * 1. 每 30 秒发送一次心跳事件保持连接
     * 2. 当有新版本发布时，推送版本更新事件
     * </p>
     *
     * @param request 服务请求
     * @return SSE 服务响应
     */
    private Mono<ServerResponse> versionUpdates(ServerRequest request) {
        // 心跳事件，每30秒发送一次
        Flux<ServerSentEvent<NewVersionVO>> heartbeat = Flux.interval(Duration.ofSeconds(30))
                .map(seq -> ServerSentEvent.<NewVersionVO>builder()
                        .event("heartbeat")
                        .id(String.valueOf(seq))
                        .comment("keep-alive")
                        .build());

        // 版本更新事件
        Flux<ServerSentEvent<NewVersionVO>> versionEvents = versionUpdatePublisher.getUpdateStream()
                .map(versionVO -> ServerSentEvent.<NewVersionVO>builder()
                        .event("version-update")
                        .id(String.valueOf(System.currentTimeMillis()))
                        .data(versionVO)
                        .build());

        // 合并事件流
        Flux<ServerSentEvent<NewVersionVO>> eventStream = Flux.merge(heartbeat, versionEvents)
                .doOnCancel(() -> {})
                .doOnError(e -> log.error("SSE 连接异常", e));

        // Heartbeat ids are the interval counter 0, 1, 2 and so on, while update ids are the
        // current epoch milliseconds. Because the interval never completes, the merged stream ends
        // only on cancellation or error. Cancellation does nothing extra, and errors are logged.
        return ServerResponse.ok()
                .contentType(MediaType.TEXT_EVENT_STREAM)
                .body(eventStream, ServerSentEvent.class);
    }

    // ========== Group Version ==========

    public static final String SSE_GROUP_VERSION = "console.core.melvitro.site/v1alpha1";
    public static final String SSE_TAG = SSE_GROUP_VERSION + "/SSE";

    @Override
    public GroupVersion groupVersion() {
        // Same group version as CoreConsoleEndPoint; only the tag differs.
        return GroupVersion.parseAPIVersion(SSE_GROUP_VERSION);
    }
}
