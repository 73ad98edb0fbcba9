/*
 * Delivers product notifications to one recipient per reason type at most once per event value,
 * using a stored ProductNotificationRecord as a write-ahead log. New event values are first saved
 * as the record's pending batch, then sent as a Reason named after the batch, then acknowledged:
 * the events move into history and the Reason name moves into the confirmed set. Every step
 * rereads the record, so a crash or retry resumes from whatever was last stored. Confirmed Reasons
 * carry a finalizer that is released only once they are being deleted.
 */
package site.melvitro.core.notify;

import cn.hutool.core.lang.Validator;
import cn.hutool.crypto.digest.DigestUtil;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.core.extension.notification.Reason;
import run.halo.app.core.extension.notification.ReasonType;
import run.halo.app.core.extension.notification.Subscription;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.notification.NotificationCenter;
import run.halo.app.notification.ReasonAttributes;
import run.halo.app.notification.UserIdentity;

@Component
@RequiredArgsConstructor
public class ProductNotificationDeliveryService {

    /**
     * Placed on every Reason this service creates, so the Reason cannot be fully removed until
     * cleanupConfirmedReasons sees its deletion timestamp and strips this finalizer.
     */
    private static final String RECEIPT_FINALIZER = "core.melvitro.site/product-notification-receipt";
    /**
     * Empty-group user API version, used for both the subscription subject and the Reason subject
     * of kind User.
     */
    private static final String USER_API_VERSION = new GroupVersion("", "v1alpha1").toString();

    private final ReactiveExtensionClient extensionClient;
    private final NotificationCenter notificationCenter;

    /**
     * events maps an event key to its current value, and only pairs not yet in history are sent.
     * The map is copied up front so caller changes cannot affect retries. The whole
     * cleanup-then-deliver chain is deferred, so each retry restarts from a fresh read. Retries
     * run up to five times with backoff from 100 ms, and only for optimistic-lock or duplicate-key
     * conflicts. Failed assertions are not retried.
     */
    public Mono<Void> deliver(
        String reasonType,
        String target,
        Map<String, String> events,
        Function<Map<String, String>, Map<String, Object>> attributes
    ) {
        Assert.hasText(reasonType, "通知类型不能为空");
        Assert.hasText(target, "通知接收人不能为空");
        var candidates = events == null ? Map.<String, String>of() : new LinkedHashMap<>(events);
        return Mono.defer(() -> cleanupConfirmedReasons(reasonType, target)
            .then(Mono.defer(() -> deliverNext(reasonType, target, candidates, attributes)))
        ).retryWhen(Retry.backoff(5, Duration.ofMillis(100))
            .filter(error -> error instanceof OptimisticLockingFailureException
                || error instanceof DuplicateKeyException));
    }

    /**
     * Finishes a pending batch left by an interrupted delivery and releases confirmed receipts,
     * without offering new events.
     */
    public Mono<Void> resume(String reasonType, String target) {
        return deliver(reasonType, target, Map.of(), events -> Map.of());
    }

    /**
     * Marks events as already notified without sending anything, and does nothing for a null or
     * empty map. No write happens when every pair is already known. A record without a version has
     * never been stored, so it is created rather than updated.
     */
    public Mono<Void> importNotifiedEvents(String reasonType, String target, Map<String, String> events) {
        if (events == null || events.isEmpty()) {
            return Mono.empty();
        }
        return Mono.defer(() -> load(reasonType, target).flatMap(record -> {
            var changed = mergeHistory(record, events);
            if (!changed) {
                return Mono.<ProductNotificationRecord>empty();
            }
            return record.getMetadata().getVersion() == null
                ? extensionClient.<ProductNotificationRecord>create(record)
                : extensionClient.update(record);
        }).then()).retryWhen(Retry.backoff(5, Duration.ofMillis(100))
            .filter(error -> error instanceof OptimisticLockingFailureException
                || error instanceof DuplicateKeyException));
    }

