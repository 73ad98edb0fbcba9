/*
 * Lists every supported payment channel, each with a stored code and a display label. Channels are
 * grouped two ways. getPaymentType maps each channel to the payment type of its provider. The
 * Alipay and WeChat lists instead collect channels by the wallet they end in, across providers.
 * fromValue turns a stored code back into a channel and falls back to UNKNOWN. Nothing derives the
 * switch or the wallet lists from the constants, so a new channel must be added to each by hand.
 */
package site.melvitro.core.payment.enums;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * 支付渠道枚举类
 * 统一管理所有支付渠道，明确渠道归属，避免渠道编码重复
 */
@Getter
public enum PaymentChannel {

    // 支付宝系列
    FACE_TO_FACE_PAYMENT("FACE_TO_FACE_PAYMENT", "支付宝-当面付"),
    QR_CODE_OFFLINE("QR_CODE_OFFLINE", "支付宝-订单码支付"),
    QUICK_WAP_WAY("QUICK_WAP_WAY", "支付宝-手机网站支付"),
    FAST_INSTANT_TRADE_PAY("FAST_INSTANT_TRADE_PAY", "支付宝-电脑网站支付"),

    // 易支付聚合渠道
    EPAY_ALIPAY("EPAY_ALIPAY", "易支付-支付宝"),
    EPAY_WECHAT("EPAY_WECHAT", "易支付-微信"),

    // 源支付聚合渠道
    YPAY_ALIPAY("YPAY_ALIPAY", "源支付-支付宝"),
    YPAY_WECHAT("YPAY_WECHAT", "源支付-微信"),

    // 虎皮椒聚合渠道
    HUPIJIAO_ALIPAY("HUPIJIAO_ALIPAY", "虎皮椒-支付宝"),
    HUPIJIAO_WECHAT("HUPIJIAO_WECHAT", "虎皮椒-微信"),

    // 微信支付系列
    WECHATPAY_NATIVE("WECHATPAY_NATIVE", "微信-原生支付"),
    WECHATPAY_H5("WECHATPAY_H5", "微信-H5支付"),
    WECHATPAY_JSAPI("WECHATPAY_JSAPI", "微信-JSAPI支付"),

    // 自定义渠道
    CUSTOM_ALIPAY("CUSTOM_ALIPAY", "自定义-支付宝"),
    CUSTOM_WECHAT("CUSTOM_WECHAT", "自定义-微信"),

    // 国际支付
    PAYPAL("PAYPAL", "PayPal"),
    /**
     * PayPal and Stripe appear in neither wallet list and each map to a payment type of their own.
     */
    STRIPE("STRIPE", "Stripe"),

    // 未知渠道
    UNKNOWN("UNKNOWN", "未知支付渠道");

    /**
     * Code matched exactly by fromValue. Every code here equals its constant name. Codes must stay
     * distinct, because Collectors.toMap rejects duplicate keys and the enum would then fail to
     * initialise.
     */
    private final String value;
    /**
     * Display label only; lookups never use it.
     */
    private final String desc;

    /**
     * 根据value快速查找PaymentChannel（缓存查找，提升性能）
     */
    private static final Map<String, PaymentChannel> VALUE_MAP = Arrays.stream(PaymentChannel.values())
            .collect(Collectors.toMap(PaymentChannel::getValue, Function.identity()));

