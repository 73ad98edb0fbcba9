/*
 * Test fixture for the licence jobs: PluginAuthManager and the provider chain joined as
 * PluginConfig joins them, over the in-memory store, a temporary plugins root and a settable
 * external URL. The center stand-in is stored as the trusted site.melvitro.auth center and a PAT
 * of the stand-in's accepted form is bound to it. Console endpoints are served on loopback under
 * their group path, as the host mounts them. Licences made here are only ones the check refuses.
 */
package site.melvitro.core.auth;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.hutool.json.JSONUtil;

import org.springframework.http.HttpRequest;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunctions;

import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.Secret;
import run.halo.app.extension.index.IndexSpecs;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.plugin.PluginContext;

import site.melvitro.core.provider.AuthorizationCenter;
import site.melvitro.core.provider.DiscoveredProviderGuard;
import site.melvitro.core.provider.InstalledProductIdentityResolver;
import site.melvitro.core.provider.ProviderOfflineAuthorizationService;
import site.melvitro.core.provider.ProviderOfflineAuthorizationUpdateRequest;
import site.melvitro.core.provider.ProviderRegistrationValidator;
import site.melvitro.core.provider.ReactiveAuthorizationProviderResolver;
import stubs.halo.InMemoryExtensionClient;
import stubs.halo.InMemorySchemeManager;
import stubs.remote.CenterStandIn;

public class LicenceTestSite implements AutoCloseable {

    public static final String PROVIDER_ID = "site.melvitro.auth";
    public static final String DOMAIN = "blog.test:8090";
    public static final String CONSOLE_PATH = "/apis/console.core.melvitro.site/v1alpha1";

    public final CenterStandIn center = CenterStandIn.start(0);
    public final InMemoryExtensionClient client;
    public final Path pluginsRoot;
    public final ReactiveAuthorizationProviderResolver resolver;
    public final PluginAuthManager authManager;
    public final ProviderOfflineAuthorizationService offlineService;
    /** The site's external URL; null stands for a site without one. */
    public URL externalUrl;
    private final List<DisposableServer> servers = new ArrayList<>();

    public LicenceTestSite() throws IOException {
        externalUrl = URI.create("http://" + DOMAIN + "/").toURL();
        pluginsRoot = Files.createTempDirectory("plugins-root");
        InMemorySchemeManager schemes = new InMemorySchemeManager();
        schemes.register(AuthorizationCenter.class, specs -> specs.add(
                IndexSpecs.<AuthorizationCenter, String>single("providerId", String.class)
                        .indexFunc(AuthorizationCenter::getProviderId)));
        client = new InMemoryExtensionClient(schemes);
        resolver = new ReactiveAuthorizationProviderResolver(client, new InstalledProductIdentityResolver(),
                new DiscoveredProviderGuard(new ProviderRegistrationValidator()), null);
        authManager = new PluginAuthManager(externalUrlSupplier(),
                PluginContext.builder().name("LywqPluginCore").configMapName("lywq-plugin-core-config").build(),
                () -> pluginsRoot, client.blocking(), resolver, client);
        offlineService = new ProviderOfflineAuthorizationService(client, resolver);
        storeCenter(PROVIDER_ID, AuthorizationCenter.TRUST_TRUSTED);

        Secret pat = new Secret();
        pat.setMetadata(new Metadata());
        pat.getMetadata().setName("lywq-plugin-core-pat-secret");
        pat.setStringData(Map.of("token", "pat_licence_test_site"));
        client.create(pat).block();
    }

    public ExternalUrlSupplier externalUrlSupplier() {
        return new ExternalUrlSupplier() {
            @Override
            public URI get() {
                return URI.create(String.valueOf(externalUrl));
            }

            @Override
            public URL getURL(HttpRequest request) {
                return externalUrl;
            }

            @Override
            public URL getRaw() {
                return externalUrl;
            }
        };
    }

    /** Stores a center at the stand-in's address; its manifest only names site.melvitro.auth. */
    public AuthorizationCenter storeCenter(String providerId, String trustLevel) {
        AuthorizationCenter stored = new AuthorizationCenter();
        stored.setMetadata(new Metadata());
        stored.getMetadata().setName(providerId);
        stored.setProviderId(providerId);
        stored.setIssuer(providerId);
        stored.setDisplayName(providerId);
        stored.setApiBaseUrl(center.baseUrl());
        stored.setWebBaseUrl(center.baseUrl());
        stored.setCapabilities(List.of("license-v1"));
        stored.setSource(AuthorizationCenter.SOURCE_MANUAL);
        stored.setTrustLevel(trustLevel);
        return client.create(stored).block();
    }

    /** Serves the endpoint's routes on loopback under its group path; the client's base is that path. */
    public WebClient serve(CustomEndpoint endpoint) {
        DisposableServer server = HttpServer.create().host("127.0.0.1").port(0)
                .handle(new ReactorHttpHandlerAdapter(RouterFunctions.toHttpHandler(
                        RouterFunctions.nest(RequestPredicates.path(CONSOLE_PATH), endpoint.endpoint()))))
                .bindNow();
        servers.add(server);
        return WebClient.create("http://127.0.0.1:" + server.port() + CONSOLE_PATH);
    }

    /** Switches offline authorization on for the built-in center and returns {privateKey, publicKey}. */
    public String[] offlineKeyPair() {
        offlineService.update(PROVIDER_ID, new ProviderOfflineAuthorizationUpdateRequest(true)).block();
        String privateKey = offlineService.credential(PROVIDER_ID).block().credential();
        return new String[] {privateKey, offlineService.publicKey(PROVIDER_ID).block()};
    }

    /** A licence signed with the offline credential; callers give it a field the check refuses. */
    public static String licence(String productKey, String authDomain, String expireTime, String privateKey) {
        AuthLicense license = new AuthLicense();
        license.setProductKey(productKey);
        license.setAuthDomain(authDomain);
        license.setExpireTime(expireTime);
        return AuthLicenseManager.generateLicense(license, privateKey);
    }

    /** The saveLicense route's envelope: {license, publicKey} encrypted with the offline credential. */
    public static String envelope(String license, String publicKey, String privateKey) {
        AuthLicenseVO licenseVO = new AuthLicenseVO();
        licenseVO.setLicense(license);
        licenseVO.setPublicKey(publicKey);
        return AuthLicenseManager.encrypt(JSONUtil.toJsonStr(licenseVO), privateKey);
    }

    public Path licenceFile(String productKey) {
        return pluginsRoot.resolve("configs/lywqPlugins/" + productKey + "/LICENSE");
    }

    public Path publicKeyFile(String productKey) {
        return pluginsRoot.resolve("configs/lywqPlugins/" + productKey + "/public.key");
    }

    public AuthProbeOutcome probe(String productKey) {
        return authManager.probeAuthAsync(productKey, "1.0.0").block().outcome();
    }

    @Override
    public void close() {
        servers.forEach(DisposableServer::disposeNow);
        center.stop();
    }
}
