/*
 * J14 through the started host: a task registered with the plug-in's scheduler runs on its cron
 * and its tracker records the run; once its tracker is disabled, the next firing is SKIPPED.
 */
package site.melvitro.core.schedule;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import stubs.host.HaloHost;

import site.melvitro.core.HostStackTest;

class PluginSchedulerHostTest extends HostStackTest {

    @Test
    void registeredTaskRunsAndDisabledTaskIsSkipped() {
        var scheduler = stack.host().pluginContext().getBean(PluginScheduler.class);
        var runs = new AtomicInteger();
        var definition = ScheduleDefinition.builder("LywqPluginCore", "host-test")
            .cronExpression("* * * * * *")
            .build();
        scheduler.register(definition, ScheduleHandler.blocking(context -> runs.incrementAndGet())).block();

        HaloHost.await(() -> runs.get() > 0
            && scheduler.get(definition.scheduleId()).block().getStatus() == ScheduleStatus.SUCCEEDED);
        assertNotNull(scheduler.get(definition.scheduleId()).block().getLastCompletedAt());

        scheduler.upsert(ScheduleDefinition.builder("LywqPluginCore", "host-test")
            .cronExpression("* * * * * *")
            .enabled(false)
            .build()).block();
        HaloHost.await(() -> scheduler.get(definition.scheduleId()).block().getStatus() == ScheduleStatus.SKIPPED);
    }
}
