/*
 * Plain JUnit tests of the calendar value types. They cover EventRecurrenceRule.toRuleString, and
 * equals, hashCode and toString of five value classes. regel reorders its arguments into the
 * constructor's order, so each case reads frequency first. waarden checks that variant 0 equals a
 * fresh copy of itself with the same hash, differs in both directions from every variant 1 to
 * aantal, and that its toString names each listed field followed by "=".
 */
package calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntFunction;

import org.junit.Test;

public class KalenderTest {

    /**
     * Returns a mutable ArrayList copy, since the constructors take ArrayList<Object>.
     */
    private static ArrayList<Object> lijst(Object... waarden) {
        return new ArrayList<>(Arrays.asList(waarden));
    }

    private static EventRecurrenceRule regel(Frequency f, int interval, Integer count, Long end, ArrayList<Object> byDay,
                                             ArrayList<Object> byMonthDay, ArrayList<Object> byMonth,
                                             ArrayList<Object> weken, ArrayList<Object> dagen) {
        return new EventRecurrenceRule(byMonth, byMonthDay, byDay, count, end, f, interval, weken, dagen);
    }

    @Test
    public void regelTekstVanHetVoorbeeld() {
        // Interval 0 becomes 1. In the day list 3, 1, 3, 9, 3 becomes WE and 1 becomes MO, the
        // repeated 3 and the out-of-range 9 drop out, and first-seen order is kept.
        EventRecurrenceRule r = regel(Frequency.Weekly, 0, 3, null, lijst(3, 1, 3, 9), null, null, null, null);
        assertEquals("FREQ=WEEKLY;INTERVAL=1;COUNT=3;BYDAY=WE,MO", r.toRuleString());
    }

    @Test
    public void regelTakken() {
        // UNTIL in UTC zonder milliseconden; COUNT gaat voor UNTIL.
        assertEquals("FREQ=DAILY;INTERVAL=2;UNTIL=19700101T000001Z",
                regel(Frequency.Daily, 2, null, 1500L, null, null, null, null, null).toRuleString());
        // A negative interval also becomes 1, and the trailing 999 ms are dropped from UNTIL.
        assertEquals("FREQ=MONTHLY;INTERVAL=1;UNTIL=20261224T173000Z",
                regel(Frequency.Monthly, -4, null, 1798133400999L, null, null, null, null, null).toRuleString());
        // With both a count and an end, only COUNT is written.
        assertEquals("FREQ=YEARLY;INTERVAL=1;COUNT=5",
                regel(Frequency.Yearly, 1, 5, 1500L, null, null, null, null, null).toRuleString());
        // Lege of onvertaalbare lijsten vallen weg; de rest in vaste volgorde.
        assertEquals("FREQ=WEEKLY;INTERVAL=1;BYMONTHDAY=1,15;BYMONTH=6;BYWEEKNO=20;BYYEARDAY=100,-1",
                regel(Frequency.Weekly, 1, null, null, lijst(0, 8), lijst(1, 15), lijst(6), lijst(20), lijst(100, -1))
                        .toRuleString());
        // Days run from 1 (MO) to 7 (SU) and keep the given order, not a sorted one.
        assertEquals("FREQ=WEEKLY;INTERVAL=1;BYDAY=SU,TU,FR,TH,SA",
                regel(Frequency.Weekly, 1, null, null, lijst(7, 2, 5, 4, 6), lijst(), lijst(), lijst(), lijst())
                        .toRuleString());
    }

    /** Elke variant verschilt in precies één veld van variant 0; gelijke waarden zijn gelijk en hashen gelijk. */
    private static void waarden(IntFunction<Object> variant, int aantal, String... velden) {
        // The variant is built twice, giving separate objects, so equals must compare values
        // rather than identity.
        Object basis = variant.apply(0);
        assertEquals(basis, variant.apply(0));
        assertEquals(basis.hashCode(), variant.apply(0).hashCode());
        for (int i = 1; i <= aantal; i++) {
            assertNotEquals("variant " + i, basis, variant.apply(i));
            assertNotEquals("variant " + i, variant.apply(i), basis);
        }
        for (String veld : velden) assertTrue(veld, basis.toString().contains(veld + "="));
    }

    @Test
    public void gelijkeWaardenEnHunTekst() {
        // Variant 3 has a null relationship, so equals and hashCode must handle a null field
        // against a non-null one.
        waarden(i -> new EventGuest(i == 1 ? "b@x" : "a@x", i == 2 ? "B" : "A", i == 3 ? null : "ouder",
                i == 4 ? "opt" : "req", i == 5 ? "no" : "yes"), 5, "email", "name", "relationship", "type", "status");
        waarden(i -> new EventDeleteInfo(i == 1 ? 2L : 1L, i == 2 ? null : 3L, i == 3 ? 5L : 4L, i == 4 ? "R2" : "R"), 4,
                "dtStart", "originalId", "originalInstanceTime", "rrule");
        // Variants 5 and 11 set a Boolean to null, and variant 10 flips one from TRUE to FALSE.
        waarden(i -> new CalendarInfo(i == 1 ? "2" : "1", i == 2 ? "U" : "T", i == 3 ? "j" : "i", i == 4 ? "#0" : "#F",
                i == 5 ? null : true, i == 6 ? "b" : "a", i == 7 ? "o2" : "o", i == 8 ? 6 : 5, i == 9 ? "L2" : "L",
                i == 10 ? Boolean.FALSE : Boolean.TRUE, i == 11 ? null : false), 11,
                "id", "title", "internalName", "color", "visible", "accountName", "ownerAccount", "maxReminders",
                "location", "isPrimary", "allowsContentModifications");
        // isAllDay and isPartOfSeries are true only in variants 9 and 16; variant 18 swaps the
        // one-guest list for an empty one.
        waarden(i -> new CalendarEvent(i == 1 ? "2" : "1", i == 2 ? "m2" : "m", i == 3 ? "T2" : "T", i == 4 ? "c2" : "c",
                i == 5 ? "L2" : "L", i == 6 ? 2 : 1, i == 7 ? 3 : 2, i == 8 ? 4 : 3, i == 9, i == 10 ? lijst(5) : lijst(10),
                i == 11 ? "d2" : "d", i == 12 ? 1 : 0, i == 13 ? "o2" : "o", i == 14 ? "#0" : "#F", i == 15 ? "P2D" : "P1D",
                i == 16, i == 17 ? "tentative" : "confirmed", i == 18 ? lijst() : lijst(new EventGuest("a@x", null, null,
                null, null)), i == 19 ? "UTC" : "Europe/Brussels"), 19,
                "id", "masterId", "title", "calendarId", "location", "startDate", "seriesStartDate", "endDate",
                "isAllDay", "alerts", "description", "availability", "organizer", "color", "duration",
                "isPartOfSeries", "status", "attendees", "timezone");
        // Each of the nine fields, the lists included, is changed once, so every field takes part
        // in equals.
        waarden(i -> regel(i == 1 ? Frequency.Daily : Frequency.Weekly, i == 2 ? 2 : 1, i == 3 ? 4 : 3, i == 4 ? 9L : 8L,
                lijst(i == 5 ? 2 : 1), lijst(i == 6 ? 2 : 1), lijst(i == 7 ? 2 : 1), lijst(i == 8 ? 2 : 1),
                lijst(i == 9 ? 2 : 1)), 9, "byMonth", "byMonthDay", "byWeekDay", "count", "end", "frequency",
                "interval", "weeksOfTheYear", "daysOfTheYear");
    }
}
