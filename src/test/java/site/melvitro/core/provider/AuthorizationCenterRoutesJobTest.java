/*
 * J8 through the authorization-center routes: list, verify, enable, disable, trust and ignore
 * centers stored at the center stand-in's address. The stand-in's manifest names only
 * site.melvitro.auth, so a center stored under another id fails verification; a trusted center
 * cannot be ignored, and a disabled one stops the licence probe.
 */
package site.melvitro.core.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.web.reactive.function.client.WebClient;

import site.melvitro.core.auth.AuthProbeOutcome;
import site.melvitro.core.auth.LicenceTestSite;
import site.melvitro.core.store.client.DefaultMarketplaceRemoteClient;
import site.melvitro.core.token.TokenManager;

class AuthorizationCenterRoutesJobTest {

    /**
     * A center id that the center's manifest does not name, so its verification fails.
     */
    private static final String OTHER = "other.melvitro.auth";

    private LicenceTestSite site;
    private WebClient routes;

    @BeforeEach
    void setUp() throws Exception {
        site = new LicenceTestSite();
        // The built-in center is lowered to discovered, so the trust action later has a level to
        // raise.
        AuthorizationCenter builtin = site.client.fetch(AuthorizationCenter.class, LicenceTestSite.PROVIDER_ID).block();
        builtin.setTrustLevel(AuthorizationCenter.TRUST_DISCOVERED);
        site.client.update(builtin).block();
        // A second center is stored at the same address under the other id.
        site.storeCenter(OTHER, AuthorizationCenter.TRUST_DISCOVERED);
        // One TokenManager is shared by the center service and the marketplace client.
        TokenManager tokenManager = new TokenManager(site.client.blocking());
        routes = site.serve(new AuthorizationCenterConsoleEndpoint(new AuthorizationCenterService(site.client,
                new ProviderRegistrationValidator(), tokenManager,
                new DefaultMarketplaceRemoteClient(tokenManager, site.resolver))));
    }

    @AfterEach
    void tearDown() {
        site.close();
    }

    @Test
    void centersAreListedVerifiedSwitchedTrustedAndIgnored() {
        JsonNode list = routes.get().uri("/authorization-centers").retrieve().bodyToMono(JsonNode.class).block();
        // Both stored centers are listed, and the first one carries the center's base URL.
        assertEquals(2, list.size());
        assertEquals(site.center.baseUrl(), list.get(0).get("apiBaseUrl").asText());

        // The built-in id is named in the manifest, so it verifies.
        assertEquals("VERIFIED", post(LicenceTestSite.PROVIDER_ID, "verify").get("outcome").asText());
        JsonNode wrongManifest = post(OTHER, "verify");
        assertNotEquals("VERIFIED", wrongManifest.get("outcome").asText());
        // A failed verification reports a non-null failureCode.
        assertFalse(wrongManifest.get("failureCode").isNull());
        // A center that failed verification cannot be trusted: the route answers 422.
        assertEquals(422, status(OTHER, "trust"));

        JsonNode ignored = post(OTHER, "ignore");
        // Ignoring a center also disables it.
        assertTrue(ignored.get("ignored").asBoolean());
        assertFalse(ignored.get("enabled").asBoolean());

        // A disabled center stops the probe with CENTER_DISABLED. Once it is enabled again the
        // probe reaches NO_CERTIFICATE, since no licence is stored.
        assertFalse(post(LicenceTestSite.PROVIDER_ID, "disable").get("enabled").asBoolean());
        assertEquals(AuthProbeOutcome.CENTER_DISABLED, site.probe("standin-paid-plugin"));
        assertTrue(post(LicenceTestSite.PROVIDER_ID, "enable").get("enabled").asBoolean());
        assertEquals(AuthProbeOutcome.NO_CERTIFICATE, site.probe("standin-paid-plugin"));

        // The trust level is reported in lower case as "trusted".
        assertEquals("trusted", post(LicenceTestSite.PROVIDER_ID, "trust").get("trustLevel").asText());
        // A trusted center cannot be ignored: the route answers 400.
        assertEquals(400, status(LicenceTestSite.PROVIDER_ID, "ignore"));
    }

    /**
     * Posts an action for a named center. retrieve() raises on an error status, so this is used
     * only where success is expected.
     */
    private JsonNode post(String name, String action) {
        return routes.post().uri("/authorization-centers/{name}/{action}", name, action)
                .retrieve().bodyToMono(JsonNode.class).block();
    }

    /**
     * Same route as post, returning only the status code so 4xx answers can be asserted.
     */
    private int status(String name, String action) {
        return routes.post().uri("/authorization-centers/{name}/{action}", name, action)
                .exchangeToMono(response -> response.releaseBody().thenReturn(response.statusCode().value()))
                .block();
    }
}
