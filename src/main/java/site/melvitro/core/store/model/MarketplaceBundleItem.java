/*
 * Mutable bundle entry bean; Lombok @Data generates its accessors, equals, hashCode and toString.
 */
package site.melvitro.core.store.model;

import lombok.Data;

@Data
public class MarketplaceBundleItem {

    private int sequence;

    private String productKey;

    private String name;

    private MarketplaceApplicationType applicationType;

    private String latestVersion;
}
