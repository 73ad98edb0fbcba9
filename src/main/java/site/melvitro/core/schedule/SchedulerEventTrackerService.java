/*
 * Reads and writes SchedulerEventTracker records through Halo's reactive extension client,
 * converting between the typed tracker and Unstructured maps with Jackson. Reads go through
 * getByNameAsync, and getByName blocks on it for the reconciler. Writes are
 * fetch-then-update-or-create pipelines in upsertTracker and updateState, rebuilt on each retry
 * with Mono.defer so that every attempt sees the latest stored record. Errors are classified
 * first: optimistic-lock conflicts, duplicate keys and a not-yet-ready index are retried with
 * backoff, and everything else fails at once. The blocking wrappers cap each wait at
 * BLOCKING_OPERATION_TIMEOUT.
 */
package site.melvitro.core.schedule;

import cn.hutool.core.util.StrUtil;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.MetadataOperator;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Unstructured;

/**
 * 调度器事件跟踪服务
 *
 * @see SchedulerEventTracker
 * @see SchedulerEventTrackerReconciler
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class SchedulerEventTrackerService {

    /**
     * 更新/创建操作的重试次数
     */
    private static final int UPSERT_RETRY_TIMES = 5;

    /**
     * 操作的退避时间
     */
    private static final Duration UPSERT_RETRY_BACKOFF = Duration.ofMillis(100);

    /**
     * Upper bound for every block() here; Reactor's block(Duration) throws IllegalStateException
     * when it is exceeded, which addOrUpdate wraps and getByName turns into null.
     */
    private static final Duration BLOCKING_OPERATION_TIMEOUT = Duration.ofSeconds(10);

    /**
     * Group and version must stay in step with API_VERSION and KIND, since reads use this GVK
     * while writes stamp those strings onto the body.
     */
    private static final GroupVersionKind SCHEDULER_TRACKER_GVK = new GroupVersionKind(
        "core.melvitro.site", "v1alpha1", "SchedulerEventTracker");

    /**
     * API版本
     */
    private static final String API_VERSION = "core.melvitro.site/v1alpha1";

    /**
     * 资源类型
     */
    private static final String KIND = "SchedulerEventTracker";
    private final ReactiveExtensionClient reactiveExtensionClient;
    private final ExtensionClient extensionClient;

    /**
     * ObjectMapper用于对象转换
     */
    private final ObjectMapper objectMapper = Unstructured.OBJECT_MAPPER;

    /**
     * 根据名称获取定时任务事件跟踪器
     *
     * @param name 定时任务事件跟踪器名称
     * @return 定时任务事件跟踪器，如果不存在则返回null
     */
    public SchedulerEventTracker getByName(String name) {
        // 参数校验
        if (StrUtil.isBlank(name)) {
            log.warn("\u83b7\u53d6\u5b9a\u65f6\u4efb\u52a1\u4e8b\u4ef6\u8ffd\u8e2a\u5668\u5931\u8d25\uff1a\u540d\u79f0\u4e3a\u7a7a");
            return null;
        }

        try {
            // Blocks the calling thread; any error, including a timeout, is logged and returned as
            // null, so callers cannot tell absence from failure.
            SchedulerEventTracker schedulerEventTracker = getByNameAsync(name).block(BLOCKING_OPERATION_TIMEOUT);

            if (schedulerEventTracker != null) {
                log.debug("\u6210\u529f\u83b7\u53d6\u5b9a\u65f6\u4efb\u52a1\u4e8b\u4ef6\u8ffd\u8e2a\u5668: {}", name);
                return schedulerEventTracker;
            } else {
                log.debug("\u672a\u627e\u5230\u5b9a\u65f6\u4efb\u52a1\u4e8b\u4ef6\u8ffd\u8e2a\u5668: {}", name);
                return null;
            }
        } catch (Exception e) {
            log.error("\u83b7\u53d6\u5b9a\u65f6\u4efb\u52a1\u4e8b\u4ef6\u8ffd\u8e2a\u5668\u5931\u8d25: name={}, error={}", name, e.getMessage(), e);
            return null;
        }
    }

    public Mono<SchedulerEventTracker> getByNameAsync(String name) {
        if (StrUtil.isBlank(name)) {
            // Returned as an error signal rather than thrown, so it surfaces only on subscription.
            return Mono.error(new SchedulerException("\u5b9a\u65f6\u4efb\u52a1\u4e8b\u4ef6\u8ffd\u8e2a\u5668\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a"));
        }
        // The code treats an empty fetch as an absent tracker; mapped errors let a missing index
        // surface as SchedulerRuntimeNotReadyException.
        return reactiveExtensionClient.fetch(SCHEDULER_TRACKER_GVK, name)
            .map(this::toTracker)
            .onErrorMap(this::classifySchedulerException);
    }

    public Mono<SchedulerEventTracker> upsert(ScheduleDefinition schedule) {
        if (schedule == null) {
            return Mono.error(new SchedulerException("\u5b9a\u65f6\u4efb\u52a1\u5b9a\u4e49\u4e0d\u80fd\u4e3a\u7a7a"));
        }
        // Saves with the same merge rules as addOrUpdate, but without
        // validateSchedulerEventTracker.
        return upsertTracker(SchedulerEventTracker.from(schedule));
    }

    /**
     * Retries up to UPSERT_RETRY_TIMES (5) times with Reactor's exponential backoff starting at
     * UPSERT_RETRY_BACKOFF (100 ms); once retries run out, the last failure itself is rethrown
     * instead of Reactor's exhaustion error.
     */
    public Mono<SchedulerEventTracker> updateState(SchedulerEventTracker schedulerEventTracker) {
        // Deferred so validation and the fetch run again on every subscription and retry; a
        // validation failure becomes an error signal, and because a plain SchedulerException is
        // not retryable it fails at once.
        return Mono.defer(() -> {
                validateSchedulerEventTracker(schedulerEventTracker);
                // Unlike upsertTracker, an existing tracker has every state field overwritten,
                // nulls included, through updateExistingStateReactive.
                return reactiveExtensionClient.fetch(SCHEDULER_TRACKER_GVK, schedulerEventTracker.getName())
                    .map(this::toTracker)
                    .flatMap(existingTracker -> updateExistingStateReactive(existingTracker, schedulerEventTracker))
                    .switchIfEmpty(Mono.defer(() -> createNewTrackerReactive(schedulerEventTracker)));
            })
            .onErrorMap(this::classifySchedulerException)
            .retryWhen(Retry.backoff(UPSERT_RETRY_TIMES, UPSERT_RETRY_BACKOFF)
                .filter(this::isRetryableSchedulerException)
                .onRetryExhaustedThrow((retryBackoffSpec, retrySignal) -> retrySignal.failure()));
    }

    public void updateStateBlocking(SchedulerEventTracker schedulerEventTracker) {
        // Waits at most BLOCKING_OPERATION_TIMEOUT and discards the result; failures propagate as
        // thrown exceptions without the wrapping that addOrUpdate applies.
        updateState(schedulerEventTracker).block(BLOCKING_OPERATION_TIMEOUT);
    }

    /**
     * 添加或更新定时任务事件跟踪器
     *
     * @param schedulerEventTracker 待保存的定时任务事件跟踪器
     * @throws SchedulerException 当保存失败时抛出异常
     */
    public void addOrUpdate(SchedulerEventTracker schedulerEventTracker) {
        try {
            // 参数校验
            validateSchedulerEventTracker(schedulerEventTracker);
            // All of upsertTracker's retries happen inside this single bounded wait, so backoff
            // delays count against the timeout.
            upsertTracker(schedulerEventTracker).block(BLOCKING_OPERATION_TIMEOUT);
            log.debug("\u5b9a\u65f6\u4efb\u52a1\u4e8b\u4ef6\u8ffd\u8e2a\u5668\u5df2\u4fdd\u5b58: {}", schedulerEventTracker.getName());

        } catch (SchedulerException e) {
            log.error("\u6dfb\u52a0\u6216\u66f4\u65b0\u5b9a\u65f6\u4efb\u52a1\u4e8b\u4ef6\u8ffd\u8e2a\u5668\u5931\u8d25: {}", e.getMessage(), e);
            // SchedulerException, including SchedulerRuntimeNotReadyException once retries run
            // out, is rethrown unchanged; any other failure is wrapped below.
            throw e;
        } catch (Exception e) {
            log.error("\u6dfb\u52a0\u6216\u66f4\u65b0\u5b9a\u65f6\u4efb\u52a1\u4e8b\u4ef6\u8ffd\u8e2a\u5668\u65f6\u53d1\u751f\u672a\u77e5\u9519\u8bef: {}", e.getMessage(), e);
            throw new SchedulerException("\u64cd\u4f5c\u5931\u8d25", e);
        }
    }

    /**
     * 验证定时任务事件跟踪器
     */
    private void validateSchedulerEventTracker(SchedulerEventTracker schedulerEventTracker) {
        if (schedulerEventTracker == null) {
            throw new SchedulerException("\u5b9a\u65f6\u4efb\u52a1\u4e8b\u4ef6\u8ffd\u8e2a\u5668\u4e0d\u80fd\u4e3a\u7a7a");
        }
        // A name is required because every write fetches by name before it chooses between update
        // and create.
        if (StrUtil.isBlank(schedulerEventTracker.getName())) {
            throw new SchedulerException("\u5b9a\u65f6\u4efb\u52a1\u4e8b\u4ef6\u8ffd\u8e2a\u5668\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a");
        }
    }

    /**
     * 设置元数据信息
     * <p>如果不存在则新建</p>
     */
    private void setupMetadata(SchedulerEventTracker schedulerEventTracker) {
        // Ensures that create sends a metadata block whose name equals the tracker name, with
        // non-null annotation and label maps.
        MetadataOperator metadata = schedulerEventTracker.getMetadata();
        if (metadata == null) {
            metadata = new Metadata();
            metadata.setName(schedulerEventTracker.getName());
            schedulerEventTracker.setMetadata(metadata);
        }

        metadata.setName(schedulerEventTracker.getName());
        metadata.setAnnotations(
            MetadataUtil.nullSafeAnnotations(schedulerEventTracker));
        metadata.setLabels(
            MetadataUtil.nullSafeLabels(schedulerEventTracker));
    }

    /**
     * 插入或更新定时任务事件跟踪器
     *
     * <p>如果存在则更新，否则新建，支持重试机制</p>
     */
    private Mono<SchedulerEventTracker> upsertTracker(SchedulerEventTracker schedulerEventTracker) {
        // Deferred so that each retry fetches the stored tracker again instead of resending data
        // from the attempt that failed.
        return Mono.defer(() -> reactiveExtensionClient.fetch(SCHEDULER_TRACKER_GVK, schedulerEventTracker.getName())
                .map(this::toTracker)
                .flatMap(existingTracker -> updateExistingTrackerReactive(existingTracker, schedulerEventTracker))
                .switchIfEmpty(Mono.defer(() -> createNewTrackerReactive(schedulerEventTracker))))
            .onErrorMap(this::classifySchedulerException)
            .retryWhen(Retry.backoff(UPSERT_RETRY_TIMES, UPSERT_RETRY_BACKOFF)
                .filter(this::isRetryableSchedulerException)
                .onRetryExhaustedThrow((retryBackoffSpec, retrySignal) -> retrySignal.failure()));
    }

    private boolean isRetryableSchedulerException(Throwable throwable) {
        // A plain SchedulerException is not listed, so validation failures are never retried; a
        // DuplicateKeyException from a create that raced another writer is retried, and the next
        // attempt's fetch then finds the tracker and updates it.
        return throwable instanceof OptimisticLockingFailureException
            || throwable instanceof DuplicateKeyException
            || throwable instanceof SchedulerRuntimeNotReadyException;
    }

    private Throwable classifySchedulerException(Throwable throwable) {
        // SchedulerRuntimeNotReadyException passes this first test as a SchedulerException
        // subclass, so mapping an already classified error a second time leaves it as it is.
        if (throwable instanceof SchedulerException
            || throwable instanceof OptimisticLockingFailureException
            || throwable instanceof DuplicateKeyException) {
            return throwable;
        }
        if (isSchedulerRuntimeNotReadyException(throwable)) {
            // Wrapping turns the error into a retryable type and keeps the original as the cause.
            return new SchedulerRuntimeNotReadyException("\u5b9a\u65f6\u4efb\u52a1\u8fd0\u884c\u65f6\u5c1a\u672a\u5c31\u7eea", throwable);
        }
        return throwable;
    }

    private boolean isSchedulerRuntimeNotReadyException(Throwable throwable) {
        // Walks the whole cause chain, because the index message may sit on a nested cause rather
        // than on the top-level error.
        Throwable current = throwable;
        while (current != null) {
            String message = current.getMessage();
            if (message != null && message.contains("No indices found for type:")) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }

    /**
     * 创建新的定时任务事件跟踪器
     */
    private Mono<SchedulerEventTracker> createNewTrackerReactive(SchedulerEventTracker schedulerEventTracker) {
        // On the create path the tracker passed in is itself changed (cron, metadata, apiVersion,
        // kind) before it is sent.
        normalizeCronExpression(schedulerEventTracker);
        setupMetadata(schedulerEventTracker);
        return reactiveExtensionClient.create(toUnstructured(schedulerEventTracker))
            .map(this::toTracker);
    }

    /**
     * 更新现有定时任务事件跟踪器
     */
    private Mono<SchedulerEventTracker> updateExistingTrackerReactive(
        SchedulerEventTracker existingTracker, SchedulerEventTracker schedulerEventTracker) {
        // Merge rule for addOrUpdate: schedule fields always overwrite, status fills only a
        // missing one, and the two timestamps overwrite only with non-null values, so a partial
        // tracker does not erase stored times.
        copyScheduleFields(existingTracker, schedulerEventTracker);
        if (existingTracker.getStatus() == null) {
            existingTracker.setStatus(schedulerEventTracker.getStatus());
        }

        if (schedulerEventTracker.getNextSchedulingTimestamp() != null) {
            existingTracker.setNextSchedulingTimestamp(schedulerEventTracker.getNextSchedulingTimestamp());
        }
        if (schedulerEventTracker.getLastScheduledTimestamp() != null) {
            existingTracker.setLastScheduledTimestamp(schedulerEventTracker.getLastScheduledTimestamp());
        }

        return reactiveExtensionClient.update(toUnstructured(existingTracker))
            .map(this::toTracker);
    }

    private Mono<SchedulerEventTracker> updateExistingStateReactive(
        SchedulerEventTracker existingTracker, SchedulerEventTracker stateTracker) {
        // Copies every run-state field, nulls included, so a caller that clears runId or
        // lastErrorMessage really clears it in storage.
        copyScheduleFields(existingTracker, stateTracker);
        existingTracker.setStatus(stateTracker.getStatus());
        existingTracker.setRunId(stateTracker.getRunId());
        existingTracker.setLeaseExpiresAt(stateTracker.getLeaseExpiresAt());
        existingTracker.setLastStartedAt(stateTracker.getLastStartedAt());
        existingTracker.setLastCompletedAt(stateTracker.getLastCompletedAt());
        existingTracker.setLastFailedAt(stateTracker.getLastFailedAt());
        existingTracker.setLastScheduledTimestamp(stateTracker.getLastScheduledTimestamp());
        existingTracker.setNextSchedulingTimestamp(stateTracker.getNextSchedulingTimestamp());
        existingTracker.setFailureCount(stateTracker.getFailureCount());
        existingTracker.setLastErrorMessage(stateTracker.getLastErrorMessage());
        return reactiveExtensionClient.update(toUnstructured(existingTracker))
            .map(this::toTracker);
    }

    /**
     * Used by both update paths, so these configuration fields always take the incoming values,
     * null included.
     */
    private void copyScheduleFields(SchedulerEventTracker existingTracker, SchedulerEventTracker newTracker) {
        existingTracker.setPluginName(newTracker.getPluginName());
        existingTracker.setTaskKey(newTracker.getTaskKey());
        existingTracker.setDisplayName(newTracker.getDisplayName());
        existingTracker.setRunEnabled(newTracker.getRunEnabled());
        existingTracker.setCronExpression(resolveCronExpression(newTracker));
        existingTracker.setTimezone(newTracker.getTimezone());
        existingTracker.setMisfirePolicy(newTracker.getMisfirePolicy());
        existingTracker.setConcurrencyPolicy(newTracker.getConcurrencyPolicy());
        existingTracker.setTimeoutSeconds(newTracker.getTimeoutSeconds());
    }

    private void normalizeCronExpression(SchedulerEventTracker schedulerEventTracker) {
        schedulerEventTracker.setCronExpression(resolveCronExpression(schedulerEventTracker));
    }

    private String resolveCronExpression(SchedulerEventTracker schedulerEventTracker) {
        // Returns the stored expression unchanged, so normalizeCronExpression and
        // copyScheduleFields pass it through as it is.
        return schedulerEventTracker.getCronExpression();
    }

    /**
     * 将SchedulerEventTracker转换为Unstructured对象
     */
    private Unstructured toUnstructured(SchedulerEventTracker schedulerEventTracker) {
        // Changes the argument: apiVersion and kind are stamped onto it so the Unstructured body
        // carries its own type.
        schedulerEventTracker.setApiVersion(API_VERSION);
        schedulerEventTracker.setKind(KIND);

        // 使用 ObjectMapper 进行转换
        @SuppressWarnings("unchecked")
        Map<String, Object> extensionMap = objectMapper.convertValue(schedulerEventTracker, Map.class);
        return new Unstructured(extensionMap);
    }

    private SchedulerEventTracker toTracker(Unstructured unstructured) {
        // Uses the same mapper as toUnstructured, so field names map the same way in both
        // directions.
        SchedulerEventTracker tracker = objectMapper.convertValue(unstructured, SchedulerEventTracker.class);
        // Fills the top-level name from metadata when the mapped body leaves it blank, keeping
        // getName usable for later fetches and logs.
        if (StrUtil.isBlank(tracker.getName()) && tracker.getMetadata() != null) {
            tracker.setName(tracker.getMetadata().getName());
        }
        return tracker;
    }

    /**
     * 调度器异常类
     */
    public static class SchedulerException extends RuntimeException {
        public SchedulerException(String message) {
            super(message);
        }

        public SchedulerException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Raised when the extension index for this type is not yet available; as a SchedulerException
     * it is still caught by handlers for the parent type, yet unlike its parent it is retried.
     */
    public static class SchedulerRuntimeNotReadyException extends SchedulerException {
        public SchedulerRuntimeNotReadyException(String message, Throwable cause) {
            super(message, cause);
        }
    }

}
