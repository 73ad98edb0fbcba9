/*
 * Stand-in for the remote payment platform, served over HTTPS on loopback under
 * /apis/platform.payment.melvitro.site/v1alpha1/. A billing stand-in that never takes money:
 * payments are recorded and always answer UNPAID; closing one answers it closed (FAILED, as
 * there is no closed status). The channel list comes from payment-data.json and is narrowed to the
 * requested paymentType and paymentChannel, when named. When started with a token, every request
 * needs "Authorization: Bearer <token>".
 */
package stubs.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PaymentStandIn {

    private static final String API = "/apis/platform.payment.melvitro.site/v1alpha1/";

    private final StandInHttp http;
    private final String token;
    private final JsonNode channels;
    /** Recorded payments by payment id. */
    private final Map<String, ObjectNode> payments = new ConcurrentHashMap<>();

    private PaymentStandIn(int port, String token) {
        this.token = token;
        try {
            channels = StandInHttp.JSON.readTree(StandInHttp.resource("payment-data.json")).get("channels");
        } catch (IOException e) {
            throw new IllegalStateException("payment-data.json is not valid JSON", e);
        }
        http = new StandInHttp(port, this::handle);
    }

    /** Starts the stand-in; port 0 picks a free port, a null token means no authentication. */
    public static PaymentStandIn start(int port, String token) {
        return new PaymentStandIn(port, token);
    }

    public String baseUrl() {
        return http.baseUrl();
    }

    public void stop() {
        http.stop();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        if (!exchange.getRequestMethod().equals("POST") || !path.startsWith(API)) {
            StandInHttp.send(exchange, 404, StandInHttp.error("no such route"));
            return;
        }
        if (token != null && !token.equals(StandInHttp.bearer(exchange))) {
            StandInHttp.send(exchange, 401, StandInHttp.error("a valid token is required"));
            return;
        }
        JsonNode request = StandInHttp.body(exchange);
        switch (path.substring(API.length())) {
            case "initiatePayment" -> {
                String paymentId = request.path("paymentId").asText("");
                if (paymentId.isBlank()) {
                    paymentId = "pay-" + UUID.randomUUID().toString().substring(0, 8);
                }
                ObjectNode payment = result(paymentId, request.path("orderId").asText(null),
                        "UNPAID", 200, "payment created, waiting to be paid");
                payments.put(paymentId, payment);
                StandInHttp.send(exchange, 200, payment);
            }
            case "queryPaymentByPaymentId" ->
                    answer(exchange, request, payments.get(request.path("paymentId").asText("")));
            case "queryPaymentByOrderId" -> answer(exchange, request, payments.values().stream()
                    .filter(payment -> !request.path("orderId").asText("").isBlank()
                            && payment.path("orderId").asText("").equals(request.path("orderId").asText()))
                    .findFirst()
                    .orElse(null));
            case "closePayment" -> {
                ObjectNode payment = payments.get(request.path("paymentId").asText(""));
                if (payment != null) {
                    payment.put("status", "FAILED").put("message", "payment closed");
                    payment.putObject("response").put("code", 200).put("message", "payment closed");
                }
                answer(exchange, request, payment);
            }
            case "supportedPaymentChannels" -> StandInHttp.send(exchange, 200, channels(request));
            default -> StandInHttp.send(exchange, 404, StandInHttp.error("no such route"));
        }
    }

    /** The channels of the requested payment type and channel; a field not named matches all. */
    private ArrayNode channels(JsonNode request) {
        String paymentType = request.path("paymentType").asText("");
        String paymentChannel = request.path("paymentChannel").asText("");
        ArrayNode answer = StandInHttp.JSON.createArrayNode();
        for (JsonNode channel : channels) {
            if ((paymentType.isBlank() || paymentType.equals(channel.path("paymentType").asText()))
                    && (paymentChannel.isBlank() || paymentChannel.equals(channel.path("value").asText()))) {
                answer.add(channel);
            }
        }
        return answer;
    }

    /** The recorded payment, or an error result naming the ids asked for. */
    private void answer(HttpExchange exchange, JsonNode request, ObjectNode payment) throws IOException {
        if (payment != null) {
            StandInHttp.send(exchange, 200, payment);
            return;
        }
        ObjectNode unknown = result(request.path("paymentId").asText(null),
                request.path("orderId").asText(null), "UNKNOWN", 404, "payment not found");
        StandInHttp.send(exchange, 200, unknown);
    }

    private static ObjectNode result(String paymentId, String orderId, String status, int code,
            String message) {
        ObjectNode result = StandInHttp.JSON.createObjectNode()
                .put("paymentId", paymentId)
                .put("orderId", orderId)
                .put("status", status)
                .put("message", message);
        result.putObject("response").put("code", code).put("message", message);
        return result;
    }
}
