/*
 * Keeps one stored fulfillment task per bundle parent order and provider, mirroring a remote
 * fulfillment plan whose member items are installed one at a time in sequence order. reconcile
 * checks the plan against its immutable snapshot, then creates the task or merges remote
 * entitlement and install state into the existing items. checkpoint records one member's install
 * outcome, requestExecution requeues retryable failures and raises executionRequested only when
 * the next unfinished item can run, and finishExecution lowers that flag. Every write re-reads the
 * task inside Mono.defer, so a retry after a version conflict starts from fresh data. The task
 * status is always recomputed from item statuses after items change. Overloads without a provider
 * id use the default one.
 */
package site.melvitro.core.store;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

import site.melvitro.core.provider.ProviderId;
import site.melvitro.core.store.client.MarketplaceErrorCode;
import site.melvitro.core.store.client.MarketplaceException;
import site.melvitro.core.store.model.MarketplaceBundleOrderItemSnapshot;
import site.melvitro.core.store.model.MarketplaceEntitlementStatus;
import site.melvitro.core.store.model.MarketplaceFulfillmentCheckpointRequest;
import site.melvitro.core.store.model.MarketplaceFulfillmentPlan;
import site.melvitro.core.store.model.MarketplaceFulfillmentPlanItem;
import site.melvitro.core.store.model.MarketplaceInstallationState;
import site.melvitro.core.store.model.MarketplaceProductKind;

/**
 * {@link MarketplaceFulfillmentTask} 的领域服务。
 *
 * <p>实现三态跃迁：
 * <ol>
 *   <li>reconcile（对账）：取远端 {@link MarketplaceFulfillmentPlan}，与本地任务对齐</li>
 *   <li>requestExecution（请求执行）：标记后台可立即执行的工作</li>
 *   <li>finishExecution（结束执行）：释放执行信号</li>
 * </ol>
 *
 * <p>核心约束：对账与执行分离，对账永远不开始安装。
 */
@Slf4j
@Service
public class MarketplaceFulfillmentTaskService {

    /**
     * Used whenever a caller omits the provider id or passes a blank one; see normalizeProviderId.
     */
    private static final String DEFAULT_MARKETPLACE_PROVIDER_ID = "site.melvitro.auth";
    /**
     * Upper bound on stored error summaries, applied after redaction in safeError.
     */
    private static final int MAX_ERROR_LENGTH = 300;
    /** 乐观锁重试策略：最多 3 次，跳过业务异常和主键冲突。 */
    private static final Retry OPTIMISTIC_RETRY = Retry.max(3)
        .filter(error -> !(error instanceof MarketplaceException)
            && !(error instanceof DuplicateKeyException));

    /**
     * All reads and writes of MarketplaceFulfillmentTask go through this reactive client; update
     * conflicts on a stale version are what OPTIMISTIC_RETRY resubscribes for.
     */
    private final ReactiveExtensionClient extensionClient;

    /**
     * Constructor injection by Spring; the service holds no other mutable state, so concurrent
     * calls only interact through the stored tasks.
     */
    public MarketplaceFulfillmentTaskService(ReactiveExtensionClient extensionClient) {
        this.extensionClient = extensionClient;
    }

    /**
     * 对齐远端套餐计划与本地任务（不执行安装）。
     *
     * <p>如果本地已有任务则更新；否则创建。
     */
    public Mono<MarketplaceFulfillmentTask> reconcile(String parentOrderId,
                                                       MarketplaceFulfillmentPlan plan) {
        // Delegates with the default provider id.
        return reconcile(DEFAULT_MARKETPLACE_PROVIDER_ID, parentOrderId, plan);
    }

