/*
 * Main action a marketplace item offers the user, from NONE through purchase and install steps.
 */
package site.melvitro.core.store.model;

public enum MarketplacePrimaryAction {
    NONE,
    PURCHASE,
    PAY,
    INSTALL,
    UPDATE,
    DOWNGRADE,
    INSTALL_BUNDLE,
    CONTINUE_INSTALL
}
