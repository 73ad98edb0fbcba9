/*
 * Immutable result of one authorization decision, holding the theme identity, status, allow and
 * degraded flags, reason, certificate, provider, domain and timing. of builds normal results whose
 * allowed flag follows the status. degraded builds fail-open results that are allowed but flagged.
 * withAuthorizationExpireTime returns a copy with the display expiry added, and the remaining
 * helpers read through identity and license.
 */
package site.melvitro.core.themeauth;

import java.time.Instant;

import site.melvitro.core.auth.AuthLicense;

/**
 * single theme authorization judgment result.
 *
 */
public record ThemeAuthorizationState(
        ProtectedThemeIdentity identity,
        ThemeAuthorizationStatus status,
        /** whether use is allowed. */
        boolean allowed,
        /** only true in exception fallback: probe or read failed and use is allowed anyway. */
        boolean degraded,
        /** structured reason code: deny reason code, or PROBE_UNAVAILABLE after degradation. */
        String reasonCode,
        String reasonText,
        /** certificate returned by the authorization probe. */
        AuthLicense license,
        /** id of the provider associated with this theme. */
        String providerId,
        /** current site external access domain. */
        String currentDomain,
        /** judgment completion time. */
        Instant checkedAt,
        /** authorization expiry time, filled in for display. */
        String authorizationExpireTime
) {

    /** reason code after degradation (probe or read failed). */
    public static final String REASON_PROBE_UNAVAILABLE = "PROBE_UNAVAILABLE";

    /** compact constructor: identity and status are required; checkedAt defaults to now. */
    public ThemeAuthorizationState {
        // Identity and status are enforced here, so every construction path, including degraded,
        // fails fast with IllegalArgumentException on a null identity.
        if (identity == null) {
            throw new IllegalArgumentException("主题身份不能为空");
        }
        if (status == null) {
            throw new IllegalArgumentException("主题授权状态不能为空");
        }
        // Only replaces a null time, so copies that pass an existing checkedAt keep it.
        checkedAt = checkedAt == null ? Instant.now() : checkedAt;
    }

    /** normal judgment result construction: allowed derived from status, not degraded. */
    public static ThemeAuthorizationState of(ProtectedThemeIdentity identity,
                                             ThemeAuthorizationStatus status,
                                             String reasonCode,
                                             String reasonText,
                                             AuthLicense license,
                                             String providerId,
                                             String currentDomain) {
        // allowed comes from the status, so a normal result is allowed only for NOT_PROTECTED or
        // AUTHORIZED. The expiry always starts null and is filled in later for display.
        return new ThemeAuthorizationState(identity, status, status.allowed(), false,
                reasonCode, reasonText, license, providerId, currentDomain, Instant.now(), null);
    }

    /** display layer supplement authorization expiry, immutable copy. */
    public ThemeAuthorizationState withAuthorizationExpireTime(String authorizationExpireTime) {
        // checkedAt is carried over, so the copy still reports when the judgment was made, not
        // when the expiry was added.
        return new ThemeAuthorizationState(identity, status, allowed, degraded,
                reasonCode, reasonText, license, providerId, currentDomain, checkedAt, authorizationExpireTime);
    }

    /**
     * exception fallback state: read or probing failed, allow usage and record degradation.
     * status is PENDING_VERIFICATION, so it is never reported as authorized.
     *
     * @param identity theme identity; unknown when theme name also not known
     */
    public static ThemeAuthorizationState degraded(ProtectedThemeIdentity identity, String reasonText) {
        // This is the only factory where allowed is true while the status is PENDING_VERIFICATION,
        // whose allowed() is false. License and domain are left null.
        return new ThemeAuthorizationState(identity,
                ThemeAuthorizationStatus.PENDING_VERIFICATION, true, true,
                REASON_PROBE_UNAVAILABLE, reasonText, null,
                identity == null ? null : identity.providerId(), null, Instant.now(), null);
    }

    public String themeName() {
        return identity.themeName();
    }

    public boolean protectedTheme() {
        return identity.protectedTheme();
    }

    /** alias for authorizationExpireTime. */
    public String expireTime() {
        return authorizationExpireTime;
    }

    /** read current authorization principal from certificate, missing then null . */
    public String authUser() {
        // Returns null whenever no certificate came back from the probe, which includes every
        // degraded state.
        return license == null ? null : license.getAuthUser();
    }

    /** whether bound to authorization principal. */
    public boolean bound() {
        // True whenever a certificate is present, whatever the status, so an EXPIRED or
        // DOMAIN_MISMATCH state can still be bound.
        return license != null;
    }
}
