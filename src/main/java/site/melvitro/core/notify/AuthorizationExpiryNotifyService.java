/*
 * Sends authorization expiry reminders for plugins and themes to one target, possibly as several
 * notifications. sendNotification first calls resume on the delivery service, then splits the
 * notice into sorted batches of at most MAX_SUMMARY_ITEMS items and delivers them one at a time
 * through concatMap. Each delivery gets a map of event keys to expiry cycles, and a function that
 * turns the delta it receives into attributes. That function keeps the batch items matching the
 * delta and renders the title, counts, summary lines and console links.
 */
package site.melvitro.core.notify;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.infra.ExternalLinkProcessor;

import site.melvitro.core.auth.expiry.AuthorizationExpiryItem;
import site.melvitro.core.auth.expiry.AuthorizationExpiryNotice;
import site.melvitro.core.auth.expiry.AuthorizationExpiryTime;
import site.melvitro.core.util.CommonUtils;

/**
 * 授权到期提醒推送。
 */
@Component
@RequiredArgsConstructor
public class AuthorizationExpiryNotifyService {
    /**
     * One key passed to both resume and deliver.
     */
    public static final String AUTHORIZATION_EXPIRY_NOTIFICATION = "authorization-expiry-notification";
    private static final String PLUGIN_CONSOLE_URL = "/console/plugins";
    private static final String THEME_CONSOLE_URL = "/console/theme";
    /**
     * Caps both the items per batch and the lines listed by buildSummary.
     */
    static final int MAX_SUMMARY_ITEMS = 20;

    private final ProductNotificationDeliveryService deliveryService;
    private final ExternalLinkProcessor externalLinkProcessor;

    /**
     * An empty notice yields no batches, so only resume runs. now may be null, in which case the
     * current time is used in the rendered text.
     */
    public Mono<Void> sendNotification(AuthorizationExpiryNotice notice, Instant now, String target) {
        return deliveryService.resume(AUTHORIZATION_EXPIRY_NOTIFICATION, target)
            .thenMany(Flux.fromIterable(batches(notice)))
            .concatMap(batch -> deliveryService.deliver(
                AUTHORIZATION_EXPIRY_NOTIFICATION,
                target,
                eventsOf(batch),
                delta -> CommonUtils.toAttributeMap(buildReasonData(onlyPending(batch, delta), now))))
            .then();
    }

    /**
     * Expired items register both the expired and the expiring key under their cycle, so the map
     * carries both stages for them. LinkedHashMap keeps insertion order, and a repeated key keeps
     * the last value.
     */
    private Map<String, String> eventsOf(AuthorizationExpiryNotice notice) {
        Map<String, String> events = new LinkedHashMap<>();
        notice.expiring().forEach(item -> {
            events.put(item.notificationKey("expiring"), item.expiryCycle());
        });
        notice.expired().forEach(item -> {
            events.put(item.notificationKey("expired"), item.expiryCycle());
            events.put(item.notificationKey("expiring"), item.expiryCycle());
        });
        return events;
    }

    /**
     * Keeps an item only when delta holds that item's own expiry cycle under its key for the
     * stage. An item whose key is absent or maps to another cycle is dropped.
     */
    private AuthorizationExpiryNotice onlyPending(AuthorizationExpiryNotice notice, Map<String, String> delta) {
        return new AuthorizationExpiryNotice(
            notice.expired().stream()
                .filter(item -> item.expiryCycle().equals(delta.get(item.notificationKey("expired"))))
                .toList(),
            notice.expiring().stream()
                .filter(item -> item.expiryCycle().equals(delta.get(item.notificationKey("expiring"))))
                .toList(),
            notice.noticeDays());
    }

    /**
     * Sorts each list by parsed expire time, then by product key, and pages through both lists as
     * one sequence with expired items first. Example with 25 expired and 10 expiring: offset 0
     * takes expired[0,20) and no expiring items. Offset 20 takes expired[20,25) and
     * expiring[0,10).
     */
    private List<AuthorizationExpiryNotice> batches(AuthorizationExpiryNotice notice) {
        var order = Comparator.comparing((AuthorizationExpiryItem item) -> AuthorizationExpiryTime.parse(item.expireTime()))
            .thenComparing(AuthorizationExpiryItem::productKey);
        List<AuthorizationExpiryItem> expired = notice.expired().stream().sorted(order).toList();
        List<AuthorizationExpiryItem> expiring = notice.expiring().stream().sorted(order).toList();
        List<AuthorizationExpiryNotice> result = new ArrayList<>();
        for (int offset = 0; offset < expired.size() + expiring.size(); offset += MAX_SUMMARY_ITEMS) {
            int end = Math.min(offset + MAX_SUMMARY_ITEMS, expired.size() + expiring.size());
            // The min and max clamps split the shared range: expired takes the part below its
            // size, expiring the part beyond it, and either slice may be empty.
            result.add(new AuthorizationExpiryNotice(
                expired.subList(Math.min(offset, expired.size()), Math.min(end, expired.size())),
                expiring.subList(Math.max(offset - expired.size(), 0), Math.max(end - expired.size(), 0)),
                notice.noticeDays()));
        }
        return result;
    }

