/*
 * J9, center directory: sync, merge into AuthorizationCenter records, status view and
 * product-declared center hints, over the in-memory store with the classes joined as PluginConfig
 * joins them. The WebClients send the fixed directory and center addresses to a server this test
 * runs on loopback; the directory is signed with a key pair made here, never with the built-in
 * root key. An entry without providerId is rejected alone, and a null validation is skipped.
 */
package site.melvitro.core.provider;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.WebClient;

import run.halo.app.extension.index.IndexSpecs;
import run.halo.app.plugin.PluginContext;

import site.melvitro.core.cache.PluginCacheManager;
import site.melvitro.core.provider.CenterDirectorySyncService.HintDecisionOutcome;
import site.melvitro.core.provider.CenterDirectorySyncService.SyncOutcome;
import stubs.halo.InMemoryExtensionClient;
import stubs.halo.InMemorySchemeManager;

/**
 * Each test gets its own loopback server, signing key, in-memory store and services from setUp.
 * ProviderAvailabilityGate is reset statically before and after each test, so state kept there
 * cannot carry from one test into the next.
 */
class CenterDirectorySyncJobTest {

    /**
     * This is the only key id the verifier knows, and publish always names it. A directory signed
     * with a different key pair therefore fails on its signature, not on an unknown key id.
     */
    private static final String KEY_ID = "test-key";

    /**
     * Holds the body served at the directory path. It stays null until publish runs, and a null
     * body makes the server answer 404.
     */
    private final AtomicReference<String> directoryBody = new AtomicReference<>();
    /**
     * Manifests are keyed by the host name the client first aimed at, which arrives in the
     * X-Test-Host header. This lets each fake center answer with its own manifest from a single
     * server.
     */
    private final Map<String, String> manifests = new ConcurrentHashMap<>();
    private HttpServer server;
    private KeyPair signingKey;
    private InMemoryExtensionClient client;
    private CenterDirectorySyncService syncService;
    private ProductDeclaredCenterHintResolver hintResolver;

    @BeforeEach
    void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The directory path gets the published body and the manifest path gets the manifest
            // for the forwarded host. Any other path, or a host with no manifest such as
            // api.five.example, gets null and so a 404.
            String body = path.equals(BuiltinCenterDirectory.DIRECTORY_PATH) ? directoryBody.get()
                    : path.equals(ProviderRegistrationValidator.MANIFEST_PATH)
                    ? manifests.get(exchange.getRequestHeaders().getFirst("X-Test-Host")) : null;
            // An empty array stands in for a null body so that the write below still runs.
            byte[] bytes = body == null ? new byte[0] : body.getBytes(UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // A length of -1 tells HttpServer that no body follows, which matches the 404 case. A
            // 200 reply sends the exact byte count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        WebClient loopback = WebClient.builder()
                .filter((request, next) -> next.exchange(ClientRequest.from(request)
                        .url(URI.create("http://127.0.0.1:" + server.getAddress().getPort()
                                + request.url().getRawPath()))
                        .header("X-Test-Host", request.url().getHost())
                        .build()))
                .build();

        // The providerId index lets the in-memory store answer queries on that field of
        // AuthorizationCenter.
        InMemorySchemeManager schemes = new InMemorySchemeManager();
        schemes.register(AuthorizationCenter.class, specs -> specs.add(
                IndexSpecs.<AuthorizationCenter, String>single("providerId", String.class)
                        .indexFunc(AuthorizationCenter::getProviderId)));
        schemes.register(CenterDirectorySnapshot.class);
        client = new InMemoryExtensionClient(schemes);
        // The cache manager works over the same store as the services, through both its blocking
        // and its reactive client.
        PluginCacheManager cacheManager = new PluginCacheManager(new ConcurrentMapCacheManager(),
                client.blocking(), client,
                PluginContext.builder().name("LywqPluginCore").configMapName("lywq-plugin-core-config").build(),
                new ObjectMapper());
        // A fresh Ed25519 pair is made for each test, and only its public half is handed to the
        // verifier.
        signingKey = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();

        // One validator serves both the entry validation and the hint resolver, so both fetch
        // manifests through the loopback client.
        ProviderRegistrationValidator registrationValidator = new ProviderRegistrationValidator(loopback);
        syncService = new CenterDirectorySyncService(client, cacheManager, loopback,
                new CenterDirectoryVerifier(Map.of(KEY_ID, signingKey.getPublic())),
                new CenterDirectoryEntryValidator(registrationValidator),
                new CenterDirectoryRegistryMerger(client, ProviderAvailabilityGate::reset));
        hintResolver = new ProductDeclaredCenterResolver(client, syncService, registrationValidator);
        ProviderAvailabilityGate.reset(null);

        // These manifests name an issuer equal to their own provider id, site.<name>.center.
        for (String name : List.of("one", "three", "dup", "four")) {
            manifests.put("api." + name + ".example", manifest(name, "site." + name + ".center"));
        }
        // The manifest for two names another issuer. The first test expects center two to be
        // stored enabled but not trusted because of this.
        manifests.put("api.two.example", manifest("two", "someone.else"));
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
        ProviderAvailabilityGate.reset(null);
    }

