/*
 * Drives receipt cleanup for each ProductNotificationRecord. Each reconcile blocks up to ten
 * seconds on cleanupConfirmedRecord and requeues after ten seconds until no confirmed Reasons
 * remain.
 */
package site.melvitro.core.notify;

import java.time.Duration;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

/** Cleans up confirmed notification receipts, requeueing until none remain. */
@Component
@RequiredArgsConstructor
public class ProductNotificationReceiptReconciler implements Reconciler<Reconciler.Request> {

    private final ProductNotificationDeliveryService deliveryService;

    @Override
    public Reconciler.Result reconcile(Reconciler.Request request) {
        var completed = Boolean.TRUE.equals(deliveryService
            .cleanupConfirmedRecord(request.name())
            .block(Duration.ofSeconds(10)));
        return completed ? Reconciler.Result.doNotRetry()
            : Reconciler.Result.requeue(Duration.ofSeconds(10));
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        // Every existing record is reconciled at startup, and one worker keeps cleanups from
        // running in parallel.
        return builder.extension(new ProductNotificationRecord())
            .syncAllOnStart(true)
            .workerCount(1)
            .build();
    }
}
