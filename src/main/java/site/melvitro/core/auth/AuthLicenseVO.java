/*
 * Lombok @Data holder carrying a license string and a public key string.
 */
package site.melvitro.core.auth;

import lombok.Data;

@Data
public class AuthLicenseVO {
    private String license;
    private String publicKey;
}
