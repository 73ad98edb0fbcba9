/*
 * Sends a templated notification to one target, first subscribing that target to the template.
 * sendNotification validates the arguments and turns the target into a user identity. It then
 * reads title and jumpUrl from the attributes and starts the flow. The flow subscribes the target
 * to the template name with the target's user as subject, then emits a reason whose subject copies
 * that user reference plus the title and URL. Preparation errors come back as Mono errors rather
 * than thrown exceptions.
 */
package site.melvitro.core.notify;

import cn.hutool.core.lang.Validator;
import cn.hutool.core.util.StrUtil;

import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.notification.Reason;
import run.halo.app.core.extension.notification.Subscription;
import run.halo.app.extension.GroupVersion;
import run.halo.app.notification.NotificationCenter;
import run.halo.app.notification.NotificationReasonEmitter;
import run.halo.app.notification.UserIdentity;

/**
 * <p>
 * 系统通知管理器，处理通知的发送和订阅管理
 * </p>
 *
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class NotifyManager {

    // 依赖注入
    private final NotificationReasonEmitter notificationReasonEmitter;
    /**
     * Used only to subscribe the target before each emit.
     */
    private final NotificationCenter notificationCenter;

    /**
     * 发送通知
     *
     * @param notificationTemplate 通知模版名称
     * @param attributes           通知属性
     * @param target               通知目标
     */
    public Mono<Void> sendNotification(
        String notificationTemplate,
        Map<String, Object> attributes,
        String target) {

        // The try covers only synchronous preparation. Failures of the returned Mono are not
        // caught here and reach the subscriber after the flow's error logging.
        try {
            // 参数验证
            validateNotificationParameters(notificationTemplate, attributes, target);

            // 构建用户身份信息
            UserIdentity userIdentity = createUserIdentity(target);

            // 处理通知属性
            NotificationAttributes notificationAttrs = extractNotificationAttributes(attributes);

            log.debug(
                "开始发送通知: template={}, target={}, title={}",
                notificationTemplate,
                target,
                notificationAttrs.getTitle()
            );

            // Subscription runs first, and the emit Mono is subscribed only after it completes, so
            // a failed subscription skips the emit. The emit builder callback sets the full
            // attributes map, the author and the subject.
            return executeNotificationFlow(notificationTemplate, attributes, userIdentity, notificationAttrs);

        } catch (NotifyException e) {
            log.error("发送通知失败: {}", e.getMessage(), e);
            return Mono.error(e);
        } catch (Exception e) {
            // Failures other than NotifyException are wrapped, so this stage only ever errors with
            // NotifyException.
            log.error("发送通知时发生未知错误: {}", e.getMessage(), e);
            return Mono.error(new NotifyException("发送通知失败", e));
        }
    }

    /**
     * 执行通知流程
     */
    private Mono<Void> executeNotificationFlow(
        String notificationTemplate,
        Map<String, Object> attributes,
        UserIdentity userIdentity,
        NotificationAttributes notificationAttrs) {
        // 第一步：自动订阅通知
        Mono<Void> subscribeNotification = autoSubscribeNotification(notificationTemplate, userIdentity);

        // 第二步：创建InterestReason
        Subscription.InterestReason interestReason = createInterestReason(notificationTemplate, userIdentity);

        // 第三步：发送通知
        Mono<Void> emitNotification = notificationReasonEmitter.emit(
            notificationTemplate,
            builder -> {
                // 创建Reason的Subject
                Reason.Subject reasonSubject = buildReasonSubject(interestReason.getSubject(), notificationAttrs);

                // 构建通知内容
                builder
                    .attributes(attributes)
                    .author(userIdentity)
                    .subject(reasonSubject);
            }
        );

        // 串起完整的异步流程
        return Mono.when(subscribeNotification)
            .then(emitNotification)
            .doOnSuccess(unused -> log.debug("通知发送成功: template={}, target={}",
                notificationTemplate, userIdentity.name()))
            .doOnError(error -> log.error("通知发送失败: template={}, target={}, error={}",
                notificationTemplate, userIdentity.name(), error.getMessage()));
    }


    /**
     * 根据通知模板和用户身份信息，自动为用户订阅通知 <br/>
     * 用于确保用户能够收到该类通知 <br/>
     * 异步执行，确保非阻塞操作
     *
     * @param notificationTemplate 通知模版名称（用于标识通知类型）
     * @param userIdentity         用户身份信息（订阅目标用户）
     * @return 表示订阅操作的异步 {@link Mono}
     */
    private Mono<Void> autoSubscribeNotification(String notificationTemplate, UserIdentity userIdentity) {
        // Subscriber and interest reason are built eagerly, and an exception there becomes a
        // NotifyException Mono error. then() discards the returned Subscription, so callers wait
        // only for completion.
        try {
            // 创建订阅者（目标用户）
            Subscription.Subscriber subscriber = new Subscription.Subscriber();
            // The subscriber is named by the identity's name, whichever way createUserIdentity
            // built it.
            subscriber.setName(userIdentity.name());

            // 创建兴趣原因（包含通知模版和相关主题）
            Subscription.InterestReason interestReason = createInterestReason(notificationTemplate, userIdentity);

            // 执行订阅操作
            return notificationCenter.subscribe(subscriber, interestReason)
                .then() // 将返回的Subscription对象转为Mono<Void>
                .doOnSuccess(unused -> log.debug("自动订阅成功: template={}, user={}",
                    notificationTemplate, userIdentity.name()))
                .doOnError(error -> log.error("自动订阅失败: template={}, user={}, error={}",
                    notificationTemplate, userIdentity.name(), error.getMessage()));
        } catch (Exception e) {
            log.error("创建自动订阅时发生错误: {}", e.getMessage(), e);
            return Mono.error(new NotifyException("自动订阅失败", e));
        }
    }

    /**
     * 创建 InterestReason
     */
    private Subscription.InterestReason createInterestReason(
        String notificationTemplate,
        UserIdentity userIdentity) {
        // 创建 InterestReason
        Subscription.InterestReason interestReason = new Subscription.InterestReason();
        // The template name serves as reason type, the same string later passed to emit.
        interestReason.setReasonType(notificationTemplate);

        // 创建目标主题（用户自己）
        Subscription.ReasonSubject reasonSubject = Subscription.ReasonSubject.builder()
            .apiVersion(new GroupVersion("", "v1alpha1").toString())
            .kind("User")
            .name(userIdentity.name())
            .build();
        // Called twice per send, for the subscription and for the emitted subject, and both calls
        // build equal subjects from the same inputs.
        interestReason.setSubject(reasonSubject);
        return interestReason;
    }

    /**
     * 验证通知参数
     */
    private void validateNotificationParameters(
        String notificationTemplate,
        Map<String, Object> attributes,
        String target) {

        // Blank template or target and null attributes are rejected. An empty attributes map
        // passes and yields an empty title and URL.
        if (StrUtil.isBlank(notificationTemplate)) {
            throw new NotifyException("通知模板不能为空");
        }

        if (attributes == null) {
            throw new NotifyException("通知属性不能为空");
        }

        if (StrUtil.isBlank(target)) {
            throw new NotifyException("目标用户不能为空");
        }
    }

    /**
     * 创建用户身份信息
     */
    private UserIdentity createUserIdentity(String target) {
        // A target shaped like an email becomes an anonymous identity carrying that address.
        // Anything else is taken as a user name.
        if (Validator.isEmail(target)) {
            return UserIdentity.anonymousWithEmail(target);
        } else {
            return UserIdentity.of(target);
        }
    }

    /**
     * 提取通知属性
     */
    private NotificationAttributes extractNotificationAttributes(Map<String, Object> attributes) {
        // A missing key and a null value both become an empty string, and other values are
        // rendered through toString.
        String title = Objects.toString(attributes.getOrDefault("title", ""), "");
        String url = Objects.toString(attributes.getOrDefault("jumpUrl", ""), "");
        return new NotificationAttributes(title, url);
    }

    /**
     * 构建 Reason.Subject
     */
    private Reason.Subject buildReasonSubject(
        Subscription.ReasonSubject interestReasonSubject,
        NotificationAttributes notificationAttrs) {
        // Copies apiVersion, kind and name from the subscription subject, so the emitted reason
        // refers to the same user the target was subscribed under.
        return Reason.Subject.builder()
            .apiVersion(interestReasonSubject.getApiVersion())
            .kind(interestReasonSubject.getKind())
            .name(interestReasonSubject.getName())
            .title(notificationAttrs.getTitle())
            .url(notificationAttrs.getUrl())
            .build();
    }

    /**
     * 通知属性内部类，用于封装通知属性
     */
    private static class NotificationAttributes {
        /**
         * Built only by extractNotificationAttributes, so both values are non-null.
         */
        private final String title;
        private final String url;

        public NotificationAttributes(String title, String url) {
            this.title = title;
            this.url = url;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * 通知异常类
     */
    public static class NotifyException extends RuntimeException {
        /**
         * Thrown by validation, and used to wrap other failures in sendNotification and
         * autoSubscribeNotification.
         */
        public NotifyException(String message) {
            super(message);
        }

        public NotifyException(String message, Throwable cause) {
            super(message, cause);
        }
    }

}
