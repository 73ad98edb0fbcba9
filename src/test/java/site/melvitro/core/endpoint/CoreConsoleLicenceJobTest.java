/*
 * J2, J3 and J4 through the console routes: the licence check of a product without a certificate,
 * activation refused by the center stand-in, and offline authorization (status, switch, credential,
 * a garbage import refused with 400, a crafted expired licence stored and then refused).
 */
package site.melvitro.core.endpoint;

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

import site.melvitro.core.auth.AuthProbeOutcome;
import site.melvitro.core.auth.LicenceTestSite;
import site.melvitro.core.provider.AuthorizationCenterConsoleEndpoint;

class CoreConsoleLicenceJobTest {

    /**
     * The product key used by every route call and probe in these tests.
     */
    private static final String KEY = "standin-paid-plugin";

    private LicenceTestSite site;
    private WebClient console;

    @BeforeEach
    void setUp() throws Exception {
        // Each test gets a new site, closed in tearDown, so licence files and center settings
        // never carry over between tests.
        site = new LicenceTestSite();
        // Only the auth manager, the client and the offline service are supplied. The routes
        // exercised here run with the other constructor arguments null.
        console = site.serve(new CoreConsoleEndPoint(site.authManager, null, site.client, null, null, null,
                site.offlineService, null));
    }

    @AfterEach
    void tearDown() {
        site.close();
    }

    @Test
    void checkAuthIsFalseWithoutCertificate() {
        // The route answers false, and the probe confirms the cause is the missing certificate
        // rather than another failure.
        assertEquals(Boolean.FALSE, post("/checkAuth", Map.of("pluginKey", KEY, "version", "1.0.0"), Boolean.class));
        assertEquals(AuthProbeOutcome.NO_CERTIFICATE, site.probe(KEY));
    }

    @Test
    void activationRefusedByTheCenterStoresNothing() {
        // When the center refuses activation, neither the licence file nor the public key file is
        // written.
        assertEquals(Boolean.FALSE, post("/auth", Map.of("pluginKey", KEY, "version", "1.0.0"), Boolean.class));
        assertFalse(Files.exists(site.licenceFile(KEY)));
        assertFalse(Files.exists(site.publicKeyFile(KEY)));
    }

    @Test
    void offlineAuthorizationIssuesCredentialAndRefusesBadLicences() {
        // A second client serves the center endpoint with the same offline service, so the switch
        // made there is seen by the console's /offlineCertificate route.
        WebClient centers = site.serve(new AuthorizationCenterConsoleEndpoint(null, null, site.offlineService));
        String route = "/authorization-centers/" + LicenceTestSite.PROVIDER_ID + "/offline-authorization";

        // Offline authorization starts out disabled.
        assertFalse(centers.get().uri(route).retrieve().bodyToMono(JsonNode.class).block().get("enabled").asBoolean());
        JsonNode switched = centers.put().uri(route).bodyValue(Map.of("enabled", true))
                .retrieve().bodyToMono(JsonNode.class).block();
        assertTrue(switched.get("enabled").asBoolean());
        // The credential route returns the private key as text.
        String privateKey = centers.post().uri(route + "/credential")
                .retrieve().bodyToMono(JsonNode.class).block().get("credential").asText();
        assertFalse(privateKey.isBlank());
        // The console route hands out the same key as the credential route.
        assertEquals(privateKey, post("/offlineCertificate", Map.of(), String.class));

        // An unparseable licence is rejected with status 400 instead of the false body that an
        // expired one gets.
        assertEquals(400, status("/saveLicense",
                Map.of("pluginKey", KEY, "providerId", LicenceTestSite.PROVIDER_ID, "license", "garbage")));

        String publicKey = site.offlineService.publicKey(LicenceTestSite.PROVIDER_ID).block();
        String expired = LicenceTestSite.licence(KEY, LicenceTestSite.DOMAIN, "2020-01-01 00:00:00", privateKey);
        // A well-formed but expired licence answers false, yet its file is kept. The probe then
        // classifies it as EXPIRED, and checkAuth stays false.
        assertEquals(Boolean.FALSE, post("/saveLicense", Map.of("pluginKey", KEY, "providerId",
                LicenceTestSite.PROVIDER_ID, "license", LicenceTestSite.envelope(expired, publicKey, privateKey)),
                Boolean.class));
        assertTrue(Files.exists(site.licenceFile(KEY)));
        assertEquals(AuthProbeOutcome.EXPIRED, site.probe(KEY));
        assertEquals(Boolean.FALSE, post("/checkAuth", Map.of("pluginKey", KEY, "version", "1.0.0"), Boolean.class));
    }

    /**
     * retrieve() raises on an error status, so this helper is used only where a 2xx reply is
     * expected.
     */
    private <T> T post(String path, Map<String, String> body, Class<T> type) {
        return console.post().uri(path).bodyValue(body).retrieve().bodyToMono(type).block();
    }

    /**
     * Reads only the status code, without raising on 4xx. releaseBody discards the unread body
     * before the code is returned.
     */
    private int status(String path, Map<String, String> body) {
        return console.post().uri(path).bodyValue(body)
                .exchangeToMono(response -> response.releaseBody().thenReturn(response.statusCode().value()))
                .block();
    }
}
