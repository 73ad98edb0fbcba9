/*
 * Normal form of an authorization center identifier: trimmed, lower-cased, reverse-domain labels
 * separated by dots (at least two labels of letters, digits and inner hyphens, 200 characters at
 * most, so that a Secret name built from it stays a valid resource name). Normalizing a normal
 * form returns it unchanged.
 */
package site.melvitro.core.provider;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 授权中心 providerId 规范化。
 */
public final class ProviderId {

    private static final int MAX_LENGTH = 200;

    private static final Pattern REVERSE_DOMAIN =
            Pattern.compile("^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+$");

    private ProviderId() {}

    public static String normalize(String providerId) {
        if (providerId == null || providerId.isBlank()) {
            throw new IllegalArgumentException("providerId 不能为空");
        }
        String normalized = providerId.trim().toLowerCase(Locale.ROOT);
        if (normalized.length() > MAX_LENGTH || !REVERSE_DOMAIN.matcher(normalized).matches()) {
            throw new IllegalArgumentException("providerId 必须是反向域名格式: " + normalized);
        }
        return normalized;
    }
}