    /**
     * The title depends on which counts are non-zero, and with both zero it falls into the last
     * branch. All values are stored as strings.
     */
    private ExpiryReasonData buildReasonData(AuthorizationExpiryNotice notice, Instant now) {
        int expiredCount = notice.expired().size();
        int expiringCount = notice.expiring().size();
        String title;
        if (expiredCount > 0 && expiringCount > 0) {
            title = "授权到期提醒：" + expiredCount + " 个已过期，" + expiringCount + " 个即将到期";
        } else if (expiredCount > 0) {
            title = expiredCount + " 个插件或主题的授权已过期";
        } else {
            title = expiringCount + " 个插件或主题的授权即将到期";
        }

        // checkedAt appends the system default zone id. jumpUrl targets the plugin console if any
        // plugin is present, otherwise the theme console.
        return ExpiryReasonData.builder()
            .title(title)
            .expiredCount(String.valueOf(expiredCount))
            .expiringCount(String.valueOf(expiringCount))
            .expiredSummary(buildSummary(notice.expired(), now))
            .expiringSummary(buildSummary(notice.expiring(), now))
            .noticeDays(String.valueOf(notice.noticeDays()))
            .checkedAt(DateUtil
                .formatDateTime(Date.from(now == null ? Instant.now() : now))
                + "（" + ZoneId.systemDefault().getId() + "）")
            .jumpUrl(externalLinkProcessor.processLink(notice.countOf(AuthorizationExpiryItem.ProductType.PLUGIN) > 0
                ? PLUGIN_CONSOLE_URL
                : THEME_CONSOLE_URL))
            .pluginCount(String.valueOf(notice.countOf(AuthorizationExpiryItem.ProductType.PLUGIN)))
            .themeCount(String.valueOf(notice.countOf(AuthorizationExpiryItem.ProductType.THEME)))
            .pluginJumpUrl(externalLinkProcessor.processLink(PLUGIN_CONSOLE_URL))
            .themeJumpUrl(externalLinkProcessor.processLink(THEME_CONSOLE_URL))
            .build();
    }

    /**
     * Returns the placeholder text for an empty list. Past MAX_SUMMARY_ITEMS a trailing line
     * counts the rest: 23 items give 20 lines and a note of 3 more. Batches from sendNotification
     * never exceed 20 items, so that note shows only for larger lists passed in directly.
     */
    static String buildSummary(List<AuthorizationExpiryItem> items, Instant now) {
        if (items.isEmpty()) {
            return "暂无";
        }
        String lines = items.stream()
            .limit(MAX_SUMMARY_ITEMS)
            .map(item -> describe(item, now))
            .collect(Collectors.joining("\n"));
        int hidden = items.size() - MAX_SUMMARY_ITEMS;
        return hidden > 0 ? lines + "\n……另有 " + hidden + " 项未列出" : lines;
    }

    /**
     * Provider id and auth domain are added only when non-blank. The remaining-time part is added
     * only when describeRemaining returns non-blank text.
     */
    private static String describe(AuthorizationExpiryItem item, Instant now) {
        String scope = StrUtil.isNotBlank(item.providerId())
            ? "授权中心：" + item.providerId() + "，"
            : "";
        if (StrUtil.isNotBlank(item.authDomain())) {
            scope = scope + "域名：" + item.authDomain() + "，";
        }
        String head = item.productType().label() + " · " + item.displayNameOrKey()
            + "（" + scope
            + "到期：" + item.expireTime();
        String remaining = describeRemaining(item.expireTime(), now);
        return StrUtil.isBlank(remaining) ? head + "）" : head + "，" + remaining + "）";
    }

    /**
     * Returns empty text when the expire time does not parse, so describe drops that part.
     * Otherwise an exact zero gives the just-expired text, a past expiry the elapsed amount, and a
     * future one the remaining amount. An expiry two hours ahead gives 2 hours remaining.
     */
    static String describeRemaining(String expireTime, Instant now) {
        Instant expireAt = AuthorizationExpiryTime.parse(expireTime);
        if (expireAt == null) {
            return "";
        }
        Instant baseTime = now == null ? Instant.now() : now;
        Duration remaining = Duration.between(baseTime, expireAt);
        if (remaining.isZero()) {
            return "刚刚过期";
        }
        if (remaining.isNegative()) {
            return "已过期 " + describeAmount(remaining.negated());
        }
        return "剩余 " + describeAmount(remaining);
    }

    /**
     * Reports only the largest whole unit, truncated: 1 day 23 hours gives 1 day. Under one minute
     * gives the fixed less-than-a-minute text.
     */
    private static String describeAmount(Duration amount) {
        long days = amount.toDays();
        if (days > 0) {
            return days + " 天";
        }
        if (amount.toHours() > 0) {
            return amount.toHours() + " 小时";
        }
        if (amount.toMinutes() > 0) {
            return amount.toMinutes() + " 分钟";
        }
        return "不足 1 分钟";
    }

    /**
     * Attribute payload for one delivery, handed to CommonUtils.toAttributeMap, with counts and
     * times as preformatted strings.
     */
    @Builder
    private record ExpiryReasonData(
        String title,
        String expiredCount,
        String expiringCount,
        String expiredSummary,
        String expiringSummary,
        String noticeDays,
        String checkedAt,
        String jumpUrl,
        String pluginCount,
        String themeCount,
        String pluginJumpUrl,
        String themeJumpUrl) {
    }
}
