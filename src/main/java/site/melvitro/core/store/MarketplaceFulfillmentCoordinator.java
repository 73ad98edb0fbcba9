/*
 * Runs the fulfillment of a bundle parent order, one member at a time. It reloads the plan, sorts
 * the members by sequence and walks them recursively. For each unfinished member it optionally
 * authorizes paid plugins, installs or updates, starts and verifies plugins, and marks the member
 * complete. Every step writes a checkpoint through the task service, keyed by provider, parent
 * order and child order. Completed or skipped members are passed over on a rerun. The walk stops
 * at the first failure, or at a self-update that needs a reload, and returns the latest task
 * snapshot.
 */
package site.melvitro.core.store;

import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.plugin.PluginContext;

import site.melvitro.core.store.model.MarketplaceApplicationType;
import site.melvitro.core.store.model.MarketplaceAuthorizationStatus;
import site.melvitro.core.store.model.MarketplaceEntitlementStatus;
import site.melvitro.core.store.model.MarketplaceFulfillmentCheckpointRequest;
import site.melvitro.core.store.model.MarketplaceFulfillmentPlan;
import site.melvitro.core.store.model.MarketplaceFulfillmentPlanItem;
import site.melvitro.core.store.model.MarketplaceInstallationState;
import site.melvitro.core.store.model.MarketplacePrimaryAction;
import site.melvitro.core.store.model.MarketplaceProduct;

/**
 * 后台套餐履约协调器。
 *
 * <p>该服务只编排成员安装、云端授权和插件启动顺序，检查点记录统一交给
 * MarketplaceFulfillmentTaskService。执行前会重新读取套餐计划，并按成员顺序依次处理。</p>
 */
@Service
public class MarketplaceFulfillmentCoordinator {

    private final MarketplaceStoreService storeService;
    private final MarketplaceFulfillmentTaskService taskService;
    private final MarketplaceApplicationOperator applicationOperator;
    private final PluginContext pluginContext;

    public MarketplaceFulfillmentCoordinator(
        MarketplaceStoreService storeService,
        MarketplaceFulfillmentTaskService taskService,
        MarketplaceApplicationOperator applicationOperator,
        PluginContext pluginContext) {
        this.storeService = storeService;
        this.taskService = taskService;
        this.applicationOperator = applicationOperator;
        this.pluginContext = pluginContext;
    }

    /**
     * 执行或继续处理一个套餐父订单。
     *
     * <p>已完成或已跳过的成员直接跳过；核心插件需要重载时返回 WAITING_RELOAD 等待态。</p>
     *
     * @param parentOrderId 套餐父订单 ID
     * @return 最新任务快照
     */
    public Mono<MarketplaceFulfillmentTask> run(String parentOrderId) {
        // A null provider makes the overload below take the provider recorded on the plan's task.
        return run(null, parentOrderId);
    }

    /**
     * 执行或恢复单个授权租户下的套餐履约。
     *
     * @param providerId 授权租户 ID；为空时使用安装任务记录的租户
     * @param parentOrderId 套餐父订单 ID
     * @return 最新任务快照
     */
    public Mono<MarketplaceFulfillmentTask> run(String providerId, String parentOrderId) {
        if (isBlank(parentOrderId)) {
            return Mono.error(new IllegalArgumentException("父订单 ID 不能为空"));
        }
        String normalizedOrderId = parentOrderId.trim();
        // A blank provider is normalized to null, so the plan lookup and the fallback below treat
        // blank and missing the same way.
        String requestedProviderId = isBlank(providerId) ? null : providerId;
        return storeService.getFulfillmentPlan(normalizedOrderId, requestedProviderId)
            .switchIfEmpty(Mono.error(new IllegalStateException("套餐履约计划不存在")))
            .flatMap(plan -> {
                if (plan.getTask() == null) {
                    return Mono.error(new IllegalStateException("套餐安装任务尚未创建"));
                }
                String resolvedProviderId = requestedProviderId == null
                    ? plan.getTask().resolvedProviderId()
                    : requestedProviderId;
                // Members run in ascending sequence regardless of the order the plan returns them
                // in. A null item list becomes empty, which goes straight to finishExecution.
                List<MarketplaceFulfillmentPlanItem> items = plan.getItems() == null
                    ? List.of()
                    : plan.getItems().stream()
                        .sorted(Comparator.comparingInt(MarketplaceFulfillmentPlanItem::getSequence))
                        .toList();
                return processNext(resolvedProviderId, normalizedOrderId, plan, items, 0);
            });
    }

