package com.fenbevan.getapp.models;

/**
 * A device calendar the user can import or export to. Two calendars are equal when their ids
 * are, whatever the name, so a bare (id, "") finds the stored one. Serialised with Gson into the
 * settings.
 */
public class AppCalendar {

    private int id;
    private String displayName;
    private String accountName;
    private String accountType;
    private String color;
    private boolean writeable;

    public AppCalendar(int id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public int getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    /**
     * The calendar's colour as CalendarContract stores it: a decimal int, kept as text.
     */
    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean isWriteable() {
        return writeable;
    }

    public void setWriteable(boolean writeable) {
        this.writeable = writeable;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AppCalendar && ((AppCalendar) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
