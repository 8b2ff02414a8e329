/*
 * Pairs the order list and the change list from one parse into a single return value, keeping both
 * lists as given rather than copying them.
 */
package app.xml.model;

import java.util.ArrayList;

import app.models.Change;
import app.models.Order;

/**
 * What OrderParser reads: the orders ("pedido") and their state changes ("alteracao").
 */
public class OrdersResult {

    private ArrayList<Order> orders;
    private ArrayList<Change> changes;

    public OrdersResult(ArrayList<Order> orders, ArrayList<Change> changes) {
        this.orders = orders;
        this.changes = changes;
    }

    public ArrayList<Order> getOrders() {
        return orders;
    }
}
