/*
 * J7 through the started host: the channel list route and the PaymentAutoProvider calls go to the
 * payment stand-in when remote payment is set (it answers unpaid and the channels of the
 * requested type), and to the enabled local PaymentProvider otherwise; no provider gives a
 * PaymentException, an unknown type or channel an empty list. Also issue 9 items 1 (a provider's PaymentException passes through unchanged) and 2
 * (no payment group falls back to the local extensions, for payments too); an empty remote reply
 * is an UNKNOWN result.
 */
package site.melvitro.core.payment.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.web.reactive.function.server.ServerRequest;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.Unstructured;

import site.melvitro.core.payment.enums.PaymentChannel;
import site.melvitro.core.payment.enums.PaymentStatus;
import site.melvitro.core.payment.exception.PaymentException;
import site.melvitro.core.payment.extension.PaymentProvider;
import site.melvitro.core.payment.model.PaymentChannelOption;
import site.melvitro.core.payment.model.PaymentRequest;
import site.melvitro.core.payment.model.PaymentResult;
import site.melvitro.core.setting.CorePluginSetting;

import stubs.host.HaloHost;
import stubs.host.HostOptions;
import stubs.host.HostStack;
import stubs.remote.CenterStandIn;
import stubs.remote.PaymentStandIn;

class PaymentJobHostTest {

    /**
     * The console route that lists payment channels. Its query may filter by paymentType or
     * paymentChannel.
     */
    static final String CHANNELS = "/apis/console.core.melvitro.site/v1alpha1/supportedPaymentChannels";

    static CenterStandIn center;
    static PaymentStandIn payment;
    static HaloHost host;
    /** The extensions the host reports as enabled; tests add or remove the local provider. */
    static final List<Object> extensions = new ArrayList<>();
    /**
     * The payment group as seeded at start, restored before every test.
     */
    static String seededPayment;
    /**
     * The provider under test, taken from the host's context once and shared by all tests.
     */
    static PaymentAutoProvider payments;

    @BeforeAll
    static void start() {
        center = CenterStandIn.start(0);
        // The same token is given to the payment server and to the host, so the host's calls are
        // accepted.
        payment = PaymentStandIn.start(0, HostStack.PAYMENT_TOKEN);
        host = HaloHost.start(HostOptions.builder().port(0).centerUrl(center.baseUrl())
            .paymentUrl(payment.baseUrl()).paymentToken(HostStack.PAYMENT_TOKEN).extensions(extensions).build());
        // Captured before any test rewrites the group.
        seededPayment = configMap().getData().get("payment");
        payments = host.pluginContext().getBean(PaymentAutoProvider.class);
    }

    @AfterAll
    static void stop() {
        host.stop();
        payment.stop();
        center.stop();
    }

    @BeforeEach
    void reset() {
        // Clearing the extensions and restoring the group makes each test independent of the ones
        // that ran before it.
        extensions.clear();
        setPaymentGroup(seededPayment);
    }

    @Test
    void remotePlatformAnswersChannelsAndUnpaid() throws Exception {
        // With no filter the total is 3, and items begins with an entry whose value is empty,
        // ahead of the channels.
        JsonNode page = Unstructured.OBJECT_MAPPER.readTree(host.call("GET", CHANNELS, null).body());
        assertEquals(3, page.get("total").asInt());
        assertEquals("", page.get("items").get(0).get("value").asText());
        assertEquals("FAST_INSTANT_TRADE_PAY", page.get("items").get(1).get("value").asText());
        // Filtered to WECHATPAY the total is 1, while items still holds two entries: the
        // empty-value entry, then WECHATPAY_NATIVE. The total does not count that leading entry.
        page = Unstructured.OBJECT_MAPPER.readTree(host.call("GET", CHANNELS + "?paymentType=WECHATPAY", null).body());
        assertEquals(1, page.get("total").asInt());
        assertEquals("WECHATPAY_NATIVE", page.get("items").get(1).get("value").asText());

        // Initiate and both queries answer UNPAID from the remote platform, and closing reports
        // FAILED.
        PaymentRequest request = request("pay-host-1", "order-host-1");
        assertEquals(PaymentStatus.UNPAID, payments.initiatePayment(request).block().getStatus());
        assertEquals(PaymentStatus.UNPAID, payments.queryPaymentByPaymentId(request("pay-host-1", null)).block().getStatus());
        assertEquals(PaymentStatus.UNPAID,
            payments.queryPaymentByOrderIdAndPlatform(request(null, "order-host-1")).block().getStatus());
        assertEquals(PaymentStatus.FAILED, payments.closePayment(request("pay-host-1", null)).block().getStatus());
    }

