/*
 * Describes whether a theme carries an authorization identity declaration and whether that
 * declaration is complete. The static factories fix the flag combinations so callers never set the
 * ten fields by hand. Only declared() yields a record that is both protected and complete, so only
 * it makes inspectable() return true.
 */
package site.melvitro.core.themeauth;

import site.melvitro.core.provider.ProductIdentity;

public record ProtectedThemeIdentity(
        String themeName,
        String displayName,
        String version,
        boolean protectedTheme,
        boolean declarationComplete,
        String declarationProblem,
        String providerId,
        String productKey,
        String centerHint,
        boolean legacyFallback
) {

    /**
     * The declaration counts as complete with no provider fields, and inspectable() is false
     * because protectedTheme is false.
     */
    public static ProtectedThemeIdentity unprotected(String themeName, String displayName, String version) {
        return new ProtectedThemeIdentity(themeName, displayName, version, false, true, null,
                null, null, null, false);
    }

    public static ProtectedThemeIdentity unknown() {
        return unknown(null);
    }

    /**
     * The theme name doubles as the display name and may be null through unknown(). A false
     * declarationComplete plus a fixed problem text marks the theme as unreadable.
     */
    public static ProtectedThemeIdentity unknown(String themeName) {
        return new ProtectedThemeIdentity(themeName, themeName, null, false, false, "主题信息不可用",
                null, null, null, false);
    }

    public static ProtectedThemeIdentity declared(String themeName, String displayName, String version,
                                                  ProductIdentity identity, boolean legacyFallback) {
        // Provider id, product key and center hint come from the ProductIdentity. A null identity
        // throws NullPointerException here.
        return new ProtectedThemeIdentity(themeName, displayName, version, true, true, null,
                identity.providerId(), identity.productKey(), identity.centerHint(), legacyFallback);
    }

    public static ProtectedThemeIdentity incompleteDeclaration(String themeName, String displayName, String version,
                                                               String problem) {
        // The theme is protected but incomplete: the given problem is kept, provider fields stay
        // null, and inspectable() returns false.
        return new ProtectedThemeIdentity(themeName, displayName, version, true, false, problem,
                null, null, null, false);
    }

    public boolean inspectable() {
        return protectedTheme && declarationComplete;
    }
}
