/*
 * Paging and filter criteria for a marketplace listing, normalized once in the compact constructor
 * so every instance holds cleaned values.
 */
package site.melvitro.core.store.model;

import java.util.Locale;

public record MarketplaceQuery(
        int page,
        int size,
        String keyword,
        MarketplaceApplicationType applicationType,
        String categoryId,
        String priceType
) {

    public MarketplaceQuery {
        // Pages start at 1; zero or a negative page becomes 1.
        page = Math.max(page, 1);
        // Size is clamped to 1..100, so 0 gives 1 and 500 gives 100.
        size = Math.min(Math.max(size, 1), 100);
        keyword = normalize(keyword);
        categoryId = normalize(categoryId);
        priceType = normalize(priceType);
        // priceType is upper-cased with Locale.ROOT; anything other than FREE or PAID, such as
        // "any", is dropped to null.
        if (priceType != null) {
            priceType = priceType.toUpperCase(Locale.ROOT);
            if (!priceType.equals("FREE") && !priceType.equals("PAID")) {
                priceType = null;
            }
        }
    }

    public MarketplaceQuery(int page, int size, String keyword, MarketplaceApplicationType applicationType) {
        this(page, size, keyword, applicationType, null, null);
    }

    /**
     * Trims text; null, empty or whitespace-only input becomes null.
     */
    private static String normalize(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }
}
