/*
 * J8's part: an untrusted stored center resolves only through the discovered-provider guard, which
 * lets a center whose manifest (served by the center stand-in) matches through and refuses one that
 * does not. Over the in-memory store, with the classes joined as PluginConfig joins them; the
 * validator's WebClient trusts the stand-in's certificate through the JVM truststore Maven sets.
 */
package site.melvitro.core.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import run.halo.app.extension.Metadata;
import run.halo.app.extension.index.IndexSpecs;

import stubs.halo.InMemoryExtensionClient;
import stubs.halo.InMemorySchemeManager;
import stubs.remote.CenterStandIn;

class DiscoveredProviderGuardJobTest {

    private CenterStandIn center;
    private InMemoryExtensionClient client;
    private AuthorizationProviderResolver resolver;

    @BeforeEach
    void setUp() {
        center = CenterStandIn.start(0);
        InMemorySchemeManager schemes = new InMemorySchemeManager();
        schemes.register(AuthorizationCenter.class, specs -> specs.add(
                IndexSpecs.<AuthorizationCenter, String>single("providerId", String.class)
                        .indexFunc(AuthorizationCenter::getProviderId)));
        client = new InMemoryExtensionClient(schemes);
        resolver = new ReactiveAuthorizationProviderResolver(client, new InstalledProductIdentityResolver(),
                new DiscoveredProviderGuard(new ProviderRegistrationValidator()), null);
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
