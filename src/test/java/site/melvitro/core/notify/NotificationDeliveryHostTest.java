/*
 * J13 through the started host: ProductNotificationDeliveryService subscribes the target, creates
 * the Reason with its receipt finalizer, records what it sent and sends nothing twice; once the
 * Reason is deleted, ProductNotificationReceiptReconciler lets it go. A batch whose attributes
 * fail validation is not kept, so the next delivery goes through. NotifyManager reaches the user
 * it names under Halo's User (v1alpha1), the same subscription the delivery service makes (issue 9
 * item 3).
 */
package site.melvitro.core.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import run.halo.app.core.extension.notification.Reason;
import run.halo.app.core.extension.notification.ReasonType;
import run.halo.app.core.extension.notification.Subscription;
import run.halo.app.extension.Metadata;

import stubs.host.HaloHost;
import stubs.host.HostStack;

class NotificationDeliveryHostTest {

    /**
     * The reason type every delivery in these tests uses, registered once in start().
     */
    static final String TYPE = "host-test-notice";

    static HostStack stack;

    @BeforeAll
    static void start() {
        // The zero arguments let the system pick free ports for the parts of the stack.
        stack = HostStack.start(0, 0, 0);
        // The type declares a single string property, "title". The test with empty attributes
        // expects delivery to fail against it.
        var type = new ReasonType();
        type.setMetadata(new Metadata());
        type.getMetadata().setName(TYPE);
        type.setSpec(new ReasonType.Spec());
        type.getSpec().setDisplayName(TYPE);
        var title = new ReasonType.ReasonProperty();
        title.setName("title");
        title.setType("string");
        type.getSpec().setProperties(List.of(title));
        // Created once for all tests. Each test delivers to its own user (alice, carol, bob), so
        // their reasons and subscriptions never mix.
        stack.host().client().create(type).block();
    }

    @AfterAll
    static void stop() {
        stack.stop();
    }

    @Test
    void deliversOnceAndReleasesTheDeletedReason() {
        var host = stack.host();
        var delivery = host.pluginContext().getBean(ProductNotificationDeliveryService.class);

        // The identical event is delivered twice. The one Reason asserted below shows the second
        // call sent nothing.
        delivery.deliver(TYPE, "alice", Map.of("plugin:x", "1.0"), delta -> Map.of("title", "x 1.0")).block();
        delivery.deliver(TYPE, "alice", Map.of("plugin:x", "1.0"), delta -> Map.of("title", "x 1.0")).block();

        var reasons = reasonsTo("alice");
        assertEquals(1, reasons.size());
        var reason = reasons.get(0);
        // The receipt finalizer keeps the Reason from being removed until the reconciler releases
        // it.
        assertEquals(Set.of("core.melvitro.site/product-notification-receipt"), reason.getMetadata().getFinalizers());
        // The duplicate delivery reuses alice's subscription instead of adding another.
        assertEquals(1, subscriptionsOf("alice").size());
        // The record is found by its target. notifiedEvents maps the event key "plugin:x" to the
        // set of versions already sent.
        var record = host.client().list(ProductNotificationRecord.class, r -> "alice".equals(r.getTarget()), null)
            .blockFirst();
        assertEquals(Set.of("1.0"), record.getNotifiedEvents().get("plugin:x"));

        // Deletion alone leaves the Reason in place while its finalizer is set. Waiting until
        // fetch finds nothing shows that the reconciler removed the finalizer.
        host.client().delete(reason).block();
        HaloHost.await(() -> host.client().fetch(Reason.class, reason.getMetadata().getName()).blockOptional().isEmpty());
    }

    @Test
    void invalidAttributesLeaveNoBatchThatBlocksTheNextDelivery() {
        var delivery = stack.host().pluginContext().getBean(ProductNotificationDeliveryService.class);

        // Empty attributes lack "title" and fail with IllegalArgumentException. The identical
        // event then goes through, so the failed batch was not recorded as sent.
        assertThrows(IllegalArgumentException.class,
            () -> delivery.deliver(TYPE, "carol", Map.of("plugin:z", "1.0"), delta -> Map.of()).block());
        delivery.deliver(TYPE, "carol", Map.of("plugin:z", "1.0"), delta -> Map.of("title", "z 1.0")).block();

        assertEquals(1, reasonsTo("carol").size());
    }

    @Test
    void notifyManagerReachesTheUserItNames() {
        var host = stack.host();
        // The delivery service subscribes bob first. NotifyManager's send then still leaves
        // exactly one subscription, so both share it.
        host.pluginContext().getBean(ProductNotificationDeliveryService.class)
            .deliver(TYPE, "bob", Map.of("plugin:y", "2.0"), delta -> Map.of("title", "y 2.0")).block();

        host.pluginContext().getBean(NotifyManager.class).sendNotification(TYPE, Map.of("title", "hello"), "bob").block();

        var subscriptions = subscriptionsOf("bob");
        assertEquals(1, subscriptions.size());
        var subject = subscriptions.get(0).getSpec().getReason().getSubject();
        // The subscription names its subject with apiVersion "v1alpha1" and kind User.
        assertEquals("v1alpha1", subject.getApiVersion());
        assertEquals("User", subject.getKind());
        // The notice sent through NotifyManager is found by its title and must also carry the
        // "v1alpha1" subject apiVersion.
        assertTrue(reasonsTo("bob").stream().anyMatch(reason -> "hello".equals(reason.getSpec().getSubject().getTitle())
            && "v1alpha1".equals(reason.getSpec().getSubject().getApiVersion())));
    }

    /**
     * Reasons of this test's type whose subject name is the given user.
     */
    static List<Reason> reasonsTo(String user) {
        return stack.host().client().list(Reason.class, reason -> TYPE.equals(reason.getSpec().getReasonType())
            && user.equals(reason.getSpec().getSubject().getName()), null).collectList().block();
    }

    /**
     * Subscriptions of the given subscriber for this test's reason type.
     */
    static List<Subscription> subscriptionsOf(String user) {
        return stack.host().client().list(Subscription.class,
            subscription -> user.equals(subscription.getSpec().getSubscriber().getName())
                && TYPE.equals(subscription.getSpec().getReason().getReasonType()), null).collectList().block();
    }
}