    @Test
    void unknownTypeOrChannelGivesEmptyList() throws Exception {
        // Either unknown filter gives total 0, yet items keeps its single leading entry, so size
        // is 1.
        for (String query : List.of("?paymentType=NOPE", "?paymentChannel=NOPE")) {
            JsonNode page = Unstructured.OBJECT_MAPPER.readTree(host.call("GET", CHANNELS + query, null).body());
            assertEquals(0, page.get("total").asInt());
            assertEquals(1, page.get("items").size());
        }
    }

    @Test
    void localExtensionServesWhenRemoteIsOff() {
        // A local provider offering one channel with value LOCAL is added before remote payment is
        // switched off.
        extensions.add(new LocalProvider(request -> Mono.just(List.of(new PaymentChannelOption("本地", "LOCAL")))));
        // Turning remote payment off sends selection to the enabled local extensions.
        setPaymentGroup("{\"remotePayEnable\": false}");

        assertEquals("LOCAL", payments.supportedPaymentChannels(new PaymentRequest()).block().get(0).getValue());
        PaymentResult result = payments.initiatePayment(request("pay-local-1", "order-local-1")).block();
        assertEquals(PaymentStatus.UNPAID, result.getStatus());
        // The message "local" is set only by LocalProvider, so it shows which provider answered.
        assertEquals("local", result.getMessage());
    }

    @Test
    void noEnabledProviderIsAPaymentException() {
        // The extensions were cleared in reset(), so with remote payment off no provider is
        // available.
        setPaymentGroup("{\"remotePayEnable\": false}");

        // The channel call fails with PaymentException, while initiatePayment instead returns a
        // result carrying the same selection-failure message.
        PaymentException error = assertThrows(PaymentException.class,
            () -> payments.supportedPaymentChannels(new PaymentRequest()).block());
        assertEquals("支付服务提供器选择失败: 未找到可用的支付服务", error.getMessage());
        assertEquals("支付服务提供器选择失败: 未找到可用的支付服务",
            payments.initiatePayment(request("pay-none-1", null)).block().getMessage());
    }

    /** Issue 9 item 1: the provider's own PaymentException reaches the caller unchanged. */
    @Test
    void providerPaymentExceptionPassesThrough() {
        // The provider fails with its own PaymentException. Its message must arrive as is, not
        // replaced by the selection-failure message.
        extensions.add(new LocalProvider(request -> Mono.error(new PaymentException("本地渠道不可用"))));
        setPaymentGroup("{\"remotePayEnable\": false}");

        PaymentException error = assertThrows(PaymentException.class,
            () -> payments.supportedPaymentChannels(new PaymentRequest()).block());
        assertEquals("本地渠道不可用", error.getMessage());
    }

    /** Issue 9 item 2: a ConfigMap without the payment group falls back to the local extensions. */
    @Test
    void missingPaymentGroupFallsBackToLocalExtensions() {
        extensions.add(new LocalProvider(request -> Mono.just(List.of(new PaymentChannelOption("本地", "LOCAL")))));
        // null removes the "payment" key entirely, which is a different case from a group with
        // remotePayEnable false.
        setPaymentGroup(null);

        assertEquals("LOCAL", payments.supportedPaymentChannels(new PaymentRequest()).block().get(0).getValue());
        assertEquals("local", payments.initiatePayment(request("pay-nogroup-1", "order-nogroup-1")).block().getMessage());
    }

