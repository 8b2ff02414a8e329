/*
 * Holds one waiting-list party. The class has no setters, so its values are fixed by the
 * constructor and a changed entry has to be a new object.
 */
package app.models;

/**
 * A party on the waiting list (kept in the local database by WaitingListFragment).
 */
public class WaitingEntry {

    private int id;
    private String name;
    private int pax;

    public WaitingEntry(int id, String name, int pax) {
        this.id = id;
        this.name = name;
        this.pax = pax;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPax() {
        return pax;
    }
}
