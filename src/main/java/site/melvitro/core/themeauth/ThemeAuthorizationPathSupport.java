/*
 * Decides which request paths bypass the page-level theme authorization fallback. Blank paths,
 * paths whose last segment looks like a file, fixed raw prefixes and whole first-segment technical
 * prefixes are skipped. Every other path, including unknown routes, gets the fallback. acceptsHtml
 * lets callers also limit the fallback to requests that accept HTML.
 */
package site.melvitro.core.themeauth;

import java.util.List;

import org.springframework.http.MediaType;

/**
 * 判断普通 GET 页面是否需要主题授权兜底的路径工具；未知路由视为需要兜底。
 */
public final class ThemeAuthorizationPathSupport {

    public static final String THEME_AUTH_PATH = "/theme-auth";

    /** 非页面类第一段路径：控制台、插件资源、API、OAuth、静态目录等。 */
    private static final List<String> SKIP_SEGMENT_PREFIXES = List.of(
            "/console", "/uc", "/login", "/logout", "/signup", "/password-reset",
            "/oauth2", "/actuator", "/apis", "/api", "/plugins", "/themes",
            "/assets", "/images", "/styles", "/js", "/webjars", "/upload", "/error",
            "/.well-known");

    /** 原始路径前缀直接跳过（授权相关 + 常见爬虫/订阅路径）。 */
    private static final List<String> SKIP_RAW_PREFIXES = List.of(
            THEME_AUTH_PATH, "/favicon.ico", "/robots.txt", "/sitemap", "/rss.xml",
            "/atom.xml", "/feed");

    private ThemeAuthorizationPathSupport() {
    }

    /**
     * 判断该路径是否应跳过授权页面兜底。
     * 空路径、静态资源与已知技术路径返回 true，其它路径返回 false。
     */
    public static boolean shouldSkip(String path) {
        if (path == null || path.isBlank()) {
            return true;
        }
        if (looksLikeStaticResource(path)) {
            return true;
        }
        // These match with plain startsWith, so for example /feedback is skipped because of /feed.
        for (String prefix : SKIP_RAW_PREFIXES) {
            if (path.startsWith(prefix)) {
                return true;
            }
        }
        // These must match whole segments: /console/posts is skipped, while /consoles is not.
        for (String prefix : SKIP_SEGMENT_PREFIXES) {
            if (matchesSegmentPrefix(path, prefix)) {
                return true;
            }
        }
        // 其它所有路径（含内容路由）一律尝试页面级兜底
        return false;
    }

    /** 最后一段带扩展名（除目录结尾外）一律视为静态资源。 */
    public static boolean looksLikeStaticResource(String path) {
        if (path == null || path.isBlank() || "/".equals(path)) {
            return false;
        }
        int lastSlash = path.lastIndexOf('/');
        // Example: /a/b.css gives b.css with a dot at index 1, so it counts as static. /a/.env has
        // its dot at index 0 and does not. /posts/ ends in an empty segment and does not.
        String lastSegment = lastSlash < 0 ? path : path.substring(lastSlash + 1);
        if (lastSegment.isEmpty()) {
            return false;
        }
        return lastSegment.indexOf('.') > 0;
    }

    public static boolean acceptsHtml(List<MediaType> accept) {
        return accept != null && !accept.isEmpty()
                && accept.stream().anyMatch(mediaType -> mediaType.includes(MediaType.TEXT_HTML));
    }

    private static boolean matchesSegmentPrefix(String path, String prefix) {
        if (path.equals(prefix)) {
            return true;
        }
        // The slash check stops /uc from matching /ucenter while still matching /uc/profile.
        return path.startsWith(prefix) && path.length() > prefix.length()
                && path.charAt(prefix.length()) == '/';
    }
}
