/*
 * Lombok holder with one BigDecimal price per billing period, from daily up to forever; unset
 * periods stay null.
 */
package site.melvitro.core.store.model;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class MarketplacePriceStrategy {

    private BigDecimal dailyPrice;
    private BigDecimal weeklyPrice;
    private BigDecimal monthlyPrice;
    private BigDecimal quarterlyPrice;
    private BigDecimal annuallyPrice;
    private BigDecimal foreverPrice;
}
