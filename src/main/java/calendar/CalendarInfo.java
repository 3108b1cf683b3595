/*
 * Holds one calendar's descriptive and permission data in eleven public final fields and supplies
 * field-by-field equals, hashCode and toString in declaration order. hashCode requires id to be
 * non-null; every other field is a nullable reference, including the Boolean and Integer wrappers,
 * so each can be absent rather than false or zero.
 */
package calendar;

import runtime.RuntimeChecks;

/**
 * Information about a calendar
 */
public final class CalendarInfo {
    public final String id;
    public final String title;
    public final String internalName;
    public final String color;
    /**
     * Boolean rather than boolean, so null is a distinct state: hashCode gives null 0 and false
     * 1237, so an unknown value and false hash differently.
     */
    public final Boolean visible;
    public final String accountName;
    public final String ownerAccount;
    public final Integer maxReminders;
    public final String location;
    public final Boolean primary;
    public final Boolean allowsContentModifications;

    /**
     * Copies arguments into fields unchanged; nothing is validated, so a null id is accepted here
     * but makes hashCode throw NullPointerException.
     */
    public CalendarInfo(String id,String title,String internalName,String color,Boolean visible,String accountName,String ownerAccount,Integer maxReminders,String location,Boolean primary,Boolean allowsContentModifications) {
        this.id = id;
        this.title = title;
        this.internalName = internalName;
        this.color = color;
        this.visible = visible;
        this.accountName = accountName;
        this.ownerAccount = ownerAccount;
        this.maxReminders = maxReminders;
        this.location = location;
        this.primary = primary;
        this.allowsContentModifications = allowsContentModifications;
    }

    @Override
    public String toString() {
        // The primary field is printed under the name isPrimary.
        return "CalendarInfo(id=" + this.id + ", title=" + this.title + ", internalName=" + this.internalName + ", color=" + this.color + ", visible=" + this.visible + ", accountName=" + this.accountName + ", ownerAccount=" + this.ownerAccount + ", maxReminders=" + this.maxReminders + ", location=" + this.location + ", isPrimary=" + this.primary + ", allowsContentModifications=" + this.allowsContentModifications + ')';
    }

    @Override
    public int hashCode() {
        // Unlike the other fields, id is hashed without a null guard. Each later step multiplies
        // by 31 and adds the field's hash or 0 for null; for example, id hash h with all other
        // fields null gives h * 31^10, wrapped to int.
        int result = this.id.hashCode();
        result = result * 31;
        Object value = this.title;
        result += value == null ? 0 : value.hashCode();
        result = result * 31;
        value = this.internalName;
        result += value == null ? 0 : value.hashCode();
        result = result * 31;
        value = this.color;
        result += value == null ? 0 : value.hashCode();
        result = result * 31;
        value = this.visible;
        result += value == null ? 0 : value.hashCode();
        result = result * 31;
        value = this.accountName;
        result += value == null ? 0 : value.hashCode();
        result = result * 31;
        value = this.ownerAccount;
        result += value == null ? 0 : value.hashCode();
        result = result * 31;
        // maxReminders is read through Number only for the null test and hashCode call;
        // Integer.hashCode is the int value itself, so 5 reminders add 5.
        Number number = this.maxReminders;
        result += number == null ? 0 : number.hashCode();
        result = result * 31;
        value = this.location;
        result += value == null ? 0 : value.hashCode();
        result = result * 31;
        Boolean primary = this.primary;
        result += primary == null ? 0 : primary.hashCode();
        result = result * 31;
        Boolean allowsContentModifications = this.allowsContentModifications;
        result += allowsContentModifications == null ? 0 : allowsContentModifications.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object other) {
        // Fields are compared in the same order as hashCode, stopping at the first difference; a
        // null other fails the instanceof check and returns false.
        if (this == other) return true;
        if (!(other instanceof CalendarInfo)) return false;
        CalendarInfo calendarInfo = (CalendarInfo)other;
        if (!RuntimeChecks.areEqual(this.id, calendarInfo.id)) return false;
        if (!RuntimeChecks.areEqual(this.title, calendarInfo.title)) return false;
        if (!RuntimeChecks.areEqual(this.internalName, calendarInfo.internalName)) return false;
        if (!RuntimeChecks.areEqual(this.color, calendarInfo.color)) return false;
        if (!RuntimeChecks.areEqual(this.visible, calendarInfo.visible)) return false;
        if (!RuntimeChecks.areEqual(this.accountName, calendarInfo.accountName)) return false;
        if (!RuntimeChecks.areEqual(this.ownerAccount, calendarInfo.ownerAccount)) return false;
        if (!RuntimeChecks.areEqual(this.maxReminders, calendarInfo.maxReminders)) return false;
        if (!RuntimeChecks.areEqual(this.location, calendarInfo.location)) return false;
        if (!RuntimeChecks.areEqual(this.primary, calendarInfo.primary)) return false;
        return RuntimeChecks.areEqual(this.allowsContentModifications, calendarInfo.allowsContentModifications);
    }


}
