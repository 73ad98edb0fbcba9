/*
 * Routes payment operations to one PaymentProvider chosen on each call from the core plugin's
 * cached PaymentCoreSetting. When remote payment is enabled it builds a RemotePaymentProvider from
 * the configured API URL and token; otherwise it uses the first enabled PaymentProvider extension.
 * The four delegating operations validate the request, may infer the payment type from the
 * channel, call the provider and normalize the result. They turn exceptions into PaymentResult
 * values with UNKNOWN status, while supportedPaymentChannels reports failures as PaymentException
 * errors.
 */
package site.melvitro.core.payment.provider;

import cn.hutool.core.util.StrUtil;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import reactor.core.publisher.Mono;

import run.halo.app.plugin.extensionpoint.ExtensionGetter;

import site.melvitro.core.cache.PluginCacheManager;
import site.melvitro.core.payment.enums.PaymentChannel;
import site.melvitro.core.payment.enums.PaymentStatus;
import site.melvitro.core.payment.enums.PaymentType;
import site.melvitro.core.payment.exception.PaymentException;
import site.melvitro.core.payment.extension.PaymentProvider;
import site.melvitro.core.payment.model.PaymentChannelOption;
import site.melvitro.core.payment.model.PaymentRequest;
import site.melvitro.core.payment.model.PaymentResult;
import site.melvitro.core.payment.model.RemoteConfig;
import site.melvitro.core.setting.PaymentCoreSetting;

@Slf4j
@AllArgsConstructor
public class PaymentAutoProvider {

    private final ExtensionGetter extensionGetter;
    /**
     * Each provider selection refreshes this cache first, so the setting that is read reflects the
     * current configuration.
     */
    private final PluginCacheManager pluginCacheManager;

    /**
     * then() subscribes to the setting read only after the refresh completes. Every exception
     * raised during selection, including a PaymentException from remote validation, is logged and
     * wrapped in a new PaymentException whose message carries a selection-failure prefix.
     */
    private Mono<PaymentProvider> selectPaymentProvider() {
        log.debug("开始选择支付服务提供器");
        return pluginCacheManager.refreshConfigCacheAsync(
                        "LywqPluginCore",
                        "lywq-plugin-core-config"
                )
                .then(pluginCacheManager.getAsyncConfig(
                        "LywqPluginCore",
                        "lywq-plugin-core-config",
                        PaymentCoreSetting.class
                ))
                .flatMap(this::selectProviderBySetting)
                .switchIfEmpty(Mono.defer(() -> selectProviderBySetting(null)))
                .doOnSuccess(provider ->
                        log.debug("支付服务提供器选择成功: {}", provider.getClass().getSimpleName())
                )
                .doOnError(error ->
                        log.error("支付服务提供器选择失败: {}", error.getMessage(), error)
                )
                .onErrorMap(Exception.class, e -> {
                    log.error("选择支付服务提供器时发生错误: {}", e.getMessage(), e);
                    return new PaymentException("支付服务提供器选择失败: " + e.getMessage());
                });
    }

    /**
     * Remote payment is chosen only when getRemotePayEnable() is exactly Boolean.TRUE; null and
     * false both fall back to the local extensions.
     */
    private Mono<PaymentProvider> selectProviderBySetting(PaymentCoreSetting paymentCoreSetting) {
        if (paymentCoreSetting == null) {
            log.warn("支付设置为空，使用默认支付提供器");
            return selectDefaultProvider();
        }

        if (Boolean.TRUE.equals(paymentCoreSetting.getRemotePayEnable())) {
            return selectRemoteProvider(paymentCoreSetting);
        }

        return selectDefaultProvider();
    }

    /**
     * Validation throws synchronously, so the catch turns a blank URL or token into an error Mono.
     * A new RemotePaymentProvider is built on every selection.
     */
    private Mono<PaymentProvider> selectRemoteProvider(PaymentCoreSetting paymentCoreSetting) {
        try {
            validateRemotePaymentConfig(paymentCoreSetting);

            RemoteConfig remoteConfig = new RemoteConfig(
                    paymentCoreSetting.getPayApiUrl(),
                    paymentCoreSetting.getPayApiToken()
            );

            PaymentProvider provider = new RemotePaymentProvider(remoteConfig);
            log.info("使用远程支付提供器: {}", paymentCoreSetting.getPayApiUrl());
            return Mono.just(provider);

        } catch (PaymentException e) {
            log.error("远程支付配置无效: {}", e.getMessage(), e);
            return Mono.error(e);
        }
    }

