/*
 * Every result an authorization probe can report; only AUTHORIZED lets a request through, so every
 * other value denies, including an unreachable or unknown center.
 */
package site.melvitro.core.auth;

/**
 * 授权链路探测的全部分支，用于精细定位问题：
 * 证书本身 / 产品对不上 / 已过期 / 中心拒绝 / 中心失信 / 中心未知 / 中心不可达 ……
 */
public enum AuthProbeOutcome {
    /** 已授权且有效 */
    AUTHORIZED,
    /** 未粘贴证书 */
    NO_CERTIFICATE,
    /** 证书存在但无法解析/验签 */
    INVALID_CERTIFICATE,
    /** 证书域名与当前站点不匹配 */
    DOMAIN_MISMATCH,
    /** 证书所属产品与当前商品不匹配 */
    PRODUCT_MISMATCH,
    /** 中心明确拒绝授权（未授权/失效） */
    NOT_AUTHORIZED,
    /** 证书已过期 */
    EXPIRED,
    /** 中心确认该授权槽未绑定 */
    UNBOUND,
    /** Provider 配置存在但已禁用 */
    CENTER_DISABLED,
    /** 中心/Provider 不受信任 */
    CENTER_NOT_TRUSTED,
    /** 中心返回的 kid/issuer 本地未知 */
    CENTER_UNKNOWN,
    /** 授权中心不可达 */
    CENTER_UNREACHABLE,
    /** 站点缺少外链地址 */
    NO_EXTERNAL_URL;

    /** 仅 {@link #AUTHORIZED} 视为放行。 */
    public boolean allowed() {
        // Identity comparison suffices because enum constants are singletons.
        return this == AUTHORIZED;
    }
}
