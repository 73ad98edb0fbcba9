/*
 * Installs, upgrades and starts marketplace plugins and themes by calling the host application's
 * services through reflection instead of compile-time types. Each host class is named as a string,
 * loaded with this component's class loader, and its bean is taken from the host root context,
 * which is reached through the plugin manager. Methods are then matched by name, argument count
 * and argument types. Plugins are written to a temporary JAR that is deleted afterwards, themes
 * are handed over as a stream of buffers, and starting a plugin polls its status until it reports
 * STARTED or the timeout passes. Host mismatches surface as IllegalStateException carrying a
 * compatibility hint.
 */
package site.melvitro.core.store;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Arrays;

import org.reactivestreams.Publisher;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.core.extension.Plugin;
import run.halo.app.extension.ReactiveExtensionClient;

import site.melvitro.core.auth.PluginAuthManager;
import site.melvitro.core.store.model.MarketplaceApplicationType;
import site.melvitro.core.store.model.MarketplacePrimaryAction;
import site.melvitro.core.store.model.MarketplaceProduct;

@Component
public class DefaultMarketplaceApplicationOperator implements MarketplaceApplicationOperator {

    private static final String PLUGIN_SERVICE = "run.halo.app.plugin.PluginService";

    private static final String SPRING_PLUGIN_MANAGER = "run.halo.app.plugin.SpringPluginManager";

    private static final String THEME_SERVICE = "run.halo.app.theme.service.ThemeService";

    private static final String URL_FETCHER = "run.halo.app.infra.ReactiveUrlDataBufferFetcher";

    /**
     * Upper bound for waitUntilStarted; at one poll every 2 seconds starting at zero, this allows
     * about 23 status checks.
     */
    private static final Duration START_TIMEOUT = Duration.ofSeconds(45);

    private final ApplicationContext applicationContext;

    private final ReactiveExtensionClient extensionClient;

    private final PluginAuthManager pluginAuthManager;

    public DefaultMarketplaceApplicationOperator(ApplicationContext applicationContext,
            ReactiveExtensionClient extensionClient, PluginAuthManager pluginAuthManager) {
        this.applicationContext = applicationContext;
        this.extensionClient = extensionClient;
        this.pluginAuthManager = pluginAuthManager;
    }

    @Override
    public Mono<Void> installOrUpdate(MarketplaceProduct product) {
        // Deferring turns validation failures and a malformed URL from URI.create into error
        // signals at subscription time instead of exceptions thrown to the caller.
        return Mono.defer(() -> {
            validateInstallRequest(product);
            var downloadUri = URI.create(product.getDownloadUrl().trim());
            validateDownloadUri(downloadUri);
            // Validation has already limited the type to PLUGIN or THEME, so the else branch
            // always means a theme.
            return product.getApplicationType() == MarketplaceApplicationType.PLUGIN
                    ? installPlugin(product, downloadUri)
                    : installTheme(product, downloadUri);
        });
    }

    @Override
    public Mono<Void> ensurePluginStarted(String productKey) {
        if (productKey == null || productKey.isBlank()) {
            return Mono.error(new IllegalArgumentException("插件标识不能为空"));
        }
        var normalizedKey = productKey.trim();
        // A plugin that does not exist yet counts as not started, so changeState is still
        // requested for it.
        return extensionClient.fetch(Plugin.class, normalizedKey)
                .map(this::isStarted)
                .defaultIfEmpty(false)
                .flatMap(started -> started
                        ? Mono.empty()
                        : invokeMono(PLUGIN_SERVICE, bean(PLUGIN_SERVICE), "changeState", normalizedKey, true, true)
                                .then())
                .then(waitUntilStarted(normalizedKey));
    }

    @Override
    public Mono<Boolean> verifyAuthorization(String productKey, String version) {
        // Running the check on the bounded elastic scheduler keeps any blocking inside checkAuth
        // off the subscriber's thread.
        return Mono.fromCallable(() -> pluginAuthManager.checkAuth(productKey, version))
                .subscribeOn(Schedulers.boundedElastic());
    }

