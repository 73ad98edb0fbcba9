/*
 * Reads the stored personal access tokens (PATs) through the blocking ExtensionClient. The
 * built-in center site.melvitro.auth keeps its token, and the active-center marker, in the
 * default Secret lywq-plugin-core-pat-secret; any other center keeps its token in a Secret named
 * after its normalized provider id. Absent Secrets or keys read as null.
 */
package site.melvitro.core.token;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.Secret;

import site.melvitro.core.constant.CommonConstant;
import site.melvitro.core.provider.ProviderId;

/**
 * 授权中心令牌读取。
 */
public class TokenManager {

    private static final String DEFAULT_PROVIDER_ID = "site.melvitro.auth";

    private final ExtensionClient extensionClient;

    public TokenManager(ExtensionClient extensionClient) {
        this.extensionClient = extensionClient;
    }

    /** 授权中心令牌所在 Secret 的名称；内置中心沿用默认 Secret。 */
    public static String secretNameForProvider(String providerId) {
        String normalized = ProviderId.normalize(providerId);
        return DEFAULT_PROVIDER_ID.equals(normalized)
                ? CommonConstant.PAT_SECRET_NAME
                : CommonConstant.PAT_SECRET_NAME + "-" + normalized;
    }

    public String getToken() {
        return read(CommonConstant.PAT_SECRET_NAME, "token");
    }

    public String getToken(String providerId) {
        return read(secretNameForProvider(providerId), "token");
    }

    public String getActiveProviderId() {
        return read(CommonConstant.PAT_SECRET_NAME, "activeProviderId");
    }

    private String read(String secretName, String key) {
        return extensionClient.fetch(Secret.class, secretName)
                .map(Secret::getStringData)
                .map(data -> data.get(key))
                .orElse(null);
    }
}
