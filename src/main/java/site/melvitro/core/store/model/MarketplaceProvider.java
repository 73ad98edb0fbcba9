/*
 * Immutable description of a marketplace provider and the capabilities it supports.
 */
package site.melvitro.core.store.model;

import java.util.List;

public record MarketplaceProvider(
        String providerId, String displayName, String webBaseUrl, List<String> capabilities, boolean active) {

    public MarketplaceProvider {
        // Null becomes an empty list; otherwise an unmodifiable copy is stored, so later edits to
        // the caller's list do not show here.
        capabilities = capabilities == null ? List.of() : List.copyOf(capabilities);
    }
}
