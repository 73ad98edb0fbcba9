/*
 * J10 through the theme-authorization routes: a theme declaring the built-in center holds a
 * crafted expired licence; the list and the single view report it as expired, and unbinding
 * deletes the licence and public key, and nothing else, and leaves the theme without a certificate.
 */
package site.melvitro.core.themeauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.web.reactive.function.client.WebClient;

import run.halo.app.core.extension.Theme;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.Secret;

import site.melvitro.core.auth.LicenceTestSite;
import site.melvitro.core.auth.expiry.AuthorizationExpiryResolver;
import site.melvitro.core.service.impl.CustomServiceImpl;
import site.melvitro.core.store.client.DefaultMarketplaceRemoteClient;
import site.melvitro.core.token.TokenManager;

class ThemeAuthorizationJobTest {

    /**
     * The theme's name is also its product key in the annotations below.
     */
    private static final String THEME = "standin-theme";

    private LicenceTestSite site;
    private WebClient routes;

    @BeforeEach
    void setUp() throws Exception {
        site = new LicenceTestSite();
        Theme theme = new Theme();
        theme.setMetadata(new Metadata());
        theme.getMetadata().setName(THEME);
        // These annotations tie the theme to the site's provider and to its product key, which is
        // how it counts as a theme under authorization.
        theme.getMetadata().setAnnotations(Map.of(
                "core.melvitro.site/provider-id", LicenceTestSite.PROVIDER_ID,
                "core.melvitro.site/product-key", THEME));
        // A spec with a version, so the theme counts as installed.
        theme.setSpec(new Theme.ThemeSpec());
        theme.getSpec().setDisplayName("Stand-in Theme");
        theme.getSpec().setVersion("1.0.0");
        site.client.create(theme).block();

        // The first key goes to the licence builder and the second is saved as the theme's public
        // key.
        String[] keys = site.offlineKeyPair();
        site.authManager.saveLicense(THEME,
                LicenceTestSite.licence(THEME, LicenceTestSite.DOMAIN, "2020-01-01 00:00:00", keys[0]));
        site.authManager.savePublicKey(THEME, keys[1]);

        // The expiry resolver gets a remote client whose TokenManager reads the same in-memory
        // store through its blocking view.
        var remoteClient = new DefaultMarketplaceRemoteClient(new TokenManager(site.client.blocking()), site.resolver);
        var service = new ThemeAuthorizationService(site.client, null, site.authManager,
                site.externalUrlSupplier(), new AuthorizationExpiryResolver(remoteClient));
        // serve exposes the endpoint's routes through a WebClient, so the test drives them over
        // HTTP.
        routes = site.serve(new ThemeAuthorizationConsoleEndpoint(service, new CustomServiceImpl(site.client),
                site.authManager));
    }

    @AfterEach
    void tearDown() {
        site.close();
    }

    @Test
    void themesAreListedShownAndUnbound() {
        JsonNode list = routes.get().uri("/theme-authorizations").retrieve().bodyToMono(JsonNode.class).block();
        // Only one theme exists, so the list holds exactly one entry.
        assertEquals(1, list.size());
        assertEquals(THEME, list.get(0).get("themeName").asText());
        assertEquals("EXPIRED", list.get(0).get("status").asText());

        JsonNode one = routes.get().uri("/theme-authorizations/{name}", THEME)
                .retrieve().bodyToMono(JsonNode.class).block();
        assertEquals("EXPIRED", one.get("status").asText());
        assertEquals(LicenceTestSite.DOMAIN, one.get("authDomain").asText());
        // An expired licence is not allowed, even though its domain matches.
        assertFalse(one.get("allowed").asBoolean());

        // An unrelated licence is saved first, to prove that unbinding removes only this theme's
        // files.
        site.authManager.saveLicense("other-product", "other licence");
        JsonNode unbound = routes.delete().uri("/theme-authorizations/{name}", THEME)
                .retrieve().bodyToMono(JsonNode.class).block();
        assertFalse(Files.exists(site.licenceFile(THEME)));
        assertFalse(Files.exists(site.publicKeyFile(THEME)));
        // With the files gone, the answer reports UNAUTHORIZED because the licence is missing.
        assertEquals("UNAUTHORIZED", unbound.get("status").asText());
        assertEquals("LICENSE_MISSING", unbound.get("reasonCode").asText());
        assertTrue(Files.exists(site.licenceFile("other-product")));
        // The PAT secret must survive the unbind, so unbinding a theme leaves the stored token
        // alone.
        assertTrue(site.client.fetch(Secret.class, "lywq-plugin-core-pat-secret").blockOptional().isPresent());
    }
}
