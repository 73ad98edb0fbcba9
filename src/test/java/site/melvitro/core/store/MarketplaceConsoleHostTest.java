/*
 * J16-J20 through the marketplace console routes of the started host, against the center
 * stand-in: catalogue and product detail; PAT binding and accounts; site authorizations, which the
 * stand-in refuses and which leave the local licence file alone; purchase and payment sync, where
 * orders stay unpaid; and bundle fulfilment, where the test itself marks the bundle order paid at
 * the stand-in before starting it; a package offered over plain HTTP is not installed.
 */
package site.melvitro.core.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import run.halo.app.core.extension.Plugin;
import run.halo.app.extension.Unstructured;
import run.halo.app.plugin.PluginsRootGetter;

import site.melvitro.core.constant.CommonConstant;
import site.melvitro.core.store.model.MarketplaceApplicationType;
import site.melvitro.core.store.model.MarketplacePrimaryAction;
import site.melvitro.core.store.model.MarketplaceProduct;
import stubs.host.HaloHost;
import stubs.host.HostStack;

class MarketplaceConsoleHostTest {

    /**
     * call() puts this base in front of every path below.
     */
    private static final String MARKET = "/apis/console.core.melvitro.site/v1alpha1/marketplace";
    /**
     * A token in the form the bind route accepts. The "not-a-pat" token in
     * bindSetDefaultAndUnbindPat is refused with 400.
     */
    private static final String PAT = "{\"token\": \"pat_marketplace-test\"}";

    private HostStack stack;

    /**
     * Each test gets its own started stack, and stop() tears it down afterwards, so bound tokens
     * and orders never carry over between tests.
     */
    @BeforeEach
    void start() {
        stack = HostStack.start(0, 0, 0);
    }

    @AfterEach
    void stop() {
        stack.stop();
    }

    @Test
    void catalogueCategoriesAndProductDetail() throws Exception {
        // Keyword and type filter together; only the theme product matches.
        JsonNode themes = call("GET", "/products?keyword=theme&applicationType=THEME", null, 200);
        assertEquals(1, themes.path("total").asInt());
        assertEquals("standin-theme", themes.path("items").get(0).path("productKey").asText());
        // The same keyword with the PLUGIN type finds nothing, which shows that applicationType
        // really filters.
        assertEquals(0, call("GET", "/products?keyword=theme&applicationType=PLUGIN", null, 200)
            .path("total").asInt());

        JsonNode categories = call("GET", "/categories", null, 200);
        assertEquals(3, categories.size());
        assertEquals("tools", categories.get(0).path("id").asText());

        JsonNode product = call("GET", "/products/standin-paid-plugin", null, 200);
        assertEquals("2.0.0", product.path("latestVersion").asText());
        assertEquals("site.melvitro.auth", product.path("providerId").asText());
        // An unknown product gives 404 with an error body whose code is PRODUCT_NOT_FOUND.
        assertEquals("PRODUCT_NOT_FOUND", call("GET", "/products/no-such-product", null, 404).path("code").asText());
    }

    @Test
    void bindSetDefaultAndUnbindPat() throws Exception {
        // A malformed token is refused with 400 INVALID_REQUEST before anything is bound.
        assertEquals("INVALID_REQUEST",
            call("POST", "/accounts/bind", "{\"token\": \"not-a-pat\"}", 400).path("code").asText());

        assertTrue(call("POST", "/accounts/bind", PAT, 200).path("patBound").asBoolean());
        JsonNode context = call("GET", "/context", null, 200);
        assertEquals("VALID", context.path("patStatus").asText());
        assertTrue(context.path("account").path("username").asText().startsWith("user-"));
        assertTrue(call("GET", "/accounts", null, 200).get(0).path("bound").asBoolean());

        // Both the default and the unbind routes answer with the account list, whose first entry
        // is checked.
        assertTrue(call("POST", "/accounts/site.melvitro.auth/default", null, 200).get(0).path("isDefault").asBoolean());
        assertFalse(call("POST", "/accounts/site.melvitro.auth/unbind", null, 200).get(0).path("bound").asBoolean());
        // After unbind the context no longer reports a bound PAT.
        assertFalse(call("GET", "/context", null, 200).path("patBound").asBoolean());
    }

    @Test
    void siteAuthorizationsAreRefusedAndLeaveTheLicenceAlone() throws Exception {
        call("POST", "/accounts/bind", PAT, 200);
        // The dummy licence goes under the host's plug-ins root, at the paid plug-in's licence
        // location built from CommonConstant.
        Path licence = stack.host().pluginContext().getBean(PluginsRootGetter.class).get()
            .resolve(CommonConstant.ROOT_PATH + "standin-paid-plugin" + CommonConstant.LICENSE_PATH);
        Files.createDirectories(licence.getParent());
        // The content is deliberately not a licence, so any rewrite or deletion by the routes
        // shows up in the final read.
        Files.writeString(licence, "not a licence");
        // The finally block removes the file even when an assertion fails.
        try {
            String products = "/products/standin-paid-plugin/authorizations";
            // Binding the current site answers 200 with status NOT_OWNED rather than an HTTP
            // error.
            assertEquals("NOT_OWNED", call("POST", products + "/current-site", null, 200).path("status").asText());
            assertEquals(0, call("GET", products, null, 200).path("items").size());

            String siteDomain = call("GET", "/context", null, 200).path("siteDomain").asText();
            call("POST", products + "/domain-change",
                "{\"authorizationId\": \"auth-1\", \"authDomain\": \"" + siteDomain + "\"}", 404);
            call("DELETE", products + "/auth-1", null, 404);
            // After all the refused calls the file still holds its original text.
            assertEquals("not a licence", Files.readString(licence));
        } finally {
            Files.deleteIfExists(licence);
        }
    }

