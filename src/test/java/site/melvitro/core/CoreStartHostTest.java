/*
 * J1 through the started host: start registers the plug-in's schemes and fires one directory sync,
 * which degrades because the fixed registry is unreachable; stop unregisters the schemes and a new
 * start syncs again.
 */
package site.melvitro.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import run.halo.app.extension.GroupVersionKind;

import site.melvitro.core.provider.AuthorizationCenter;
import site.melvitro.core.provider.CenterDirectorySyncService;
import site.melvitro.core.provider.ProviderAvailabilityGate;

import stubs.host.HaloHost;
import stubs.host.HostStack;

class CoreStartHostTest {

    static final GroupVersionKind CENTER = GroupVersionKind.fromExtension(AuthorizationCenter.class);
    static final ListAppender<ILoggingEvent> syncLog = new ListAppender<>();
    static HostStack stack;

    @BeforeAll
    static void start() {
        syncLog.start();
        ((Logger) LoggerFactory.getLogger(CenterDirectorySyncService.class)).addAppender(syncLog);
        // The directory's backoff is kept per JVM; a failure left by another test would turn this
        // start's sync into a skip.
        ProviderAvailabilityGate.reset(CenterDirectorySyncService.backoffKey());
        stack = HostStack.start(0, 0, 0);
    }

    @AfterAll
    static void stop() {
        stack.stop();
    }

    @Test
    void startSyncsOnceAndStopUndoesIt() {
        var host = stack.host();
        var syncService = host.pluginContext().getBean(CenterDirectorySyncService.class);
        assertTrue(host.schemeManager().fetch(CENTER).isPresent());
        HaloHost.await(() -> syncs() == 1);
        var status = syncService.status().block();
        assertTrue(status.lastOutcome().degraded(), String.valueOf(status.lastOutcome()));
        assertEquals(1, syncs());

        host.plugin().stop();
        assertTrue(host.schemeManager().fetch(CENTER).isEmpty());
        assertEquals(1, syncs());

        host.plugin().start();
        assertTrue(host.schemeManager().fetch(CENTER).isPresent());
        HaloHost.await(() -> syncs() == 2);
        assertEquals(2, syncs());
    }

    /** Counts under the appender's lock, which logback holds while it appends from other threads. */
    static long syncs() {
        synchronized (syncLog) {
            return syncLog.list.stream()
                .filter(event -> event.getFormattedMessage().contains("action=directory-sync"))
                .count();
        }
    }
}
