/*
 * States of a marketplace order. Jackson reads the remote status through fromValue, so an unknown
 * value becomes UNKNOWN instead of failing the whole response.
 */
package site.melvitro.core.store.model;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Locale;

public enum MarketplaceOrderStatus {
    PENDING,
    SUCCEED,
    UNKNOWN;

    /**
     * Null or blank input yields null; otherwise the trimmed, upper-cased value picks the
     * constant of that name, and any other value gives UNKNOWN.
     */
    @JsonCreator
    public static MarketplaceOrderStatus fromValue(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return switch (value.trim().toUpperCase(Locale.ROOT)) {
            case "PENDING" -> PENDING;
            case "SUCCEED" -> SUCCEED;
            default -> UNKNOWN;
        };
    }
}
