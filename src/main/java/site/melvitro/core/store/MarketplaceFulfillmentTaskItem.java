/*
 * Holds one child order within a bundle task, with its position, the version it targets and the
 * version actually installed, its current stage, and any error or entitlement failure details.
 */
package site.melvitro.core.store;

import java.time.Instant;

import lombok.Data;

@Data
public class MarketplaceFulfillmentTaskItem {

    private int sequence;

    private String childOrderId;

    private String productKey;

    private String productName;

    private String applicationType;

    private String targetVersion;

    private MarketplaceFulfillmentTaskItemStatus status;

    private String authorizationStatus;

    private String installedVersion;

    private String errorSummary;

    private String entitlementErrorCode;

    private Boolean entitlementRetryable;

    private Instant updatedAt;
}
