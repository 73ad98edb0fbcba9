/*
 * Mutable Lombok bean for one selectable payment channel: display label and stored value.
 */
package site.melvitro.core.payment.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PaymentChannelOption {
    private String label;
    private String value;
}