    @Test
    void purchasePaymentMethodsAndPaymentSync() throws Exception {
        call("POST", "/accounts/bind", PAT, 200);
        assertEquals("FAST_INSTANT_TRADE_PAY", call("GET", "/payment-methods", null, 200).path("alipay").asText());

        // A yearly purchase of the paid plug-in creates a PENDING order that carries a PNG QR code
        // as a data URL.
        JsonNode order = call("POST", "/orders", purchase("standin-paid-plugin", "ANNUALLY"), 200);
        assertEquals("PENDING", order.path("status").asText());
        assertTrue(order.path("qrCodeDataUrl").asText().startsWith("data:image/png;base64,"));
        // A free product cannot be bought: 409 with PURCHASE_NOT_REQUIRED.
        assertEquals("PURCHASE_NOT_REQUIRED",
            call("POST", "/orders", purchase("standin-free-plugin", "FOREVER"), 409).path("code").asText());

        // Syncing an unpaid order leaves it PENDING. The response wraps the order under "order".
        JsonNode synced = call("POST", "/orders/" + order.path("id").asText() + "/sync-payment", null, 200);
        assertEquals("PENDING", synced.path("order").path("status").asText());
    }

    @Test
    void bundleFulfilmentInstallsTheFreeMemberAndFailsThePaidOne() throws Exception {
        call("POST", "/accounts/bind", PAT, 200);
        String orderId = call("POST", "/orders", purchase("standin-bundle", "FOREVER"), 200).path("id").asText();
        JsonNode plan = call("GET", "/orders/" + orderId + "/fulfillment-plan", null, 200);
        // Before payment the plan waits and its task has not started.
        assertEquals("WAITING_PAYMENT", plan.path("status").asText());
        assertEquals("PENDING", plan.path("task").path("status").asText());

        stack.center().orders().get(orderId).put("status", "SUCCEED");
        // The start route only requests execution. The work runs asynchronously, hence the await
        // below.
        assertTrue(call("POST", "/orders/" + orderId + "/fulfillment/start", null, 200)
            .path("executionRequested").asBoolean());

        var client = stack.host().client().blocking();
        // The task name is derived from the provider id and the order id, so the test can fetch
        // the task straight from the host's store.
        var taskName = MarketplaceFulfillmentTask.taskName("site.melvitro.auth", orderId);
        // Polls the store until the task reaches PARTIAL_FAILED: one member succeeded and one
        // failed.
        HaloHost.await(() -> client.fetch(MarketplaceFulfillmentTask.class, taskName)
            .map(task -> task.getStatus() == MarketplaceFulfillmentTaskStatus.PARTIAL_FAILED).orElse(false));
        var items = client.fetch(MarketplaceFulfillmentTask.class, taskName).orElseThrow().getItems();
        // Items are checked by position: first the free member, then the paid one.
        assertEquals(MarketplaceFulfillmentTaskItemStatus.COMPLETE, items.get(0).getStatus());
        assertEquals(MarketplaceFulfillmentTaskItemStatus.FAILED, items.get(1).getStatus());
        // The paid member fails because the account does not own it.
        assertEquals("NOT_OWNED", items.get(1).getAuthorizationStatus());

        Plugin free = client.fetch(Plugin.class, "standin-free-plugin").orElseThrow();
        // The free plug-in is upgraded to the bundle's 1.1.0 and started.
        assertEquals("1.1.0", free.getSpec().getVersion());
        assertEquals(Plugin.Phase.STARTED, free.getStatus().getPhase());
        // The paid plug-in stays at its installed 1.0.0, so the failed item changed nothing.
        assertEquals("1.0.0", client.fetch(Plugin.class, "standin-paid-plugin").orElseThrow().getSpec().getVersion());
    }

    @Test
    void installRefusesAPlainHttpDownload() {
        var product = new MarketplaceProduct();
        product.setApplicationType(MarketplaceApplicationType.PLUGIN);
        product.setPrimaryAction(MarketplacePrimaryAction.INSTALL);
        product.setDownloadUrl("http://127.0.0.1:1/packages/standin-free-plugin/1.1.0.jar");
        // The operator is taken from the plug-in context, so this test bypasses the HTTP routes.
        var operator = stack.host().pluginContext().getBean(DefaultMarketplaceApplicationOperator.class);

        // block() rethrows the IllegalArgumentException from the Mono unwrapped, so assertThrows
        // sees the operator's own exception and message.
        var error = assertThrows(IllegalArgumentException.class, () -> operator.installOrUpdate(product).block());
        assertEquals("安装包下载地址必须是 HTTPS 绝对地址", error.getMessage());
    }

    /**
     * Payment channel and type are fixed. Only the product key and the price strategy vary between
     * tests.
     */
    private static String purchase(String productKey, String priceStrategy) {
        return "{\"productKey\": \"" + productKey + "\", \"priceStrategy\": \"" + priceStrategy
            + "\", \"paymentChannel\": \"ALIPAY\", \"paymentType\": \"FAST_INSTANT_TRADE_PAY\"}";
    }

    /**
     * Asserts the status with the body as the failure message, then parses the body as JSON, for
     * error answers too.
     */
    private JsonNode call(String method, String path, String json, int status) throws Exception {
        var response = stack.host().call(method, MARKET + path, json);
        assertEquals(status, response.statusCode(), response.body());
        return Unstructured.OBJECT_MAPPER.readTree(response.body());
    }
}
