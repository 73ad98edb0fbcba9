/*
 * Which center a product belongs to and under which key, plus the optional API base address the
 * product itself declares for that center (null when it declares none).
 */
package site.melvitro.core.provider;

/**
 * 产品授权身份。
 */
public record ProductIdentity(String providerId, String productKey, String centerHint) {

    public static ProductIdentity of(String providerId, String productKey) {
        return new ProductIdentity(providerId, productKey, null);
    }
}