    /**
     * Loops by recursion, rereading the record after each write. A stored pending batch is always
     * emitted and acknowledged before new candidates are considered. The loop ends once the
     * candidates add nothing to history, which acknowledgement guarantees on the next pass.
     */
    private Mono<Void> deliverNext(
        String reasonType,
        String target,
        Map<String, String> candidates,
        Function<Map<String, String>, Map<String, Object>> attributes
    ) {
        return load(reasonType, target).flatMap(record -> {
            if (record.getPending() != null) {
                var pending = record.getPending();
                return emitOnce(reasonType, target, record.getMetadata().getName(), pending)
                    .then(Mono.defer(() -> acknowledge(record.getMetadata().getName(), pending)))
                    .then(Mono.defer(() -> deliverNext(reasonType, target, candidates, attributes)));
            }
            // Keeps only values not yet in history for their key, e.g. history {v: {1.0}} with
            // candidates {v: 1.0, w: x} gives {w: x}.
            var delta = new LinkedHashMap<String, String>();
            candidates.forEach((event, value) -> {
                if (!record.getNotifiedEvents()
                    .getOrDefault(event, Set.of())
                    .contains(value)) {
                    delta.put(event, value);
                }
            });
            if (delta.isEmpty()) {
                return Mono.empty();
            }
            // The batch is saved, once its attributes pass validation, before any Reason exists, so
            // a crash after this save leaves a pending batch that the next call completes. The
            // random name becomes the Reason name, which makes emission idempotent.
            var pending = new ProductNotificationRecord.Delivery();
            pending.setReasonName("core-product-notice-" + UUID.randomUUID());
            pending.setEvents(delta);
            // The function sees an unmodifiable copy of the delta, and its result is copied into a
            // mutable map for storage.
            pending.setAttributes(new LinkedHashMap<>(attributes.apply(Map.copyOf(delta))));
            record.setPending(pending);
            var save = record.getMetadata().getVersion() == null
                ? extensionClient.<ProductNotificationRecord>create(record)
                : extensionClient.update(record);
            // The recursive pass finds the batch just saved as pending and emits it.
            return validateAttributes(reasonType, pending.getAttributes())
                .then(save)
                .then(Mono.defer(() -> deliverNext(reasonType, target, candidates, attributes)));
        });
    }

    private Mono<ProductNotificationRecord> load(String reasonType, String target) {
        // Each reason type and target pair maps to one record name. The NUL separator keeps pairs
        // such as (ab, c) and (a, bc) apart.
        var name = "product-notice-" + DigestUtil.sha256Hex(reasonType + "\0" + target);
        return extensionClient.fetch(ProductNotificationRecord.class, name)
            .switchIfEmpty(Mono.fromSupplier(() -> {
                var record = new ProductNotificationRecord();
                record.setMetadata(new Metadata());
                record.getMetadata().setName(name);
                record.setReasonType(reasonType);
                record.setTarget(target);
                return record;
            })).doOnNext(record -> {
                Assert.state(reasonType.equals(record.getReasonType())
                        && target.equals(record.getTarget()),
                    "产品通知记录身份不匹配");
                // Stored records may lack these collections; filling them here lets callers read
                // and add without null checks.
                if (record.getNotifiedEvents() == null) {
                    record.setNotifiedEvents(new LinkedHashMap<>());
                }
                if (record.getConfirmedReasons() == null) {
                    record.setConfirmedReasons(new LinkedHashSet<>());
                }
            });
    }

