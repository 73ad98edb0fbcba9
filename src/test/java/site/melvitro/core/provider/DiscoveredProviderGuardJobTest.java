/*
 * J8's part: an untrusted stored center resolves only through the discovered-provider guard, which
 * lets a center whose manifest (served by the center stand-in) matches through and refuses one that
 * does not. Over the in-memory store, with the classes joined as PluginConfig joins them; the
 * validator's WebClient trusts the stand-in's certificate.
 */
package site.melvitro.core.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;

import run.halo.app.extension.Metadata;
import run.halo.app.extension.index.IndexSpecs;

import stubs.halo.InMemoryExtensionClient;
import stubs.halo.InMemorySchemeManager;
import stubs.remote.CenterStandIn;
import stubs.remote.StandInTls;

class DiscoveredProviderGuardJobTest {

    private CenterStandIn center;
    private InMemoryExtensionClient client;
    private AuthorizationProviderResolver resolver;

    @BeforeEach
    void setUp() throws Exception {
        center = CenterStandIn.start(0);
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(StandInTls.truststorePath())) {
            trustStore.load(in, StandInTls.truststorePassword().toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trustStore);
        SslContext ssl = SslContextBuilder.forClient().trustManager(trust).build();
        WebClient webClient = WebClient.builder()
                .clientConnector(new ReactorClientHttpConnector(HttpClient.create().secure(spec -> spec.sslContext(ssl))))
                .build();

        InMemorySchemeManager schemes = new InMemorySchemeManager();
        schemes.register(AuthorizationCenter.class, specs -> specs.add(
                IndexSpecs.<AuthorizationCenter, String>single("providerId", String.class)
                        .indexFunc(AuthorizationCenter::getProviderId)));
        client = new InMemoryExtensionClient(schemes);
        resolver = new ReactiveAuthorizationProviderResolver(client, new InstalledProductIdentityResolver(),
                new DiscoveredProviderGuard(new ProviderRegistrationValidator(webClient)), null);
    }

    @AfterEach
    void tearDown() {
        center.stop();
    }

    @Test
    void guardLetsMatchingManifestThroughAndRefusesMismatch() {
        store("site.melvitro.auth", "site.melvitro.auth", List.of("license-v1"));
        store("other.melvitro.auth", "other.melvitro.auth", List.of("license-v1"));

        AuthorizationProvider verified = resolver.resolve("site.melvitro.auth").block();
        assertEquals(center.baseUrl(), verified.apiBaseUrl().toString());

        var refused = assertThrows(UnknownAuthorizationProviderException.class,
                () -> resolver.resolve("other.melvitro.auth").block());
        assertEquals(ProviderRegistrationStatus.UNVERIFIED, refused.registrationStatus());
    }

    @Test
    void guardRefusesCenterRequiringCapabilitiesTheManifestLacks() {
        store("site.melvitro.auth", "site.melvitro.auth", List.of("license-v1", "payments-v9"));

        // The built-in id falls back to the built-in provider when its stored center is refused.
        AuthorizationProvider provider = resolver.resolve("site.melvitro.auth").block();
        assertEquals(BuiltinAuthorizationProvider.DEFAULT, provider);
    }

    private void store(String providerId, String issuer, List<String> capabilities) {
        AuthorizationCenter stored = new AuthorizationCenter();
        stored.setMetadata(new Metadata());
        stored.getMetadata().setName(providerId);
        stored.setProviderId(providerId);
        stored.setIssuer(issuer);
        stored.setDisplayName(providerId);
        stored.setApiBaseUrl(center.baseUrl());
        stored.setWebBaseUrl(center.baseUrl());
        stored.setCapabilities(capabilities);
        stored.setSource(AuthorizationCenter.SOURCE_DIRECTORY);
        stored.setTrustLevel(AuthorizationCenter.TRUST_DISCOVERED);
        client.create(stored).block();
    }
}
