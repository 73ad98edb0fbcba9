/*
 * Mutable bean that groups a bundle's parent order, order snapshot, overall status, per-item plan
 * entries, contract version and fulfillment task.
 */
package site.melvitro.core.store.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import site.melvitro.core.store.MarketplaceFulfillmentTask;

@Data
public class MarketplaceFulfillmentPlan {

    private MarketplaceOrder parentOrder;

    private MarketplaceBundleOrderSnapshot snapshot;

    private MarketplaceBundleFulfillmentStatus status;

    /**
     * Starts as an empty ArrayList, so items can be added without a null check. The Lombok setter
     * can still replace it with null.
     */
    private List<MarketplaceFulfillmentPlanItem> items = new ArrayList<>();

    private String contractVersion;

    private MarketplaceFulfillmentTask task;
}
