/*
 * Chainable Lombok data holder with two string-to-string maps, one of values and one of names.
 */
package site.melvitro.core.payment.model;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@Accessors(chain = true)
public class AdditionalData {
    private Map<String, String> keyValues;
    private Map<String, String> nameForKeys;
}
