/*
 * Error codes for marketplace failures, each with a default user-facing Chinese message from
 * getMessage. They cover the store switch, PAT binding, remote access and timeouts, product
 * lookup, request validation and provider registration.
 */
package site.melvitro.core.store.client;

public enum MarketplaceErrorCode {
    MARKETPLACE_DISABLED("应用商店功能已关闭"),
    PAT_NOT_BOUND("尚未绑定授权中心 PAT"),
    REMOTE_UNAUTHORIZED("授权中心 PAT 已失效，请重新绑定"),
    REMOTE_FORBIDDEN("当前授权中心账号无权访问该资源"),
    PRODUCT_NOT_FOUND("商品不存在或已下架"),
    REMOTE_TIMEOUT("授权中心请求超时"),
    REMOTE_UNAVAILABLE("授权中心暂时不可用"),
    INVALID_REQUEST("请求参数不正确"),
    PROVIDER_NOT_REGISTERED("授权中心未登记"),
    PROVIDER_DISABLED("授权中心已禁用"),
    PURCHASE_NOT_REQUIRED("该商品无需重复购买"),
    INTERNAL_ERROR("应用商店请求处理失败");

    private final String message;

    MarketplaceErrorCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