    /** A remote reply with an empty body is an UNKNOWN result with code 500. */
    @Test
    void emptyRemoteReplyIsAnUnknownResult() throws Exception {
        // A local server on a free port that answers every path with status 200. A length of -1 in
        // sendResponseHeaders means no body is sent.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        try {
            // Remote payment is pointed at the empty server, with the usual token.
            setPaymentGroup("{\"remotePayEnable\": true, \"payApiUrl\": \"http://127.0.0.1:"
                + empty.getAddress().getPort() + "\", \"payApiToken\": \"" + HostStack.PAYMENT_TOKEN + "\"}");
            PaymentResult result = payments.initiatePayment(request("pay-empty-1", "order-empty-1")).block();
            // The empty reply becomes a result with status UNKNOWN and response code 500 rather
            // than an error.
            assertEquals(PaymentStatus.UNKNOWN, result.getStatus());
            assertEquals(500, result.getResponse().getCode());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            empty.stop(0);
        }
    }

    /**
     * Null ids are set as null, so each query sends only the id it is meant to look up. The
     * channel is always FAST_INSTANT_TRADE_PAY.
     */
    static PaymentRequest request(String paymentId, String orderId) {
        PaymentRequest request = new PaymentRequest();
        request.setPaymentId(paymentId);
        request.setOrderId(orderId);
        request.setPaymentChannel(PaymentChannel.FAST_INSTANT_TRADE_PAY);
        return request;
    }

    /**
     * Fetches the plugin's ConfigMap fresh on every call.
     */
    static ConfigMap configMap() {
        return host.client().fetch(ConfigMap.class, CorePluginSetting.CONFIG_MAP_NAME).block();
    }

    /** Sets the payment group (null removes it); the provider selection rereads the ConfigMap. */
    static void setPaymentGroup(String json) {
        // Rereads the ConfigMap, edits its "payment" entry and writes it back.
        ConfigMap configMap = configMap();
        if (json == null) {
            configMap.getData().remove("payment");
        } else {
            configMap.getData().put("payment", json);
        }
        host.client().update(configMap).block();
    }

    /** Stand-in for a payment plug-in's extension: payments stay unpaid; channels as given. */
    record LocalProvider(Function<PaymentRequest, Mono<List<PaymentChannelOption>>> channels)
        implements PaymentProvider {

        @Override
        public Mono<PaymentResult> initiatePayment(PaymentRequest paymentRequest) {
            // Every payment call ignores its request and answers with a fresh UNPAID result whose
            // message is "local".
            return unpaid(paymentRequest);
        }

        @Override
        public Mono<PaymentResult> queryPaymentByPaymentId(PaymentRequest paymentRequest) {
            return unpaid(paymentRequest);
        }

        @Override
        public Mono<PaymentResult> queryPaymentByOrderIdAndPlatform(PaymentRequest paymentRequest) {
            return unpaid(paymentRequest);
        }

        @Override
        public Mono<PaymentResult> closePayment(PaymentRequest paymentRequest) {
            return unpaid(paymentRequest);
        }

        @Override
        public Mono<String> asyncCallback(ServerRequest request) {
            // Callbacks are never produced; an empty Mono is returned.
            return Mono.empty();
        }

        @Override
        public Mono<List<PaymentChannelOption>> supportedPaymentChannels(PaymentRequest paymentRequest) {
            // Channels come from the function given at construction, so a test can return a list
            // or an error.
            return channels.apply(paymentRequest);
        }

        /**
         * Builds a new result on each call, so no state is shared between calls.
         */
        private static Mono<PaymentResult> unpaid(PaymentRequest paymentRequest) {
            PaymentResult result = new PaymentResult();
            result.setStatus(PaymentStatus.UNPAID);
            result.setMessage("local");
            return Mono.just(result);
        }
    }
}
