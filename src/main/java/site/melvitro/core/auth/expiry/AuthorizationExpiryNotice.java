/*
 * Holds one round's expired and expiring groups together with the notice window used. Offers an
 * emptiness check, per-type counts, and a string fingerprint for comparing rounds.
 */
package site.melvitro.core.auth.expiry;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 一轮授权到期检查的分组结果。
 *
 * <p>已过期与即将到期互斥：已过期的产品不会再出现在即将到期分组中。
 */
public record AuthorizationExpiryNotice(
    List<AuthorizationExpiryItem> expired,
    List<AuthorizationExpiryItem> expiring,
    int noticeDays) {

    public AuthorizationExpiryNotice {
        // Both lists are copied into unmodifiable lists, so later changes to the caller's lists do
        // not show through. Null lists become empty; List.copyOf rejects null elements.
        expired = expired == null ? List.of() : List.copyOf(expired);
        expiring = expiring == null ? List.of() : List.copyOf(expiring);
    }

    public boolean isEmpty() {
        // True only when both groups are empty; noticeDays plays no part.
        return expired.isEmpty() && expiring.isEmpty();
    }

    /** 某一产品类型下命中提醒的数量，已过期与即将到期合并计数。 */
    public long countOf(AuthorizationExpiryItem.ProductType productType) {
        return Stream.concat(expired.stream(), expiring.stream())
                .filter(item -> item.productType() == productType)
                .count();
    }

    /**
     * 本轮到期事实的稳定快照，可用于比较两轮结果是否变化。条目排序后以「|」拼接。
     */
    public String fingerprint() {
        return Stream
                .concat(
                        expired.stream().map(item -> entry("expired", item)),
                        expiring.stream().map(item -> entry("expiring", item)))
                .sorted()
                .collect(Collectors.joining("|"));
    }

    private static String entry(String state, AuthorizationExpiryItem item) {
        // A null expiry prints as the text null inside the entry.
        return state + ":" + item.productType() + ":" + item.productKey()
                + ":" + item.expireTime();
    }
}
