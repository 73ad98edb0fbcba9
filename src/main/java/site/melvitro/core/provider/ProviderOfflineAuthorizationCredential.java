/*
 * The offline-authorization credential of one center, returned only by the explicit credential
 * route.
 */
package site.melvitro.core.provider;

/**
 * 授权中心离线授权凭证。
 */
public record ProviderOfflineAuthorizationCredential(String providerId, String credential) {
}
