/*
 * Forwards payment operations to a remote payment service over HTTP and turns its replies into
 * PaymentResult or channel-list values. The four payment methods (initiate, two queries, close) go
 * through executeRemotePaymentCall. That method first validates the request and the injected
 * RemoteConfig, then POSTs the request as JSON to a fixed endpoint. The reply is passed through
 * normalizeResult, so callers always get a filled-in result and never an error signal. The channel
 * listing uses its own pipeline and reports failures as PaymentException errors instead. Every
 * call builds its client from the shared WEB_CLIENT plus the current config's base URL and token.
 */
package site.melvitro.core.payment.provider;

import cn.hutool.core.util.StrUtil;

import io.netty.channel.ChannelOption;

import java.time.Duration;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;
import org.springframework.web.reactive.function.server.ServerRequest;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;

import site.melvitro.core.payment.enums.PaymentChannel;
import site.melvitro.core.payment.enums.PaymentStatus;
import site.melvitro.core.payment.enums.PaymentType;
import site.melvitro.core.payment.exception.PaymentException;
import site.melvitro.core.payment.extension.PaymentProvider;
import site.melvitro.core.payment.model.PaymentChannelOption;
import site.melvitro.core.payment.model.PaymentRequest;
import site.melvitro.core.payment.model.PaymentResult;
import site.melvitro.core.payment.model.RemoteConfig;

/**
 * 远程支付提供者
 * 实现了 PaymentProvider 接口，负责与远程支付服务进行交互
 * 支持支付初始化、查询、关闭和获取支付渠道等功能
 *
 */
@Slf4j
@RequiredArgsConstructor
public class RemotePaymentProvider implements PaymentProvider {

    // WebClient 配置常量
    private static final Duration RESPONSE_TIMEOUT = Duration.ofSeconds(10);
    /**
     * The connect timeout covers opening the connection, and RESPONSE_TIMEOUT covers the wait for
     * a reply once connected. A call therefore fails after at most 5000 ms connecting or 10
     * seconds waiting, and that failure then flows into the error handling below.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 5000;

    /**
     * This base client holds only the connector, the timeouts and the default headers.
     * buildWebClient derives a per-call client from it, so the base URL and token always come from
     * the config as it is at call time.
     */
    private final WebClient WEB_CLIENT = createWebClient();

    private static WebClient createWebClient() {
        HttpClient httpClient = HttpClient.create()
                .responseTimeout(RESPONSE_TIMEOUT)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, CONNECT_TIMEOUT_MILLIS);

