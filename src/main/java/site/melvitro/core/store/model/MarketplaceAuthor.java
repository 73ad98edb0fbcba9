/*
 * Mutable Lombok bean for the author of a marketplace product.
 */
package site.melvitro.core.store.model;

import lombok.Data;

@Data
public class MarketplaceAuthor {
    private String name;
    private String website;
    private String avatar;
}