    /** 顺序处理成员，任一成员失败或进入等待态后立即停止，避免下游成员继续执行。 */
    private Mono<MarketplaceFulfillmentTask> processNext(
        String providerId,
        String parentOrderId,
        MarketplaceFulfillmentPlan plan,
        List<MarketplaceFulfillmentPlanItem> items,
        int index) {
        // Reaching the end means every member was completed, skipped or passed over, so execution
        // is finished.
        if (index >= items.size()) {
            return taskService.finishExecution(providerId, parentOrderId);
        }
        MarketplaceFulfillmentPlanItem remoteItem = items.get(index);
        // Remote plan members are matched to local checkpoint items by child order ID. A member
        // with no local item aborts the whole run with an error instead of being recorded as
        // failed.
        MarketplaceFulfillmentTaskItem localItem = findLocalItem(plan, remoteItem);
        if (localItem == null) {
            return Mono.error(new IllegalStateException("套餐成员缺少本地安装检查点"));
        }
        // This lets a rerun resume after a WAITING_RELOAD or a failure: finished members are not
        // authorized, installed or started again.
        if (localItem.getStatus() == MarketplaceFulfillmentTaskItemStatus.COMPLETE
            || localItem.getStatus() == MarketplaceFulfillmentTaskItemStatus.SKIPPED) {
            return processNext(providerId, parentOrderId, plan, items, index + 1);
        }
        // onErrorResume sits before flatMap, so only errors from this member are turned into a
        // FAILED outcome. FAILED and WAITING_RELOAD end the recursion, and later members are left
        // untouched.
        return processMember(providerId, parentOrderId, remoteItem)
            .onErrorResume(error -> failMember(providerId, parentOrderId, remoteItem, error))
            .flatMap(outcome -> switch (outcome.type()) {
                case CONTINUE -> processNext(providerId, parentOrderId, plan, items, index + 1);
                case WAITING_RELOAD, FAILED -> Mono.just(outcome.task());
            });
    }

    private Mono<MemberOutcome> processMember(
        String providerId,
        String parentOrderId,
        MarketplaceFulfillmentPlanItem item) {
        MarketplaceProduct product = item.getProduct();
        // If the plan's error summary is present, it becomes the failure message. Otherwise a
        // generic not-ready message is used.
        if (item.getEntitlementStatus() != MarketplaceEntitlementStatus.ORDER_READY
            || product == null
            || isBlank(product.getProductKey())) {
            return Mono.error(new IllegalStateException(item.getErrorSummary() == null || item.getErrorSummary().isBlank()
                ? "套餐成员权益尚未就绪"
                : item.getErrorSummary()));
        }
        if (product.getApplicationType() != MarketplaceApplicationType.PLUGIN
            && product.getApplicationType() != MarketplaceApplicationType.THEME) {
            return Mono.error(new IllegalStateException("套餐成员不是可安装的插件或主题"));
        }
        boolean plugin = product.getApplicationType() == MarketplaceApplicationType.PLUGIN;
        // A member already installed at the latest version is not redeployed, and completeMember
        // later records it as SKIPPED rather than COMPLETE.
        boolean skipDeployment = product.isInstalled()
            && product.getInstallationState() == MarketplaceInstallationState.INSTALLED_LATEST;
        // Authorization always comes before deployment. The defer builds the deployment chain only
        // after authorization has finished without error.
        return authorizeIfRequired(providerId, parentOrderId, item, product, plugin)
            .then(Mono.defer(() -> deployIfRequired(providerId, parentOrderId, item, product, skipDeployment)))
            .flatMap(deployment -> {
                // A waiting reload stops here, so the plugin is not started and the member is not
                // marked complete during this run.
                if (deployment.type() == OutcomeType.WAITING_RELOAD) {
                    return Mono.just(deployment);
                }
                // Themes are never started or verified. They are completed right after deployment.
                if (!plugin) {
                    return completeMember(providerId, parentOrderId, item, product, skipDeployment);
                }
                return startAndVerifyPlugin(providerId, parentOrderId, item, product, skipDeployment);
            });
    }

    /**
     * 仅为付费插件申请当前站点授权，并在检查点中记录授权结果。
     */
    private Mono<Void> authorizeIfRequired(
        String providerId,
        String parentOrderId,
        MarketplaceFulfillmentPlanItem item,
        MarketplaceProduct product,
        boolean plugin) {
        // Themes and free plugins need no site authorization, so the empty Mono lets processMember
        // continue straight to deployment.
        if (!plugin || product.isFree()) {
            return Mono.empty();
        }
        // The AUTHORIZING checkpoint is written before the authorization request, so a failure in
        // that request is recorded against this member.
        return checkpoint(providerId, parentOrderId, item, MarketplaceFulfillmentTaskItemStatus.AUTHORIZING, null, null, null)
            .then(storeService.authorizeCurrentSite(
                product.getProductKey(),
                providerId,
                item.getChildOrderId()))
            .flatMap(authorization -> {
                if (authorization.status() == MarketplaceAuthorizationStatus.AUTHORIZED
                    || authorization.status() == MarketplaceAuthorizationStatus.ALREADY_AUTHORIZED) {
                    return checkpoint(
                        providerId,
                        parentOrderId,
                        item,
                        MarketplaceFulfillmentTaskItemStatus.AUTHORIZED,
                        authorization.status().name(),
                        null,
                        null)
                        .then();
                }
                // Any other status, for example LIMIT_REACHED, fails the member. failMember
                // records the status name from this exception.
                return Mono.error(new AuthorizationFailure(authorization.status(), authorizationFailureMessage(authorization.status())));
            });
    }

