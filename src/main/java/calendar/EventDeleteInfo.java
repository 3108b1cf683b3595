/*
 * Carries four nullable values, three Long and one String, with field-wise equals, hashCode and
 * toString in declaration order.
 */
package calendar;

import runtime.RuntimeChecks;

public final class EventDeleteInfo   {
    public final Long dtStart;
    public final Long originalId;
    public final Long originalInstanceTime;
    public final String rrule;

    /**
     * No argument is checked; any of them may be null.
     */
    public EventDeleteInfo(Long dtStart,Long originalId,Long originalInstanceTime,String rrule) {
        this.dtStart = dtStart;
        this.originalId = originalId;
        this.originalInstanceTime = originalInstanceTime;
        this.rrule = rrule;
    }

    @Override
    public String toString() {
        return "EventDeleteInfo(dtStart=" + this.dtStart + ", originalId=" + this.originalId + ", originalInstanceTime=" + this.originalInstanceTime + ", rrule=" + this.rrule + ')';
    }

    @Override
    public int hashCode() {
        // Every field is null-guarded, so an instance with all four fields null hashes to 0;
        // Long.hashCode folds each value's high and low 32 bits.
        int result = this.dtStart == null ? 0 : this.dtStart.hashCode();
        result = result * 31;
        Long l = this.originalId;
        result += l == null ? 0 : l.hashCode();
        result = result * 31;
        l = this.originalInstanceTime;
        result += l == null ? 0 : l.hashCode();
        result = result * 31;
        String valString = this.rrule;
        result += valString == null ? 0 : valString.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object other) {
        // Compares the four fields in hashCode's order and returns false at the first mismatch, or
        // when other is null or another class.
        if (this == other) return true;
        if (!(other instanceof EventDeleteInfo)) return false;
        EventDeleteInfo eventDeleteInfo = (EventDeleteInfo)other;
        if (!RuntimeChecks.areEqual(this.dtStart, eventDeleteInfo.dtStart)) return false;
        if (!RuntimeChecks.areEqual(this.originalId, eventDeleteInfo.originalId)) return false;
        if (!RuntimeChecks.areEqual(this.originalInstanceTime, eventDeleteInfo.originalInstanceTime)) return false;
        return RuntimeChecks.areEqual(this.rrule, eventDeleteInfo.rrule);
    }
}
