/*
 * Mutable pair of an id and a date text, shared by two kinds of blocked period through alias
 * setters.
 */
package app.models;

/**
 * A blocked period: a reservation cancellation ("cancelamento", CancellationListParser) or a
 * closing ("encerramento", ClosingParser and ScheduleParser). The id and the date each have one
 * field; the parsers' names for them are setters over that same field.
 */
public class Cancellation {

    private int id;         // Id_Cancelamento / Id_Encerramento
    private String date;    // "de: ... a: ..." period, or the closing date

    public Cancellation() {
    }

    public int getId() {
        return id;
    }

    /**
     * Both id setters write the same field, so one object holds only one kind of id; a later call
     * overwrites the earlier one.
     */
    public void setCancellationId(int id) {
        this.id = id;
    }

    public void setClosingId(int id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setPeriod(String date) {
        this.date = date;
    }

    public void setClosingDate(String date) {
        this.date = date;
    }
}
