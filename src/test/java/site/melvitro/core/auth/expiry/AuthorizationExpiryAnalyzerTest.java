/*
 * Tests of the expiry split rules of AuthorizationExpiryAnalyzer: expired versus expiring at the
 * window edges, the clamped window, skipped items and the result order.
 */
package site.melvitro.core.auth.expiry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import site.melvitro.core.auth.expiry.AuthorizationExpiryItem.ProductType;

class AuthorizationExpiryAnalyzerTest {

    /**
     * A fixed base time, so each expiry in the tests is compared with one known instant and not
     * with the clock.
     */
    private static final Instant NOW = AuthorizationExpiryTime.parse("2026-01-10 00:00:00");

    /**
     * Builds a plugin item that passes the key for both the second and third constructor
     * arguments, which keeps expected lists short.
     */
    private static AuthorizationExpiryItem plugin(String key, String expireTime) {
        return new AuthorizationExpiryItem(ProductType.PLUGIN, key, key, expireTime);
    }

    /**
     * Reduces a result list to its product keys, so an assertion checks order as well as
     * membership.
     */
    private static List<String> keys(List<AuthorizationExpiryItem> items) {
        return items.stream().map(AuthorizationExpiryItem::productKey).toList();
    }

    @Test
    void splitsAtBaseTimeAndWindowEdge() {
        // With a 7-day window from 2026-01-10 00:00:00, the edge is 2026-01-17 00:00:00. "at-edge"
        // falls on it and "beyond" is one second past it, so the window is inclusive at its end.
        AuthorizationExpiryNotice notice = AuthorizationExpiryAnalyzer.analyze(List.of(
                plugin("past", "2026-01-09 00:00:00"),
                plugin("at-now", "2026-01-10 00:00:00"),
                plugin("inside", "2026-01-12 00:00:00"),
                plugin("at-edge", "2026-01-17 00:00:00"),
                plugin("beyond", "2026-01-17 00:00:01")), 7, NOW);

        // An expiry equal to the base time counts as expired. The list is ordered by key ("at-now"
        // before "past") and not by how long ago each item expired.
        assertEquals(List.of("at-now", "past"), keys(notice.expired()));
        assertEquals(List.of("at-edge", "inside"), keys(notice.expiring()));
    }

    @Test
    void nonPositiveWindowReportsOnlyExpired() {
        AuthorizationExpiryNotice notice = AuthorizationExpiryAnalyzer.analyze(List.of(
                plugin("past", "2026-01-09 00:00:00"),
                plugin("soon", "2026-01-10 00:00:01")), -3, NOW);

        // The window of -3 is reported as 0 days, so "soon", one second after the base time, lands
        // in neither list.
        assertEquals(List.of("past"), keys(notice.expired()));
        assertTrue(notice.expiring().isEmpty());
        assertEquals(0, notice.noticeDays());
    }

    @Test
    void skipsNullItemsAndMissingOrUnreadableExpiry() {
        // Arrays.asList is used because List.of rejects a null element, and the null item must
        // reach the analyzer.
        AuthorizationExpiryNotice notice = AuthorizationExpiryAnalyzer.analyze(Arrays.asList(
                null,
                plugin("blank", " "),
                plugin("none", null),
                plugin("garbage", "not a date")), 30, NOW);

        assertTrue(notice.isEmpty());
        // A null list gives an empty notice rather than an error.
        assertTrue(AuthorizationExpiryAnalyzer.analyze(null, 30, NOW).isEmpty());
    }

    @Test
    void ordersPluginsBeforeThemesThenByKeyIgnoringCase() {
        String past = "2026-01-01 00:00:00";
        AuthorizationExpiryNotice notice = AuthorizationExpiryAnalyzer.analyze(List.of(
                new AuthorizationExpiryItem(ProductType.THEME, "a-theme", null, past),
                plugin("b", past),
                plugin("A", past)), 7, NOW);

        // By key alone "a-theme" would sort between "A" and "b". Its last place shows that the
        // product type is compared before the key.
        assertEquals(List.of("A", "b", "a-theme"), keys(notice.expired()));
    }
}
