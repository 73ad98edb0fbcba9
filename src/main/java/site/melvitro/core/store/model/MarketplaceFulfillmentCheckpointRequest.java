/*
 * Request record reporting progress for one fulfillment task item: status, authorization status,
 * installed version and error summary.
 */
package site.melvitro.core.store.model;

import site.melvitro.core.store.MarketplaceFulfillmentTaskItemStatus;

public record MarketplaceFulfillmentCheckpointRequest(
        MarketplaceFulfillmentTaskItemStatus status,
        String authorizationStatus,
        String installedVersion,
        String errorSummary
) {
}