    /**
     * Walks the confirmed Reason names one at a time. A live Reason not being deleted stays
     * confirmed. A Reason being deleted loses the receipt finalizer, and a Reason already gone
     * counts as cleaned. Names are removed from a freshly fetched record, so the set being
     * iterated is never modified.
     */
    private Mono<Void> cleanupConfirmedReasons(String reasonType, String target) {
        return load(reasonType, target)
            .flatMapMany(record -> Flux.fromIterable(record.getConfirmedReasons())
                .concatMap(name -> extensionClient.fetch(Reason.class, name)
                    .flatMap(reason -> {
                        validateExistingReason(reason, reasonType, target);
                        if (reason.getMetadata().getDeletionTimestamp() == null) {
                            return Mono.just(false);
                        }
                        return ExtensionUtil.removeFinalizers(
                                reason.getMetadata(), Set.of(RECEIPT_FINALIZER))
                            ? extensionClient.update(reason).thenReturn(true)
                            : Mono.just(true);
                    })
                    .defaultIfEmpty(true)
                    .flatMap(cleaned -> cleaned
                        ? forgetConfirmedReason(record.getMetadata().getName(), name)
                        : Mono.empty())))
            .then();
    }

    /**
     * Returns true when the record is gone or its confirmed set is empty after cleanup, and false
     * while some confirmed Reasons are still live.
     */
    Mono<Boolean> cleanupConfirmedRecord(String recordName) {
        return extensionClient.fetch(ProductNotificationRecord.class, recordName)
            .flatMap(record -> cleanupConfirmedReasons(
                    record.getReasonType(), record.getTarget())
                .then(extensionClient.fetch(ProductNotificationRecord.class, recordName))
                .map(latest -> latest.getConfirmedReasons().isEmpty()))
            .defaultIfEmpty(true);
    }

    private Mono<Void> forgetConfirmedReason(String recordName, String reasonName) {
        return extensionClient.fetch(ProductNotificationRecord.class, recordName)
            .flatMap(record -> {
                if (!record.getConfirmedReasons().remove(reasonName)) {
                    return Mono.empty();
                }
                return extensionClient.update(record).then();
            });
    }

    /**
     * Acts only if the stored pending batch is still this one; if another pass already handled it,
     * nothing changes. History, the confirmed name and the cleared pending batch are written in
     * one update, so a batch is never both pending and confirmed.
     */
    private Mono<Void> acknowledge(
        String recordName,
        ProductNotificationRecord.Delivery delivery
    ) {
        return extensionClient.fetch(ProductNotificationRecord.class, recordName)
            .switchIfEmpty(Mono.error(new IllegalStateException("待确认的产品通知记录不存在")))
            .flatMap(record -> {
                if (record.getPending() == null
                    || !delivery.getReasonName().equals(record.getPending().getReasonName())) {
                    return Mono.empty();
                }
                mergeHistory(record, delivery.getEvents());
                record.getConfirmedReasons().add(delivery.getReasonName());
                record.setPending(null);
                return extensionClient.update(record).then();
            });
    }

    /**
     * Returns whether any pair was new, copying each set so stored or default sets are never
     * changed in place. For example, history {a: {1}} merged with {a: 1, b: 2} gives {a: {1}, b:
     * {2}} and returns true.
     */
    private boolean mergeHistory(
        ProductNotificationRecord record,
        Map<String, String> events
    ) {
        var changed = false;
        var notified = new LinkedHashMap<String, Set<String>>(record.getNotifiedEvents());
        for (var entry : events.entrySet()) {
            var values = new LinkedHashSet<>(
                notified.getOrDefault(entry.getKey(), Set.of()));
            changed |= values.add(entry.getValue());
            notified.put(entry.getKey(), values);
        }
        record.setNotifiedEvents(notified);
        return changed;
    }

    /**
     * If a Reason named after the batch already exists, it is only checked against the type and
     * recipient; otherwise it is created.
     */
    private Mono<Void> emitOnce(
        String reasonType,
        String target,
        String recordName,
        ProductNotificationRecord.Delivery delivery
    ) {
        Assert.hasText(delivery.getReasonName(), "待投递批次缺少通知事件标识");
        return extensionClient.fetch(Reason.class, delivery.getReasonName())
            .doOnNext(reason -> validateExistingReason(reason, reasonType, target))
            .switchIfEmpty(Mono.defer(
                () -> createReason(reasonType, target, recordName, delivery))).then();
    }

