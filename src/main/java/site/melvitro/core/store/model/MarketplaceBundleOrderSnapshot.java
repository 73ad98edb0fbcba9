/*
 * Mutable Lombok snapshot of a bundle order: the parent product key and its child item snapshots.
 */
package site.melvitro.core.store.model;

import java.util.List;

import lombok.Data;

@Data
public class MarketplaceBundleOrderSnapshot {
    private String parentProductKey;
    private List<MarketplaceBundleOrderItemSnapshot> items;
}
