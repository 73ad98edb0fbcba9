/*
 * Tests of the normalization rules of MarketplaceQuery: page and size clamps, trimmed filters and
 * the accepted price types.
 */
package site.melvitro.core.store.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class MarketplaceQueryTest {

    @Test
    void clampsPageAndSize() {
        // Page 0 and size 0 are both raised to 1.
        MarketplaceQuery low = new MarketplaceQuery(0, 0, null, null);
        // A negative page becomes 1, and a size of 500 is capped at 100.
        MarketplaceQuery high = new MarketplaceQuery(-4, 500, null, null);

        assertEquals(1, low.page());
        assertEquals(1, low.size());
        assertEquals(1, high.page());
        assertEquals(100, high.size());
    }

    @Test
    void trimsFiltersAndDropsBlankOnes() {
        // The keyword comes back trimmed, and the all-blank filter comes back as null rather than
        // as an empty string.
        MarketplaceQuery query = new MarketplaceQuery(1, 12, "  blog ", null, "   ", null);

        assertEquals("blog", query.keyword());
        assertNull(query.categoryId());
    }

    @Test
    void keepsOnlyFreeOrPaidPriceType() {
        // The price type is trimmed and upper-cased (" paid " gives PAID, "Free" gives FREE), and
        // any other value gives null.
        assertEquals("PAID", new MarketplaceQuery(1, 12, null, null, null, " paid ").priceType());
        assertEquals("FREE", new MarketplaceQuery(1, 12, null, null, null, "Free").priceType());
        assertNull(new MarketplaceQuery(1, 12, null, null, null, "any").priceType());
    }
}
