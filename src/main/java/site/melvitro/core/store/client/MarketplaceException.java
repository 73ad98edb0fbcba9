/*
 * Unchecked exception that carries a MarketplaceErrorCode and optional structured details beside
 * its message.
 */
package site.melvitro.core.store.client;

import site.melvitro.core.store.model.MarketplaceErrorDetails;

public class MarketplaceException extends RuntimeException {

    private final MarketplaceErrorCode code;
    private final MarketplaceErrorDetails details;

    /**
     * Leaves details null, so callers of getDetails must allow for a missing value.
     */
    public MarketplaceException(MarketplaceErrorCode code, String message) {
        this(code, message, null);
    }

    public MarketplaceException(MarketplaceErrorCode code, String message,
                                MarketplaceErrorDetails details) {
        // The exception message is the caller's text, not code.getMessage(); the two may differ.
        super(message);
        this.code = code;
        this.details = details;
    }

    public MarketplaceErrorCode getCode() {
        return code;
    }

    public MarketplaceErrorDetails getDetails() {
        return details;
    }
}
