/*
 * States of a fulfillment task; the reconciler stops on READY and pauses on WAITING_RELOAD.
 */
package site.melvitro.core.store;

public enum MarketplaceFulfillmentTaskStatus {
    PENDING,
    RUNNING,
    WAITING_RELOAD,
    READY,
    PARTIAL_FAILED
}
