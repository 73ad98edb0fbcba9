/*
 * J5 through the started host: the version check asks the center stand-in for each declared
 * product, caches check_version:<key> and new_version_info, pushes a version-update SSE event and
 * notifies the configured user once per new version set; checkVersion and newVersion answer from
 * that cache, an unchecked product gets the "not yet" answer, and the trigger spaces runs by the
 * general settings' interval.
 */
package site.melvitro.core.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.scheduling.support.SimpleTriggerContext;
import org.springframework.web.reactive.function.client.WebClient;

import run.halo.app.core.extension.notification.Reason;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.Unstructured;

import site.melvitro.core.HostStackTest;
import site.melvitro.core.cache.PluginCacheManager;
import site.melvitro.core.notify.VersionUpdateNotifyService;
import site.melvitro.core.setting.CorePluginSetting;

import stubs.host.HaloHost;

class CheckVersionScheduleHostTest extends HostStackTest {

    /**
     * This is the path prefix of the plug-in's console API, used for the checkVersion, newVersion
     * and SSE calls.
     */
    static final String CONSOLE = "/apis/console.core.melvitro.site/v1alpha1/";

    @Test
    void checkCachesPublishesAndNotifiesOnce() throws Exception {
        var host = stack.host();
        var schedule = host.pluginContext().getBean(CheckVersionSchedule.class);
        // Before any check runs, the paid plug-in gets the "not yet" answer.
        assertEquals("暂未获取到版本信息，请稍后重试", checkVersion("standin-paid-plugin").get("msg").asText());

        // The subscription opens before the check runs so the event cannot be missed. next keeps
        // only the first version-update event, and the future completes with it.
        CompletableFuture<ServerSentEvent<JsonNode>> event = WebClient.create(host.baseUrl()).get()
            .uri(CONSOLE + "sse/version-updates").retrieve()
            .bodyToFlux(new ParameterizedTypeReference<ServerSentEvent<JsonNode>>() {})
            .filter(sse -> "version-update".equals(sse.event()))
            .next().toFuture();
        // block waits until one full check has run.
        schedule.checkVersionInfoAsync().block();

        JsonNode paid = checkVersion("standin-paid-plugin");
        assertTrue(paid.get("hasNewVersion").asBoolean());
        assertTrue(paid.get("isCompatible").asBoolean());
        assertEquals("2.0.0", paid.get("versionInfo").get("version").asText());
        assertEquals("1.0.2", checkVersion("standin-theme").get("versionInfo").get("version").asText());
        // The free plug-in still gets the "not yet" answer after the check.
        assertEquals("暂未获取到版本信息，请稍后重试", checkVersion("standin-free-plugin").get("msg").asText());

        // newVersion is posted with no body and answers with the cached plug-in and theme lists.
        JsonNode newVersion = Unstructured.OBJECT_MAPPER.readTree(host.call("POST", CONSOLE + "newVersion", null).body());
        assertEquals("standin-paid-plugin", newVersion.get("plugins").get(0).get("key").asText());
        assertEquals("standin-theme", newVersion.get("themes").get(0).get("key").asText());
        // get waits for the SSE event, whose data lists the same 2.0.0 plug-in version.
        assertEquals("2.0.0", event.get().data().get("plugins").get(0).get("version").asText());

        // The check notified the configured user once.
        assertEquals(1, noticesTo("admin"));
        // Without waiting here, the second run could short-circuit on the still-set flag, and the
        // unchanged count would then prove nothing.
        awaitIdle(schedule);
        // The second run sees the same version set, so no second notice is expected.
        schedule.checkVersionInfoAsync().block();
        assertEquals(1, noticesTo("admin"));
    }

    @Test
    void triggerUsesTheConfiguredInterval() throws Exception {
        var host = stack.host();
        var configMap = host.client().fetch(ConfigMap.class, CorePluginSetting.CONFIG_MAP_NAME).block();
        // The general settings are parsed from their JSON string so that one field can be changed.
        var general = (ObjectNode) Unstructured.OBJECT_MAPPER.readTree(configMap.getData().get("general"));
        // put returns the same node, so toString writes the updated JSON back into the data.
        configMap.getData().put("general", general.put("versionCheckIntervalMinutes", 25).toString());
        host.client().update(configMap).block();
        var cache = host.pluginContext().getBean(PluginCacheManager.class);
        // The trigger reads the interval from the cache, so this waits until the cache reports 25.
        HaloHost.await(() -> Integer.valueOf(25).equals(
            cache.getSyncConfig(CorePluginSetting.class).getVersionCheckIntervalMinutes()));
        // The registrar only collects tasks; nothing is scheduled for real.
        var registrar = new ScheduledTaskRegistrar();
        host.pluginContext().getBean(CheckVersionSchedule.class).configureTasks(registrar);
        var last = Instant.parse("2026-01-01T00:00:00Z");

        // With every time in the context set to last, the trigger must answer last plus the
        // configured 25 minutes.
        var next = registrar.getTriggerTaskList().get(0).getTrigger()
            .nextExecution(new SimpleTriggerContext(last, last, last));

        assertEquals(last.plus(Duration.ofMinutes(25)), next);
    }

    /** The running flag is cleared in doFinally, just after block() returns; wait for it. */
    static void awaitIdle(CheckVersionSchedule schedule) throws Exception {
        // Reflection reads the private versionCheckRunning flag, and the wait lasts until it is
        // false.
        var running = CheckVersionSchedule.class.getDeclaredField("versionCheckRunning");
        running.setAccessible(true);
        var flag = (AtomicBoolean) running.get(schedule);
        HaloHost.await(() -> !flag.get());
    }

    static JsonNode checkVersion(String key) throws Exception {
        // The request body reports 1.0.0 as the current version of the given key.
        return Unstructured.OBJECT_MAPPER.readTree(stack.host().call("POST", CONSOLE + "checkVersion",
            "{\"pluginKey\": \"" + key + "\", \"version\": \"1.0.0\"}").body());
    }

    static long noticesTo(String user) {
        // This counts version-update Reason objects whose subject is the given user; null passes
        // no ordering.
        return stack.host().client().list(Reason.class, reason ->
                VersionUpdateNotifyService.VERSION_UPDATE_NOTIFICATION.equals(reason.getSpec().getReasonType())
                    && user.equals(reason.getSpec().getSubject().getName()), null)
            .count().block();
    }
}
