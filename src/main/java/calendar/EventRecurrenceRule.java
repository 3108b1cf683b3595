/*
 * Holds the parts of a repeat rule and turns them into an iCalendar-style RRULE string in
 * toRuleString, alongside field-wise equals, hashCode and toString. Frequency and interval are
 * always written, COUNT wins over an UNTIL date, and each BY list is written only when it yields
 * at least one value, week days first after conversion to two-letter codes. frequency must be
 * non-null for both hashCode and toRuleString.
 */
package calendar;

import runtime.RuntimeChecks;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import collections.CollectionUtils;

public final class EventRecurrenceRule {
    /**
     * List fields hold untyped elements; toRuleString writes byMonth, byMonthDay, weeksOfTheYear
     * and daysOfTheYear by their string forms with no range check.
     */
    public final List byMonth;
    public final List byMonthDay;
    public final List byWeekDay;
    public final Integer count;
    /**
     * Read by toRuleString as epoch milliseconds and formatted in UTC; ignored there whenever
     * count is non-null.
     */
    public final Long end;
    public final Frequency frequency;
    /**
     * Primitive, so it cannot be absent; values below 1 are stored as given but written as 1 in
     * the rule string.
     */
    public final int interval;
    public final List weeksOfTheYear;
    public final List daysOfTheYear;

    /**
     * The ArrayList arguments are stored by reference, so later changes to a passed list show up
     * in equals, hashCode and the rule string.
     */
    public EventRecurrenceRule(ArrayList byMonth,ArrayList byMonthDay,ArrayList byWeekDay,Integer count,Long end,Frequency frequency,int interval,ArrayList weeksOfTheYear,ArrayList daysOfTheYear) {
        this.byMonth = byMonth;
        this.byMonthDay = byMonthDay;
        this.byWeekDay = byWeekDay;
        this.count = count;
        this.end = end;
        this.frequency = frequency;
        this.interval = interval;
        this.weeksOfTheYear = weeksOfTheYear;
        this.daysOfTheYear = daysOfTheYear;
    }

    @Override
    public String toString() {
        return "EventRecurrenceRule(byMonth=" + this.byMonth + ", byMonthDay=" + this.byMonthDay + ", byWeekDay=" + this.byWeekDay + ", count=" + this.count + ", end=" + this.end + ", frequency=" + this.frequency + ", interval=" + this.interval + ", weeksOfTheYear=" + this.weeksOfTheYear + ", daysOfTheYear=" + this.daysOfTheYear + ')';
    }