    private Mono<Void> installPlugin(MarketplaceProduct product, URI downloadUri) {
        // usingWhen ties the temporary file's lifetime to the install, deleting it on completion,
        // on error and on cancellation alike.
        return Mono.usingWhen(
                Mono.fromCallable(() -> Files.createTempFile("marketplace-plugin-", ".jar"))
                        .subscribeOn(Schedulers.boundedElastic()),
                path -> DataBufferUtils.write(fetch(downloadUri), path,
                                StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)
                        .then(Mono.defer(() -> {
                            var service = bean(PLUGIN_SERVICE);
                            // Only INSTALL calls install; UPDATE and DOWNGRADE both go to upgrade
                            // with the product key and the new package.
                            if (product.getPrimaryAction() == MarketplacePrimaryAction.INSTALL) {
                                return invokeMono(PLUGIN_SERVICE, service, "install", path).then();
                            }
                            return invokeMono(PLUGIN_SERVICE, service, "upgrade",
                                    product.getProductKey(), path).then();
                        })),
                this::deleteTemporaryFile,
                (path, ignored) -> deleteTemporaryFile(path),
                this::deleteTemporaryFile);
    }

    private Mono<Void> installTheme(MarketplaceProduct product, URI downloadUri) {
        return Mono.defer(() -> {
            var service = bean(THEME_SERVICE);
            // The buffer stream is not subscribed here; the theme service consumes it, so the
            // download happens inside the host call.
            var content = fetch(downloadUri);
            if (product.getPrimaryAction() == MarketplacePrimaryAction.INSTALL) {
                return invokeMono(THEME_SERVICE, service, "install", content).then();
            }
            return invokeMono(THEME_SERVICE, service, "upgrade", product.getProductKey(), content).then();
        });
    }

    private Flux<DataBuffer> fetch(URI uri) {
        var fetcher = bean(URL_FETCHER);
        var result = invoke(URL_FETCHER, fetcher, "fetch", uri);
        if (result instanceof Publisher<?> publisher) {
            // Each element is cast to DataBuffer, so a publisher of any other type fails while
            // streaming rather than here.
            return Flux.from(publisher).cast(DataBuffer.class);
        }
        throw incompatibleHost("Halo 下载器返回了未知类型");
    }

    private Mono<Void> waitUntilStarted(String productKey) {
        return Flux.interval(Duration.ZERO, Duration.ofSeconds(2))
                .concatMap(ignored -> extensionClient.fetch(Plugin.class, productKey))
                .filter(this::isStarted)
                .next()
                .timeout(START_TIMEOUT, Mono.error(new IllegalStateException("插件启动超时：" + productKey)))
                .then();
    }

    private boolean isStarted(Plugin plugin) {
        return plugin.getStatus() != null && plugin.getStatus().getPhase() == Plugin.Phase.STARTED;
    }

    private Mono<Void> deleteTemporaryFile(Path path) {
        return Mono.fromRunnable(() -> {
                    try {
                        // deleteIfExists also covers a file that is already gone.
                        Files.deleteIfExists(path);
                    } catch (Exception ignored) {
                        // 删除失败不影响安装结果。
                    }
                })
                .subscribeOn(Schedulers.boundedElastic())
                .then();
    }

    private void validateInstallRequest(MarketplaceProduct product) {
        if (product == null || product.getApplicationType() == null
                || (product.getApplicationType() != MarketplaceApplicationType.PLUGIN
                && product.getApplicationType() != MarketplaceApplicationType.THEME)) {
            throw new IllegalArgumentException("商品未声明插件或主题类型");
        }
        // Any action other than these three, including null, is rejected before any download
        // starts.
        if (product.getPrimaryAction() != MarketplacePrimaryAction.INSTALL
                && product.getPrimaryAction() != MarketplacePrimaryAction.UPDATE
                && product.getPrimaryAction() != MarketplacePrimaryAction.DOWNGRADE) {
            throw new IllegalArgumentException("商品当前没有可执行的安装动作");
        }
        if (product.getDownloadUrl() == null || product.getDownloadUrl().isBlank()) {
            throw new IllegalArgumentException("商品缺少安装包下载地址");
        }
    }

    private void validateDownloadUri(URI uri) {
        if (!uri.isAbsolute() || !"https".equalsIgnoreCase(uri.getScheme())) {
            throw new IllegalArgumentException("安装包下载地址必须是 HTTPS 绝对地址");
        }
    }