    /**
     * The whole lookup-then-write runs inside Mono.defer, so each retry validates again and
     * fetches the current task instead of reusing the one read before the conflict.
     */
    public Mono<MarketplaceFulfillmentTask> reconcile(String providerId,
                                                       String parentOrderId,
                                                       MarketplaceFulfillmentPlan plan) {
        return Mono.defer(() -> {
            // Throws MarketplaceException on an inconsistent plan, which the retry filter
            // excludes, so a bad plan fails at once without being retried.
            validatePlan(parentOrderId, plan);
            String normalizedProviderId = normalizeProviderId(providerId);
            // Existing tasks are merged; only when no task is found by name or by parent order
            // index is a new one created.
            return fetchTask(normalizedProviderId, parentOrderId)
                .flatMap(existing -> updateFromPlan(existing, plan, normalizedProviderId))
                .switchIfEmpty(Mono.defer(() -> createTask(normalizedProviderId, parentOrderId, plan)));
        }).retryWhen(OPTIMISTIC_RETRY);
    }

    /** 按父订单 ID 查询安装任务。 */
    public Mono<MarketplaceFulfillmentTask> get(String parentOrderId) {
        // Delegates with the default provider id.
        return get(DEFAULT_MARKETPLACE_PROVIDER_ID, parentOrderId);
    }

    /**
     * A blank parent order id is rejected as INVALID_REQUEST; an unknown order yields an empty
     * Mono, not an error.
     */
    public Mono<MarketplaceFulfillmentTask> get(String providerId, String parentOrderId) {
        if (isBlank(parentOrderId)) {
            return Mono.error(invalid("父订单 ID 不能为空"));
        }
        return fetchTask(normalizeProviderId(providerId), parentOrderId);
    }

    /**
     * Tries each candidate name in order with concatMap and keeps the first task found; if none
     * exists under any name it falls back to the parentOrderId field index.
     */
    private Mono<MarketplaceFulfillmentTask> fetchTask(String providerId, String parentOrderId) {
        return Flux.fromIterable(MarketplaceFulfillmentTask
                .taskNameCandidates(providerId, parentOrderId))
            .concatMap(name -> extensionClient.fetch(MarketplaceFulfillmentTask.class, name))
            .next()
            .switchIfEmpty(Mono.defer(() -> fetchByParentOrderId(parentOrderId)));
    }

    /**
     * Used both as a lookup fallback and to recover after a duplicate-key create; returns the
     * first matching task, or empty.
     */
    private Mono<MarketplaceFulfillmentTask> fetchByParentOrderId(String parentOrderId) {
        // 这里继续使用扩展字段索引，但最终仍按父订单号精确匹配。
        return extensionClient.listAll(MarketplaceFulfillmentTask.class,
                ListOptions.builder()
                    .fieldQuery(Queries.equal("parentOrderId", parentOrderId))
                    .build(),
                Sort.unsorted())
            .filter(task -> parentOrderId.equals(task.getParentOrderId()))
            .next();
    }

    /**
     * If creation collides with a task that already exists (DuplicateKeyException), that task is
     * fetched and merged with the plan instead; if it still can't be found, the original duplicate
     * error is re-emitted, and the retry filter won't retry it.
     */
    private Mono<MarketplaceFulfillmentTask> createTask(String providerId, String parentOrderId,
                                                         MarketplaceFulfillmentPlan plan) {
        return extensionClient.create(createFromPlan(providerId, plan))
            .onErrorResume(DuplicateKeyException.class, error ->
                fetchByParentOrderId(parentOrderId)
                    .switchIfEmpty(Mono.error(error))
                    .flatMap(existing -> updateFromPlan(existing, plan, providerId)));
    }

    /**
     * 写入单个套餐成员安装的检查点。
     */
    public Mono<MarketplaceFulfillmentTask> checkpoint(String parentOrderId,
                                                        String childOrderId,
                                                        MarketplaceFulfillmentCheckpointRequest request) {
        // Delegates with the default provider id.
        return checkpoint(DEFAULT_MARKETPLACE_PROVIDER_ID, parentOrderId, childOrderId, request);
    }