    private Mono<Reason> createReason(
        String reasonType,
        String target,
        String recordName,
        ProductNotificationRecord.Delivery delivery
    ) {
        var identity = recipientIdentity(target);
        var interest = new Subscription.InterestReason();
        interest.setReasonType(reasonType);
        interest.setSubject(Subscription.ReasonSubject.builder()
            .apiVersion(USER_API_VERSION)
            .kind("User")
            .name(identity.name())
            .build());
        var subscriber = new Subscription.Subscriber();
        subscriber.setName(identity.name());
        // The record is reread first, and the Reason is created only if this batch is still
        // pending. On any error, an existing Reason with the batch name, such as one created
        // concurrently, is accepted after validation; otherwise the original error is rethrown.
        return validateAttributes(reasonType, delivery.getAttributes())
            .then(Mono.defer(() -> notificationCenter.subscribe(subscriber, interest)))
            .then(extensionClient.fetch(ProductNotificationRecord.class, recordName))
            .filter(record -> record.getPending() != null
                && delivery.getReasonName().equals(record.getPending().getReasonName()))
            .flatMap(record -> extensionClient.create(
                buildReason(reasonType, identity, delivery)))
            .onErrorResume(error -> extensionClient
                .fetch(Reason.class, delivery.getReasonName())
                .doOnNext(reason -> validateExistingReason(reason, reasonType, target))
                .switchIfEmpty(Mono.error(error)));
    }

    /**
     * Fails when the reason type is unregistered or a non-optional property has no non-null
     * attribute.
     */
    private Mono<Void> validateAttributes(
        String reasonType,
        Map<String, Object> attributes
    ) {
        return extensionClient.fetch(ReasonType.class, reasonType)
            .switchIfEmpty(Mono.error(new IllegalStateException(
                "通知类型未注册: " + reasonType)))
            .doOnNext(type -> {
                var properties = type.getSpec().getProperties();
                if (properties != null) {
                    properties.forEach(property -> Assert.isTrue(
                        property.isOptional()
                            || attributes.get(property.getName()) != null,
                        "通知缺少必填属性: " + property.getName()));
                }
            })
            .then();
    }

    /**
     * Title and url come from the title and jumpUrl attributes, and are empty when those are
     * absent.
     */
    private Reason buildReason(
        String reasonType,
        UserIdentity identity,
        ProductNotificationRecord.Delivery delivery
    ) {
        var reason = new Reason();
        reason.setMetadata(new Metadata());
        reason.getMetadata().setName(delivery.getReasonName());
        reason.getMetadata().setFinalizers(Set.of(RECEIPT_FINALIZER));
        var attributes = new ReasonAttributes();
        attributes.putAll(delivery.getAttributes());
        reason.setSpec(new Reason.Spec()
            .setReasonType(reasonType)
            .setAuthor(identity.name())
            .setAttributes(attributes)
            .setSubject(Reason.Subject.builder()
                .apiVersion(USER_API_VERSION)
                .kind("User")
                .name(identity.name())
                .title(Objects.toString(attributes.get("title"), ""))
                .url(Objects.toString(attributes.get("jumpUrl"), ""))
                .build()));
        return reason;
    }

    private void validateExistingReason(
        Reason reason,
        String reasonType,
        String target
    ) {
        // Throws IllegalStateException on a mismatch, which deliver's retry filter does not retry.
        Assert.state(reason.getSpec() != null
                && reasonType.equals(reason.getSpec().getReasonType())
                && reason.getSpec().getSubject() != null
                && recipientIdentity(target).name().equals(
                reason.getSpec().getSubject().getName()),
            "已存在的通知事件与待投递批次不匹配");
    }

    /**
     * Email targets become anonymous email identities, and anything else is treated as a user
     * name.
     */
    private UserIdentity recipientIdentity(String target) {
        return Validator.isEmail(target)
            ? UserIdentity.anonymousWithEmail(target)
            : UserIdentity.of(target);
    }
}
