/*
 * Splits collected authorization items into expired and expiring groups, measured against a base
 * instant and a notice window. Each item's expiry text is parsed through AuthorizationExpiryTime.
 * Null items and items with blank or unparseable expiry are skipped. Both groups are sorted the
 * same way and wrapped in an AuthorizationExpiryNotice.
 */
package site.melvitro.core.auth.expiry;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 纯函数：把已采集的授权产品列表判定为「已过期」或「即将到期」。
 *
 * <p>只负责时间判定，不采集数据，也不发送通知。
 *
 * <p>无法解析到期时间的产品没有到期日，一律跳过——既不算已过期，也不算即将到期。
 */
public final class AuthorizationExpiryAnalyzer {

    private AuthorizationExpiryAnalyzer() {}

    /**
     * 把产品授权列表判定为「已过期」与「即将到期」两组。
     *
     * @param items 已采集的授权产品；null 按空列表处理
     * @param noticeDays 提前提醒天数。<=0 表示不预警，此时只有已过期的产品会入选
     * @param now 判定基准时间。为 null 取当前系统时间
     */
    public static AuthorizationExpiryNotice analyze(
            List<AuthorizationExpiryItem> items, int noticeDays, Instant now) {
        // A negative window is clamped to 0. The threshold then equals the base time, so the
        // expiring group always stays empty and only expired items are reported.
        int safeNoticeDays = Math.max(noticeDays, 0);
        Instant baseTime = now == null ? Instant.now() : now;
        Instant threshold = baseTime.plus(Duration.ofDays(safeNoticeDays));

        List<AuthorizationExpiryItem> expired = new ArrayList<>();
        List<AuthorizationExpiryItem> expiring = new ArrayList<>();
        if (items == null) {
            return new AuthorizationExpiryNotice(expired, expiring, safeNoticeDays);
        }

        for (AuthorizationExpiryItem item : items) {
            if (item == null) {
                continue;
            }
            Instant expireAt = AuthorizationExpiryTime.parse(item.expireTime());
            if (expireAt == null) {
                // 没有可解析的到期日，不参与判定。
                continue;
            }
            // An expiry exactly equal to the base time counts as expired, because isAfter is false
            // for equal instants.
            if (!expireAt.isAfter(baseTime)) {
                expired.add(item);
            } else if (!expireAt.isAfter(threshold)) {
                expiring.add(item);
            }
            // 到期时间晚于提醒阈值的产品暂不进入通知，等后续检查轮次再处理。
        }

        // 按产品类型、产品标识稳定排序。
        Comparator<AuthorizationExpiryItem> order = Comparator
                .comparing((AuthorizationExpiryItem item) -> item.productType().ordinal())
                .thenComparing(AuthorizationExpiryItem::productKey, String.CASE_INSENSITIVE_ORDER);
        // Ordinal order puts PLUGIN before THEME, then keys compare case-insensitively. List.sort
        // is stable, so equal keys keep their input order.
        expired.sort(order);
        expiring.sort(order);
        return new AuthorizationExpiryNotice(expired, expiring, safeNoticeDays);
    }
}