    @Test
    void signedDirectoryIsStoredMergedAndKeptAgainstRollbackAndBadSignature() throws Exception {
        // Revision 2 lists three approved entries, which are merged as directory-sourced centers.
        publish(2, List.of(entry("one", "approved"), entry("two", "approved"), entry("three", "approved")),
                signingKey);
        assertEquals(SyncOutcome.UPDATED, sync().outcome());
        assertCenter("one", true, true);
        assertCenter("two", true, false);
        assertCenter("three", true, true);
        assertEquals(2L, status().revision());

        // Moving three to suspended at revision 3 leaves it stored and trusted but disabled.
        publish(3, List.of(entry("one", "approved"), entry("two", "approved"), entry("three", "suspended")),
                signingKey);
        assertEquals(SyncOutcome.UPDATED, sync().outcome());
        assertCenter("three", false, true);
        assertEquals(3L, status().revision());

        // Revision 1 is lower than the stored 3, so it is refused and the stored revision stays at
        // 3.
        publish(1, List.of(entry("one", "approved")), signingKey);
        assertEquals(SyncOutcome.ROLLBACK_REJECTED, sync().outcome());
        assertEquals(3L, status().revision());
        assertEquals(SyncOutcome.ROLLBACK_REJECTED, status().lastOutcome());

        // This directory is signed with a key pair the verifier does not know. The sync degrades,
        // keeps the revision 3 snapshot, and leaves three suspended.
        publish(4, List.of(entry("one", "approved")),
                KeyPairGenerator.getInstance("Ed25519").generateKeyPair());
        var degraded = sync();
        assertEquals(SyncOutcome.DEGRADED, degraded.outcome());
        assertEquals(3L, degraded.revision());
        var view = status();
        assertTrue(view.snapshotAvailable());
        assertEquals(3L, view.revision());
        assertEquals(SyncOutcome.DEGRADED, view.lastOutcome());
        assertCenter("three", false, true);
    }

    @Test
    void productDeclaredHintsFollowTheDirectoryDecision() throws Exception {
        // No snapshot yet: a product may declare its center, which is then stored untrusted.
        assertEquals(HintDecisionOutcome.PRODUCT_DECLARED_ALLOWED, decide("four", "https://api.four.example"));
        // With no snapshot yet, resolving stores the center taken from the manifest. It is marked
        // with the product-declared source and is not trusted.
        var declared = hintResolver.resolve(identity("four", "https://api.four.example")).block();
        assertEquals("site.four.center", declared.providerId());
        var stored = client.blocking().fetch(AuthorizationCenter.class, "site.four.center").orElseThrow();
        assertEquals(AuthorizationCenter.SOURCE_PRODUCT_DECLARED, stored.getSource());
        assertFalse(stored.trusted());

        // Here dup is listed twice, three is suspended, and four and five are not listed at all.
        publish(2, List.of(entry("one", "approved"), entry("three", "suspended"),
                entry("dup", "approved"), entry("dup", "approved")), signingKey);
        assertEquals(SyncOutcome.UPDATED, sync().outcome());

        // The hint carries a trailing slash that the entry's apiBaseUrl lacks, and it is still
        // expected to match.
        assertEquals(HintDecisionOutcome.DIRECTORY_MATCHED_ALLOWED, decide("one", "https://api.one.example/"));
        assertEquals(HintDecisionOutcome.DIRECTORY_ADDRESS_MISMATCH, decide("one", "https://api.four.example"));
        assertEquals(HintDecisionOutcome.DIRECTORY_SUSPENDED, decide("three", "https://api.three.example"));
        assertEquals(HintDecisionOutcome.DIRECTORY_AMBIGUOUS, decide("dup", "https://api.dup.example"));
        // Five is absent from a snapshot that now exists, so its hint is not treated as a product
        // declaration.
        assertEquals(HintDecisionOutcome.DIRECTORY_SNAPSHOT_AUTHORITATIVE, decide("five", "https://api.five.example"));

        // Refused hints resolve to an empty Mono, so block returns null, and no record is stored
        // for them.
        assertNull(hintResolver.resolve(identity("dup", "https://api.dup.example")).block());
        assertNull(hintResolver.resolve(identity("three", "https://api.three.example")).block());
        assertTrue(client.blocking().fetch(AuthorizationCenter.class, "site.dup.center").isEmpty());
        assertTrue(client.blocking().fetch(AuthorizationCenter.class, "site.three.center").isEmpty());
    }