    /**
     * Picks the first extension in the order returned. With two payment plugins enabled, for
     * example, only the first one listed ever handles requests. An empty list fails with
     * PaymentException.
     */
    private Mono<PaymentProvider> selectDefaultProvider() {
        return extensionGetter.getEnabledExtensions(PaymentProvider.class)
                .collectList()
                .flatMap(providers -> {
                    if (providers.isEmpty()) {
                        log.error("未找到可用的支付服务");
                        return Mono.error(new PaymentException("未找到可用的支付服务"));
                    }

                    PaymentProvider provider = providers.getFirst();
                    log.info("使用默认支付提供器: {}", provider.getClass().getSimpleName());
                    return Mono.just(provider);
                });
    }

    /**
     * Hutool treats null, empty and whitespace-only strings as blank; the URL is checked first, so
     * a setting missing both reports the URL.
     */
    private void validateRemotePaymentConfig(PaymentCoreSetting paymentCoreSetting) {
        if (StrUtil.isBlank(paymentCoreSetting.getPayApiUrl())) {
            throw new PaymentException("远程支付API地址不能为空");
        }

        if (StrUtil.isBlank(paymentCoreSetting.getPayApiToken())) {
            throw new PaymentException("远程支付API令牌不能为空");
        }
    }

    /**
     * Lets the four delegating operations share one pipeline by passing a method reference such as
     * PaymentProvider::initiatePayment.
     */
    @FunctionalInterface
    private interface PaymentOperation {
        Mono<PaymentResult> execute(PaymentProvider provider, PaymentRequest request);
    }

    public Mono<PaymentResult> initiatePayment(PaymentRequest request) {
        return executePaymentOperation(request, "支付处理", PaymentProvider::initiatePayment);
    }

    public Mono<PaymentResult> queryPaymentByPaymentId(PaymentRequest request) {
        return executePaymentOperation(request, "支付查询", PaymentProvider::queryPaymentByPaymentId);
    }

    /**
     * Both query operations use the same operation name, so their logs and result messages differ
     * only by paymentId.
     */
    public Mono<PaymentResult> queryPaymentByOrderIdAndPlatform(PaymentRequest request) {
        return executePaymentOperation(request, "支付查询", PaymentProvider::queryPaymentByOrderIdAndPlatform);
    }

    public Mono<PaymentResult> closePayment(PaymentRequest request) {
        return executePaymentOperation(request, "支付关闭", PaymentProvider::closePayment);
    }

    /**
     * Unlike the delegating operations, failures here are emitted as errors rather than as
     * results, and no payment or order ID is required.
     */
    public Mono<List<PaymentChannelOption>> supportedPaymentChannels(PaymentRequest request) {
        try {
            log.debug("开始执行支付渠道查询操作");

            // Substituting an empty request means the provider always receives a non-null request.
            PaymentRequest normalizedRequest = request == null ? new PaymentRequest() : request;
            validateSupportedPaymentChannelsRequest(normalizedRequest);

            return selectPaymentProvider()
                    .flatMap(provider -> provider.supportedPaymentChannels(normalizedRequest))
                    .doOnSuccess(options ->
                            log.info("支付渠道查询操作成功: count={}",
                                    options == null ? 0 : options.size())
                    )
                    .doOnError(error ->
                            log.error("支付渠道查询操作失败: error={}",
                                    error.getMessage(),
                                    error)
                    )
                    .onErrorMap(ex -> ex instanceof Exception && !(ex instanceof PaymentException), ex ->
                            new PaymentException("支付渠道查询失败: " + ex.getMessage())
                    );

        } catch (PaymentException e) {
            // These catches cover only synchronous failures from validation; errors raised later
            // in the chain are handled by the reactive operators.
            log.error("支付渠道查询操作参数验证失败: {}", e.getMessage(), e);
            return Mono.error(e);
        } catch (Exception e) {
            log.error("支付渠道查询操作时发生未知错误: {}", e.getMessage(), e);
            return Mono.error(new PaymentException("支付渠道查询失败: " + e.getMessage()));
        }
    }

    /**
     * Fills in the payment type from the channel when the type is null or unknown and the channel
     * is known, mutating the caller's request; a known type is never overwritten.
     */
    private void validateSupportedPaymentChannelsRequest(PaymentRequest request) {
        if (request == null) {
            throw new PaymentException("支付渠道请求不能为空");
        }

        PaymentType paymentType = request.getPaymentType();
        PaymentChannel paymentChannel = request.getPaymentChannel();

        if ((paymentType == null || paymentType.isUnknown())
                && paymentChannel != null
                && !paymentChannel.isUnknown()) {
            request.setPaymentType(PaymentChannel.getPaymentType(paymentChannel));
        }
    }

