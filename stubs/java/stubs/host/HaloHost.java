/*
 * The host example: does Halo's part for the plug-in on the in-memory store, and no more. A parent
 * context holds the host's services; the plug-in's own child context scans site.melvitro.core.
 * Start loads the plug-in's extensions/*.yaml and the seed folder into the store, records the
 * plug-in as started, calls the plug-in's start, starts a controller for every Reconciler bean
 * and serves on a loopback port: custom endpoints under /apis/{group}/{version}/, RouterFunction
 * beans, Thymeleaf views, a plain theme page at / and the generic extension API. main also starts
 * the center and payment stand-ins.
 */
package stubs.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.github.zafarkhaja.semver.Version;

import lombok.extern.slf4j.Slf4j;

import org.pf4j.ExtensionPoint;
import org.pf4j.RuntimeMode;
import org.springframework.cache.CacheManager;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.http.codec.json.Jackson2JsonDecoder;
import org.springframework.http.codec.json.Jackson2JsonEncoder;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.http.server.reactive.HttpHandler;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.web.reactive.function.server.HandlerStrategies;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

import run.halo.app.core.extension.Plugin;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.Unstructured;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.infra.ExternalLinkProcessor;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.infra.SystemInfo;
import run.halo.app.infra.SystemInfoGetter;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.PluginsRootGetter;
import run.halo.app.plugin.SpringPluginManager;
import run.halo.app.plugin.extensionpoint.ExtensionGetter;
import run.halo.app.theme.TemplateNameResolver;
import run.halo.app.theme.dialect.TemplateHeadProcessor;

import stubs.halo.InMemoryExtensionClient;
import stubs.halo.InMemorySchemeManager;

/**
 * The constructor builds everything in order: host beans and the parent context first, then the
 * stored extensions, then the plug-in's context and its start, then the controllers, and the HTTP
 * handler last. Stop undoes these in roughly reverse order.
 */
@Slf4j
public final class HaloHost {

