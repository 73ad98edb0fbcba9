/*
 * Extension point a payment plugin implements; each operation answers reactively, and
 * PaymentAutoProvider delegates to one enabled implementation or to a remote provider.
 */
package site.melvitro.core.payment.extension;

import java.util.List;

import org.pf4j.ExtensionPoint;
import org.springframework.web.reactive.function.server.ServerRequest;

import reactor.core.publisher.Mono;

import site.melvitro.core.payment.model.PaymentChannelOption;
import site.melvitro.core.payment.model.PaymentRequest;
import site.melvitro.core.payment.model.PaymentResult;

public interface PaymentProvider extends ExtensionPoint {

    Mono<PaymentResult> initiatePayment(PaymentRequest paymentRequest);

    Mono<PaymentResult> queryPaymentByPaymentId(PaymentRequest paymentRequest);

    Mono<PaymentResult> queryPaymentByOrderIdAndPlatform(PaymentRequest paymentRequest);

    Mono<PaymentResult> closePayment(PaymentRequest paymentRequest);

    /**
     * Receives a platform's asynchronous callback as the raw server request and emits a string.
     */
    Mono<String> asyncCallback(ServerRequest request);

    Mono<List<PaymentChannelOption>> supportedPaymentChannels(PaymentRequest paymentRequest);
}
