/*
 * Immutable record describing the current site's CoreStore state. It holds the enabled flag, PAT
 * binding and status, account, Halo version, domain and provider IDs. The shorter constructors all
 * delegate to the canonical one, which normalizes the provider list.
 */
package site.melvitro.core.store.model;

import java.util.List;

/**
 * 当前站点的 CoreStore 基础上下文，不包含远端 PAT、token、密钥等敏感信息。
 */
public record MarketplaceContext(
        boolean enabled,

        boolean patBound,

        MarketplacePatStatus patStatus,

        MarketplaceAccount account,

        String haloVersion,

        String siteDomain,

        String providerId,

        String defaultProviderId,

        List<String> boundProviderIds
) {

    public MarketplaceContext {
        // A null list becomes an empty list, and any other list is replaced by an unmodifiable
        // copy. List.copyOf throws NullPointerException if an element is null.
        boundProviderIds = boundProviderIds == null ? List.of() : List.copyOf(boundProviderIds);
    }

    /**
     * enabled is always true here, and patStatus is derived from patBound. For example,
     * patBound=false gives NOT_BOUND with no account, domain or providers.
     */
    public MarketplaceContext(boolean patBound, String haloVersion) {
        this(true, patBound, patBound ? MarketplacePatStatus.VALID : MarketplacePatStatus.NOT_BOUND,
                null, haloVersion, null, null, null, List.of());
    }

    public MarketplaceContext(boolean enabled, boolean patBound, MarketplacePatStatus patStatus,
                              MarketplaceAccount account, String haloVersion, String siteDomain) {
        this(enabled, patBound, patStatus, account, haloVersion, siteDomain, null, null, List.of());
    }

    public MarketplaceContext(boolean enabled, boolean patBound, MarketplacePatStatus patStatus,
                              MarketplaceAccount account, String haloVersion, String siteDomain, String providerId) {
        // The single providerId fills both providerId and defaultProviderId, so the two start out
        // equal.
        this(enabled, patBound, patStatus, account, haloVersion, siteDomain, providerId, providerId, List.of());
    }
}