    @Test
    void entryWithoutProviderIdIsRejectedAloneAndANullValidationIsSkipped() throws Exception {
        Map<String, Object> nameless = entry("four", "approved");
        // The entry map is mutable and accepts a null value, which is how a null providerId gets
        // into the published directory.
        nameless.put("providerId", null);
        publish(2, List.of(entry("one", "approved"), nameless), signingKey);
        assertEquals(SyncOutcome.UPDATED, sync().outcome());
        assertCenter("one", true, true);
        // Only the nameless entry counts as rejected, while one is still merged.
        assertEquals(1, status().lastRejected());

        // singletonList is used because it accepts a null element, where List.of would throw. With
        // the null skipped at revision 3, no entry remains, and the merge removes the one center
        // merged earlier.
        var merged = new CenterDirectoryRegistryMerger(client, ProviderAvailabilityGate::reset)
                .merge(Collections.singletonList(null), 3, Instant.now()).block();
        assertEquals(1, merged.removed());
        assertTrue(client.blocking().fetch(AuthorizationCenter.class, "site.one.center").isEmpty());
    }

    /** The running flag is cleared in doFinally, just after block() returns; wait for it. */
    private CenterDirectorySyncService.SyncResult sync() throws InterruptedException {
        // A sync started while the previous run is still flagged reports SHORT_CIRCUITED. This
        // retries up to 50 times, 20 ms apart (about one second), and then returns the last result
        // whatever it is.
        var result = syncService.sync().block();
        for (int i = 0; i < 50 && result.outcome() == SyncOutcome.SHORT_CIRCUITED; i++) {
            Thread.sleep(20);
            result = syncService.sync().block();
        }
        return result;
    }

    private CenterDirectoryStatusView status() {
        return syncService.status().block();
    }

    private HintDecisionOutcome decide(String name, String hint) {
        // The provider id is built as site.<name>.center, and only the decision's outcome is
        // returned.
        return syncService.decideProductHint("site." + name + ".center", URI.create(hint)).block().outcome();
    }

    private static ProductIdentity identity(String name, String hint) {
        return new ProductIdentity("site." + name + ".center", name + "-product", hint);
    }

    private void assertCenter(String name, boolean enabled, boolean trusted) {
        // orElseThrow makes a missing center fail the test, and the source must be the directory
        // source.
        var center = client.blocking().fetch(AuthorizationCenter.class, "site." + name + ".center").orElseThrow();
        assertEquals(AuthorizationCenter.SOURCE_DIRECTORY, center.getSource());
        assertEquals(enabled, center.getEnabled(), name + " enabled");
        assertEquals(trusted, center.trusted(), name + " trusted");
    }

    private static String manifest(String name, String issuer) {
        // The formatted arguments fill, in order: the providerId name, the issuer, the
        // displayName, the API host and the web host.
        return """
                {"contractVersion":"provider-manifest-v1","providerId":"site.%s.center","issuer":"%s",
                 "displayName":"%s","apiBaseUrl":"https://api.%s.example","webBaseUrl":"https://www.%s.example",
                 "capabilities":["license-v1","marketplace-v1"]}
                """.formatted(name, issuer, name, name, name);
    }

    private static Map<String, Object> entry(String name, String status) {
        // A LinkedHashMap keeps the field order and stays mutable for later changes.
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("providerId", "site." + name + ".center");
        entry.put("issuer", "site." + name + ".center");
        entry.put("displayName", name);
        entry.put("apiBaseUrl", "https://api." + name + ".example");
        entry.put("webBaseUrl", "https://www." + name + ".example");
        entry.put("capabilities", List.of("license-v1"));
        entry.put("status", status);
        entry.put("approvedAt", "2026-01-01T00:00:00Z");
        return entry;
    }

    /** Signs the canonical form stated in CenterDirectoryVerifier and serves the directory. */
    private void publish(long revision, List<Map<String, Object>> entries, KeyPair signer) throws Exception {
        // The signature map is nested in the directory and signed before its value is added. The
        // canonical bytes therefore cover keyId and algorithm but not the value.
        Map<String, Object> signature = new LinkedHashMap<>();
        signature.put("keyId", KEY_ID);
        signature.put("algorithm", "Ed25519");
        Map<String, Object> directory = new LinkedHashMap<>();
        directory.put("contractVersion", "center-directory-v1");
        directory.put("revision", revision);
        // The revision serves as the day digit here, so only revisions from 1 to 9 give a
        // well-formed timestamp.
        directory.put("generatedAt", "2026-01-0" + revision + "T00:00:00Z");
        directory.put("entries", entries);
        directory.put("signature", signature);
        // ORDER_MAP_ENTRIES_BY_KEYS sorts the keys of every map, nested entries and the signature
        // included, before the bytes are signed.
        byte[] canonical = JsonMapper.builder().enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS).build()
                .writeValueAsBytes(directory);
        Signature ed25519 = Signature.getInstance("Ed25519");
        ed25519.initSign(signer.getPrivate());
        ed25519.update(canonical);
        // The value is added to the same map the directory holds, so the served body carries it.
        // It is encoded as URL-safe Base64 without padding.
        signature.put("value", Base64.getUrlEncoder().withoutPadding().encodeToString(ed25519.sign()));
        // The body is served with a plain ObjectMapper, so keys keep their insertion order rather
        // than the sorted canonical order.
        directoryBody.set(new ObjectMapper().writeValueAsString(directory));
    }
}