    /**
     * Applies a member install result reported for one child order and recomputes the parent
     * status.
     */
    public Mono<MarketplaceFulfillmentTask> checkpoint(String providerId,
                                                        String parentOrderId,
                                                        String childOrderId,
                                                        MarketplaceFulfillmentCheckpointRequest request) {
        // Argument checks happen before Mono.defer, so they fail immediately and are never
        // retried.
        if (isBlank(parentOrderId) || isBlank(childOrderId) || request == null
            || request.status() == null) {
            return Mono.error(invalid("套餐安装检查点参数不完整"));
        }
        // retryWhen 放在最外层：任何一轮 get 到 update 的乐观版本冲突都必须完整重读。
        return Mono.defer(() -> get(normalizeProviderId(providerId), parentOrderId)
                .switchIfEmpty(Mono.error(invalid("套餐安装任务尚未创建")))
                .flatMap(task -> {
                    // Only child orders already in the task are accepted; an unknown child id
                    // fails with INVALID_REQUEST instead of adding an item.
                    MarketplaceFulfillmentTaskItem item = task.getItems().stream()
                        .filter(candidate -> childOrderId.equals(candidate.getChildOrderId()))
                        .findFirst()
                        .orElseThrow(() -> invalid("子订单不属于该套餐安装任务"));
                    item.setStatus(request.status());
                    // Blank values become null and longer ones are cut to 80 characters, so a
                    // checkpoint without these fields clears earlier values.
                    item.setAuthorizationStatus(normalize(request.authorizationStatus(), 80));
                    item.setInstalledVersion(normalize(request.installedVersion(), 80));
                    // The summary is redacted and capped before it is stored; a blank summary
                    // clears the previous one.
                    item.setErrorSummary(safeError(request.errorSummary()));
                    item.setUpdatedAt(Instant.now());
                    // Item changes can move the task between states, e.g. the last PENDING item
                    // turning COMPLETE makes the task READY.
                    task.setStatus(resolveStatus(task.getItems()));
                    task.setUpdatedAt(Instant.now());
                    return extensionClient.update(task);
                })).retryWhen(OPTIMISTIC_RETRY);
    }

    /**
     * 将可重试的失败套餐项回滚到 PENDING 并标记执行信号（排队执行）。
     */
    public Mono<MarketplaceFulfillmentTask> requestExecution(String parentOrderId) {
        // Delegates with the default provider id.
        return requestExecution(DEFAULT_MARKETPLACE_PROVIDER_ID, parentOrderId);
    }

    /**
     * Queues the next round of execution; the caller can read the returned task's
     * executionRequested to decide whether to start work.
     */
    public Mono<MarketplaceFulfillmentTask> requestExecution(String providerId, String parentOrderId) {
        return Mono.defer(() -> get(normalizeProviderId(providerId), parentOrderId)
                .switchIfEmpty(Mono.error(invalid("套餐安装任务尚未创建")))
                .flatMap(task -> {
                    task.setStatus(resolveStatus(task.getItems()));
                    // A finished task never gets the flag: it is cleared and saved so a stale
                    // request doesn't leave work queued.
                    if (task.getStatus() == MarketplaceFulfillmentTaskStatus.READY) {
                        task.setExecutionRequested(false);
                        return extensionClient.update(task);
                    }
                    // Failed items whose entitlementRetryable is true or null go back to PENDING
                    // with their error cleared; only an explicit false keeps them FAILED.
                    safeItems(task).stream()
                        .filter(item -> item.getStatus() == MarketplaceFulfillmentTaskItemStatus.FAILED
                            && !Boolean.FALSE.equals(item.getEntitlementRetryable()))
                        .forEach(item -> {
                            item.setStatus(MarketplaceFulfillmentTaskItemStatus.PENDING);
                            item.setErrorSummary(null);
                            item.setUpdatedAt(Instant.now());
                        });
                    // The flag depends only on the first unfinished item by sequence, so a
                    // blocking non-retryable failure keeps the whole task idle.
                    boolean executionRequested = hasActionableNextItem(task.getItems());
                    task.setExecutionRequested(executionRequested);
                    if (executionRequested) {
                        // Attempt count and start time change only when execution is actually
                        // requested, so calls that request nothing don't count as attempts.
                        task.setExecutionAttempt(task.getExecutionAttempt() + 1);
                        task.setLastExecutionStartedAt(Instant.now());
                    }
                    // Recomputed after the resets, e.g. PARTIAL_FAILED becomes PENDING once its
                    // only failed item is reset.
                    task.setStatus(resolveStatus(task.getItems()));
                    task.setUpdatedAt(Instant.now());
                    return extensionClient.update(task);
                })).retryWhen(OPTIMISTIC_RETRY);
    }

