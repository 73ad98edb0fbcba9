/*
 * Kinds of marketplace application, each mapped to the product type string it corresponds to.
 */
package site.melvitro.core.store.model;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Locale;

public enum MarketplaceApplicationType {
    PLUGIN("HALO_PLUGIN"),
    THEME("HALO_THEME"),
    UNKNOWN(null);

    private final String productValue;

    MarketplaceApplicationType(String productValue) {
        this.productValue = productValue;
    }

    public String getProductValue() {
        return productValue;
    }

    /**
     * Jackson uses this to parse the type. Null or blank input yields null, not UNKNOWN. Otherwise
     * the trimmed, upper-cased value matches either the product string or the short name, so "
     * plugin " gives PLUGIN, and any other value gives UNKNOWN.
     */
    @JsonCreator
    public static MarketplaceApplicationType fromValue(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return switch (value.trim().toUpperCase(Locale.ROOT)) {
            case "HALO_PLUGIN", "PLUGIN" -> PLUGIN;
            case "HALO_THEME", "THEME" -> THEME;
            default -> UNKNOWN;
        };
    }
}