    private Object bean(String className) {
        try {
            var classLoader = applicationContext.getClassLoader();
            // The class is resolved with this component's loader, but the bean comes from the host
            // root context, not from this component's own context.
            var type = ClassUtils.forName(className, classLoader);
            return hostApplicationContext().getBean(type);
        } catch (Exception error) {
            throw incompatibleHost("Halo 2.25 安装服务不可用", error);
        }
    }

    private ApplicationContext hostApplicationContext() {
        // The plugin manager is read through the wrapper's runtime class, then getRootContext is
        // called through the SPRING_PLUGIN_MANAGER type.
        var pluginWrapper = applicationContext.getBean("pluginWrapper");
        var pluginManager = invoke(pluginWrapper, "getPluginManager");
        var rootContext = invoke(SPRING_PLUGIN_MANAGER, pluginManager, "getRootContext");
        if (rootContext instanceof ApplicationContext context) {
            return context;
        }
        throw incompatibleHost("Halo 根应用上下文不可用");
    }

    @SuppressWarnings("unchecked")
    private <T> Mono<T> invokeMono(String contractName, Object target, String methodName, Object... arguments) {
        var result = invoke(contractName, target, methodName, arguments);
        if (result instanceof Mono<?> mono) {
            return (Mono<T>) mono;
        }
        // A non-Mono result becomes an error Mono rather than a thrown exception, so callers can
        // chain it like any other failure.
        return Mono.error(incompatibleHost("Halo 安装服务返回了未知类型"));
    }

    private Object invoke(String contractName, Object target, String methodName, Object... arguments) {
        try {
            // Looking the method up on the named contract type rather than the target's runtime
            // class limits matching to methods that type declares or inherits.
            var contract = ClassUtils.forName(contractName, applicationContext.getClassLoader());
            return invoke(contract, target, methodName, arguments);
        } catch (ClassNotFoundException error) {
            throw incompatibleHost("Halo 安装服务接口不可用：" + contractName, error);
        }
    }

    private Object invoke(Object target, String methodName, Object... arguments) {
        return invoke(target.getClass(), target, methodName, arguments);
    }

    private Object invoke(Class<?> contract, Object target, String methodName, Object... arguments) {
        // Takes the first public method whose name, argument count and argument types fit;
        // getMethods has no defined order, so overloads that both fit are chosen arbitrarily.
        var method = Arrays.stream(contract.getMethods())
                .filter(candidate -> candidate.getName().equals(methodName))
                .filter(candidate -> candidate.getParameterCount() == arguments.length)
                .filter(candidate -> parametersMatch(candidate.getParameterTypes(), arguments))
                .findFirst()
                .orElseThrow(() -> incompatibleHost("Halo 安装服务方法不兼容：" + methodName));
        try {
            return method.invoke(target, arguments);
        } catch (InvocationTargetException error) {
            var cause = error.getCause();
            // Runtime exceptions from the host service are rethrown unchanged so callers see the
            // service's own error; checked causes are wrapped instead.
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            throw incompatibleHost("Halo 安装服务调用失败：" + methodName, cause);
        } catch (ReflectiveOperationException error) {
            throw incompatibleHost("Halo 安装服务调用失败：" + methodName, error);
        }
    }

    private boolean parametersMatch(Class<?>[] parameterTypes, Object[] arguments) {
        for (var index = 0; index < parameterTypes.length; index++) {
            var argument = arguments[index];
            // A null argument fits any parameter type, since its class cannot be checked.
            if (argument == null) {
                continue;
            }
            // Primitive parameters are boxed first, so for changeState a boxed true fits a boolean
            // parameter through Boolean.
            var expected = ClassUtils.resolvePrimitiveIfNecessary(parameterTypes[index]);
            if (!expected.isAssignableFrom(argument.getClass())) {
                return false;
            }
        }
        return true;
    }

    private IllegalStateException incompatibleHost(String message) {
        return incompatibleHost(message, null);
    }

    private IllegalStateException incompatibleHost(String message, Throwable cause) {
        // Every host mismatch gets the same compatibility hint appended to its specific message.
        return new IllegalStateException(message + "，请确认 Core 与 Halo 2.25.x 版本兼容", cause);
    }
}
