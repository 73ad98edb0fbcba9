/*
 * Stand-in for the remote authorization center (site.melvitro.auth), served over HTTPS on
 * loopback. It is a catalogue, a sign-in check, a billing service and a licence server at once:
 * manifest, catalogue, categories, products and their packages are real answers from
 * center-data.json; a Bearer token of the form pat_... is accepted as a signed-in user; orders are
 * recorded but always stay unpaid (only test code may set an order's status to SUCCEED through
 * orders()), and a signed-in user sees a product's newest unexpired PENDING order as its
 * pendingOrder; every licence or authorization request is refused.
 */
package stubs.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class CenterStandIn {

    private static final String PUBLIC = "/apis/public.product.melvitro.site/v1alpha1";
    private static final String UC = "/apis/uc.product.melvitro.site/v1alpha1";
    private static final String USER = "/apis/api.console.halo.run/v1alpha1/users/-";

    private final StandInHttp http;
    private final String baseUrl;
    private final JsonNode data;
    private final Map<String, ObjectNode> orders = Collections.synchronizedMap(new LinkedHashMap<>());

    private CenterStandIn(int port) {
        http = new StandInHttp(port, this::handle);
        baseUrl = http.baseUrl();
        try {
            data = StandInHttp.JSON.readTree(
                    StandInHttp.resource("center-data.json").replace("${baseUrl}", baseUrl));
        } catch (IOException e) {
            http.stop();
            throw new IllegalStateException("center-data.json is not valid JSON", e);
        }
    }

    /** Starts the stand-in; port 0 picks a free port. */
    public static CenterStandIn start(int port) {
        return new CenterStandIn(port);
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop();
    }

    /** Live map of recorded orders by id, oldest first; test code may set an order's "status" to "SUCCEED". */
    public Map<String, ObjectNode> orders() {
        return orders;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        if (path.equals(USER)) {
            currentUser(exchange);
        } else if (path.startsWith(PUBLIC + "/")) {
            publicRoute(exchange, method, path.substring(PUBLIC.length()));
        } else if (path.startsWith(UC + "/")) {
            ucRoute(exchange, method, path.substring(UC.length()));
        } else if (path.startsWith("/packages/") && method.equals("GET")) {
            packageFile(exchange, path.substring("/packages/".length()));
        } else if (path.startsWith("/avatars/") && method.equals("GET")) {
            StandInHttp.send(exchange, 200, "image/svg+xml", ("<svg xmlns=\"http://www.w3.org/2000/svg\""
                    + " width=\"32\" height=\"32\"><rect width=\"32\" height=\"32\" fill=\"#888\"/></svg>")
                    .getBytes(StandardCharsets.UTF_8));
        } else {
            StandInHttp.send(exchange, 404, StandInHttp.error("no such route"));
        }
    }

    private void publicRoute(HttpExchange exchange, String method, String route) throws IOException {
        String[] parts = route.substring(1).split("/");
        if (method.equals("GET") && route.equals("/provider-manifest")) {
            StandInHttp.send(exchange, 200, manifest());
        } else if (method.equals("GET") && route.equals("/marketplace/list")) {
            StandInHttp.send(exchange, 200,
                    productPage(StandInHttp.query(exchange), signedInUser(exchange) != null));
        } else if (method.equals("GET") && route.equals("/marketplace/categories")) {
            StandInHttp.send(exchange, 200, data.get("categories"));
        } else if (method.equals("GET") && parts.length == 2 && parts[0].equals("marketplace")) {
            ObjectNode product = product(StandInHttp.decode(parts[1]));
            if (product == null) {
                StandInHttp.send(exchange, 404, StandInHttp.error("product not found"));
            } else {
                StandInHttp.send(exchange, 200, withPendingOrder(product, signedInUser(exchange) != null));
            }
        } else if (!method.equals("POST")) {
            StandInHttp.send(exchange, 404, StandInHttp.error("no such route"));
        } else if (signedInUser(exchange) == null) {
            StandInHttp.send(exchange, 401, StandInHttp.error("a personal access token is required"));
        } else if (route.startsWith("/marketplace/authorizations/")) {
            authorizations(exchange, route.substring("/marketplace/authorizations/".length()));
        } else if (parts.length == 4 && parts[0].equals("marketplace") && parts[1].equals("orders")
                && parts[3].equals("fulfillment-plan")) {
            fulfillmentPlan(exchange, StandInHttp.decode(parts[2]));
        } else if (route.equals("/product-auth-info/check")) {
            // The licence server never finds an authorization.
            StandInHttp.body(exchange);
            StandInHttp.send(exchange, 200, "text/plain", "NoAuthInfo".getBytes(StandardCharsets.UTF_8));
        } else if (route.equals("/product-auth-info/license")) {
            StandInHttp.send(exchange, 403, StandInHttp.error("no licence is issued for this site"));
        } else {
            StandInHttp.send(exchange, 404, StandInHttp.error("no such route"));
        }
    }

    private void ucRoute(HttpExchange exchange, String method, String route) throws IOException {
        String[] parts = route.substring(1).split("/");
        if (signedInUser(exchange) == null) {
            StandInHttp.send(exchange, 401, StandInHttp.error("a personal access token is required"));
        } else if (method.equals("GET") && route.equals("/payment-methods")) {
            StandInHttp.send(exchange, 200, data.get("paymentMethods"));
        } else if (method.equals("POST") && route.equals("/product-info/buy")) {
            buy(exchange, StandInHttp.body(exchange));
        } else if (method.equals("POST") && parts.length == 3 && parts[0].equals("product-order-info")
                && parts[2].equals("sync-payment")) {
            // Billing never confirms a payment: the order is answered as recorded.
            ObjectNode order = orders.get(StandInHttp.decode(parts[1]));
            if (order == null) {
                StandInHttp.send(exchange, 404, StandInHttp.error("order not found"));
            } else {
                StandInHttp.send(exchange, 200, order);
            }
        } else {
            StandInHttp.send(exchange, 404, StandInHttp.error("no such route"));
        }
    }

    private void currentUser(HttpExchange exchange) throws IOException {
        String name = signedInUser(exchange);
        if (name == null) {
            StandInHttp.send(exchange, 401, StandInHttp.error("a personal access token is required"));
            return;
        }
        ObjectNode user = StandInHttp.JSON.createObjectNode();
        user.putObject("metadata").put("name", name);
        user.putObject("spec")
                .put("displayName", "Stand-in user " + name.substring(name.length() - 8))
                .put("avatar", "/avatars/" + name + ".svg");
        ObjectNode response = StandInHttp.JSON.createObjectNode();
        response.set("user", user);
        StandInHttp.send(exchange, 200, response);
    }

    /** The user name derived from a pat_ token, or null when there is no such token. */
    private String signedInUser(HttpExchange exchange) {
        String token = StandInHttp.bearer(exchange);
        if (token == null || !token.startsWith("pat_") || token.length() == 4) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(token.getBytes(StandardCharsets.UTF_8));
            return "user-" + HexFormat.of().formatHex(digest, 0, 4);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private ObjectNode manifest() {
        ObjectNode manifest = StandInHttp.JSON.createObjectNode()
                .put("contractVersion", "provider-manifest-v1")
                .put("providerId", "site.melvitro.auth")
                .put("issuer", "site.melvitro.auth")
                .put("displayName", "示例授权中心")
                .put("apiBaseUrl", baseUrl)
                .put("webBaseUrl", baseUrl);
        manifest.putArray("capabilities")
                .add("license-v1").add("marketplace-v1").add("bundle-v2").add("bundle-v1");
        return manifest;
    }

    private ObjectNode productPage(Map<String, String> query, boolean signedIn) {
        int page = Math.max(intParam(query.get("page"), 1), 1);
        int size = Math.max(intParam(query.get("size"), 12), 1);
        String keyword = query.get("keyword") == null ? null : query.get("keyword").toLowerCase(Locale.ROOT);
        List<JsonNode> matches = new ArrayList<>();
        for (JsonNode product : data.get("products")) {
            if (keyword != null && !(product.path("productKey").asText() + " " + product.path("name").asText()
                    + " " + product.path("description").asText()).toLowerCase(Locale.ROOT).contains(keyword)) {
                continue;
            }
            if (query.get("applicationType") != null
                    && !query.get("applicationType").equals(product.path("applicationType").asText())) {
                continue;
            }
            if (query.get("categoryId") != null
                    && !query.get("categoryId").equals(product.path("category").path("id").asText())) {
                continue;
            }
            if (query.get("priceType") != null
                    && product.path("free").asBoolean() != query.get("priceType").equals("FREE")) {
                continue;
            }
            matches.add(product);
        }
        ObjectNode result = StandInHttp.JSON.createObjectNode()
                .put("page", page)
                .put("size", size)
                .put("total", matches.size());
        ArrayNode items = result.putArray("items");
        matches.stream().skip((long) (page - 1) * size).limit(size)
                .forEach(product -> items.add(withPendingOrder(product.deepCopy(), signedIn)));
        return result;
    }

    private static int intParam(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A copy of the product from the data file, or null. */
    private ObjectNode product(String productKey) {
        for (JsonNode product : data.get("products")) {
            if (product.path("productKey").asText().equals(productKey)) {
                return product.deepCopy();
            }
        }
        return null;
    }

    /** The product with, for a signed-in user, its newest unexpired PENDING order as pendingOrder. */
    private ObjectNode withPendingOrder(ObjectNode product, boolean signedIn) {
        if (!signedIn) {
            return product;
        }
        synchronized (orders) {
            for (ObjectNode order : orders.values()) {
                if (order.path("productKey").asText().equals(product.path("productKey").asText())
                        && order.path("status").asText().equals("PENDING")
                        && Instant.parse(order.path("expireTime").asText()).isAfter(Instant.now())) {
                    product.set("pendingOrder", order.deepCopy());
                }
            }
        }
        return product;
    }

    private void authorizations(HttpExchange exchange, String action) throws IOException {
        JsonNode request = StandInHttp.body(exchange);
        switch (action) {
            case "current-site" -> {
                ObjectNode refused = StandInHttp.JSON.createObjectNode()
                        .put("productKey", request.path("productKey").asText(null))
                        .put("authDomain", request.path("authDomain").asText(null))
                        .put("status", "NOT_OWNED")
                        .put("orderId", request.path("orderId").asText(null));
                refused.putNull("authorizationId");
                refused.putNull("expireTime");
                StandInHttp.send(exchange, 200, refused);
            }
            case "list" -> {
                ObjectNode empty = StandInHttp.JSON.createObjectNode()
                        .put("productKey", request.path("productKey").asText(null));
                empty.putArray("items");
                empty.put("authCountLimit", 0).put("validOrderCount", 0)
                        .put("usedCount", 0).put("remainingCount", 0);
                StandInHttp.send(exchange, 200, empty);
            }
            // domain-change and delete: there is never an authorization to act on.
            default -> StandInHttp.send(exchange, 404, StandInHttp.error("authorization not found"));
        }
    }

    private void buy(HttpExchange exchange, JsonNode request) throws IOException {
        ObjectNode product = product(request.path("productKey").asText());
        if (product == null) {
            StandInHttp.send(exchange, 404, StandInHttp.error("product not found"));
            return;
        }
        if (product.path("free").asBoolean()) {
            StandInHttp.send(exchange, 400, StandInHttp.error("free products need no order"));
            return;
        }
        String strategy = request.path("priceStrategy").asText("");
        String field = strategy.toLowerCase(Locale.ROOT).replace("price", "") + "Price";
        JsonNode price = product.path("priceStrategy").path(field);
        if (!price.isNumber()) {
            StandInHttp.send(exchange, 400,
                    StandInHttp.error("price strategy " + strategy + " is not offered for this product"));
            return;
        }
        String id = "order-" + UUID.randomUUID().toString().substring(0, 8);
        String payUrl = request.path("paymentChannel").asText("").contains("WECHAT")
                || request.path("paymentType").asText("").contains("WECHAT")
                ? "weixin://wxpay/bizpayurl?pr=" + id
                : "https://qr.alipay.com/" + id;
        ObjectNode order = StandInHttp.JSON.createObjectNode()
                .put("id", id)
                .put("status", "PENDING")
                .put("priceStrategy", strategy)
                .put("price", price.decimalValue())
                .put("payUrl", payUrl)
                .put("expireTime", Instant.now().plus(30, ChronoUnit.MINUTES)
                        .truncatedTo(ChronoUnit.SECONDS).toString())
                .put("productKey", product.path("productKey").asText())
                .put("paymentId", "pay-" + id);
        order.putNull("qrCodeDataUrl");
        orders.put(id, order);
        StandInHttp.send(exchange, 200, order);
    }

    /**
     * The plan of a bundle order: WAITING_PAYMENT with PENDING members while the order is unpaid;
     * READY with ORDER_READY members once a test has set the order's status to SUCCEED. Child
     * order ids are the parent id plus "-" and the member's sequence.
     */
    private void fulfillmentPlan(HttpExchange exchange, String orderId) throws IOException {
        ObjectNode order = orders.get(orderId);
        if (order == null) {
            StandInHttp.send(exchange, 404, StandInHttp.error("order not found"));
            return;
        }
        ObjectNode bundle = product(order.path("productKey").asText());
        if (bundle == null || !bundle.path("productKind").asText().equals("BUNDLE")) {
            StandInHttp.send(exchange, 400, StandInHttp.error("order " + orderId + " is not a bundle order"));
            return;
        }
        boolean paid = order.path("status").asText().equals("SUCCEED");
        ObjectNode plan = StandInHttp.JSON.createObjectNode()
                .put("contractVersion", "bundle-v2")
                .put("status", paid ? "READY" : "WAITING_PAYMENT");
        plan.set("parentOrder", order.deepCopy());
        ObjectNode snapshot = plan.putObject("snapshot")
                .put("parentOrderId", orderId)
                .put("parentProductKey", bundle.path("productKey").asText())
                .put("parentProductName", bundle.path("name").asText());
        ArrayNode snapshotItems = snapshot.putArray("items");
        ArrayNode items = plan.putArray("items");
        for (JsonNode member : bundle.path("bundleItems")) {
            String childOrderId = orderId + "-" + member.path("sequence").asInt();
            snapshotItems.addObject()
                    .put("sequence", member.path("sequence").asInt())
                    .put("productKey", member.path("productKey").asText())
                    .put("productName", member.path("name").asText())
                    .put("applicationType", member.path("applicationType").asText())
                    .put("childOrderId", childOrderId)
                    .put("durationStrategy", order.path("priceStrategy").asText())
                    .put("priceStrategy", order.path("priceStrategy").asText())
                    .put("expireTime", order.path("expireTime").asText());
            ObjectNode product = product(member.path("productKey").asText());
            if (paid) {
                product.put("downloadAvailable", true);
                product.path("versions").forEach(version ->
                        ((ObjectNode) version).put("downloadAvailable", true));
            }
            ObjectNode item = items.addObject()
                    .put("sequence", member.path("sequence").asInt())
                    .put("childOrderId", childOrderId)
                    .put("entitlementStatus", paid ? "ORDER_READY" : "PENDING");
            item.putNull("errorSummary");
            item.putNull("errorCode");
            item.putNull("retryable");
            item.set("product", product);
        }
        StandInHttp.send(exchange, 200, plan);
    }

    /**
     * /packages/{key}/{version}.jar or .zip: a plug-in jar with plugin.yaml or a theme zip with
     * theme.yaml, built from the data. A paid product's package is served only once some order
     * covering it has been set to SUCCEED.
     */
    private void packageFile(HttpExchange exchange, String rest) throws IOException {
        String[] parts = rest.split("/");
        ObjectNode product = parts.length == 2 ? product(StandInHttp.decode(parts[0])) : null;
        String file = parts.length == 2 ? StandInHttp.decode(parts[1]) : "";
        String version = file.replaceFirst("\\.(jar|zip)$", "");
        boolean plugin = product != null && product.path("applicationType").asText().equals("HALO_PLUGIN");
        boolean known = product != null && !product.path("productKind").asText().equals("BUNDLE")
                && file.endsWith(plugin ? ".jar" : ".zip");
        if (known) {
            known = false;
            for (JsonNode listed : product.path("versions")) {
                known |= listed.path("version").asText().equals(version);
            }
        }
        if (!known) {
            StandInHttp.send(exchange, 404, StandInHttp.error("package not found"));
            return;
        }
        if (!product.path("free").asBoolean() && !paidFor(product.path("productKey").asText())) {
            StandInHttp.send(exchange, 403, StandInHttp.error("the package of a paid product needs a paid order"));
            return;
        }
        String key = product.path("productKey").asText();
        String descriptor = plugin
                ? "apiVersion: plugin.halo.run/v1alpha1\nkind: Plugin\nmetadata:\n  name: " + key
                        + "\nspec:\n  version: " + version
                        + "\n  requires: \"" + product.path("supportVersionRange").asText() + "\""
                        + "\n  displayName: \"" + product.path("name").asText() + "\""
                        + "\n  author:\n    name: \"" + product.path("author").path("name").asText() + "\"\n"
                : "apiVersion: theme.halo.run/v1alpha1\nkind: Theme\nmetadata:\n  name: " + key
                        + "\nspec:\n  displayName: \"" + product.path("name").asText() + "\""
                        + "\n  version: " + version
                        + "\n  requires: \"" + product.path("supportVersionRange").asText() + "\""
                        + "\n  author:\n    name: \"" + product.path("author").path("name").asText() + "\"\n";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(plugin ? "plugin.yaml" : "theme.yaml"));
            zip.write(descriptor.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        StandInHttp.send(exchange, 200, plugin ? "application/java-archive" : "application/zip",
                bytes.toByteArray());
    }

    /** True when an order for the product, or for a bundle containing it, has status SUCCEED. */
    private boolean paidFor(String productKey) {
        for (ObjectNode order : orders.values()) {
            if (!order.path("status").asText().equals("SUCCEED")) {
                continue;
            }
            ObjectNode bought = product(order.path("productKey").asText());
            if (bought == null) {
                continue;
            }
            if (bought.path("productKey").asText().equals(productKey)) {
                return true;
            }
            for (JsonNode member : bought.path("bundleItems")) {
                if (member.path("productKey").asText().equals(productKey)) {
                    return true;
                }
            }
        }
        return false;
    }
}
