/*
 * Registers the plugin's shared services as Spring beans and wires the authorization-provider
 * chain. One ProviderRegistrationValidator instance feeds the discovered-provider guard, the
 * center-directory entry validator and the product-declared center resolver.
 * CenterDirectoryRegistryMerger gets a per-provider callback that clears caches whenever the
 * directory changes. CenterDirectorySyncService uses that merger and the plugin cache. The
 * resolvers built on top of it end up in PluginAuthManager. Spring orders construction by
 * constructor parameters rather than by method order, so the dependencies only need to stay free
 * of cycles.
 */
package site.melvitro.core.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cache.CacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.notification.NotificationCenter;
import run.halo.app.notification.NotificationReasonEmitter;
import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.PluginsRootGetter;
import run.halo.app.plugin.extensionpoint.ExtensionGetter;

import site.melvitro.core.auth.PluginAuthManager;
import site.melvitro.core.auth.ProviderRuntimeCacheRegistry;
import site.melvitro.core.cache.PluginCacheManager;
import site.melvitro.core.notify.NotifyManager;
import site.melvitro.core.payment.provider.PaymentAutoProvider;
import site.melvitro.core.provider.AuthorizationProviderResolver;
import site.melvitro.core.provider.BuiltinCenterDirectory;
import site.melvitro.core.provider.CenterDirectoryEntryValidator;
import site.melvitro.core.provider.CenterDirectoryRegistryMerger;
import site.melvitro.core.provider.CenterDirectorySyncService;
import site.melvitro.core.provider.CenterDirectoryVerifier;
import site.melvitro.core.provider.DiscoveredProviderGuard;
import site.melvitro.core.provider.InstalledProductIdentityResolver;
import site.melvitro.core.provider.ProductDeclaredCenterHintResolver;
import site.melvitro.core.provider.ProductDeclaredCenterResolver;
import site.melvitro.core.provider.ProviderAvailabilityGate;
import site.melvitro.core.provider.ProviderRegistrationValidator;
import site.melvitro.core.provider.ReactiveAuthorizationProviderResolver;
import site.melvitro.core.schedule.EnablePluginScheduler;
import site.melvitro.core.setting.SettingConfigManager;
import site.melvitro.core.store.client.MarketplaceRemoteClient;
import site.melvitro.core.token.TokenManager;

/**
 * 配置类
 */
@Configuration
@EnablePluginScheduler
@Slf4j
public class PluginConfig {


    /**
     * Marked primary so this mapper is the one injected wherever an ObjectMapper is required,
     * including pluginCacheManager below.
     */
    @Bean
    @Primary
    public ObjectMapper objectMapper() {
        ObjectMapper objectMapper = new ObjectMapper();
        // 注册 JavaTimeModule (处理 Java 8 Date/Time API)
        objectMapper.registerModule(new JavaTimeModule());
        // 关闭将日期写为时间戳的特性
        objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        return objectMapper;
    }

    /**
    * 设置配置管理器
    */
    @Bean
    public SettingConfigManager settingConfigManager(ReactiveExtensionClient reactiveExtensionClient) {
        // Built on the reactive client, while the token manager below uses the blocking
        // ExtensionClient.
        return new SettingConfigManager(reactiveExtensionClient);
    }

    /**
     * Token管理器
     * 
     * 仅在容器中尚无 TokenManager 时创建。
     * 
     * @param extensionClient Extension客户端
     * @return TokenManager实例
     */
    @Bean
    @ConditionalOnMissingBean(TokenManager.class)
    public TokenManager tokenManager(ExtensionClient extensionClient) {
        return new TokenManager(extensionClient);
    }

    /**
     * Exposed under the AuthorizationProviderResolver type, which is what lywqPluginAuthManager
     * asks for. The InstalledProductIdentityResolver is created inline here and is not a shared
     * bean.
     */
    @Bean
    public AuthorizationProviderResolver authorizationProviderResolver(
        ReactiveExtensionClient reactiveExtensionClient,
        DiscoveredProviderGuard discoveredProviderGuard,
        ProductDeclaredCenterHintResolver productDeclaredCenterHintResolver
    ) {
        return new ReactiveAuthorizationProviderResolver(
            reactiveExtensionClient,
            new InstalledProductIdentityResolver(),
            discoveredProviderGuard,
            productDeclaredCenterHintResolver
        );
    }

    /**
     * Depends on centerDirectorySyncService, which in turn needs the merger and the cache manager,
     * so Spring builds those first.
     */
    @Bean
    public ProductDeclaredCenterHintResolver productDeclaredCenterHintResolver(
        ReactiveExtensionClient reactiveExtensionClient,
        CenterDirectorySyncService centerDirectorySyncService,
        ProviderRegistrationValidator providerRegistrationValidator
    ) {
        return new ProductDeclaredCenterResolver(
            reactiveExtensionClient,
            centerDirectorySyncService,
            providerRegistrationValidator
        );
    }

    /**
     * A single validator instance is injected into every consumer, so the guard, the entry
     * validator and the center resolver all check registrations against the same rules.
     */
    @Bean
    public ProviderRegistrationValidator providerRegistrationValidator() {
        return new ProviderRegistrationValidator();
    }

