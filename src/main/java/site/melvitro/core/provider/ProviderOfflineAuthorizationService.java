/*
 * Manages offline authorization for each provider. The state lives in a Secret named by
 * TokenManager.secretNameForProvider. Its string data holds an enabled flag and an RSA key pair
 * that is generated on first use. Every public operation first normalizes the provider id, which
 * throws directly on a bad format. It then requires the resolver to report an enabled provider,
 * and any resolver failure is converted into an AuthorizationCenterException. All reads and writes
 * go through a copied map of the Secret's string data, so keys that are not being changed survive
 * every save.
 */
package site.melvitro.core.provider;

import cn.hutool.core.util.StrUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Secret;

import site.melvitro.core.auth.AuthLicenseManager;
import site.melvitro.core.auth.ProviderRuntimeCacheRegistry;
import site.melvitro.core.token.TokenManager;

@Service
public class ProviderOfflineAuthorizationService {

    /**
     * Stored as the string "true" or "false" and read back with Boolean.parseBoolean, so a missing
     * or unexpected value counts as disabled.
     */
    static final String OFFLINE_AUTH_KEY = "offlineAuth";
    static final String PRIVATE_KEY_KEY = "privateKey";

    private final ReactiveExtensionClient extensionClient;
    private final AuthorizationProviderResolver providerResolver;

    public ProviderOfflineAuthorizationService(ReactiveExtensionClient extensionClient,
        AuthorizationProviderResolver providerResolver) {
        this.extensionClient = extensionClient;
        this.providerResolver = providerResolver;
    }

    /**
     * Reports the flag and whether both keys are non-blank. A provider that has no Secret yet
     * reports false and false instead of an error.
     */
    public Mono<ProviderOfflineAuthorizationStatus> status(String providerId) {
        var normalizedProviderId = normalizeProviderId(providerId);
        // Mono.defer holds off the Secret fetch until the provider check completes, so an unknown
        // or disabled provider never reaches the extension client.
        return requireEnabledProvider(normalizedProviderId)
            .then(Mono.defer(() -> fetchSecret(normalizedProviderId)
                .map(secret -> toStatus(normalizedProviderId, secret))
                .defaultIfEmpty(new ProviderOfflineAuthorizationStatus(normalizedProviderId, false, false))));
    }

    public Mono<ProviderOfflineAuthorizationStatus> update(String providerId,
        ProviderOfflineAuthorizationUpdateRequest request) {
        var normalizedProviderId = normalizeProviderId(providerId);
        // A null body or a null flag is rejected before any lookup. Normalization on the line
        // above may already have thrown instead of returning an error Mono.
        if (request == null || request.enabled() == null) {
            return Mono.error(invalid("是否启用离线授权不能为空"));
        }
        return requireEnabledProvider(normalizedProviderId)
            .then(Mono.defer(() -> fetchOptionalSecret(normalizedProviderId)))
            .flatMap(existing -> {
                // With no Secret yet, a new Opaque one is built. persist then chooses create or
                // update from the original Optional, not from this object.
                var secret = existing.orElseGet(() -> newSecret(normalizedProviderId));
                var data = copyStringData(secret);
                // Only the flag is overwritten and any stored keys are kept, so switching off and
                // on again reuses the same key pair.
                data.put(OFFLINE_AUTH_KEY, Boolean.toString(request.enabled()));
                secret.setStringData(data);
                return persist(existing, secret)
                    .map(saved -> toStatus(normalizedProviderId, saved));
            })
            .doOnSuccess(ignored -> ProviderRuntimeCacheRegistry.invalidateProvider(normalizedProviderId));
    }