    /** 清除执行信号，表示本轮执行器已结束。 */
    public Mono<MarketplaceFulfillmentTask> finishExecution(String parentOrderId) {
        // Delegates with the default provider id.
        return finishExecution(DEFAULT_MARKETPLACE_PROVIDER_ID, parentOrderId);
    }

    /**
     * Clears the flag whatever the item states are, marking that the current executor run has
     * ended.
     */
    public Mono<MarketplaceFulfillmentTask> finishExecution(String providerId, String parentOrderId) {
        return Mono.defer(() -> get(normalizeProviderId(providerId), parentOrderId)
                .switchIfEmpty(Mono.error(invalid("套餐安装任务尚未创建")))
                .flatMap(task -> {
                    task.setExecutionRequested(false);
                    // Together with lastExecutionStartedAt from requestExecution, this brackets
                    // one execution round.
                    task.setLastExecutionFinishedAt(Instant.now());
                    task.setStatus(resolveStatus(task.getItems()));
                    task.setUpdatedAt(Instant.now());
                    return extensionClient.update(task);
                })).retryWhen(OPTIMISTIC_RETRY);
    }

    /** 按父产品 Key 查找更新时间最新的安装任务。 */
    public Mono<MarketplaceFulfillmentTask> findLatestByProduct(String productKey) {
        // Delegates with the default provider id.
        return findLatestByProduct(DEFAULT_MARKETPLACE_PROVIDER_ID, productKey);
    }

    /**
     * Unlike get, a blank product key gives an empty result instead of an error.
     */
    public Mono<MarketplaceFulfillmentTask> findLatestByProduct(String providerId, String productKey) {
        if (isBlank(productKey)) {
            return Mono.empty();
        }
        // Normalized once so the filter below compares against the same form resolvedProviderId
        // returns.
        String normalizedProviderId = normalizeProviderId(providerId);
        // The index query matches every provider, so tasks of other providers are dropped in
        // memory before sorting.
        return extensionClient.listAll(MarketplaceFulfillmentTask.class,
                ListOptions.builder()
                    .fieldQuery(Queries.equal("parentProductKey", productKey))
                    .build(),
                Sort.unsorted())
            // 按解析后的中心归属过滤。
            .filter(task -> normalizedProviderId.equals(task.resolvedProviderId()))
            .sort(Comparator.comparing(MarketplaceFulfillmentTask::getUpdatedAt,
                Comparator.nullsFirst(Comparator.naturalOrder())).reversed())
            .next();
    }

    // ── 内部转换与校验 ────────────────────────────────────────────────────────

    private Mono<MarketplaceFulfillmentTask> updateFromPlan(MarketplaceFulfillmentTask task,
                                                             MarketplaceFulfillmentPlan plan,
                                                             String providerId) {
        // Guards against merging a plan for a different parent order or product into this task.
        validateTaskIdentity(task, plan);
        adoptResolvedProvider(task, providerId);
        // Local items are indexed by child order id and removed as each remote item claims its
        // match, so anything left afterwards exists only locally.
        Map<String, MarketplaceFulfillmentTaskItem> existingByOrder = new HashMap<>();
        safeItems(task).forEach(item -> existingByOrder.put(item.getChildOrderId(), item));
        List<MarketplaceFulfillmentTaskItem> merged = new ArrayList<>();
        for (MarketplaceFulfillmentPlanItem remote : safePlanItems(plan)) {
            MarketplaceFulfillmentTaskItem local = existingByOrder
                .remove(remote.getChildOrderId());
            if (local == null) {
                // A remote member with no local item is added fresh from the plan.
                local = newItem(remote);
            } else {
                // A matched pair must keep its sequence and product key before remote state is
                // merged.
                validateItemIdentity(local, remote);
                mergeRemoteState(local, remote);
            }
            merged.add(local);
        }
        // The local task may not have members the remote plan dropped; the whole reconcile fails
        // rather than deleting them.
        if (!existingByOrder.isEmpty()) {
            throw invalid("远端套餐快照与本地安装任务成员不一致");
        }
        // Keeps items in install order so hasActionableNextItem and later readers see sequence
        // order.
        merged.sort(Comparator.comparingInt(MarketplaceFulfillmentTaskItem::getSequence));
        task.setItems(merged);
        task.setRemoteFulfillmentStatus(plan.getStatus() == null ? null : plan.getStatus().name());
        task.setStatus(resolveStatus(merged));
        task.setUpdatedAt(Instant.now());
        return extensionClient.update(task);
    }

