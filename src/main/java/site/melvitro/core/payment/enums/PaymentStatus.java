/*
 * Defines payment states, each with a stored code and a display label. Stored codes are resolved
 * back to states through a map built once when the enum initialises.
 */
package site.melvitro.core.payment.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * 支付状态枚举
 *
 */
@Getter
public enum PaymentStatus {

    /**
     * 未支付
     */
    UNPAID("UNPAID", "未支付"),

    /**
     * 支付成功
     */
    SUCCESS("SUCCESS", "支付成功"),

    /**
     * 支付失败
     */
    FAILED("FAILED", "支付失败"),

    /**
     * 支付中
     */
    PAYING("PAYING", "支付中"),

    /**
     * 未知支付状态
     */
    UNKNOWN("UNKNOWN", "未知支付状态");

    /**
     * Code stored and matched by fromValue. Codes must stay distinct, or building the lookup map
     * fails while the enum initialises.
     */
    private final String value;
    private final String desc;

    /**
     * 根据value快速查找PaymentStatus（缓存查找，提升性能）
     */
    private static final Map<String, PaymentStatus> VALUE_MAP = Arrays.stream(PaymentStatus.values())
            .collect(Collectors.toMap(PaymentStatus::getValue, Function.identity()));

    PaymentStatus(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * 根据value获取支付状态枚举
     * @param value 状态代码
     * @return 对应的支付状态枚举，如果未找到返回UNKNOWN
     */
    public static PaymentStatus fromValue(String value) {
        // Null, unmatched or differently cased codes all give UNKNOWN instead of an exception, so
        // callers test isUnknown rather than catch errors.
        if (value == null) {
            return UNKNOWN;
        }
        return VALUE_MAP.getOrDefault(value, UNKNOWN);
    }

    /**
     * 检查是否为未知支付状态
     * @return true表示未知，false表示已知
     */
    public boolean isUnknown() {
        return this == UNKNOWN;
    }
}
