/*
 * J12 through the started host: an expired licence, crafted with the site's offline credential and
 * imported through saveLicense (which refuses it), leads the expiry check to one
 * authorization-expiry-notification for the configured user, and not a second one on the next run.
 */
package site.melvitro.core.auth.expiry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import run.halo.app.core.extension.notification.Reason;
import run.halo.app.extension.Unstructured;

import site.melvitro.core.auth.LicenceTestSite;
import site.melvitro.core.notify.AuthorizationExpiryNotifyService;
import site.melvitro.core.provider.ProviderOfflineAuthorizationService;
import site.melvitro.core.provider.ProviderOfflineAuthorizationUpdateRequest;

import stubs.host.HaloHost;
import stubs.host.HostOptions;
import stubs.remote.CenterStandIn;

class AuthorizationExpiryScheduleHostTest {

    /**
     * One key names both the crafted licence and the saveLicense request body.
     */
    static final String KEY = "standin-paid-plugin";

    static CenterStandIn center;
    static HaloHost host;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port. The host below is pointed at the chosen base
        // URL.
        center = CenterStandIn.start(0);
        // A fresh temporary work directory keeps files stored in one run out of the next.
        host = HaloHost.start(HostOptions.builder().port(0).centerUrl(center.baseUrl())
            .workDir(Files.createTempDirectory("expiry-host")).build());
    }

    @AfterAll
    static void stop() {
        // The host is stopped before the center, the reverse of the start order.
        host.stop();
        center.stop();
    }

    @Test
    void expiredLicenceIsNoticedOncePerUser() throws Exception {
        var offline = host.pluginContext().getBean(ProviderOfflineAuthorizationService.class);
        var providerId = LicenceTestSite.PROVIDER_ID;
        // Offline authorization is switched on before the credential and the public key are read,
        // the same order the console route test follows.
        offline.update(providerId, new ProviderOfflineAuthorizationUpdateRequest(true)).block();
        var privateKey = offline.credential(providerId).block().credential();
        var publicKey = offline.publicKey(providerId).block();
        // Stripping the scheme leaves host and port, which the licence carries as its domain.
        var domain = host.baseUrl().substring("http://".length());
        // An expiry in 2020 has already passed, so the licence is expired as soon as it is built.
        var expired = LicenceTestSite.licence(KEY, domain, "2020-01-01 00:00:00", privateKey);
        var saved = host.call("POST", "/apis/console.core.melvitro.site/v1alpha1/saveLicense",
            Unstructured.OBJECT_MAPPER.writeValueAsString(Map.of("pluginKey", KEY, "providerId", providerId,
                "license", LicenceTestSite.envelope(expired, publicKey, privateKey))));
        // The route answers with the bare text false for the expired licence. The notice count
        // below shows that the check still finds the licence.
        assertEquals("false", saved.body());

        var schedule = host.pluginContext().getBean(AuthorizationExpirySchedule.class);
        // block() waits for the whole check, so exactly one notice carrying expiredCount "1" must
        // exist for admin afterwards.
        schedule.checkExpiryAsync().block();
        assertEquals(1, noticesTo("admin"));
        // Waiting for the flag to clear makes the second call start a real check. Without it, an
        // unchanged count could come from a run that never checked.
        awaitIdle(schedule);
        schedule.checkExpiryAsync().block();
        // The count stays at 1, so the repeated check sends no second notice for the same expired
        // licence.
        assertEquals(1, noticesTo("admin"));
    }

    /** The running flag is cleared in doFinally, just after block() returns; wait for it. */
    static void awaitIdle(AuthorizationExpirySchedule schedule) throws Exception {
        // The private field checkRunning is read by reflection, so renaming or retyping it breaks
        // this helper.
        var running = AuthorizationExpirySchedule.class.getDeclaredField("checkRunning");
        running.setAccessible(true);
        var flag = (AtomicBoolean) running.get(schedule);
        // HaloHost.await polls the condition until the flag reads false.
        HaloHost.await(() -> !flag.get());
    }

    static long noticesTo(String user) {
        // Counts only expiry notices addressed to the user whose expiredCount attribute is the
        // string "1". Attributes are compared as text.
        return host.client().list(Reason.class, reason ->
                AuthorizationExpiryNotifyService.AUTHORIZATION_EXPIRY_NOTIFICATION.equals(reason.getSpec().getReasonType())
                    && user.equals(reason.getSpec().getSubject().getName())
                    && "1".equals(reason.getSpec().getAttributes().get("expiredCount")), null)
            .count().block();
    }
}