        // These default headers turn off caching and declare a JSON body, so every POST below
        // sends its PaymentRequest as JSON without any per-call header setup.
        return WebClient.builder()
                .clientConnector(new ReactorClientHttpConnector(httpClient))
                .defaultHeader(HttpHeaders.CACHE_CONTROL, CacheControl.noCache().getHeaderValue())
                .defaultHeader(HttpHeaders.PRAGMA, "no-cache")
                .defaultHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
                .build();
    }

    /**
     * Injected through the Lombok-generated constructor and read again on every call, so baseUrl
     * and token are checked and applied per request rather than once at startup.
     */
    private final RemoteConfig config;

    /**
     * 初始化支付请求
     * 将支付请求发送到远程支付服务进行处理
     * @param request 支付请求对象，包含支付详情
     * @return 支付结果的Mono包装，包含支付状态等信息
     */
    @Override
    public Mono<PaymentResult> initiatePayment(PaymentRequest request) {
        return executeRemotePaymentCall(
            request,
            "/apis/platform.payment.melvitro.site/v1alpha1/initiatePayment",
            "支付请求"
        );
    }

    /**
     * 查询支付请求
     * 通过paymentId查询远程支付服务中的支付状态
     * @param request 包含paymentId的支付请求对象
     * @return 查询到的支付结果的Mono包装，包含最新的支付状态
     */
    @Override
    public Mono<PaymentResult> queryPaymentByPaymentId(PaymentRequest request) {
        // Both query methods pass the same operation name "支付查询", so their log lines and error
        // messages differ only in the endpoint shown by the debug log.
        return executeRemotePaymentCall(
            request,
            "/apis/platform.payment.melvitro.site/v1alpha1/queryPaymentByPaymentId",
            "支付查询"
        );
    }

    /**
     * 通过订单ID和平台查询支付请求
     * @param request 包含订单ID和平台的支付请求对象
     * @return 查询到的支付结果的Mono包装
     */
    @Override
    public Mono<PaymentResult> queryPaymentByOrderIdAndPlatform(PaymentRequest request) {
        return executeRemotePaymentCall(
            request,
            "/apis/platform.payment.melvitro.site/v1alpha1/queryPaymentByOrderId",
            "支付查询"
        );
    }

    /**
     * 关闭支付请求
     * 请求关闭远程支付服务中的支付订单
     * @param request 需要关闭的支付请求对象
     * @return 关闭后的支付结果的Mono包装，包含关闭状态
     */
    @Override
    public Mono<PaymentResult> closePayment(PaymentRequest request) {
        return executeRemotePaymentCall(
            request,
            "/apis/platform.payment.melvitro.site/v1alpha1/closePayment",
            "支付关闭"
        );
    }

    /**
     * 异步回调处理
     * 当前实现为空，表示不处理异步回调
     * @param request 服务器请求对象
     * @return 空的Mono包装
     */
    @Override
    public Mono<String> asyncCallback(ServerRequest request) {
        // Returns an empty Mono, so a subscriber gets completion with no value and no callback
        // reply body from this provider.
        return Mono.empty();
    }

    /**
     * 获取远程服务当前支持的支付渠道列表
     * 空参场景统一补空请求，避免服务端直接处理 null body。
     *
     * @param request 查询条件（可为空）
     * @return 远程支持的支付渠道列表
     */
    @Override
    public Mono<List<PaymentChannelOption>> supportedPaymentChannels(PaymentRequest request) {
        try {
            // Validation runs eagerly inside the try block, so a missing config becomes an error
            // Mono instead of an exception thrown straight at the caller.
            validateRemoteConfig(config);

            // A null request is replaced with an empty PaymentRequest, so the server always
            // receives a JSON object and never an empty body.
            return Mono.just(request == null ? new PaymentRequest() : request)
                    // paymentType 缺失时按 paymentChannel 补齐
                    .map(this::normalizeSupportedPaymentChannelsRequest)
                    .flatMap(paymentRequest -> buildWebClient(config)
                            .post()
                            .uri("/apis/platform.payment.melvitro.site/v1alpha1/supportedPaymentChannels")
                            .bodyValue(paymentRequest)
                            .retrieve()
                            .bodyToFlux(PaymentChannelOption.class)
                            .collectList())
                    .doOnSuccess(options -> log.info("远程获取支付渠道成功: count={}",
                            options == null ? 0 : options.size()))
                    .doOnError(error -> log.error("远程获取支付渠道失败: error={}", error.getMessage(), error))
                    .onErrorMap(this::handleSupportedPaymentChannelsError);
        } catch (Exception e) {
            log.error("远程获取支付渠道参数验证失败: {}", e.getMessage(), e);
            // Unlike the payment operations, this method signals failure as an error Mono carrying
            // a PaymentException, so callers must handle onError.
            return Mono.error(handleSupportedPaymentChannelsError(e));
        }
    }

    /**
     * 统一处理远程支付调用（initiate/query/close 同构逻辑）
     */
    private Mono<PaymentResult> executeRemotePaymentCall(PaymentRequest request, String endpoint, String operationName) {
        try {
            // Validation may set paymentType on the caller's own request object, and the body sent
            // below includes that change.
            validatePaymentRequest(request);
            validateRemoteConfig(config);

            // request is known to be non-null here, because validatePaymentRequest would have
            // thrown otherwise.
            log.debug("开始执行远程{}: endpoint={}, paymentId={}",
                     operationName, endpoint, request.getPaymentId());

            // 使用Spring WebClient调用远程支付服务
            return buildWebClient(config)
                    .post()
                    .uri(endpoint)
                    .bodyValue(request)
                    .retrieve()
                    .bodyToMono(PaymentResult.class)
                    .map(result -> normalizeResult(operationName, request, result))
                    .switchIfEmpty(Mono.fromSupplier(() -> normalizeResult(operationName, request, null)))
                    .doOnSuccess(result -> log.info("远程{}成功: paymentId={}, status={}",
                            operationName,
                            request.getPaymentId(),
                            result == null ? null : result.getStatus()))
                    .doOnError(error -> log.error("远程{}失败: paymentId={}, error={}",
                            operationName,
                            request.getPaymentId(),
                            error.getMessage(),
                            error))
                    .onErrorResume(error -> handleError(error)
                            .map(result -> normalizeResult(operationName, request, result)));
        } catch (Exception e) {
            log.error("远程{}参数验证失败: {}", operationName, e.getMessage(), e);
            // Failures thrown synchronously come back as an ordinary result with status UNKNOWN
            // and code 500. For example, a blank baseUrl on initiatePayment yields the message
            // "支付请求失败: 远程支付API地址不能为空".
            return Mono.just(normalizeResult(operationName, request, createErrorResult(operationName, e)));
        }
    }

    /**
     * 验证支付请求参数
     * 确保请求不为空，并且必要的参数字段存在
     * @param request 待验证的请求对象
     * @throws IllegalArgumentException 当请求为空时抛出
     * @throws PaymentException 当缺少必要参数时抛出
     */
    private void validatePaymentRequest(PaymentRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("支付请求不能为空");
        }
        // At least one identifier must be present. A request with only an orderId passes, while
        // one with both blank is rejected.
        if (StrUtil.isBlank(request.getPaymentId())
                && StrUtil.isBlank(request.getOrderId())) {
            throw new PaymentException("支付ID和订单ID不能同时为空");
        }

        // 未传 paymentType 时基于 paymentChannel 补齐
        PaymentType paymentType = request.getPaymentType();
        PaymentChannel paymentChannel = request.getPaymentChannel();
        // paymentType is derived only when it is null or unknown and the channel is known. A known
        // paymentType that is already set is never overwritten.
        if ((paymentType == null || paymentType.isUnknown())
                && paymentChannel != null
                && !paymentChannel.isUnknown()) {
            request.setPaymentType(PaymentChannel.getPaymentType(paymentChannel));
        }
    }

    /**
     * 验证远程配置参数
     * 确保远程配置不为空，并且必要的配置项存在
     * @param config 远程配置对象
     * @throws IllegalArgumentException 当配置为空时抛出
     */
    private void validateRemoteConfig(RemoteConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("远程配置不能为空");
        }
        
        // Only baseUrl is required. The token is optional and is applied, if present, in
        // buildWebClient.
        if (StrUtil.isBlank(config.getBaseUrl())) {
            throw new IllegalArgumentException("远程支付API地址不能为空");
        }
    }

    /**
     * 创建WebClient实例
     * 根据远程配置动态构建WebClient
     * @param config 远程配置对象
     * @return 构建好的WebClient实例
     */
    private WebClient buildWebClient(RemoteConfig config) {
        // mutate() starts a builder from the shared client's settings, so the timeouts and default
        // headers carry over while the base URL is set for this call only.
        WebClient.Builder builder = WEB_CLIENT.mutate()
                .baseUrl(config.getBaseUrl());
        
        // 如果配置了token，添加Authorization头
        if (StrUtil.isNotBlank(config.getToken())) {
            // The Authorization header is added only for a non-blank token; otherwise the request
            // is sent without one.
            builder.defaultHeader(HttpHeaders.AUTHORIZATION, "Bearer " + config.getToken());
        }
        
        return builder.build();
    }

    /**
     * Applies the same paymentType derivation as validatePaymentRequest but with no identifier
     * check, so an empty request passes through unchanged.
     */
    private PaymentRequest normalizeSupportedPaymentChannelsRequest(PaymentRequest request) {
        PaymentRequest normalizedRequest = request == null ? new PaymentRequest() : request;

        PaymentType paymentType = normalizedRequest.getPaymentType();
        PaymentChannel paymentChannel = normalizedRequest.getPaymentChannel();
        if ((paymentType == null || paymentType.isUnknown())
                && paymentChannel != null
                && !paymentChannel.isUnknown()) {
            normalizedRequest.setPaymentType(PaymentChannel.getPaymentType(paymentChannel));
        }

        return normalizedRequest;
    }

    private Throwable handleSupportedPaymentChannelsError(Throwable error) {
        // HTTP error replies keep their status code and body in the message. For example, a 503
        // with body "busy" becomes "远程支付渠道服务错误: 503 - busy".
        if (error instanceof WebClientResponseException webClientResponseException) {
            return new PaymentException(String.format(
                    "远程支付渠道服务错误: %d - %s",
                    webClientResponseException.getStatusCode().value(),
                    webClientResponseException.getResponseBodyAsString()
            ));
        }

        // Any other failure, such as a timeout or refused connection, is reported by its exception
        // message alone.
        return new PaymentException("远程支付渠道服务不可用: " + error.getMessage());
    }

    /**
     * 处理远程调用错误
     * 根据不同类型的错误构造相应的支付结果对象
     * @param error 发生的错误
     * @return 包含错误信息的支付结果的Mono包装
     */
    private Mono<PaymentResult> handleError(Throwable error) {
        PaymentResult result = new PaymentResult();
        // 默认设置为UNKNOWN状态，表示未知状态
        result.setStatus(PaymentStatus.UNKNOWN);
        
        // An HTTP error reply keeps its status and body in the message. For example, a remote 404
        // with body "x" gives "远程支付服务错误: 404 - x".
        if (error instanceof WebClientResponseException ex) {
            // 构造包含详细错误信息的错误消息
            result.setMessage(String.format("远程支付服务错误: %d - %s", 
                    ex.getStatusCode().value(), ex.getResponseBodyAsString()));
        } else {
            result.setMessage("远程支付服务不可用: " + error.getMessage());
        }
        
        // The response code is always 500 here whatever the remote status was, so a remote 404
        // shows up only in the message text.
        result.setResponse(new PaymentResult.Response(500, result.getMessage()));
        return Mono.just(result);
    }

    /**
     * Builds the same shape as handleError, but is used for synchronous validation failures and
     * for empty remote replies, with the operation name as a prefix.
     */
    private PaymentResult createErrorResult(String operationName, Throwable error) {
        PaymentResult result = new PaymentResult();
        result.setStatus(PaymentStatus.UNKNOWN);
        result.setMessage(operationName + "失败: " + error.getMessage());
        result.setResponse(new PaymentResult.Response(500, result.getMessage()));
        return result;
    }

    /**
     * Fills in missing fields instead of replacing the result. For example, a reply with null
     * paymentId, status and response on a query for paymentId "p1" ends up with paymentId "p1",
     * status UNKNOWN and Response(200, "支付查询已执行").
     */
    private PaymentResult normalizeResult(String operationName, PaymentRequest request, PaymentResult result) {
        // An empty body from the remote service counts as a failure, giving status UNKNOWN and
        // code 500 rather than a null passed on to callers.
        if (result == null) {
            return createErrorResult(operationName, new IllegalStateException("远程支付服务返回空结果"));
        }

        // Ids are copied from the request only when the remote left them null. A blank but
        // non-null id from the remote is kept as it is.
        if (result.getPaymentId() == null && request != null) {
            result.setPaymentId(request.getPaymentId());
        }
        if (result.getOrderId() == null && request != null) {
            result.setOrderId(request.getOrderId());
        }
        if (result.getStatus() == null) {
            result.setStatus(PaymentStatus.UNKNOWN);
        }
        if (result.getResponse() == null) {
            // A response is added only when one is missing. Error results from handleError already
            // carry code 500, so this 200 default applies only to remote replies that omit it.
            result.setResponse(new PaymentResult.Response(200, operationName + "已执行"));
        }

        return result;
    }
}
