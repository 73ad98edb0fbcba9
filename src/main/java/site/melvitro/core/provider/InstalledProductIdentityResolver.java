/*
 * Reads the authorization identity an installed plug-in or theme declares in its metadata
 * annotations: core.melvitro.site/provider-id, core.melvitro.site/product-key and, optionally,
 * core.melvitro.site/center-hint (the API base address of its center). A product carrying any of
 * them has a declaration; resolve is empty while provider-id or product-key is missing or blank,
 * and throws IllegalArgumentException when provider-id is malformed.
 */
package site.melvitro.core.provider;

import java.util.Map;
import java.util.Optional;

import run.halo.app.core.extension.Plugin;
import run.halo.app.core.extension.Theme;
import run.halo.app.extension.MetadataOperator;

/**
 * 已安装产品的授权身份声明解析。
 */
public class InstalledProductIdentityResolver {

    public static final String PROVIDER_ID_ANNOTATION = "core.melvitro.site/provider-id";
    public static final String PRODUCT_KEY_ANNOTATION = "core.melvitro.site/product-key";
    public static final String CENTER_HINT_ANNOTATION = "core.melvitro.site/center-hint";

    public static boolean hasDeclaration(MetadataOperator metadata) {
        Map<String, String> annotations = metadata == null ? null : metadata.getAnnotations();
        return annotations != null
                && (annotations.containsKey(PROVIDER_ID_ANNOTATION)
                        || annotations.containsKey(PRODUCT_KEY_ANNOTATION)
                        || annotations.containsKey(CENTER_HINT_ANNOTATION));
    }

    public Optional<ProductIdentity> resolve(Plugin plugin) {
        return resolve(plugin == null ? null : plugin.getMetadata());
    }

    public Optional<ProductIdentity> resolve(Theme theme) {
        return resolve(theme == null ? null : theme.getMetadata());
    }

    private Optional<ProductIdentity> resolve(MetadataOperator metadata) {
        Map<String, String> annotations = metadata == null ? null : metadata.getAnnotations();
        if (annotations == null) {
            return Optional.empty();
        }
        String providerId = annotations.get(PROVIDER_ID_ANNOTATION);
        String productKey = annotations.get(PRODUCT_KEY_ANNOTATION);
        if (providerId == null || providerId.isBlank() || productKey == null || productKey.isBlank()) {
            return Optional.empty();
        }
        String centerHint = annotations.get(CENTER_HINT_ANNOTATION);
        return Optional.of(new ProductIdentity(
                ProviderId.normalize(providerId),
                productKey.trim(),
                centerHint == null || centerHint.isBlank() ? null : centerHint.trim()));
    }
}
