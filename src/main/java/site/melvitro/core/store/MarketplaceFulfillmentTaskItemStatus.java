/*
 * Lists the stages of one bundle item, from authorizing through installing, starting and
 * verifying, plus its terminal outcomes.
 */
package site.melvitro.core.store;

public enum MarketplaceFulfillmentTaskItemStatus {
    PENDING,
    AUTHORIZING,
    AUTHORIZED,
    INSTALLING,
    INSTALLED,
    STARTING,
    STARTED,
    VERIFYING,
    COMPLETE,
    SKIPPED,
    WAITING_RELOAD,
    FAILED
}