    /**
     * Returns the provider's private key and generates a pair the first time one is requested.
     * Offline authorization must be switched on, which also requires that the Secret exists.
     */
    public Mono<ProviderOfflineAuthorizationCredential> credential(String providerId) {
        var normalizedProviderId = normalizeProviderId(providerId);
        return requireEnabledProvider(normalizedProviderId)
            .then(Mono.defer(() -> fetchOptionalSecret(normalizedProviderId)))
            .flatMap(existing -> {
                if (existing.isEmpty()) {
                    return Mono.error(invalid("请先开启该授权中心的离线授权"));
                }
                var secret = existing.get();
                var data = copyStringData(secret);
                if (!Boolean.parseBoolean(data.get(OFFLINE_AUTH_KEY))) {
                    return Mono.error(invalid("请先开启该授权中心的离线授权"));
                }
                var privateKey = data.get(PRIVATE_KEY_KEY);
                var publicKey = data.get("publicKey");
                var hasPrivateKey = StrUtil.isNotBlank(privateKey);
                var hasPublicKey = StrUtil.isNotBlank(publicKey);
                // When both keys are present, the stored private key is returned as is and nothing
                // is written.
                if (hasPrivateKey && hasPublicKey) {
                    return Mono.just(new ProviderOfflineAuthorizationCredential(normalizedProviderId, privateKey));
                }
                // When exactly one key is present, the call refuses instead of generating, because
                // a new pair would overwrite the remaining half.
                if (hasPrivateKey || hasPublicKey) {
                    return Mono.error(invalid(
                        "该授权中心的离线凭证不完整，无法安全覆盖；请联系管理员修复后重试"));
                }
                // When neither key exists, the pair is generated on boundedElastic so the blocking
                // RSA work stays off the calling thread. Both Base64 strings go into the copied
                // map and the Secret is updated. The returned key is read from the saved Secret.
                return Mono.fromCallable(AuthLicenseManager::generateRsaKeyPair)
                    .subscribeOn(Schedulers.boundedElastic())
                    .flatMap(rsa -> {
                        data.put(PRIVATE_KEY_KEY, rsa.getPrivateKeyBase64());
                        data.put("publicKey", rsa.getPublicKeyBase64());
                        secret.setStringData(data);
                        return extensionClient.update(secret)
                            .map(saved -> new ProviderOfflineAuthorizationCredential(
                                normalizedProviderId,
                                saved.getStringData().get(PRIVATE_KEY_KEY)));
                    });
            });
    }

    /**
     * Checks that the product found by the trimmed productKey belongs to the requested provider
     * and that this provider is enabled, then emits the normalized id.
     */
    public Mono<String> resolveProviderForProduct(String productKey, String providerId) {
        if (productKey == null || productKey.isBlank()) {
            return Mono.error(invalid("插件标识不能为空"));
        }
        var normalizedRequestedProviderId = normalizeProviderId(providerId);
        var identity = providerResolver.identify(productKey.trim());
        // identify returning null instead of a Mono is treated the same as an unresolvable
        // product.
        if (identity == null) {
            return Mono.error(invalid("无法解析该产品的授权中心"));
        }
        return identity.flatMap(productIdentity -> {
            // The comparison uses the normalized requested id, so the resolver's providerId only
            // matches if it is in the same normalized form.
            if (!normalizedRequestedProviderId.equals(productIdentity.providerId())) {
                return Mono.error(invalid("所选授权中心与产品归属不一致"));
            }
            return requireEnabledProvider(normalizedRequestedProviderId)
                .thenReturn(normalizedRequestedProviderId);
        });
    }

    /**
     * Gives two different errors. No Secret means offline authorization was never switched on, and
     * a blank publicKey means the credentials were never generated. The enabled flag itself is not
     * checked here.
     */
    public Mono<String> publicKey(String providerId) {
        var normalizedProviderId = normalizeProviderId(providerId);
        return requireEnabledProvider(normalizedProviderId)
            .then(Mono.defer(() -> fetchSecret(normalizedProviderId)
            .<String>flatMap(secret -> {
                var publicKey = copyStringData(secret).get("publicKey");
                if (StrUtil.isBlank(publicKey)) {
                    return Mono.error(invalid("该授权中心尚未生成离线凭证，请先在授权中心设置中生成"));
                }
                return Mono.just(publicKey);
            })
            .switchIfEmpty(Mono.error(invalid("该授权中心尚未开启离线授权，请先在授权中心设置中开启")))));
    }

