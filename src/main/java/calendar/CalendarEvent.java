/*
 * Holds one calendar event in public final fields and gives it value semantics: equals and
 * hashCode walk the same fields in declaration order, so two events built from equal arguments
 * compare equal and hash alike. toString also prints several names that have no field here as
 * literal null, and hashCode keeps a multiply-by-31 step for each of them so its sequence lines up
 * with that printed order.
 */
package calendar;

import runtime.RuntimeChecks;

import java.util.ArrayList;

public final class CalendarEvent {
    public final String id;
    public final String masterId;
    public final String title;
    public final String calendarId;
    public final String location;
    public final long startDate;
    public final long seriesStartDate;
    public final long endDate;
    public final boolean allDay;
    /**
     * Stored by reference as an untyped ArrayList; the field is final but the list is not, so
     * adding or removing elements after construction changes equals and hashCode results. Must be
     * non-null, since hashCode and equals call it directly.
     */
    public final ArrayList alerts;
    public final String description;
    public final Integer availability;
    public final String organizer;
    public final String color;
    public final String duration;
    public final boolean partOfSeries;
    public final String status;
    /**
     * Same ownership rule as alerts: kept by reference, and must be non-null for hashCode and
     * equals.
     */
    public final ArrayList attendees;
    public final String timezone;

    /**
     * Assigns each argument straight to its field with no checks or copies; id, masterId, title,
     * alerts and attendees must be non-null or hashCode throws NullPointerException.
     */
    public CalendarEvent(String id,String masterId,String title,String calendarId,String location,long startDate,long seriesStartDate,long endDate,boolean allDay,ArrayList alerts,String description,Integer availability,String organizer,String color,String duration,boolean partOfSeries,String status,ArrayList attendees,String timezone) {
        this.id = id;
        this.masterId = masterId;
        this.title = title;
        this.calendarId = calendarId;
        this.location = location;
        this.startDate = startDate;
        this.seriesStartDate = seriesStartDate;
        this.endDate = endDate;
        this.allDay = allDay;
        this.alerts = alerts;
        this.description = description;
        this.availability = availability;
        this.organizer = organizer;
        this.color = color;
        this.duration = duration;
        this.partOfSeries = partOfSeries;
        this.status = status;
        this.attendees = attendees;
        this.timezone = timezone;
    }

    @Override
    public String toString() {
        return "CalendarEvent(id=" + this.id + ", masterId=" + this.masterId + ", title=" + this.title + ", calendarId=" + this.calendarId + ", calendarItemExternalIdentifier=null, location=" + this.location + ", startDate=" + this.startDate + ", seriesStartDate=" + this.seriesStartDate + ", endDate=" + this.endDate + ", isAllDay=" + this.allDay + ", alerts=" + this.alerts + ", url=null, description=" + this.description + ", availability=" + this.availability + ", organizer=" + this.organizer + ", color=" + this.color + ", duration=" + this.duration + ", isDetached=null, isPartOfSeries=" + this.partOfSeries + ", birthdayContactIdentifier=null, status=" + this.status + ", creationDate=null, lastModifiedDate=null, attendees=" + this.attendees + ", timezone=" + this.timezone + ')';
    }

    @Override
    public int hashCode() {
        // Fold of result * 31 + fieldHash per step, with int overflow wrapping silently; nullable
        // fields add 0 when null, while the first three fields and the two lists are hashed
        // without a guard.
        int result = this.id.hashCode();
        result = result * 31 + this.masterId.hashCode();
        result = result * 31 + this.title.hashCode();
        result = result * 31;
        Object value = this.calendarId;
        result += value == null ? 0 : value.hashCode();
        // slot of calendarItemExternalIdentifier, always null
        result = result * 31;
        // This second multiply is location's own step, so the two back-to-back steps scale the
        // running value by 961 before location's hash is added.
        result = result * 31;
        value = this.location;
        result += value == null ? 0 : value.hashCode();
        result = result * 31 + Long.hashCode(this.startDate);
        result = result * 31 + Long.hashCode(this.seriesStartDate);
        result = result * 31 + Long.hashCode(this.endDate);
        // Boolean.hashCode gives 1231 for true and 1237 for false, so allDay changes the sum even
        // when false.
        result = result * 31 + Boolean.hashCode(this.allDay);
        result = result * 31 + this.alerts.hashCode();
        // slot of url, always null
        result = result * 31;
        result = result * 31;
        value = this.description;
        result += value == null ? 0 : value.hashCode();
        result = result * 31;
        value = this.availability;
        result += value == null ? 0 : value.hashCode();
        result = result * 31;
        value = this.organizer;
        result += value == null ? 0 : value.hashCode();
        result = result * 31;
        value = this.color;
        result += value == null ? 0 : value.hashCode();
        result = result * 31;
        value = this.duration;
        result += value == null ? 0 : value.hashCode();
        // slot of isDetached, always null
        result = result * 31;
        result = result * 31 + Boolean.hashCode(this.partOfSeries);
        // slot of birthdayContactIdentifier, always null
        result = result * 31;
        result = result * 31;
        value = this.status;
        result += value == null ? 0 : value.hashCode();
        // slots of creationDate and lastModifiedDate, always null
        result = result * 31;
        result = result * 31;
        result = result * 31 + this.attendees.hashCode();
        result = result * 31;
        value = this.timezone;
        result += value == null ? 0 : value.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object other) {
        // Identity shortcut, then a type check that rejects null and other classes; fields are
        // then compared in hashCode's order, returning at the first mismatch.
        if (this == other) return true;
        if (!(other instanceof CalendarEvent)) return false;
        CalendarEvent calendarEvent = (CalendarEvent)other;
        if (!RuntimeChecks.areEqual(this.id, calendarEvent.id)) return false;
        if (!RuntimeChecks.areEqual(this.masterId, calendarEvent.masterId)) return false;
        // title, alerts and attendees use the receiver's own equals, so the receiver's values must
        // be non-null; a null on the argument's side just compares unequal.
        if (!this.title.equals(calendarEvent.title)) return false;
        if (!RuntimeChecks.areEqual(this.calendarId, calendarEvent.calendarId)) return false;
        if (!RuntimeChecks.areEqual(this.location, calendarEvent.location)) return false;
        // Primitive fields compare with !=, with no tolerance applied to the long values.
        if (this.startDate != calendarEvent.startDate) return false;
        if (this.seriesStartDate != calendarEvent.seriesStartDate) return false;
        if (this.endDate != calendarEvent.endDate) return false;
        if (this.allDay != calendarEvent.allDay) return false;
        if (!this.alerts.equals(calendarEvent.alerts)) return false;
        if (!RuntimeChecks.areEqual(this.description, calendarEvent.description)) return false;
        if (!RuntimeChecks.areEqual(this.availability, calendarEvent.availability)) return false;
        if (!RuntimeChecks.areEqual(this.organizer, calendarEvent.organizer)) return false;
        if (!RuntimeChecks.areEqual(this.color, calendarEvent.color)) return false;
        if (!RuntimeChecks.areEqual(this.duration, calendarEvent.duration)) return false;
        if (this.partOfSeries != calendarEvent.partOfSeries) return false;
        if (!RuntimeChecks.areEqual(this.status, calendarEvent.status)) return false;
        if (!this.attendees.equals(calendarEvent.attendees)) return false;
        return RuntimeChecks.areEqual(this.timezone, calendarEvent.timezone);
    }

}
