/*
 * Defines payment types by provider, each with a stored code and a display label.
 * PaymentChannel.getPaymentType maps channels onto these types. fromValue resolves stored codes
 * through a map built once when the enum initialises.
 */
package site.melvitro.core.payment.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * 支付方式枚举
 *
 */
@Getter
public enum PaymentType {

    /**
     * Stripe支付
     */
    STRIPE("STRIPE", "Stripe"),

    /**
     * PayPal支付
     */
    PAYPAL("PAYPAL", "PayPal"),
    
	/**
     * 支付宝支付方式
     */
    ALIPAY("ALIPAY", "支付宝"),

	/**
     * 易支付聚合支付方式
     */
    EPAY("EPAY", "易支付"),

    /**
     * 源支付聚合支付方式
     */
    YPAY("YPAY", "源支付"),
    
	/**
     * 微信支付方式
     */
    WECHATPAY("WECHATPAY", "微信"),
    
	/**
     * 自定义支付
     */
    CUSTOM("CUSTOM", "自定义"),

    /**
     * 虎皮椒聚合支付
     */
    HUPIJIAO("HUPIJIAO", "虎皮椒"),
    
	/**
     * 未知支付类型
     */
    UNKNOWN("UNKNOWN", "未知支付类型");

    /**
     * Code matched exactly by fromValue. Duplicate codes would make Collectors.toMap throw and
     * stop the enum from initialising.
     */
    private final String value;
    private final String desc;

    /**
     * 根据value快速查找PaymentType（缓存查找，提升性能）
     */
    private static final Map<String, PaymentType> VALUE_MAP = Arrays.stream(PaymentType.values())
            .collect(Collectors.toMap(PaymentType::getValue, Function.identity()));

    PaymentType(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * 根据value获取支付类型枚举
     * @param value 类型代码
     * @return 对应的支付类型枚举，如果未找到返回UNKNOWN
     */
    public static PaymentType fromValue(String value) {
        // Null, unmatched or differently cased codes all give UNKNOWN; for example, "alipay" does
        // not match ALIPAY.
        if (value == null) {
            return UNKNOWN;
        }
        return VALUE_MAP.getOrDefault(value, UNKNOWN);
    }

    /**
     * 检查是否为未知支付类型
     * @return true表示未知，false表示已知
     */
    public boolean isUnknown() {
        return this == UNKNOWN;
    }
}
