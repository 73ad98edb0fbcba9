/*
 * Mutable Lombok bean for one price option of a marketplace product, as sent by the center.
 */
package site.melvitro.core.store.model;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class MarketplacePriceOption {
    private String priceStrategy;
    private String label;
    private BigDecimal price;
}