    PaymentChannel(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * 根据value获取支付渠道枚举
     * @param value 渠道代码
     * @return 对应的支付渠道枚举，如果未找到返回UNKNOWN
     */
    public static PaymentChannel fromValue(String value) {
        // Null and unmatched codes both give UNKNOWN. Matching is case-sensitive, so "paypal" also
        // gives UNKNOWN.
        if (value == null) {
            return UNKNOWN;
        }
        return VALUE_MAP.getOrDefault(value, UNKNOWN);
    }

    /**
     * 检查是否为未知支付渠道
     * @return true表示未知，false表示已知
     */
    public boolean isUnknown() {
        return this == UNKNOWN;
    }

    /**
     * 获取支付渠道对应的支付方式
     * @param paymentChannel 支付渠道
     * @return 对应的支付方式
     */
    public static PaymentType getPaymentType(PaymentChannel paymentChannel) {
        // UNKNOWN is answered here, before the switch.
        if (paymentChannel == null || paymentChannel.isUnknown()) {
            return PaymentType.UNKNOWN;
        }

        // Grouping follows the provider, not the wallet: EPAY_WECHAT maps to EPAY, and
        // CUSTOM_ALIPAY maps to CUSTOM, not ALIPAY.
        return switch (paymentChannel) {
            // 支付宝系列
            case FACE_TO_FACE_PAYMENT, QR_CODE_OFFLINE, QUICK_WAP_WAY, FAST_INSTANT_TRADE_PAY -> PaymentType.ALIPAY;

            // 易支付聚合渠道
            case EPAY_ALIPAY, EPAY_WECHAT -> PaymentType.EPAY;

            // 源支付聚合渠道
            case YPAY_ALIPAY, YPAY_WECHAT -> PaymentType.YPAY;

            // 虎皮椒聚合渠道
            case HUPIJIAO_ALIPAY, HUPIJIAO_WECHAT -> PaymentType.HUPIJIAO;

            // 微信支付系列
            case WECHATPAY_NATIVE, WECHATPAY_H5, WECHATPAY_JSAPI -> PaymentType.WECHATPAY;

            // 自定义渠道
            case CUSTOM_ALIPAY, CUSTOM_WECHAT -> PaymentType.CUSTOM;

            // 国际支付 - 独立处理
            case PAYPAL -> PaymentType.PAYPAL;
            case STRIPE -> PaymentType.STRIPE;

            // Reached by no current constant, since every other channel has a case and UNKNOWN
            // returns earlier.
            default -> PaymentType.UNKNOWN;
        };
    }

    /**
     * 获取所有支付宝相关的支付渠道
     * @return 支付宝渠道列表
     */
    public static List<PaymentChannel> getAlipayPaymentChannel() {
        // Covers Alipay-wallet channels from every provider, not only those of PaymentType.ALIPAY.
        // The list is immutable and in a fixed order.
        return List.of(
            FACE_TO_FACE_PAYMENT,
            QR_CODE_OFFLINE,
            QUICK_WAP_WAY,
            FAST_INSTANT_TRADE_PAY,
            EPAY_ALIPAY,
            YPAY_ALIPAY,
            HUPIJIAO_ALIPAY,
            CUSTOM_ALIPAY
        );
    }

    /**
     * 获取所有支付宝渠道代码
     * @return 支付宝渠道代码列表
     */
    public static List<String> getAlipayPaymentChannelValues() {
        // Same channels, in the same order, as getAlipayPaymentChannel. The two lists are written
        // out separately, so a change to one must be copied to the other.
        return List.of(
            FACE_TO_FACE_PAYMENT.getValue(),
            QR_CODE_OFFLINE.getValue(),
            QUICK_WAP_WAY.getValue(),
            FAST_INSTANT_TRADE_PAY.getValue(),
            EPAY_ALIPAY.getValue(),
            YPAY_ALIPAY.getValue(),
            HUPIJIAO_ALIPAY.getValue(),
            CUSTOM_ALIPAY.getValue()
        );
    }

    /**
     * 获取所有微信相关的支付渠道
     * @return 微信渠道列表
     */
    public static List<PaymentChannel> getWechatPaymentChannel() {
        // Covers WeChat-wallet channels from every provider, including the EPAY, YPAY, HUPIJIAO
        // and CUSTOM ones.
        return List.of(
            WECHATPAY_NATIVE,
            WECHATPAY_H5,
            WECHATPAY_JSAPI,
            EPAY_WECHAT,
            YPAY_WECHAT,
            HUPIJIAO_WECHAT,
            CUSTOM_WECHAT
        );
    }

    /**
     * 获取所有微信渠道代码
     * @return 微信渠道代码列表
     */
    public static List<String> getWechatPaymentChannelValues() {
        // Mirrors getWechatPaymentChannel in content and order and has to be kept in step with it
        // by hand.
        return List.of(
            WECHATPAY_NATIVE.getValue(),
            WECHATPAY_H5.getValue(),
            WECHATPAY_JSAPI.getValue(),
            EPAY_WECHAT.getValue(),
            YPAY_WECHAT.getValue(),
            HUPIJIAO_WECHAT.getValue(),
            CUSTOM_WECHAT.getValue()
        );
    }
}