    /**
     * Every failure of providerResolver.resolve becomes an AuthorizationCenterException, whether
     * it is a synchronous throw, a null Mono or an empty result. Exceptions already of that type
     * pass through unchanged.
     */
    private Mono<AuthorizationProvider> requireEnabledProvider(String providerId) {
        Mono<AuthorizationProvider> resolution;
        try {
            resolution = providerResolver.resolve(providerId);
        } catch (RuntimeException error) {
            return Mono.error(toCenterException(providerId, error));
        }
        if (resolution == null) {
            return Mono.error(new AuthorizationCenterException(
                AuthorizationCenterException.Code.NOT_FOUND,
                "授权中心未登记: " + providerId,
                "请先在授权中心设置中登记并启用该中心"));
        }
        return resolution
            .switchIfEmpty(Mono.error(new AuthorizationCenterException(
                AuthorizationCenterException.Code.NOT_FOUND,
                "授权中心未登记: " + providerId,
                "请先在授权中心设置中登记并启用该中心")))
            .onErrorMap(error -> !(error instanceof AuthorizationCenterException),
                error -> toCenterException(providerId, error));
    }

    /**
     * Disabled and unknown providers get their own codes and hints. Any other error becomes a
     * generic INTERNAL_ERROR that does not carry the original message.
     */
    private AuthorizationCenterException toCenterException(String providerId, Throwable error) {
        if (error instanceof DisabledAuthorizationProviderException) {
            return new AuthorizationCenterException(
                AuthorizationCenterException.Code.INVALID_REQUEST,
                "授权中心已停用，无法启用或生成离线授权",
                "请先在授权中心设置中启用 " + providerId + " 后重试");
        }
        if (error instanceof UnknownAuthorizationProviderException) {
            return new AuthorizationCenterException(
                AuthorizationCenterException.Code.NOT_FOUND,
                "授权中心未登记: " + providerId,
                "请先在授权中心设置中登记该中心");
        }
        return new AuthorizationCenterException(
            AuthorizationCenterException.Code.INTERNAL_ERROR,
            "无法读取授权中心状态");
    }

    private Mono<Secret> fetchSecret(String providerId) {
        return extensionClient.fetch(Secret.class, TokenManager.secretNameForProvider(providerId));
    }

    /**
     * Turns a missing Secret into Optional.empty so the following flatMap still runs instead of
     * the chain completing empty.
     */
    private Mono<Optional<Secret>> fetchOptionalSecret(String providerId) {
        return fetchSecret(providerId)
            .map(Optional::of)
            .defaultIfEmpty(Optional.empty());
    }

    /**
     * Chooses create or update from whether a Secret was fetched, because the new Secret built by
     * newSecret has not been stored yet.
     */
    private Mono<Secret> persist(Optional<Secret> existing, Secret secret) {
        return existing.isPresent() ? extensionClient.update(secret) : extensionClient.create(secret);
    }

    private Secret newSecret(String providerId) {
        var secret = new Secret();
        var metadata = new Metadata();
        metadata.setName(TokenManager.secretNameForProvider(providerId));
        secret.setMetadata(metadata);
        secret.setType("Opaque");
        return secret;
    }

    private ProviderOfflineAuthorizationStatus toStatus(String providerId, Secret secret) {
        var data = copyStringData(secret);
        return new ProviderOfflineAuthorizationStatus(
            providerId,
            Boolean.parseBoolean(data.get(OFFLINE_AUTH_KEY)),
            StrUtil.isNotBlank(data.get(PRIVATE_KEY_KEY)) && StrUtil.isNotBlank(data.get("publicKey")));
    }

    /**
     * Always returns a new mutable HashMap, which is empty when the Secret or its string data is
     * null. Edits reach the Secret only through setStringData.
     */
    private Map<String, String> copyStringData(Secret secret) {
        var data = new HashMap<String, String>();
        if (secret != null && secret.getStringData() != null) {
            data.putAll(secret.getStringData());
        }
        return data;
    }

    /**
     * Any runtime failure in ProviderId.normalize becomes an INVALID_REQUEST exception thrown
     * straight to the caller, not one emitted inside a Mono.
     */
    private String normalizeProviderId(String providerId) {
        try {
            return ProviderId.normalize(providerId);
        } catch (RuntimeException error) {
            throw invalid("providerId 格式非法");
        }
    }

    private AuthorizationCenterException invalid(String message) {
        return new AuthorizationCenterException(AuthorizationCenterException.Code.INVALID_REQUEST, message);
    }
}
