/*
 * Whether a marketplace product is a single application or a bundle of several.
 */
package site.melvitro.core.store.model;

public enum MarketplaceProductKind {
    SINGLE,
    BUNDLE
}