    /**
     * The task's recorded provider is replaced with the one resolved for this call (the metadata
     * name stays as it was), and a warning records the previous value.
     */
    private void adoptResolvedProvider(MarketplaceFulfillmentTask task, String providerId) {
        String previousProviderId = task.resolvedProviderId();
        if (providerId.equals(previousProviderId)) {
            return;
        }
        log.warn("套餐安装任务归属中心与本次解析不一致，按本次中心归一：parentOrderId={}, task={}, {} -> {}",
            task.getParentOrderId(), task.getMetadata().getName(), previousProviderId, providerId);
        task.setProviderId(providerId);
    }

    /**
     * Builds an unsaved task; the caller persists it with create.
     */
    private MarketplaceFulfillmentTask createFromPlan(String providerId, MarketplaceFulfillmentPlan plan) {
        Instant now = Instant.now();
        MarketplaceFulfillmentTask task = new MarketplaceFulfillmentTask();
        Metadata metadata = new Metadata();
        // The name comes from provider and parent order, so a second create for the same order
        // collides and is handled in createTask.
        metadata.setName(MarketplaceFulfillmentTask
            .taskName(providerId, plan.getParentOrder().getId()));
        task.setMetadata(metadata);
        task.setProviderId(providerId);
        task.setParentOrderId(plan.getParentOrder().getId());
        task.setParentProductKey(plan.getSnapshot().getParentProductKey());
        task.setRemoteFulfillmentStatus(plan.getStatus() == null ? null : plan.getStatus().name());
        List<MarketplaceFulfillmentTaskItem> items = safePlanItems(plan).stream()
            .map(this::newItem)
            .sorted(Comparator.comparingInt(MarketplaceFulfillmentTaskItem::getSequence))
            .toList();
        // Copied into an ArrayList because toList returns an unmodifiable list.
        task.setItems(new ArrayList<>(items));
        task.setStatus(resolveStatus(items));
        task.setCreatedAt(now);
        task.setUpdatedAt(now);
        return task;
    }

    /**
     * Remote member state maps to a starting item status: FAILED entitlement starts FAILED with a
     * redacted summary, and every other entitlement status starts PENDING.
     */
    private MarketplaceFulfillmentTaskItem newItem(MarketplaceFulfillmentPlanItem remote) {
        MarketplaceFulfillmentTaskItem item = new MarketplaceFulfillmentTaskItem();
        item.setSequence(remote.getSequence());
        item.setChildOrderId(remote.getChildOrderId());
        // Without remote product data the product fields stay null; validatePlan normally rejects
        // such items earlier.
        if (remote.getProduct() != null) {
            item.setProductKey(remote.getProduct().getProductKey());
            item.setProductName(remote.getProduct().getName());
            item.setApplicationType(remote.getProduct().getApplicationType() == null ? null
                : remote.getProduct().getApplicationType().name());
            item.setTargetVersion(remote.getProduct().getLatestVersion());
        }
        item.setEntitlementErrorCode(remote.getErrorCode());
        item.setEntitlementRetryable(remote.getRetryable());
        if (remote.getEntitlementStatus() == MarketplaceEntitlementStatus.ORDER_READY) {
            item.setStatus(MarketplaceFulfillmentTaskItemStatus.PENDING);
        } else if (remote.getEntitlementStatus() == MarketplaceEntitlementStatus.FAILED) {
            item.setStatus(MarketplaceFulfillmentTaskItemStatus.FAILED);
            item.setErrorSummary(safeError(remote.getErrorSummary()));
        } else {
            item.setStatus(MarketplaceFulfillmentTaskItemStatus.PENDING);
        }
        item.setUpdatedAt(Instant.now());
        return item;
    }

