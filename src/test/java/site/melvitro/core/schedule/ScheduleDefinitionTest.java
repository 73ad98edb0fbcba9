/*
 * Tests of the rules ScheduleDefinition.Builder enforces: cron text, timeout, task key form and
 * the defaults it fills in.
 */
package site.melvitro.core.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ScheduleDefinitionTest {

    /**
     * Baseline builder that passes every check: a six-field Spring cron (seconds first) firing at
     * second zero of every fifth minute. Each test changes one input from it.
     */
    private static ScheduleDefinition.Builder valid() {
        return ScheduleDefinition.builder("LywqPluginCore", "version-check").cronExpression("0 */5 * * * *");
    }

    /**
     * The third value is a valid five-field Unix cron, so the builder must require Spring's six
     * fields, not just any parseable text.
     */
    @ParameterizedTest
    @ValueSource(strings = {"", "  ", "*/5 * * * *", "not a cron"})
    void rejectsBlankOrNonSpringCron(String cron) {
        // Both calls sit in the lambda, so the test passes whether cronExpression or build throws.
        assertThrows(IllegalArgumentException.class, () -> valid().cronExpression(cron).build());
    }

    @Test
    void rejectsTimeoutThatIsNotPositive() {
        // A null timeout is rejected here, while a null zone or policy is replaced by its default
        // in fillsDefaultsAndJoinsIdWithColon.
        assertThrows(IllegalArgumentException.class, () -> valid().timeout(null).build());
        assertThrows(IllegalArgumentException.class, () -> valid().timeout(Duration.ZERO).build());
        assertThrows(IllegalArgumentException.class, () -> valid().timeout(Duration.ofSeconds(-1)).build());
    }

    @ParameterizedTest
    @ValueSource(strings = {"Report", "-a", "a-", "a--b", "a_b", "a b"})
    void rejectsTaskKeyOutsideLowercaseHyphenForm(String taskKey) {
        assertThrows(IllegalArgumentException.class,
                () -> ScheduleDefinition.builder("LywqPluginCore", taskKey).cronExpression("0 * * * * *").build());
    }

    @Test
    void rejectsBlankPluginNameAndUnknownTimezone() {
        assertThrows(IllegalArgumentException.class,
                () -> ScheduleDefinition.builder(" ", "task").cronExpression("0 * * * * *").build());
        // There is no build() in this lambda, so an unknown zone name must already fail inside
        // timezone.
        assertThrows(IllegalArgumentException.class, () -> valid().timezone("Mars/Olympus"));
    }

    @Test
    void fillsDefaultsAndJoinsIdWithColon() {
        // A blank display name and a null zone and null policies count as unset, so the builder
        // gives them the defaults checked below.
        ScheduleDefinition definition = valid().displayName(" ").zoneId(null)
                .misfirePolicy(null).concurrencyPolicy(null).build();

        // The id is the plug-in name, a colon, then the task key.
        assertEquals("LywqPluginCore:version-check", definition.scheduleId().value());
        assertEquals("version-check", definition.displayName());
        assertEquals(ScheduleDefinition.DEFAULT_ZONE_ID, definition.zoneId());
        assertEquals(MisfirePolicy.FIRE_ONCE, definition.misfirePolicy());
        assertEquals(ConcurrencyPolicy.FORBID, definition.concurrencyPolicy());
        assertEquals(ScheduleDefinition.DEFAULT_TIMEOUT, definition.timeout());
    }
}
