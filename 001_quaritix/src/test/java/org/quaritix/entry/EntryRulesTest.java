/*
 * Checks two entry rules with plain JUnit. First, a work request's status is the last audit in its
 * trail, and each status change appends an audit carrying a user id. Second, each recurring event
 * kind builds its own five-field pattern and pins its start and end to fixed hours while keeping
 * the minute and day.
 */
package org.quaritix.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;
import org.quaritix.entry.event.Daily;
import org.quaritix.entry.event.Monthly;
import org.quaritix.entry.event.Once;
import org.quaritix.entry.event.Recurring;
import org.quaritix.entry.event.Weekdays;
import org.quaritix.entry.event.Weekly;
import org.quaritix.entry.event.Yearly;
import org.quaritix.util.WorkDate;

/**
 * The work request's status trail and the recurring events' patterns and hours.
 */
public class EntryRulesTest {

    @Test
    public void theStatusIsTheLastAuditOfTheTrail() {
        WorkRequest request = new WorkRequest();
        // A new request has no audits yet, so its status reads NA.
        assertEquals(WorkRequest.Status.NA, request.getStatus());
        request.setStatus(WorkRequest.Status.OPEN);
        // The one-argument setStatus takes its user from the update user id. So the OPEN audit
        // above gets -1, and this DISPATCHED audit gets 4.
        request.setUpdateUserId(4);
        request.setStatus(WorkRequest.Status.DISPATCHED);
        // The two-argument form names the user directly, giving 9 for the CLOSED audit.
        request.setStatus(9, WorkRequest.Status.CLOSED);
        assertEquals(WorkRequest.Status.CLOSED, request.getStatus());
        assertEquals(3, request.getTrail().size());
        assertEquals(Integer.valueOf(-1), request.getTrail().get(0).getById());
        assertEquals(Integer.valueOf(4), request.getTrail().get(1).getById());
        assertEquals(Integer.valueOf(9), request.getTrail().get(2).getById());
    }

    /**
     * Builds a WorkDate in local time. clear() zeroes the seconds and milliseconds, and the month
     * is 1-based here, so date(2026, 3, 1, 14, 30) means 1 March at 14:30.
     */
    private static WorkDate date(int year, int month, int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day, hour, minute);
        return new WorkDate(cal.getTime());
    }

    /**
     * Reads one Calendar field in the default time zone, the same zone date() built the value in.
     */
    private static int field(WorkDate date, int field) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(field);
    }

    @Test
    public void eachRecurringKindHasItsPattern() {
        WorkDate from = date(2026, 3, 1, 14, 30);
        WorkDate to = date(2026, 4, 1, 14, 30);
        // The same range gives each kind a different pattern. The day arguments go into it:
        // Monthly(15) puts 15 in the third field, and Yearly(25, 12) puts 25 and 12 in the third
        // and fourth.
        assertEquals("1 5 * * *", new Daily(from, to).getPattern());
        assertEquals("4 5 * * 2", new Weekly(2, from, to).getPattern());
        assertEquals("5 5 15 * *", new Monthly(15, from, to).getPattern());
        assertEquals("6 5 25 12 *", new Yearly(25, 12, from, to).getPattern());
        assertEquals("3 5 * * 1-5", new Weekdays(from, to).getPattern());
        // Once takes its day and month from its single date, so 7 March gives 7 and 3.
        assertEquals("0 5 7 3 *", new Once(date(2026, 3, 7, 14, 30)).getPattern());
        assertTrue(new Daily(from, to).isEnabled());
    }

    @Test
    public void startsAndEndsKeepTheirMinutesAtFixedHours() {
        Recurring once = new Once(date(2026, 3, 7, 14, 30));
        // The date's hour, 14, is replaced by STARTS_HOUR and ENDS_HOUR, while minute 30 and day 7
        // are kept.
        assertEquals(Recurring.STARTS_HOUR, field(once.getStarts(), Calendar.HOUR_OF_DAY));
        assertEquals(Recurring.ENDS_HOUR, field(once.getEnds(), Calendar.HOUR_OF_DAY));
        assertEquals(30, field(once.getEnds(), Calendar.MINUTE));
        assertEquals(7, field(once.getEnds(), Calendar.DAY_OF_MONTH));
    }
}
