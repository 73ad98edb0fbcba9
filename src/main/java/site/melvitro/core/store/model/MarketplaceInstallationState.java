/*
 * Install states of a marketplace item; the BUNDLE_ values cover bundles installed fully, partly
 * or not at all.
 */
package site.melvitro.core.store.model;

public enum MarketplaceInstallationState {
    UNKNOWN_APPLICATION_TYPE,
    NOT_INSTALLED,
    INSTALLED_LATEST,
    UPDATE_AVAILABLE,
    INCOMPATIBLE,
    MISSING_PACKAGE,
    VERSION_UNKNOWN,
    BUNDLE_NOT_INSTALLED,
    BUNDLE_PARTIAL,
    BUNDLE_INSTALLED
}