    /** Halo's version as the host reports it. */
    private static final String HALO_VERSION = "2.22.11";

    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());

    private final InMemorySchemeManager schemeManager = new InMemorySchemeManager();
    private final InMemoryExtensionClient client = new InMemoryExtensionClient(schemeManager);
    private final List<Controller> controllers = new ArrayList<>();
    private final HostOptions options;
    private final DisposableServer server;
    private final AnnotationConfigApplicationContext parent = new AnnotationConfigApplicationContext();
    private final AnnotationConfigApplicationContext pluginContext = new AnnotationConfigApplicationContext();
    private final HostNotifications notifications = new HostNotifications(client, client.blocking());
    private final BasePlugin plugin;
    private volatile HttpHandler handler;

    public static void main(String[] args) {
        var stack = HostStack.start(Integer.getInteger("host.port", 8090),
            Integer.getInteger("center.port", 8443), Integer.getInteger("payment.port", 8444));
        Runtime.getRuntime().addShutdownHook(new Thread(stack::stop));
        log.info("host on {}, center stand-in on {}, payment stand-in on {}",
            stack.host().baseUrl(), stack.center().baseUrl(), stack.payment().baseUrl());
        stack.host().server.onDispose().block();
    }

    public static HaloHost start(HostOptions options) {
        return new HaloHost(options);
    }

    private HaloHost(HostOptions options) {
        this.options = options;
        this.server = HttpServer.create()
            .host("127.0.0.1")
            .port(options.getPort())
            .handle(new ReactorHttpHandlerAdapter((request, response) -> handler.handle(request, response)))
            .bindNow();

        var descriptor = readExtension(getClass().getClassLoader().getResourceAsStream("plugin.yaml"), Plugin.class);
        registerHostBeans(descriptor);
        parent.refresh();

        for (var resource : resources("classpath*:extensions/*.yaml")) {
            store(read(resource), false);
        }
        descriptor.getSpec().setEnabled(true);
        descriptor.statusNonNull().setPhase(Plugin.Phase.STARTED);
        client.create(descriptor).block();

        // Seed documents of the plug-in's own types can only be stored once its start has
        // registered their schemes.
        var deferred = new ArrayList<JsonNode>();
        try (Stream<Path> files = Files.list(options.getSeedDir())) {
            for (var file : files.filter(f -> f.toString().endsWith(".yaml")).sorted().toList()) {
                deferred.addAll(store(seed(Files.readString(file)), true));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        pluginContext.setParent(parent);
        pluginContext.scan("site.melvitro.core");
        pluginContext.refresh();
        plugin = pluginContext.getBean(BasePlugin.class);
        plugin.start();
        store(deferred, false);

        var reconcilers = new ArrayList<Reconciler<Reconciler.Request>>(reconcilers());
        reconcilers.add(notifications);
        for (var reconciler : reconcilers) {
            var controller = reconciler.setupWith(new ControllerBuilder(reconciler, client.blocking()));
            controller.start();
            controllers.add(controller);
        }

        var views = new HostViews(() -> pluginContext.getBeansOfType(TemplateHeadProcessor.class).values());
        // JSON as Halo's Spring Boot setup writes it: dates as ISO text.
        var json = Jackson2ObjectMapperBuilder.json().featuresToDisable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS).build();
        handler = RouterFunctions.toHttpHandler(routes(), HandlerStrategies.builder()
            .codecs(codecs -> {
                codecs.defaultCodecs().jackson2JsonEncoder(new Jackson2JsonEncoder(json));
                codecs.defaultCodecs().jackson2JsonDecoder(new Jackson2JsonDecoder(json));
            })
            .viewResolver(views)
            .build());
        log.info("plug-in {} {} started, host serving on {}", descriptor.getMetadata().getName(),
            descriptor.getSpec().getVersion(), baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.port();
    }

    /** The plug-in's own application context. */
    public ApplicationContext pluginContext() {
        return pluginContext;
    }

    public InMemoryExtensionClient client() {
        return client;
    }

    public InMemorySchemeManager schemeManager() {
        return schemeManager;
    }

    public BasePlugin plugin() {
        return plugin;
    }

    public void stop() {
        controllers.forEach(Controller::dispose);
        plugin.stop();
        pluginContext.close();
        parent.close();
        server.disposeNow();
    }

    /** Sends one request to the host (a JSON body when json is not null) and returns the response. */
    public HttpResponse<String> call(String method, String path, String json) {
        var request = HttpRequest.newBuilder(URI.create(baseUrl() + path))
            .header("Content-Type", "application/json")
            .method(method, json == null ? BodyPublishers.noBody() : BodyPublishers.ofString(json))
            .build();
        try (var http = HttpClient.newHttpClient()) {
            return http.send(request, BodyHandlers.ofString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** Waits up to a minute for the condition, failing with an IllegalStateException after that. */
    public static void await(BooleanSupplier condition) {
        var deadline = System.nanoTime() + Duration.ofMinutes(1).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new IllegalStateException("condition not met within a minute");
            }
            LockSupport.parkNanos(Duration.ofMillis(100).toNanos());
        }
    }

    private void registerHostBeans(Plugin descriptor) {
        var externalUrl = options.getExternalUrl() == null ? baseUrl() + "/" : options.getExternalUrl();
        parent.registerBean("schemeManager", SchemeManager.class, () -> schemeManager);
        parent.registerBean("reactiveExtensionClient", ReactiveExtensionClient.class, () -> client);
        parent.registerBean("extensionClient", ExtensionClient.class, client::blocking);
        parent.registerBean(PluginContext.class, () -> PluginContext.builder()
            .name(descriptor.getMetadata().getName())
            .configMapName(descriptor.getSpec().getConfigMapName())
            .version(descriptor.getSpec().getVersion())
            .runtimeMode(RuntimeMode.DEVELOPMENT)
            .build());
        // getURL ignores the request here and always gives the configured or loopback URL, unlike
        // Halo, which falls back to the request's own URL when no external URL is set.
        var externalUrlSupplier = new ExternalUrlSupplier() {
            @Override
            public URI get() {
                return URI.create(externalUrl);
            }

            @Override
            public URL getURL(org.springframework.http.HttpRequest request) {
                return getRaw();
            }

            @Override
            public URL getRaw() {
                try {
                    return get().toURL();
                } catch (MalformedURLException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        parent.registerBean(ExternalUrlSupplier.class, () -> externalUrlSupplier);
        parent.registerBean(ExternalLinkProcessor.class, () -> new ExternalLinkProcessor() {
            @Override
            public String processLink(String link) {
                return URI.create(externalUrl).resolve(link).toString();
            }

            @Override
            public Mono<URI> processLink(URI uri) {
                return Mono.just(URI.create(externalUrl).resolve(uri));
            }
        });
        parent.registerBean(PluginsRootGetter.class, () -> () -> options.getWorkDir().resolve("plugins"));
        // Only the version, URL and active theme name are filled in this stub, where Halo also
        // fills site fields such as title and locale. The theme name comes from the active field
        // of the theme entry in the system ConfigMap.
        parent.registerBean(SystemInfoGetter.class, () -> () -> client.fetch(ConfigMap.class, "system")
            .mapNotNull(system -> system.getData() == null ? null : system.getData().get("theme"))
            .map(theme -> readJson(theme).path("active").asText(null))
            .defaultIfEmpty("")
            .map(active -> new SystemInfo()
                .setVersion(Version.parse(HALO_VERSION))
                .setUrl(externalUrlSupplier.getRaw())
                .setActivatedThemeName(active.isEmpty() ? null : active)));
        parent.registerBean("hostNotifications", HostNotifications.class, () -> notifications);
        // Extensions here are just the instances in the options that match the point's type.
        // Unlike Halo, no enabled settings or extension definitions are consulted, so
        // getExtensions gives the same as getEnabledExtensions.
        parent.registerBean(ExtensionGetter.class, () -> new ExtensionGetter() {
            @Override
            public <T extends ExtensionPoint> Mono<T> getEnabledExtension(Class<T> extensionPoint) {
                return getEnabledExtensions(extensionPoint).next();
            }

            @Override
            public <T extends ExtensionPoint> Flux<T> getEnabledExtensions(Class<T> extensionPoint) {
                return Flux.fromIterable(getExtensionList(extensionPoint));
            }

            @Override
            public <T extends ExtensionPoint> Flux<T> getExtensions(Class<T> extensionPoint) {
                return getEnabledExtensions(extensionPoint);
            }

            @Override
            public <T extends ExtensionPoint> List<T> getExtensionList(Class<T> extensionPoint) {
                return options.getExtensions().stream()
                    .filter(extensionPoint::isInstance)
                    .map(extensionPoint::cast)
                    .toList();
            }
        });
        // The active theme is never searched here: isTemplateAvailableInTheme is always false and
        // the three-argument form always returns defaultName, where Halo returns name when the
        // theme holds that template.
        parent.registerBean(TemplateNameResolver.class, () -> new TemplateNameResolver() {
            @Override
            public Mono<String> resolveTemplateNameOrDefault(ServerWebExchange exchange, String name) {
                return Mono.just("plugin:" + descriptor.getMetadata().getName() + ":" + name);
            }

            @Override
            public Mono<String> resolveTemplateNameOrDefault(ServerWebExchange exchange, String name,
                                                             String defaultName) {
                return Mono.just(defaultName);
            }

            @Override
            public Mono<Boolean> isTemplateAvailableInTheme(ServerWebExchange exchange, String name) {
                return Mono.just(false);
            }
        });
        parent.registerBean(CacheManager.class, () -> new ConcurrentMapCacheManager());
        parent.registerBean("hostInstaller", HostInstaller.class, () -> new HostInstaller(client));
        SpringPluginManager pluginManager = () -> parent;
        parent.registerBean("pluginWrapper", PluginWrapper.class, () -> new PluginWrapper(pluginManager));
    }

    private RouterFunction<ServerResponse> routes() {
        RouterFunction<ServerResponse> routes = RouterFunctions.route()
            .GET("/", request -> parent.getBean(SystemInfoGetter.class).get()
                .flatMap(info -> ServerResponse.ok().render("host/index", Map.of(
                    "title", "Halo host example",
                    "themeName", Objects.toString(info.getActivatedThemeName(), "none")))))
            .build();
        for (var endpoint : pluginContext.getBeansOfType(CustomEndpoint.class).values()) {
            var groupVersion = endpoint.groupVersion();
            routes = routes.and(RouterFunctions.nest(
                RequestPredicates.path("/apis/" + groupVersion.group() + "/" + groupVersion.version()),
                endpoint.endpoint()));
        }
        for (RouterFunction<ServerResponse> routerFunction : routerFunctions()) {
            routes = routes.and(routerFunction);
        }
        return routes.and(new ExtensionApi(schemeManager, client).routes());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Collection<RouterFunction<ServerResponse>> routerFunctions() {
        return (Collection) pluginContext.getBeansOfType(RouterFunction.class).values();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Collection<Reconciler<Reconciler.Request>> reconcilers() {
        return (Collection) pluginContext.getBeansOfType(Reconciler.class).values();
    }

    /**
     * Stores each document in the store. A document whose scheme is not registered yet is
     * returned when deferUnknown is set, and fails otherwise.
     */
    private List<JsonNode> store(List<JsonNode> documents, boolean deferUnknown) {
        var unknown = new ArrayList<JsonNode>();
        for (var document : documents) {
            var groupVersion = GroupVersion.parseAPIVersion(document.path("apiVersion").asText());
            var gvk = new GroupVersionKind(groupVersion.group(), groupVersion.version(),
                document.path("kind").asText());
            if (deferUnknown && schemeManager.fetch(gvk).isEmpty()) {
                unknown.add(document);
                continue;
            }
            Extension extension = Unstructured.OBJECT_MAPPER.convertValue(document, schemeManager.get(gvk).type());
            client.create(extension).block();
        }
        return unknown;
    }

    private List<JsonNode> read(Resource resource) {
        try (InputStream in = resource.getInputStream()) {
            return seed(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads the YAML documents of a seed file, with ${centerUrl}, ${paymentUrl} and ${paymentToken} filled in. */
    private List<JsonNode> seed(String text) {
        var filled = text.replace("${centerUrl}", options.getCenterUrl())
            .replace("${paymentUrl}", options.getPaymentUrl())
            .replace("${paymentToken}", options.getPaymentToken());
        try {
            return YAML.readerFor(JsonNode.class).<JsonNode>readValues(filled).readAll().stream()
                .filter(JsonNode::isObject)
                .toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Resource[] resources(String pattern) {
        try {
            return new PathMatchingResourcePatternResolver().getResources(pattern);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonNode readJson(String json) {
        try {
            return Unstructured.OBJECT_MAPPER.readTree(json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static <E extends Extension> E readExtension(InputStream in, Class<E> type) {
        try {
            return Unstructured.OBJECT_MAPPER.convertValue(YAML.readTree(in), type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stands in for the plug-in's wrapper bean, through which the plug-in reaches Halo's plug-in manager. */
    public record PluginWrapper(SpringPluginManager pluginManager) {
        public SpringPluginManager getPluginManager() {
            return pluginManager;
        }
    }
}
