/*
 * Holds one weekday's opening hours as plain fields, with duplicate setters so that different
 * callers can fill the same field. Times stay as the strings received; nothing here parses them or
 * checks their order. closed is stored independently of the times, so a closed day may still carry
 * opening, closing and break values.
 */
package app.models;

import java.util.ArrayList;

/**
 * The opening hours of one weekday ("horario" in ScheduleParser). A day with a break is open
 * from the opening time to the break start and from the break end to the closing time.
 */
public class Schedule {

    private int weekdayId;          // Id_Dia_Semana
    private String dayName;         // Nome
    /**
     * Read through both hasBreak() and isSplit(), and written through setHasBreak or setPause; all
     * of them reach this one field.
     */
    private boolean hasBreak;       // Pausa
    private boolean closed;         // Fechado
    private String openingTime;     // HoraAbertura
    private String closingTime;     // HoraFecho
    private String breakStart;      // InicioPausa
    private String breakEnd;        // FimPausa
    /**
     * Null until setCancellations is called. getBlockedDates returns this same list rather than a
     * copy, so callers must handle null, and any changes they make reach the schedule.
     */
    private ArrayList<Cancellation> cancellations; // the "encerramento" dates

    public Schedule() {
    }

    public int getWeekdayId() {
        return weekdayId;
    }

    public void setWeekdayId(int weekdayId) {
        this.weekdayId = weekdayId;
    }

    /**
     * setWeekdayId and setWeekDayId differ only in letter case and write the same field.
     */
    public void setWeekDayId(int weekdayId) {
        this.weekdayId = weekdayId;
    }

    public String getDayName() {
        return dayName;
    }

    public void setDayName(String dayName) {
        this.dayName = dayName;
    }

    public void setName(String dayName) {
        this.dayName = dayName;
    }

    public boolean hasBreak() {
        return hasBreak;
    }

    public boolean isSplit() {
        return hasBreak;
    }

    public void setHasBreak(boolean hasBreak) {
        this.hasBreak = hasBreak;
    }

    public void setPause(boolean hasBreak) {
        this.hasBreak = hasBreak;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public String getOpeningTime() {
        return openingTime;
    }

    public void setOpeningTime(String openingTime) {
        this.openingTime = openingTime;
    }

    public String getClosingTime() {
        return closingTime;
    }

    public void setClosingTime(String closingTime) {
        this.closingTime = closingTime;
    }

    public String getBreakStart() {
        return breakStart;
    }

    public void setBreakStart(String breakStart) {
        this.breakStart = breakStart;
    }

    public void setPauseStart(String breakStart) {
        this.breakStart = breakStart;
    }

    public String getBreakEnd() {
        return breakEnd;
    }

    public void setBreakEnd(String breakEnd) {
        this.breakEnd = breakEnd;
    }

    public void setPauseEnd(String breakEnd) {
        this.breakEnd = breakEnd;
    }

    public ArrayList<Cancellation> getBlockedDates() {
        return cancellations;
    }

    public void setCancellations(ArrayList<Cancellation> cancellations) {
        this.cancellations = cancellations;
    }
}