    /** 将授权失败的业务原因转成用户可执行的下一步，避免“额度用完”只显示为底层状态码。 */
    private String authorizationFailureMessage(MarketplaceAuthorizationStatus status) {
        // LIMIT_REACHED gets a specific instruction to free up a slot. Every other status is shown
        // as its raw name after a generic prefix.
        if (status == MarketplaceAuthorizationStatus.LIMIT_REACHED) {
            return "该成员产品的授权名额已用完，请先在授权中心释放不再使用的名额后重试";
        }
        return "成员授权未成功：" + status;
    }

    private Mono<MemberOutcome> deployIfRequired(
        String providerId,
        String parentOrderId,
        MarketplaceFulfillmentPlanItem item,
        MarketplaceProduct product,
        boolean skipDeployment) {
        // The null task is never read, because processMember replaces a CONTINUE deployment with
        // the completion checkpoint.
        if (skipDeployment) {
            return Mono.just(new MemberOutcome(OutcomeType.CONTINUE, null));
        }
        MarketplacePrimaryAction action = product.getPrimaryAction();
        if (action != MarketplacePrimaryAction.INSTALL
            && action != MarketplacePrimaryAction.UPDATE
            && action != MarketplacePrimaryAction.DOWNGRADE) {
            return Mono.error(new IllegalStateException("套餐成员当前没有可执行的安装或更新动作"));
        }
        // This covers an update or downgrade of the plugin that hosts this coordinator, matched by
        // product key against the running plugin's name. A fresh INSTALL of that key takes the
        // normal path.
        boolean corePlugin = product.getApplicationType() == MarketplaceApplicationType.PLUGIN
            && product.getProductKey().equals(pluginContext.getName())
            && action != MarketplacePrimaryAction.INSTALL;
        if (corePlugin) {
            // WAITING_RELOAD is checkpointed before installOrUpdate runs. Errors from the update
            // are then dropped, so the outcome is always WAITING_RELOAD with that checkpoint's
            // task. A later run processes the member again, since the status is not COMPLETE or
            // SKIPPED.
            return checkpoint(
                providerId,
                parentOrderId,
                item,
                MarketplaceFulfillmentTaskItemStatus.WAITING_RELOAD,
                null,
                product.getLatestVersion(),
                null)
                .flatMap(task -> applicationOperator.installOrUpdate(product)
                    .onErrorResume(ignored -> Mono.empty())
                    .thenReturn(new MemberOutcome(OutcomeType.WAITING_RELOAD, task)));
        }
        // Normal path: INSTALLING, then install or update, then INSTALLED with the target version.
        // An install error skips the INSTALLED checkpoint and reaches failMember.
        return checkpoint(providerId, parentOrderId, item, MarketplaceFulfillmentTaskItemStatus.INSTALLING, null, null, null)
            .then(applicationOperator.installOrUpdate(product))
            .then(checkpoint(providerId, parentOrderId, item, MarketplaceFulfillmentTaskItemStatus.INSTALLED, null, product.getLatestVersion(), null))
            .thenReturn(new MemberOutcome(OutcomeType.CONTINUE, null));
    }

    private Mono<MemberOutcome> startAndVerifyPlugin(
        String providerId,
        String parentOrderId,
        MarketplaceFulfillmentPlanItem item,
        MarketplaceProduct product,
        boolean skipDeployment) {
        // The order is STARTING, start, STARTED, then the optional verification, then completion.
        // An error at any step stops the later ones.
        return checkpoint(providerId, parentOrderId, item, MarketplaceFulfillmentTaskItemStatus.STARTING, null, product.getLatestVersion(), null)
            .then(applicationOperator.ensurePluginStarted(product.getProductKey()))
            .then(checkpoint(providerId, parentOrderId, item, MarketplaceFulfillmentTaskItemStatus.STARTED, null, product.getLatestVersion(), null))
            .then(verifyAuthorizationIfRequired(providerId, parentOrderId, item, product))
            .then(completeMember(providerId, parentOrderId, item, product, skipDeployment));
    }

