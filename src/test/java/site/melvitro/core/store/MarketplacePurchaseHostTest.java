/*
 * J19 purchase through the plug-in's own service in the started host: a product key padded with
 * spaces reaches the center trimmed, for the product lookup and for the order; a second purchase
 * resumes the product's pending order, which the product shows as PENDING_PAYMENT.
 */
package site.melvitro.core.store;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import site.melvitro.core.HostStackTest;
import site.melvitro.core.store.model.MarketplacePurchaseRequest;
import site.melvitro.core.store.model.MarketplacePurchaseState;

class MarketplacePurchaseHostTest extends HostStackTest {

    @Test
    void paddedProductKeyIsOrderedTrimmedAndThePendingOrderResumed() {
        var service = stack.host().pluginContext().getBean(MarketplaceStoreService.class);
        service.bindToken("pat_purchase_test", "site.melvitro.auth").block();

        var order = service.purchase(new MarketplacePurchaseRequest("  standin-paid-plugin  ", "FOREVER",
                "ALIPAY", "ALIPAY_QR")).block();

        assertEquals("standin-paid-plugin", order.getProductKey());
        assertEquals("standin-paid-plugin", stack.center().orders().get(order.getId()).path("productKey").asText());

        var again = service.purchase(new MarketplacePurchaseRequest("standin-paid-plugin", "FOREVER",
                "ALIPAY", "FAST_INSTANT_TRADE_PAY")).block();
        assertEquals(order.getId(), again.getId());
        var product = service.getProduct("standin-paid-plugin").block();
        assertEquals(order.getId(), product.getPendingOrder().getId());
        assertEquals(MarketplacePurchaseState.PENDING_PAYMENT, product.getPurchaseState());
    }
}
