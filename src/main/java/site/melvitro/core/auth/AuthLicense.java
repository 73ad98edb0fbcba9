/*
 * Mutable Lombok bean with the content of a licence: product, domain, user, expiry, nonce and
 * issue time in milliseconds.
 */
package site.melvitro.core.auth;

import lombok.Data;

@Data
public class AuthLicense {
    private String productKey;
    private String authDomain;
    private String authUser;
    private String expireTime;
    private String nonce;
    private long issueTime;
}