    private Mono<Void> verifyAuthorizationIfRequired(
        String providerId,
        String parentOrderId,
        MarketplaceFulfillmentPlanItem item,
        MarketplaceProduct product) {
        // Free plugins skip verification, matching authorizeIfRequired, which never requested
        // authorization for them.
        if (product.isFree()) {
            return Mono.empty();
        }
        // Verification needs the target version, so a paid plugin with no latest version fails
        // even after a successful start.
        if (isBlank(product.getLatestVersion())) {
            return Mono.error(new IllegalStateException("插件缺少目标版本，无法验证授权"));
        }
        return checkpoint(providerId, parentOrderId, item, MarketplaceFulfillmentTaskItemStatus.VERIFYING, null, product.getLatestVersion(), null)
            .then(applicationOperator.verifyAuthorization(product.getProductKey(), product.getLatestVersion()))
            .flatMap(authorized -> Boolean.TRUE.equals(authorized)
                ? Mono.empty()
                : Mono.error(new IllegalStateException("插件已启动，但当前站点授权尚未生效")));
    }

    private Mono<MemberOutcome> completeMember(
        String providerId,
        String parentOrderId,
        MarketplaceFulfillmentPlanItem item,
        MarketplaceProduct product,
        boolean skipped) {
        // skipped is the skipDeployment flag: SKIPPED means nothing was deployed this run, while
        // COMPLETE means it was.
        MarketplaceFulfillmentTaskItemStatus status = skipped
            ? MarketplaceFulfillmentTaskItemStatus.SKIPPED
            : MarketplaceFulfillmentTaskItemStatus.COMPLETE;
        return checkpoint(providerId, parentOrderId, item, status, null, product.getLatestVersion(), null)
            .map(task -> new MemberOutcome(OutcomeType.CONTINUE, task));
    }

    private Mono<MemberOutcome> failMember(
        String providerId,
        String parentOrderId,
        MarketplaceFulfillmentPlanItem item,
        Throwable error) {
        // An error with no message or a blank one is replaced by a generic member-failure text, so
        // the checkpoint always has a summary.
        String message = isBlank(error.getMessage()) ? "套餐成员安装失败" : error.getMessage();
        // The authorization status is only recorded when the failure came from
        // authorizeIfRequired. All other errors leave it null.
        String authorizationStatus = error instanceof AuthorizationFailure failure
            ? failure.status().name()
            : null;
        return checkpoint(
            providerId,
            parentOrderId,
            item,
            MarketplaceFulfillmentTaskItemStatus.FAILED,
            authorizationStatus,
            null,
            message)
            .then(taskService.finishExecution(providerId, parentOrderId))
            .map(task -> new MemberOutcome(OutcomeType.FAILED, task));
    }

    private Mono<MarketplaceFulfillmentTask> checkpoint(
        String providerId,
        String parentOrderId,
        MarketplaceFulfillmentPlanItem item,
        MarketplaceFulfillmentTaskItemStatus status,
        String authorizationStatus,
        String installedVersion,
        String errorSummary) {
        // Every status change of a member goes through here. The child order ID identifies the
        // member inside the parent order's task.
        return taskService.checkpoint(
            providerId,
            parentOrderId,
            item.getChildOrderId(),
            new MarketplaceFulfillmentCheckpointRequest(
                status,
                authorizationStatus,
                installedVersion,
                errorSummary));
    }

    private MarketplaceFulfillmentTaskItem findLocalItem(
        MarketplaceFulfillmentPlan plan,
        MarketplaceFulfillmentPlanItem remoteItem) {
        // The first local item with the same child order ID is used, so any later duplicate is
        // ignored.
        return plan.getTask().getItems().stream()
            .filter(item -> remoteItem.getChildOrderId().equals(item.getChildOrderId()))
            .findFirst()
            .orElse(null);
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * CONTINUE moves processNext on to the next member. WAITING_RELOAD and FAILED both end the run
     * and return their task.
     */
    private enum OutcomeType {
        CONTINUE,
        WAITING_RELOAD,
        FAILED
    }

    /** 携带成员处理结论与最新任务快照。 */
    private record MemberOutcome(OutcomeType type, MarketplaceFulfillmentTask task) {
    }

    /** 授权服务返回非成功状态时保留原始状态码，失败时写入成员检查点。 */
    private static final class AuthorizationFailure extends RuntimeException {
        /**
         * This keeps the typed status alongside the user-facing message, so failMember can store
         * its name.
         */
        private final MarketplaceAuthorizationStatus status;

        AuthorizationFailure(MarketplaceAuthorizationStatus status, String message) {
            super(message);
            this.status = status;
        }

        MarketplaceAuthorizationStatus status() {
            return status;
        }
    }
}
