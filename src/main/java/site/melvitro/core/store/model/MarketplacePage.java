/*
 * Mutable Lombok bean for one page of marketplace results: paging numbers, the items and, for
 * aggregated listings, the per-center status list.
 */
package site.melvitro.core.store.model;

import java.util.List;

import lombok.Data;

@Data
public class MarketplacePage<T> {
    private int page;
    private int size;
    private long total;
    private List<T> items;
    private List<MarketplaceProviderStatus> providers;
}