    /**
     * Remote state is applied in priority order: remote entitlement failure wins, then recovery
     * from an earlier entitlement failure, then checks of finished or reloading items against the
     * real install state.
     */
    private void mergeRemoteState(MarketplaceFulfillmentTaskItem local,
                                  MarketplaceFulfillmentPlanItem remote) {
        // 对账以真实安装状态为准，可覆盖本地 COMPLETE 或 SKIPPED 记录。
        boolean wasEntitlementFailure = local.getEntitlementErrorCode() != null;
        // Product key is not copied here; validateItemIdentity has already required it to be
        // equal.
        if (remote.getProduct() != null) {
            local.setProductName(remote.getProduct().getName());
            local.setApplicationType(remote.getProduct().getApplicationType() == null ? null
                : remote.getProduct().getApplicationType().name());
            local.setTargetVersion(remote.getProduct().getLatestVersion());
        }
        local.setEntitlementErrorCode(remote.getErrorCode());
        local.setEntitlementRetryable(remote.getRetryable());
        if (remote.getEntitlementStatus() == MarketplaceEntitlementStatus.FAILED) {
            local.setStatus(MarketplaceFulfillmentTaskItemStatus.FAILED);
            local.setErrorSummary(safeError(remote.getErrorSummary()));
        } else if (remote.getEntitlementStatus() == MarketplaceEntitlementStatus.ORDER_READY
            && wasEntitlementFailure
            && local.getStatus() == MarketplaceFulfillmentTaskItemStatus.FAILED) {
            local.setStatus(MarketplaceFulfillmentTaskItemStatus.PENDING);
            local.setErrorSummary(null);
        } else if (local.getStatus() == MarketplaceFulfillmentTaskItemStatus.COMPLETE
            || local.getStatus() == MarketplaceFulfillmentTaskItemStatus.SKIPPED) {
            // A finished item is kept only if the product is installed at the latest version;
            // otherwise it is reinstalled.
            if (isActuallyInstalled(remote)) {
                // 仍已安装最新版本，跳过重新安装。
            } else {
                local.setStatus(MarketplaceFulfillmentTaskItemStatus.PENDING);
                local.setErrorSummary(null);
            }
        } else if (local.getStatus() == MarketplaceFulfillmentTaskItemStatus.WAITING_RELOAD
            && isActuallyInstalled(remote)) {
            // 远端已确认安装最新版本，恢复为 PENDING。
            local.setStatus(MarketplaceFulfillmentTaskItemStatus.PENDING);
            local.setErrorSummary(null);
        }
        // 其余本地状态保持不变。
        local.setUpdatedAt(Instant.now());
    }

    /**
     * True only when product data exists, it is installed, and its state is INSTALLED_LATEST; an
     * older installed version counts as not installed.
     */
    private boolean isActuallyInstalled(MarketplaceFulfillmentPlanItem item) {
        return item.getProduct() != null
            && item.getProduct().isInstalled()
            && item.getProduct().getInstallationState() == MarketplaceInstallationState.INSTALLED_LATEST;
    }

    /**
     * Example: seq 1 COMPLETE, seq 2 FAILED with retryable false, seq 3 PENDING gives false,
     * because seq 2 is the first unfinished item and blocks seq 3.
     */
    private boolean hasActionableNextItem(List<MarketplaceFulfillmentTaskItem> items) {
        if (items == null) {
            return false;
        }
        // 只判断按 sequence 排序后的第一个未完成项是否可执行，
        // 而不是“任意一个非完成项存在”。
        return items.stream()
            .sorted(Comparator.comparingInt(MarketplaceFulfillmentTaskItem::getSequence))
            .filter(item -> item.getStatus() != MarketplaceFulfillmentTaskItemStatus.COMPLETE
                && item.getStatus() != MarketplaceFulfillmentTaskItemStatus.SKIPPED)
            .findFirst()
            .map(item -> item.getStatus() != MarketplaceFulfillmentTaskItemStatus.FAILED
                || !Boolean.FALSE.equals(item.getEntitlementRetryable()))
            .orElse(false);
    }

