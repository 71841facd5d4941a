/*
 * Checks the Quartz triggers built by JCronUtil by asking each for its next fire time after a
 * fixed moment and comparing with expected local times. The arguments go minute, hour, then day,
 * as the expected times show. For monthly days past 28 the tests pin how short months are handled:
 * 29 and 30 give two triggers whose earliest lands on the last day of February, and 31 lands on
 * the last day of each month.
 */
package com.obroro.apphostredirect.util;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.quartz.Trigger;

class JCronUtilTest {

    private static Date at(String dateTime) {
        // Reads an ISO local date-time in the JVM default zone, so expected values are wall-clock
        // times on the machine running the test.
        return Date.from(LocalDateTime.parse(dateTime).atZone(ZoneId.systemDefault()).toInstant());
    }

    /** The next fire time of each trigger after the given moment. */
    private static Set<Date> next(Set<Trigger> triggers, String after) {
        // A TreeSet sorts the dates, so first is the earliest, and triggers with the same next
        // time collapse into one entry.
        Set<Date> dates = new TreeSet<>();
        triggers.forEach(t -> dates.add(t.getFireTimeAfter(at(after))));
        return dates;
    }

    @Test
    void dailyAndWeeklyFireAtTheGivenTime() {
        // From noon, a daily trigger at minute 30, hour 2 next fires at 02:30 of the following
        // day.
        assertThat(next(JCronUtil.daily(30, 2), "2027-01-10T12:00")).containsExactly(at("2027-01-11T02:30"));
        // Quartz numbers the days from 1 for Sunday: 2 is Monday, and 2027-01-11 is a Monday.
        assertThat(next(JCronUtil.weekly(0, 8, 2), "2027-01-06T12:00")).containsExactly(at("2027-01-11T08:00"));
    }

    @Test
    void monthlyUpTo28IsOneTrigger() {
        assertThat(next(JCronUtil.monthly(15, 3, 28), "2027-02-01T00:00")).containsExactly(at("2027-02-28T03:15"));
    }

    @Test
    void monthly29And30FallOnTheLastDayOfFebruaryAtTheGivenTime() {
        for (int day : new int[] {29, 30}) {
            Set<Trigger> triggers = JCronUtil.monthly(15, 3, day);
            assertThat(triggers).hasSize(2);
            // February lacks the requested day, so the earliest of the two fire times is 03:15 on
            // its last day.
            assertThat(next(triggers, "2027-02-01T00:00")).first().isEqualTo(at("2027-02-28T03:15"));
            // In a month that has the day, one of the triggers fires on it.
            assertThat(next(triggers, "2027-03-01T00:00")).contains(at("2027-03-" + day + "T03:15"));
        }
    }

    @Test
    void monthly31FallsOnEachLastDay() {
        Set<Trigger> triggers = JCronUtil.monthly(15, 3, 31);
        assertThat(next(triggers, "2027-04-01T00:00")).containsExactly(at("2027-04-30T03:15"));
        assertThat(next(triggers, "2027-02-01T00:00")).containsExactly(at("2027-02-28T03:15"));
    }
}
