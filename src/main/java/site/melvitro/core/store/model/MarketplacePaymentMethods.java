/*
 * Lombok holder with one string per payment channel: alipay, wechatpay, balance and points.
 */
package site.melvitro.core.store.model;

import lombok.Data;

@Data
public class MarketplacePaymentMethods {

    private String alipay;
    private String wechatpay;
    private String balance;
    private String points;
}
