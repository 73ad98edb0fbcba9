/*
 * Models one marketplace product as this site sees it, combining catalog data, pricing, versions,
 * ownership and install state, and decides whether an install can be offered. Lombok @Data
 * generates the accessors, but the hand-written getters for kind, cover and gallery replace the
 * generated ones so callers never get null from them. isInstallable reads these states: bundles
 * follow the primary action, while single products need a matching purchase state and installation
 * state.
 */
package site.melvitro.core.store.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import site.melvitro.core.store.MarketplaceFulfillmentTask;

@Data
public class MarketplaceProduct {
    private String providerId;
    private String productKey;
    /**
     * Defaults to SINGLE, and getProductKind also maps a null set later back to SINGLE.
     */
    private MarketplaceProductKind productKind = MarketplaceProductKind.SINGLE;
    private List<MarketplaceBundleItem> bundleItems = new ArrayList<MarketplaceBundleItem>();
    private String fulfillmentOrderId;
    private String name;
    private String description;
    private String logo;
    @Schema(description = "产品主图的绝对地址，未配置时为空字符串")
    private String cover = "";
    @Schema(description = "有序演示图集；旧版授权中心未提供时为空数组")
    private List<MarketplaceImage> gallery = new ArrayList<>();
    private MarketplaceAuthor author;
    private MarketplaceCategory category;
    private String productUrl;
    private String updateTime;
    private String releaseTime;
    private MarketplaceApplicationType applicationType;
    private MarketplacePriceStrategy priceStrategy;
    private String displayPrice;
    private List<MarketplacePriceOption> priceOptions = new ArrayList<MarketplacePriceOption>();
    private String latestVersion;
    private String supportVersionRange;
    private boolean free;
    private boolean owned;
    private boolean packageAvailable;
    private boolean downloadAvailable;
    private String downloadUrl;
    private String docUrl;
    private MarketplaceOrder pendingOrder;
    private List<MarketplaceVersion> versions = new ArrayList<MarketplaceVersion>();
    private MarketplaceAuthorization currentSiteAuthorization;
    private MarketplaceFulfillmentTask fulfillmentTask;
    private MarketplacePurchaseState purchaseState;
    private MarketplaceInstallationState installationState;
    /**
     * isInstallable reads this only for bundles; single products ignore it.
     */
    private MarketplacePrimaryAction primaryAction = MarketplacePrimaryAction.NONE;
    private String installedVersion;
    private boolean installed;
    private boolean updateAvailable;
    /**
     * Defaults to true, and isInstallable does not read it.
     */
    private boolean compatible = true;

    public boolean isInstallable() {
        // Calls getProductKind rather than reading the field, so a null kind counts as SINGLE.
        if (getProductKind() == MarketplaceProductKind.BUNDLE) {
            return primaryAction == MarketplacePrimaryAction.INSTALL_BUNDLE
                    || primaryAction == MarketplacePrimaryAction.CONTINUE_INSTALL;
        }
        // Both groups must match: a product with purchaseState OWNED and installationState
        // UPDATE_AVAILABLE returns true, while a null state fails every comparison and returns
        // false.
        return (purchaseState == MarketplacePurchaseState.FREE
                || purchaseState == MarketplacePurchaseState.OWNED
                || purchaseState == MarketplacePurchaseState.PURCHASE_MORE)
                && (installationState == MarketplaceInstallationState.NOT_INSTALLED
                || installationState == MarketplaceInstallationState.UPDATE_AVAILABLE);
    }

    public MarketplaceProductKind getProductKind() {
        return productKind == null ? MarketplaceProductKind.SINGLE : productKind;
    }

    public String getCover() {
        return cover == null ? "" : cover;
    }

    public List<MarketplaceImage> getGallery() {
        // List.of() cannot be changed, so adding to the result throws when no gallery is set,
        // while a set gallery is returned as the same list.
        return gallery == null ? List.of() : gallery;
    }
}
