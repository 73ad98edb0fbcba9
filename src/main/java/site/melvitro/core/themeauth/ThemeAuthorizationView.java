package site.melvitro.core.themeauth;

/**
 * theme authorization status display object.
 *
 */
public record ThemeAuthorizationView(
        String themeName,
        String displayName,
        String version,
        boolean protectedTheme,
        /** status enum name (e.g. AUTHORIZED). */
        String status,
        /** Chinese display of status. */
        String statusLabel,
        boolean allowed,
        boolean degraded,
        String reasonCode,
        String reasonText,
        String providerId,
        String productKey,
        boolean legacyFallback,
        /** whether declaration is complete. */
        boolean declarationComplete,
        String declarationProblem,
        String currentDomain,
        String authDomain,
        String expireTime,
        String authUser,
        boolean bound
) {
}
