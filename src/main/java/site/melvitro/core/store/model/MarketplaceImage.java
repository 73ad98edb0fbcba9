/*
 * Mutable Lombok bean for one gallery image of a marketplace product.
 */
package site.melvitro.core.store.model;

import lombok.Data;

@Data
public class MarketplaceImage {
    private String url;
    private String alt;
}
