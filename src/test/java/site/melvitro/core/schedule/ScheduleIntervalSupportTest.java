/*
 * Tests of the fallback rule of ScheduleIntervalSupport.resolveMinutes.
 */
package site.melvitro.core.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class ScheduleIntervalSupportTest {

    private static final Duration DEFAULT = Duration.ofMinutes(60);

    @Test
    void fallsBackWhenAbsentOrBelowMinimum() {
        // With a minimum of 5, null and 4 both give the 60-minute default, while 5 is kept as 5
        // minutes, so the minimum is inclusive.
        assertEquals(DEFAULT, ScheduleIntervalSupport.resolveMinutes(null, DEFAULT, 5, "test"));
        assertEquals(DEFAULT, ScheduleIntervalSupport.resolveMinutes(4, DEFAULT, 5, "test"));
        assertEquals(Duration.ofMinutes(5), ScheduleIntervalSupport.resolveMinutes(5, DEFAULT, 5, "test"));
    }
}