    @Bean
    public DiscoveredProviderGuard discoveredProviderGuard(
        ProviderRegistrationValidator providerRegistrationValidator
    ) {
        DiscoveredProviderGuard guard = new DiscoveredProviderGuard(providerRegistrationValidator);
        // Registers the guard with the static registry whose invalidateProvider method the merger
        // callback below calls on every directory change.
        ProviderRuntimeCacheRegistry.registerInvalidator(guard);
        return guard;
    }

    @Bean
    public CenterDirectoryRegistryMerger centerDirectoryRegistryMerger(
        ReactiveExtensionClient reactiveExtensionClient,
        ObjectProvider<MarketplaceRemoteClient> marketplaceRemoteClientProvider
    ) {
        // 授权中心目录变更时，依次清理远程客户端缓存、运行时缓存并复位可用性退避状态
        return new CenterDirectoryRegistryMerger(reactiveExtensionClient, providerId -> {
            // The marketplace client is fetched through ObjectProvider at each callback, so it
            // stays optional; when no such bean exists, this step is skipped and the other two
            // still run.
            MarketplaceRemoteClient marketplaceRemoteClient = marketplaceRemoteClientProvider.getIfAvailable();
            if (marketplaceRemoteClient != null) {
                // Each cleanup step has its own try block, so a RuntimeException in one step is
                // logged and the remaining steps still execute. Only the exception class name is
                // logged, not its message.
                try {
                    marketplaceRemoteClient.invalidateProvider(providerId);
                } catch (RuntimeException error) {
                    log.warn("清理授权中心远程客户端缓存失败 providerId={}: {}", providerId, error.getClass().getSimpleName());
                }
            }
            try {
                ProviderRuntimeCacheRegistry.invalidateProvider(providerId);
            } catch (RuntimeException error) {
                log.warn("清理授权运行时缓存失败 providerId={}: {}", providerId, error.getClass().getSimpleName());
            }
            try {
                // Runs last, so the availability backoff is cleared only after both caches have
                // had their chance to be invalidated.
                ProviderAvailabilityGate.reset(providerId);
            } catch (RuntimeException error) {
                log.warn("复位授权中心可用性退避状态失败 providerId={}: {}", providerId, error.getClass().getSimpleName());
            }
        });
    }

    @Bean
    public CenterDirectorySyncService centerDirectorySyncService(
        ReactiveExtensionClient reactiveExtensionClient,
        PluginCacheManager pluginCacheManager,
        ProviderRegistrationValidator providerRegistrationValidator,
        CenterDirectoryRegistryMerger centerDirectoryRegistryMerger
    ) {
        // The WebClient is created once, at bean creation. The verifier is bound to the built-in
        // trusted root keys, and entry validation reuses the shared registration validator.
        return new CenterDirectorySyncService(
            reactiveExtensionClient,
            pluginCacheManager,
            CenterDirectorySyncService.createWebClient(),
            new CenterDirectoryVerifier(BuiltinCenterDirectory.trustedRootKeys()),
            new CenterDirectoryEntryValidator(providerRegistrationValidator),
            centerDirectoryRegistryMerger
        );
    }

    /**
     * 插件缓存管理器，标记为 @Primary。
     */
    @Bean
    @Primary
    public PluginCacheManager pluginCacheManager(
            CacheManager cacheManager,
            ExtensionClient extensionClient,
            ReactiveExtensionClient reactiveExtensionClient,
            PluginContext pluginContext,
            ObjectMapper objectMapper) {

        // Receives the primary ObjectMapper defined above. It is marked primary so that this
        // instance wins wherever more than one candidate of its type is available.
        return new PluginCacheManager(cacheManager, extensionClient, reactiveExtensionClient, pluginContext, objectMapper);
    }

    // 消息通知
    @Bean
    public NotifyManager notifyManager(
        NotificationReasonEmitter notificationReasonEmitter, NotificationCenter notificationCenter) {
        return new NotifyManager(notificationReasonEmitter, notificationCenter);
    }

    /**
     * <h3>自动化支付提供商</h3>
     * @return {@link PaymentAutoProvider}
     */
    @Bean
    public PaymentAutoProvider paymentAutoProvider(
        ExtensionGetter extensionGetter, PluginCacheManager pluginCacheManager) {
        // Combines extension lookup through ExtensionGetter with the plugin cache manager.
        return new PaymentAutoProvider(extensionGetter, pluginCacheManager);
    }

    /**
     * <h3>插件授权管理器</h3>
     * @return {@link PluginAuthManager}
     */
    @Bean
    public PluginAuthManager lywqPluginAuthManager(
        ExternalUrlSupplier externalUrlSupplier,
        PluginContext pluginContext,
        PluginsRootGetter pluginsRootGetter,
        ExtensionClient extensionClient,
        AuthorizationProviderResolver providerResolver,
        ReactiveExtensionClient reactiveExtensionClient) {
        // The bean takes its name, lywqPluginAuthManager, from the method name. It receives the
        // provider resolver exposed by authorizationProviderResolver.
        return new PluginAuthManager(
            externalUrlSupplier, pluginContext, pluginsRootGetter, extensionClient, providerResolver, reactiveExtensionClient);
    }
}