    /**
     * Shared pipeline for the delegating operations: validate, read the setting, select a
     * provider, run the operation and normalize the result. Exceptions become results. For
     * example, when no extension is enabled, the caller gets UNKNOWN status, code 500 and the
     * selection-failure prefix followed by the original message.
     */
    private Mono<PaymentResult> executePaymentOperation(
            PaymentRequest request,
            String operationName,
            PaymentOperation operation) {

        try {
            validatePaymentRequest(request);

            log.debug("开始执行{}操作: paymentId={}", operationName, request.getPaymentId());

            // A read that completes empty, such as one without a payment group, still selects a
            // provider, which then falls back to the local extensions.
            // PaymentException is resumed before Exception so that its own code is kept.
            return pluginCacheManager.getAsyncConfig(
                            "LywqPluginCore",
                            "lywq-plugin-core-config",
                            PaymentCoreSetting.class
                    )
                    .defaultIfEmpty(new PaymentCoreSetting())
                    .flatMap(paymentCoreSetting ->
                            selectPaymentProvider()
                                    .flatMap(provider ->
                                            operation.execute(provider, request)
                                    )
                                    .map(result ->
                                            normalizeResult(operationName, request, result)
                                    )
                                    .doOnSuccess(result ->
                                            log.info("{}操作成功: paymentId={}, status={}",
                                                    operationName,
                                                    request.getPaymentId(),
                                                    result == null ? null : result.getStatus())
                                    )
                                    .doOnError(error ->
                                            log.error("{}操作失败: paymentId={}, error={}",
                                                    operationName,
                                                    request.getPaymentId(),
                                                    error.getMessage(),
                                                    error)
                                    )
                                    .onErrorResume(PaymentException.class, ex ->
                                            Mono.just(
                                                    normalizeResult(operationName, request, ex.toPaymentResult())
                                            )
                                    )
                                    .onErrorResume(Exception.class, ex ->
                                            Mono.just(createErrorResult(operationName, ex))
                                    )
                    );

        } catch (PaymentException e) {
            // A synchronous validation failure, such as both IDs being blank, yields the same
            // result shape as an error raised in the chain.
            log.error("{}操作参数验证失败: {}", operationName, e.getMessage(), e);
            return Mono.just(
                    normalizeResult(operationName, request, e.toPaymentResult())
            );
        } catch (Exception e) {
            log.error("{}操作时发生未知错误: {}", operationName, e.getMessage(), e);
            return Mono.just(createErrorResult(operationName, e));
        }
    }

    /**
     * At least one of paymentId and orderId must be non-blank; for example, a blank paymentId with
     * orderId "A1" passes. The type is then inferred exactly as for channel queries.
     */
    private void validatePaymentRequest(PaymentRequest request) {
        if (request == null) {
            throw new PaymentException("支付请求不能为空");
        }

        if (StrUtil.isBlank(request.getPaymentId()) && StrUtil.isBlank(request.getOrderId())) {
            throw new PaymentException("支付ID和订单ID不能同时为空");
        }

        PaymentType paymentType = request.getPaymentType();
        PaymentChannel paymentChannel = request.getPaymentChannel();

        if ((paymentType == null || paymentType.isUnknown())
                && paymentChannel != null
                && !paymentChannel.isUnknown()) {
            request.setPaymentType(PaymentChannel.getPaymentType(paymentChannel));
        }
    }

    /**
     * Used for exceptions other than PaymentException. It sets UNKNOWN status, response code 500,
     * and one message, the operation name plus the error text, in both fields. The IDs stay unset.
     */
    private PaymentResult createErrorResult(String operationName, Throwable error) {
        PaymentResult result = new PaymentResult();

        result.setStatus(PaymentStatus.UNKNOWN);

        result.setResponse(new PaymentResult.Response(500, operationName + "失败: " + error.getMessage()));

        result.setMessage(operationName + "失败: " + error.getMessage());
        return result;
    }

    /**
     * Fills only missing values: IDs from the request, status UNKNOWN, and a response with code
     * 200. A provider result with a status but no response therefore gets 200 and the request's
     * paymentId. Exception results already carry a response and keep their code. A null result
     * becomes an error result without IDs.
     */
    private PaymentResult normalizeResult(String operationName, PaymentRequest request, PaymentResult result) {
        if (result == null) {
            return createErrorResult(operationName, new IllegalStateException("支付服务返回空结果"));
        }

        if (result.getPaymentId() == null) {
            result.setPaymentId(request.getPaymentId());
        }

        if (result.getOrderId() == null) {
            result.setOrderId(request.getOrderId());
        }

        if (result.getStatus() == null) {
            result.setStatus(PaymentStatus.UNKNOWN);
        }

        if (result.getResponse() == null) {
            result.setResponse(new PaymentResult.Response(200, operationName + "已执行"));
        }

        return result;
    }
}
