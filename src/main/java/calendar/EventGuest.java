/*
 * Holds five nullable strings (email, name, relationship, type, status) and gives them field-wise
 * equals, hashCode and toString in declaration order.
 */
package calendar;

import runtime.RuntimeChecks;

public final class EventGuest {
    public final String email;
    public final String name;
    public final String relationship;
    public final String type;
    public final String status;

    /**
     * Stores the arguments as given; none is required, so an instance with only a name or only an
     * email is representable.
     */
    public EventGuest(String email,String name,String relationship,String type,String status) {
        this.email = email;
        this.name = name;
        this.relationship = relationship;
        this.type = type;
        this.status = status;
    }

    @Override
    public String toString() {
        return "EventGuest(email=" + this.email + ", name=" + this.name + ", relationship=" + this.relationship + ", type=" + this.type + ", status=" + this.status + ')';
    }

    @Override
    public int hashCode() {
        // All five fields are null-guarded; with email hash e and the rest null the result is e *
        // 31^4, and an all-null instance hashes to 0.
        int result = this.email == null ? 0 : this.email.hashCode();
        result = result * 31;
        String value = this.name;
        result += value == null ? 0 : value.hashCode();
        result = result * 31;
        value = this.relationship;
        result += value == null ? 0 : value.hashCode();
        result = result * 31;
        value = this.type;
        result += value == null ? 0 : value.hashCode();
        result = result * 31;
        value = this.status;
        result += value == null ? 0 : value.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object other) {
        // Same field order as hashCode; the first unequal string ends the comparison with false.
        if (this == other) return true;
        if (!(other instanceof EventGuest)) return false;
        EventGuest eventGuest = (EventGuest)other;
        if (!RuntimeChecks.areEqual(this.email, eventGuest.email)) return false;
        if (!RuntimeChecks.areEqual(this.name, eventGuest.name)) return false;
        if (!RuntimeChecks.areEqual(this.relationship, eventGuest.relationship)) return false;
        if (!RuntimeChecks.areEqual(this.type, eventGuest.type)) return false;
        return RuntimeChecks.areEqual(this.status, eventGuest.status);
    }
}