    @Override
    public int hashCode() {
        List localList = this.byMonth;
        int result = localList == null ? 0 : localList.hashCode();
        result = result * 31;
        localList = this.byMonthDay;
        result += localList == null ? 0 : localList.hashCode();
        result = result * 31;
        localList = this.byWeekDay;
        result += localList == null ? 0 : localList.hashCode();
        result = result * 31;
        Number number = this.count;
        result += number == null ? 0 : number.hashCode();
        result = result * 31;
        number = this.end;
        result += number == null ? 0 : number.hashCode();
        // frequency is hashed without a null guard, so a rule with null frequency throws here.
        result = result * 31 + this.frequency.hashCode();
        result = result * 31 + Integer.hashCode(this.interval);
        result = result * 31;
        localList = this.weeksOfTheYear;
        result += localList == null ? 0 : localList.hashCode();
        result = result * 31;
        localList = this.daysOfTheYear;
        result += localList == null ? 0 : localList.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof EventRecurrenceRule)) return false;
        EventRecurrenceRule eventRecurrenceRule = (EventRecurrenceRule)other;
        if (!RuntimeChecks.areEqual(this.byMonth, eventRecurrenceRule.byMonth)) return false;
        if (!RuntimeChecks.areEqual(this.byMonthDay, eventRecurrenceRule.byMonthDay)) return false;
        if (!RuntimeChecks.areEqual(this.byWeekDay, eventRecurrenceRule.byWeekDay)) return false;
        if (!RuntimeChecks.areEqual(this.count, eventRecurrenceRule.count)) return false;
        if (!RuntimeChecks.areEqual(this.end, eventRecurrenceRule.end)) return false;
        if (this.frequency != eventRecurrenceRule.frequency) return false;
        if (this.interval != eventRecurrenceRule.interval) return false;
        if (!RuntimeChecks.areEqual(this.weeksOfTheYear, eventRecurrenceRule.weeksOfTheYear)) return false;
        return RuntimeChecks.areEqual(this.daysOfTheYear, eventRecurrenceRule.daysOfTheYear);
    }

    // Builds the recurrence rule string, e.g. "FREQ=WEEKLY;INTERVAL=1;BYDAY=MO,WE"
    public String toRuleString() {
        List<String> parts = new ArrayList<>();
        // Locale.ROOT keeps upper-casing independent of the default locale, so Daily becomes DAILY
        // even under a Turkish default, where i upper-cases to a dotted capital.
        parts.add("FREQ=" + frequency.name().toUpperCase(Locale.ROOT));
        // Example: interval 0 or -3 both yield INTERVAL=1, while 2 yields INTERVAL=2.
        parts.add("INTERVAL=" + (interval < 1 ? 1 : interval));
        // COUNT and UNTIL are exclusive here: with count 5 and any end, only COUNT=5 is written;
        // with both null, neither appears.
        if (count != null){
            parts.add("COUNT=" + count);
        }
        else if (end != null) {
            // A fresh UTC calendar makes the UNTIL text the UTC wall time of end; for example, end
            // 0 gives UNTIL=19700101T000000Z.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(end);
            // Locale.US keeps the formatted digits ASCII whatever the default locale is.
            // Calendar.MONTH is zero-based, hence the +1.
            parts.add("UNTIL=" + String.format(Locale.US, "%04d%02d%02dT%02d%02d%02dZ",
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND)));
        }

        if (byWeekDay != null) {
            List<String> mappedCodes = new ArrayList<>();
            for (Object element : byWeekDay) {
                // Each element must be a Number or the cast throws ClassCastException; fractional
                // values are truncated by intValue.
                int day = ((Number)element).intValue();
                String code;
                // 1 is Monday through 7 Sunday, unlike Calendar.DAY_OF_WEEK where 1 is Sunday; any
                // other value, such as 0 or 8, maps to null and is dropped.
                switch(day) {
                    case 1:
                        code = "MO";
                        break;
                    case 2:
                        code = "TU";
                        break;
                    case 3:
                        code = "WE";
                        break;
                    case 4:
                        code = "TH";
                        break;
                    case 5:
                        code = "FR";
                        break;
                    case 6:
                        code = "SA";
                        break;
                    case 7:
                        code = "SU";
                        break;
                    default:
                        code = null;
                }

                if (code != null) {
                    mappedCodes.add(code);
                }
            }

            // drop duplicate days, keeping their first order
            List<String> dayCodes = CollectionUtils.toList(new LinkedHashSet<>(mappedCodes));
            // Example: [3, 1, 3, 9] maps to WE, MO, WE, dedupes to WE, MO and gives BYDAY=WE,MO; a
            // list with no value in 1..7 leaves no BYDAY part.
            if (!dayCodes.isEmpty()) {
                parts.add("BYDAY=" + CollectionUtils.joinToString(dayCodes, ",", null, null, null, 62));
            }
        }

        // The remaining BY parts follow a fixed order (month day, month, week number, year day)
        // and are skipped when null or empty.
        if (byMonthDay != null && !byMonthDay.isEmpty()) {
            parts.add("BYMONTHDAY=" + CollectionUtils.joinToString(byMonthDay, ",", null, null, null, 62));
        }

        if (byMonth != null && !byMonth.isEmpty()) {
            parts.add("BYMONTH=" + CollectionUtils.joinToString(byMonth, ",", null, null, null, 62));
        }

        if (weeksOfTheYear != null && !weeksOfTheYear.isEmpty()) {
            parts.add("BYWEEKNO=" + CollectionUtils.joinToString(weeksOfTheYear, ",", null, null, null, 62));
        }

        if (daysOfTheYear != null && !daysOfTheYear.isEmpty()) {
            parts.add("BYYEARDAY=" + CollectionUtils.joinToString(daysOfTheYear, ",", null, null, null, 62));
        }

        // Parts are joined with semicolons, so the shortest possible result looks like
        // FREQ=DAILY;INTERVAL=1.
        return CollectionUtils.joinToString(parts, ";", null, null, null, 62);
    }

}
