/*
 * Fixed set of outcomes for a theme authorization decision, each with a Chinese label for display.
 * It also decides which outcomes allow use, which show an expiry, and how probe outcomes collapse
 * into these statuses.
 */
package site.melvitro.core.themeauth;

import site.melvitro.core.auth.AuthProbeOutcome;

/**
 * theme authorization judgment status.
 *
 */
public enum ThemeAuthorizationStatus {

    /** theme not enabled protected declaration. */
    NOT_PROTECTED("主题未启用授权保护"),

    /** verified authorization. */
    AUTHORIZED("已授权"),

    /** certificate expired. */
    EXPIRED("授权已过期"),

    /** authorization domain mismatch. */
    DOMAIN_MISMATCH("授权域名不一致"),

    /** authorization product mismatch. */
    PRODUCT_MISMATCH("授权产品不一致"),

    /** no certificate or not authorized. */
    UNAUTHORIZED("未授权"),

    /** no bound authorization center account. */
    UNBOUND("未绑定授权账号"),

    /** pending verification: center disabled, untrusted, unknown or unreachable, or external URL missing. */
    PENDING_VERIFICATION("授权状态待确认"),

    /** authorization information exception: parsing failed or declaration incomplete. */
    INVALID_CERTIFICATE("授权信息异常");

    private final String label;

    ThemeAuthorizationStatus(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    /** whether use is allowed. */
    public boolean allowed() {
        // Every other status denies use, including PENDING_VERIFICATION. Only a degraded state is
        // allowed despite a denying status.
        return this == NOT_PROTECTED || this == AUTHORIZED;
    }

    /** whether show authorization expiry (only authorized/expired two states available). */
    public boolean expiryRelevant() {
        return this == AUTHORIZED || this == EXPIRED;
    }

    /** mapping from probe outcome to judgment status; null maps to PENDING_VERIFICATION. */
    public static ThemeAuthorizationStatus fromProbe(AuthProbeOutcome outcome) {
        // A null outcome means nothing was learned, so it is treated as awaiting verification,
        // which denies use.
        if (outcome == null) {
            return PENDING_VERIFICATION;
        }
        return switch (outcome) {
            case AUTHORIZED -> AUTHORIZED;
            case EXPIRED -> EXPIRED;
            case DOMAIN_MISMATCH -> DOMAIN_MISMATCH;
            case PRODUCT_MISMATCH -> PRODUCT_MISMATCH;
            // Two outcomes collapse into UNAUTHORIZED here, and the reason code kept beside the
            // status still tells them apart.
            case NO_CERTIFICATE, NOT_AUTHORIZED -> UNAUTHORIZED;
            case UNBOUND -> UNBOUND;
            case INVALID_CERTIFICATE -> INVALID_CERTIFICATE;
            // Problems with the authorization center or a missing external URL cannot prove either
            // authorization or its absence, so they map to PENDING_VERIFICATION.
            case CENTER_DISABLED, CENTER_NOT_TRUSTED, CENTER_UNKNOWN,
                    CENTER_UNREACHABLE, NO_EXTERNAL_URL -> PENDING_VERIFICATION;
        };
    }
}
