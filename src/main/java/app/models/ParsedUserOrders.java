/*
 * Bundles three results of one parse into a single value. All three are set in the constructor and
 * there are no setters. The getters return the very lists and contact passed in, which may be
 * null.
 */
package app.models;

import java.util.ArrayList;

/**
 * What UserOrdersParser reads for a table: its orders, their state changes and the user.
 */
public class ParsedUserOrders {

    private ArrayList<Order> orders;
    private ArrayList<Change> changes;
    private Contact contact;

    public ParsedUserOrders(ArrayList<Order> orders, ArrayList<Change> changes, Contact contact) {
        this.orders = orders;
        this.changes = changes;
        this.contact = contact;
    }

    public ArrayList<Order> getOrders() {
        return orders;
    }

    public ArrayList<Change> getChanges() {
        return changes;
    }

    public Contact getContact() {
        return contact;
    }
}