    /**
     * Rules are checked in order, so earlier ones win: items COMPLETE, WAITING_RELOAD, FAILED give
     * WAITING_RELOAD, not PARTIAL_FAILED.
     */
    private MarketplaceFulfillmentTaskStatus resolveStatus(List<MarketplaceFulfillmentTaskItem> items) {
        // A task with no items is PENDING, never READY.
        if (items == null || items.isEmpty()) {
            return MarketplaceFulfillmentTaskStatus.PENDING;
        }
        if (items.stream().allMatch(item ->
            item.getStatus() == MarketplaceFulfillmentTaskItemStatus.COMPLETE
                || item.getStatus() == MarketplaceFulfillmentTaskItemStatus.SKIPPED)) {
            return MarketplaceFulfillmentTaskStatus.READY;
        }
        if (items.stream().anyMatch(item ->
            item.getStatus() == MarketplaceFulfillmentTaskItemStatus.WAITING_RELOAD)) {
            return MarketplaceFulfillmentTaskStatus.WAITING_RELOAD;
        }
        if (items.stream().anyMatch(item ->
            item.getStatus() == MarketplaceFulfillmentTaskItemStatus.FAILED)) {
            return MarketplaceFulfillmentTaskStatus.PARTIAL_FAILED;
        }
        // Any item that is neither PENDING nor one of the states above, such as an in-progress
        // item, makes the task RUNNING.
        if (items.stream().anyMatch(item ->
            item.getStatus() != MarketplaceFulfillmentTaskItemStatus.PENDING)) {
            return MarketplaceFulfillmentTaskStatus.RUNNING;
        }
        return MarketplaceFulfillmentTaskStatus.PENDING;
    }

    /**
     * The plan must name this parent order and carry parent and snapshot product keys; a mismatch
     * is an INVALID_REQUEST that is never retried.
     */
    private void validatePlan(String parentOrderId, MarketplaceFulfillmentPlan plan) {
        if (plan == null || plan.getParentOrder() == null || isBlank(plan.getParentOrder().getId())
            || !parentOrderId.equals(plan.getParentOrder().getId())
            || isBlank(plan.getParentOrder().getProductKey())
            || plan.getSnapshot() == null
            || isBlank(plan.getSnapshot().getParentProductKey())) {
            throw invalid("套餐履约计划与父订单不匹配");
        }
        validateSnapshotItems(plan);
    }

    /**
     * The remote members must match the immutable snapshot one-to-one by child order id.
     */
    private void validateSnapshotItems(MarketplaceFulfillmentPlan plan) {
        List<MarketplaceBundleOrderItemSnapshot> snapshotItems =
            plan.getSnapshot().getItems() == null ? List.of() : plan.getSnapshot().getItems();
        List<MarketplaceFulfillmentPlanItem> remoteItems = safePlanItems(plan);
        // Equal counts plus the uniqueness check below mean any mismatch in members shows up as a
        // missing or extra id.
        if (snapshotItems.size() != remoteItems.size()) {
            throw invalid("远端套餐成员与不可变快照数量不一致");
        }
        Map<String, MarketplaceFulfillmentPlanItem> remoteByOrder = new HashMap<>();
        for (MarketplaceFulfillmentPlanItem remote : remoteItems) {
            // Rejects null items, blank ids and duplicate child order ids, since put returns the
            // earlier value on a repeat.
            if (remote == null || isBlank(remote.getChildOrderId())
                || remoteByOrder.put(remote.getChildOrderId(), remote) != null) {
                throw invalid("远端套餐成员订单与不可变快照不一致");
            }
        }
        for (MarketplaceBundleOrderItemSnapshot snapshot : snapshotItems) {
            // Each snapshot entry claims its remote item by removal, so a repeated snapshot id
            // finds nothing the second time and fails.
            MarketplaceFulfillmentPlanItem remote = snapshot == null ? null
                : remoteByOrder.remove(snapshot.getChildOrderId());
            // Sequence, product key and application type must equal the snapshot, and each member
            // must be a SINGLE product, so bundles can't nest.
            if (snapshot == null || isBlank(snapshot.getChildOrderId())
                || isBlank(snapshot.getProductKey()) || remote == null
                || remote.getSequence() != snapshot.getSequence()
                || remote.getProduct() == null
                || !snapshot.getProductKey().equals(remote.getProduct().getProductKey())
                || snapshot.getApplicationType() == null
                || snapshot.getApplicationType() != remote.getProduct().getApplicationType()
                || remote.getProduct().getProductKind() != MarketplaceProductKind.SINGLE) {
                throw invalid("远端套餐成员身份与不可变快照不一致");
            }
        }
        if (!remoteByOrder.isEmpty()) {
            throw invalid("远端套餐成员订单与不可变快照不一致");
        }
    }

