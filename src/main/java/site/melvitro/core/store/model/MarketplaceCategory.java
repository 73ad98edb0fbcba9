/*
 * Mutable Lombok bean for one marketplace category: its id and display name.
 */
package site.melvitro.core.store.model;

import lombok.Data;

@Data
public class MarketplaceCategory {
    private String id;
    private String name;
}
