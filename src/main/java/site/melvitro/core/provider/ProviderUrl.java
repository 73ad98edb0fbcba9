/*
 * Normal form of a center's HTTPS base address: absolute https with a host, no user info, query or
 * fragment, scheme and host lower-cased, trailing slashes of the path removed. The public form
 * also refuses localhost and loopback, private, link-local and unspecified address literals; it
 * never resolves names. Both are idempotent, and every IllegalArgumentException names the label.
 */
package site.melvitro.core.provider;

import java.net.InetAddress;
import java.net.Inet6Address;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * 授权中心 HTTPS 基础地址规范化。
 */
public final class ProviderUrl {

    private ProviderUrl() {}

    public static URI normalizeHttpsBaseUrl(String value, String label) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(label + "不能为空");
        }
        URI uri;
        try {
            uri = new URI(value.trim());
        } catch (URISyntaxException error) {
            throw new IllegalArgumentException(label + "格式不合法");
        }
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
            throw new IllegalArgumentException(label + "必须是带主机名的 https 地址");
        }
        if (uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw new IllegalArgumentException(label + "不能包含用户信息、查询参数或片段");
        }
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return URI.create("https://" + uri.getHost().toLowerCase(Locale.ROOT)
                + (uri.getPort() == -1 ? "" : ":" + uri.getPort()) + path);
    }

    public static URI normalizePublicHttpsBaseUrl(String value, String label) {
        URI uri = normalizeHttpsBaseUrl(value, label);
        String host = uri.getHost();
        if (host.equals("localhost") || host.endsWith(".localhost")) {
            throw new IllegalArgumentException(label + "不能指向本机");
        }
        InetAddress address = addressLiteral(host, label);
        if (address != null && (address.isLoopbackAddress() || address.isSiteLocalAddress()
                || address.isLinkLocalAddress() || address.isAnyLocalAddress()
                || (address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc))) {
            throw new IllegalArgumentException(label + "不能指向本机、内网或链路本地地址");
        }
        return uri;
    }

    /**
     * Null for a host name. Bracketed IPv6 and dotted-quad IPv4 literals are parsed without any
     * lookup; any other all-numeric host is refused as malformed.
     */
    private static InetAddress addressLiteral(String host, String label) {
        try {
            if (host.startsWith("[")) {
                return InetAddress.getByName(host);
            }
            if (!host.matches("[0-9.]+")) {
                return null;
            }
            String[] parts = host.split("\\.", -1);
            if (parts.length != 4) {
                throw new IllegalArgumentException(label + "的 IP 地址格式不合法");
            }
            byte[] bytes = new byte[4];
            for (int i = 0; i < 4; i++) {
                if (parts[i].isEmpty() || parts[i].length() > 3 || Integer.parseInt(parts[i]) > 255) {
                    throw new IllegalArgumentException(label + "的 IP 地址格式不合法");
                }
                bytes[i] = (byte) Integer.parseInt(parts[i]);
            }
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException error) {
            throw new IllegalArgumentException(label + "的 IP 地址格式不合法");
        }
    }
}
