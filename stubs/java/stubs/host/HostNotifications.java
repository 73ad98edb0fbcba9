/*
 * Stands in for Halo's notification center and reason emitter. Subscriptions and reasons are kept
 * in the store; a controller on Reason hands every new reason to notify, which delivers it to each
 * subscriber of its reason type by writing one log line (no mail or inbox).
 */
package stubs.host;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.notification.Reason;
import run.halo.app.core.extension.notification.Subscription;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.notification.NotificationCenter;
import run.halo.app.notification.NotificationReasonEmitter;
import run.halo.app.notification.ReasonAttributes;
import run.halo.app.notification.ReasonPayload;

@Slf4j
@RequiredArgsConstructor
public class HostNotifications implements NotificationCenter, NotificationReasonEmitter,
    Reconciler<Reconciler.Request> {

    private final ReactiveExtensionClient client;
    private final ExtensionClient blockingClient;
    private final Set<String> delivered = ConcurrentHashMap.newKeySet();

    @Override
    public Mono<Void> emit(String reasonType, Consumer<ReasonPayload.ReasonPayloadBuilder> reasonData) {
        var builder = ReasonPayload.builder();
        reasonData.accept(builder);
        var payload = builder.build();
        var attributes = new ReasonAttributes();
        attributes.putAll(payload.getAttributes());
        var reason = new Reason();
        reason.setMetadata(new Metadata());
        reason.getMetadata().setName("reason-" + UUID.randomUUID());
        reason.setSpec(new Reason.Spec()
            .setReasonType(reasonType)
            .setSubject(payload.getSubject())
            .setAuthor(payload.getAuthor() == null ? null : payload.getAuthor().name())
            .setAttributes(attributes));
        return client.create(reason).then();
    }

    @Override
    public Mono<Void> notify(Reason reason) {
        var reasonType = reason.getSpec().getReasonType();
        // Subscriptions are matched on reason type alone; the subject and expression that a Halo
        // InterestReason can also carry are not checked here, though Halo's notification center
        // uses them to narrow which subscribers get a reason.
        return client.list(Subscription.class,
                subscription -> reasonType.equals(subscription.getSpec().getReason().getReasonType()),
                null)
            .doOnNext(subscription -> log.info("notice delivered to {}: [{}] {} {}",
                subscription.getSpec().getSubscriber().getName(), reasonType,
                reason.getSpec().getSubject() == null ? "" : reason.getSpec().getSubject().getTitle(),
                reason.getSpec().getAttributes()))
            .then();
    }

    @Override
    public Mono<Subscription> subscribe(Subscription.Subscriber subscriber,
                                        Subscription.InterestReason reason) {
        return client.list(Subscription.class,
                subscription -> Objects.equals(subscription.getSpec().getSubscriber(), subscriber)
                    && Objects.equals(subscription.getSpec().getReason(), reason),
                null)
            .next()
            .switchIfEmpty(Mono.defer(() -> {
                var subscription = new Subscription();
                subscription.setMetadata(new Metadata());
                subscription.getMetadata().setName("subscription-" + UUID.randomUUID());
                subscription.setSpec(new Subscription.Spec());
                subscription.getSpec().setSubscriber(subscriber);
                subscription.getSpec().setReason(reason);
                subscription.getSpec().setUnsubscribeToken(UUID.randomUUID().toString());
                return client.create(subscription);
            }));
    }

    @Override
    public Mono<Void> unsubscribe(Subscription.Subscriber subscriber) {
        return client.list(Subscription.class,
                subscription -> Objects.equals(subscription.getSpec().getSubscriber(), subscriber), null)
            .flatMap(client::delete)
            .then();
    }

    @Override
    public Mono<Void> unsubscribe(Subscription.Subscriber subscriber, Subscription.InterestReason reason) {
        return client.list(Subscription.class,
                subscription -> Objects.equals(subscription.getSpec().getSubscriber(), subscriber)
                    && Objects.equals(subscription.getSpec().getReason(), reason),
                null)
            .flatMap(client::delete)
            .then();
    }

    /**
     * Delivers each reason once, when the controller first sees it.
     */
    @Override
    public Result reconcile(Request request) {
        blockingClient.fetch(Reason.class, request.name())
            .filter(reason -> delivered.add(request.name()))
            .ifPresent(reason -> notify(reason).block());
        return Result.doNotRetry();
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder.extension(new Reason()).build();
    }
}