    /**
     * Both parent order id and parent product key must equal what the task stored at creation.
     */
    private void validateTaskIdentity(MarketplaceFulfillmentTask task,
                                      MarketplaceFulfillmentPlan plan) {
        if (!plan.getParentOrder().getId().equals(task.getParentOrderId())
            || !plan.getSnapshot().getParentProductKey().equals(task.getParentProductKey())) {
            throw invalid("远端套餐计划与本地安装任务不一致");
        }
    }

    /**
     * Sequence and product key must not change between reconciles; a null remote product matches
     * only a local item whose product key is null.
     */
    private void validateItemIdentity(MarketplaceFulfillmentTaskItem local,
                                      MarketplaceFulfillmentPlanItem remote) {
        String remoteProductKey = remote.getProduct() == null ? null : remote.getProduct().getProductKey();
        if (local.getSequence() != remote.getSequence()
            || !equals(local.getProductKey(), remoteProductKey)) {
            throw invalid("远端套餐成员与本地安装任务不一致");
        }
    }

    private List<MarketplaceFulfillmentPlanItem> safePlanItems(MarketplaceFulfillmentPlan plan) {
        return plan.getItems() == null ? List.of() : plan.getItems();
    }

    private List<MarketplaceFulfillmentTaskItem> safeItems(MarketplaceFulfillmentTask task) {
        return task.getItems() == null ? List.of() : task.getItems();
    }

    /**
     * Blank becomes null. Otherwise bearer tokens, tokens starting with pat_ and http(s) URLs are
     * masked and line breaks and tabs become spaces, then the result is cut to MAX_ERROR_LENGTH,
     * e.g. 350 redacted characters keep the first 300.
     */
    private String safeError(String value) {
        if (isBlank(value)) {
            return null;
        }
        String redacted = value
            .replaceAll("(?i)bearer\\s+[a-z0-9._~+/-]+", "Bearer ***")
            .replaceAll("(?i)pat_[a-z0-9._~-]+", "pat_***")
            .replaceAll("https?://\\S+", "[remote-url]")
            .replaceAll("[\\r\\n\\t]+", " ")
            .trim();
        return redacted.length() <= MAX_ERROR_LENGTH
            ? redacted : redacted.substring(0, MAX_ERROR_LENGTH);
    }

    /**
     * Blank becomes null; otherwise the value is trimmed, then cut to maxLength characters.
     */
    private String normalize(String value, int maxLength) {
        if (isBlank(value)) {
            return null;
        }
        String normalized = value.trim();
        return normalized.length() <= maxLength ? normalized : normalized.substring(0, maxLength);
    }

    /**
     * Blank ids fall back to the default provider; others go through ProviderId.normalize so
     * lookups and names use one form.
     */
    private String normalizeProviderId(String providerId) {
        if (isBlank(providerId)) {
            return DEFAULT_MARKETPLACE_PROVIDER_ID;
        }
        return ProviderId.normalize(providerId);
    }

    /**
     * All validation failures use this type, which OPTIMISTIC_RETRY excludes from retries.
     */
    private MarketplaceException invalid(String message) {
        return new MarketplaceException(MarketplaceErrorCode.INVALID_REQUEST, message);
    }

    /**
     * Null-safe string comparison: two nulls are equal, and null never equals a non-null value.
     */
    private boolean equals(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * Whitespace-only strings count as blank, as well as null.
     */
    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
