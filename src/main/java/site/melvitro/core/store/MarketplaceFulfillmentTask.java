/*
 * Persists, as a Halo extension resource, the fulfillment of one bundle parent order: its owning
 * provider, remote and local status, per-child items, and execution request, attempt and timing
 * data. Static helpers derive the resource name deterministically from provider id and parent
 * order id, so the same order always maps to the same task. A null or blank provider id is treated
 * as the built-in default "site.melvitro.auth".
 */
package site.melvitro.core.store;

import io.swagger.v3.oas.annotations.media.Schema;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

import site.melvitro.core.provider.ProviderId;

@Data
@EqualsAndHashCode(callSuper = true)
@GVK(
        kind = "MarketplaceFulfillmentTask",
        group = "core.melvitro.site",
        version = "v1alpha1",
        singular = "marketplaceFulfillmentTask",
        plural = "marketplaceFulfillmentTasks"
)
public class MarketplaceFulfillmentTask extends AbstractExtension {

    @Schema(description = "套餐父订单 ID", requiredMode = Schema.RequiredMode.REQUIRED)
    private String parentOrderId;

    @Schema(description = "套餐父产品 Key", requiredMode = Schema.RequiredMode.REQUIRED)
    private String parentProductKey;

    @Schema(description = "归属授权中心 providerId；升级前的旧任务缺失该字段，读取时按内置默认站兜底", requiredMode = Schema.RequiredMode.REQUIRED)
    private String providerId;

    private String remoteFulfillmentStatus;

    /**
     * New tasks start as PENDING.
     */
    private MarketplaceFulfillmentTaskStatus status = MarketplaceFulfillmentTaskStatus.PENDING;

    private List<MarketplaceFulfillmentTaskItem> items = new ArrayList<>();

    @Schema(description = "是否已请求由服务端继续执行安装履约")
    private boolean executionRequested;

    private int executionAttempt;

    private Instant lastExecutionStartedAt;

    private Instant lastExecutionFinishedAt;

    private Instant createdAt;

    private Instant updatedAt;

    /**
     * Hashes "provider:orderId" into a name-based UUID, so names are stable and differ per
     * provider; for example, a null provider and order "o1" hash "site.melvitro.auth:o1". A blank
     * order id throws IllegalArgumentException.
     */
    public static String taskName(String providerId, String parentOrderId) {
        String normalizedProviderId = normalizeProviderId(providerId);
        String id = requireParentOrderId(parentOrderId);
        return "bundle-" + UUID.nameUUIDFromBytes(
                (normalizedProviderId + ":" + id).getBytes(StandardCharsets.UTF_8)
        );
    }

    /**
     * Hashes the order id alone, without a provider prefix, so it matches tasks named before names
     * were provider-scoped.
     */
    public static String legacyTaskName(String parentOrderId) {
        String id = requireParentOrderId(parentOrderId);
        return "bundle-" + UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the scoped name first; a legacy name is added only for the default provider, so
     * other providers get a single candidate.
     */
    public static List<String> taskNameCandidates(String providerId, String parentOrderId) {
        String normalizedProviderId = normalizeProviderId(providerId);
        String scopedName = taskName(normalizedProviderId, parentOrderId);
        if (!"site.melvitro.auth".equals(normalizedProviderId)) {
            return List.of(scopedName);
        }
        // Tasks of the default provider may still carry the legacy, unscoped name
        return List.of(scopedName, legacyTaskName(parentOrderId));
    }

    /**
     * Older tasks stored without providerId resolve to the default provider here.
     */
    public String resolvedProviderId() {
        return normalizeProviderId(providerId);
    }

    /**
     * Only non-blank ids reach ProviderId.normalize; null and blank ids map to the default
     * directly.
     */
    private static String normalizeProviderId(String providerId) {
        return providerId == null || providerId.isBlank()
                ? "site.melvitro.auth"
                : ProviderId.normalize(providerId);
    }

    private static String requireParentOrderId(String parentOrderId) {
        if (parentOrderId == null || parentOrderId.isBlank()) {
            throw new IllegalArgumentException("父订单 ID 不能为空");
        }
        return parentOrderId;
    }
}
