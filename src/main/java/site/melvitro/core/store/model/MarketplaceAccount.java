/*
 * Account display data returned by remote account lookups and PAT verification.
 */
package site.melvitro.core.store.model;

public record MarketplaceAccount(String username, String displayName, String avatar) {}
