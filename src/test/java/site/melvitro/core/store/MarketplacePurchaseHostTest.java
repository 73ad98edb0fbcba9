/*
 * J19 purchase through the plug-in's own service in the started host: a product key padded with
 * spaces reaches the center trimmed, for the product lookup and for the order.
 */
package site.melvitro.core.store;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.melvitro.core.store.model.MarketplacePurchaseRequest;

import stubs.host.HostStack;

class MarketplacePurchaseHostTest {

    static HostStack stack;

    @BeforeAll
    static void start() {
        stack = HostStack.start(0, 0, 0);
    }

    @AfterAll
    static void stop() {
        stack.stop();
    }

    @Test
    void paddedProductKeyIsOrderedTrimmed() {
        var service = stack.host().pluginContext().getBean(MarketplaceStoreService.class);
        service.bindToken("pat_purchase_test", "site.melvitro.auth").block();

        var order = service.purchase(new MarketplacePurchaseRequest("  standin-paid-plugin  ", "FOREVER",
                "ALIPAY", "ALIPAY_QR")).block();

        assertEquals("standin-paid-plugin", order.getProductKey());
        assertEquals("standin-paid-plugin", stack.center().orders().get(order.getId()).path("productKey").asText());
    }
}
