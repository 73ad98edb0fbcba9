/*
 * Holds string constants shared across the plugin: boolean text values, plugin and license
 * identifiers, service base addresses, secret and storage path names, and cache key prefixes.
 */
package site.melvitro.core.constant;

/**
 * 描述: 常量
 */
public class CommonConstant {
    /**
     * Kept as strings for comparison against textual setting values rather than parsed booleans.
     */
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String CORE_PLUGIN_KEY = "LywqPluginCore";

    public static final String CORE_PLUGIN_NAME = "Lywq核心插件";
    public static final String LICENSE_NAME = "LYWQ-AUTH-LICENSE";

    public static final String CENTER_URL = "https://auth.vendor.example";

    public static final String AUTH_CENTER_URL = "https://api.auth.vendor.example";

    public static final String PAT_SECRET_NAME = "lywq-plugin-core-pat-secret";
    /**
     * 根路径
     */
    public static final String ROOT_PATH = "configs/lywqPlugins/";
    /**
     * 授权文件存储路径
     */
    public static final String LICENSE_PATH = "/LICENSE";
    /**
     * pat 密钥存储路径
     */
    public static final String PAT_PATH = "/pat.key";

    /**
     * 公钥文件路径
     */
    public static final String PUBLIC_KEY_PATH = "/public.key";

    /**
     * 公钥字段名
     */
    public static final String PUBLIC_KEY = "publicKey";

    /**
     * 版本缓存前缀
     */
    public static final String VERSION_CACHE_PREFIX = "check_version:";
    /**
     * 新版本信息缓存前缀
     */
    public static final String NEW_VERSION_INFO_CACHE_PREFIX = "new_version_info";
}
