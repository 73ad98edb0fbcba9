/*
 * Immutable expiry record for one product. It holds the product type, key, display name, raw
 * expiry text and an optional authorization identity. Beyond validation it derives a display
 * label, a hashed notification key, and an expiry-cycle string that distinguishes one expiry date
 * from the next.
 */
package site.melvitro.core.auth.expiry;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.DigestUtil;
import cn.hutool.json.JSONUtil;

import java.time.Instant;
import java.util.List;

/**
 * 单个授权产品的到期信息。
 *
 * <p>由 {@link AuthorizationExpiryInspector} 采集，承载插件与主题两类授权产品的统一口径。
 * 授权中心标识、证书产品标识与授权域名用于区分到期产品的授权身份。
 */
public record AuthorizationExpiryItem(
    ProductType productType,
    String productKey,
    String displayName,
    String expireTime,
    String providerId,
    String authorizedProductKey,
    String authDomain) {

    /** 不携带授权身份的便捷构造。 */
    public AuthorizationExpiryItem(ProductType productType, String productKey,
            String displayName, String expireTime) {
        // Leaves provider id, authorized product key and domain null; notificationKey maps these
        // nulls to empty text or to productKey.
        this(productType, productKey, displayName, expireTime, null, null, null);
    }

    /**
     * Only the type and a non-blank key are required; every other component may be null or blank.
     */
    public AuthorizationExpiryItem {
        if (productType == null) {
            throw new IllegalArgumentException("产品类型不能为空");
        }
        if (StrUtil.isBlank(productKey)) {
            throw new IllegalArgumentException("产品标识不能为空");
        }
    }

    public enum ProductType {
        PLUGIN("插件"),
        THEME("主题");

        private final String label;

        ProductType(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    /** 优先展示产品名称，没有名称就退回产品标识。 */
    public String displayNameOrKey() {
        return StrUtil.isBlank(displayName) ? productKey : displayName;
    }

    /**
     * 由授权身份摘要与阶段组成的通知键。产品类型、产品标识、授权中心标识、证书产品标识或授权域名
     * 任一变化时，通知键都会变化。
     */
    public String notificationKey(String stage) {
        // The identity is serialized as a JSON array so field boundaries stay unambiguous. A blank
        // authorizedProductKey falls back to productKey, and a null provider or domain becomes an
        // empty string.
        String identity = JSONUtil.toJsonStr(List.of(
                productType.name(),
                StrUtil.nullToEmpty(providerId),
                StrUtil.blankToDefault(authorizedProductKey, productKey),
                productKey,
                StrUtil.nullToEmpty(authDomain)));
        // The key is "expiry:", then 64 hex characters of SHA-256, then the stage. The stage is
        // appended as given and is not checked.
        return "expiry:" + DigestUtil.sha256Hex(identity) + ":" + stage;
    }

    /**
     * 当前到期时间对应的周期标识，即解析后的完整到期时刻；到期时间缺省或无法解析时返回 {@code null}。
     */
    public String expiryCycle() {
        // Round-tripping through Instant normalizes the text, so two spellings of the same moment
        // yield the same cycle.
        Instant expiry = AuthorizationExpiryTime.parse(expireTime);
        return expiry == null ? null : expiry.toString();
    }
}
