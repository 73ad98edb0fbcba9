/*
 * Parses expiry text into an Instant through Hutool DateUtil.parseDateTime. Blank or unparseable
 * input returns null, so every caller shares one interpretation.
 */
package site.melvitro.core.auth.expiry;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import java.time.Instant;

/**
 * 授权到期时间的共享解析器。
 *
 * <p>到期判定与通知轮转共用同一解析口径：到期时间字符串按
 * {@link DateUtil#parseDateTime} 解析为系统时区下的瞬时时刻。
 */
public final class AuthorizationExpiryTime {

    private AuthorizationExpiryTime() {}

    /**
     * 解析到期时间字符串。缺省或解析失败返回 {@code null}，调用方按「无到期日」处理。
     */
    public static Instant parse(String expireTime) {
        if (StrUtil.isBlank(expireTime)) {
            return null;
        }
        try {
            return DateUtil.parseDateTime(expireTime).toInstant();
        } catch (Exception ignored) {
            return null;
        }
    }
}
