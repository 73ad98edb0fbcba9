/*
 * Runs marketplace fulfillment tasks. Each reconcile loads the named task and skips it when it is
 * absent, not requested or already READY. Otherwise it passes the task's provider and parent order
 * to the coordinator and blocks for the outcome. Tasks whose run ends in WAITING_RELOAD are
 * remembered in memory, so later reconciles of the same task are skipped until a run with another
 * outcome clears them. A runtime failure requeues the task after ten seconds. One worker handles
 * tasks, and every task is synced at startup.
 */
package site.melvitro.core.store;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

@Slf4j
@Component
public class MarketplaceFulfillmentTaskReconciler implements Reconciler<Reconciler.Request> {

    private final ExtensionClient extensionClient;
    private final MarketplaceFulfillmentCoordinator coordinator;
    /**
     * Holds the names of the tasks whose last coordinator run ended in WAITING_RELOAD; a task name
     * carries its provider as well as its parent order id. It lives only in this instance's memory
     * and starts empty, so after a restart the startup sync runs such tasks again.
     */
    private final Set<String> waitingForCurrentRuntime = ConcurrentHashMap.newKeySet();

    public MarketplaceFulfillmentTaskReconciler(
        ExtensionClient extensionClient,
        MarketplaceFulfillmentCoordinator coordinator
    ) {
        this.extensionClient = extensionClient;
        this.coordinator = coordinator;
    }

    @Override
    public Result reconcile(Reconciler.Request request) {
        MarketplaceFulfillmentTask task = extensionClient.fetch(MarketplaceFulfillmentTask.class, request.name())
            .orElse(null);
        if (task == null
            || !task.isExecutionRequested()
            || task.getStatus() == MarketplaceFulfillmentTaskStatus.READY) {
            return Result.doNotRetry();
        }

        String orderId = task.getParentOrderId();
        // Skips only when the stored status is WAITING_RELOAD and this instance has already seen
        // that outcome; a WAITING_RELOAD task whose name is not in the set is run again.
        if (task.getStatus() == MarketplaceFulfillmentTaskStatus.WAITING_RELOAD
            && waitingForCurrentRuntime.contains(request.name())) {
            return Result.doNotRetry();
        }

        try {
            // block() makes the reconcile synchronous, so the single worker finishes one
            // coordinator run before taking the next request.
            MarketplaceFulfillmentTask updated = coordinator.run(task.resolvedProviderId(), orderId).block();
            // A null result counts as not waiting, so the task name is removed from the set.
            if (updated != null && updated.getStatus() == MarketplaceFulfillmentTaskStatus.WAITING_RELOAD) {
                waitingForCurrentRuntime.add(request.name());
            } else {
                waitingForCurrentRuntime.remove(request.name());
            }
            return Result.doNotRetry();
        } catch (RuntimeException error) {
            log.warn("套餐服务端安装编排暂时失败，将自动重试：orderId={}, error={}",
                orderId, error.getMessage());
            return Result.requeue(Duration.ofSeconds(10));
        }
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder.extension(new MarketplaceFulfillmentTask())
            .syncAllOnStart(true)
            .workerCount(1)
            .build();
    }
}
