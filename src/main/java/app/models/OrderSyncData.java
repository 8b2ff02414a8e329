/*
 * Pairs the list of open tables with the list of orders. Both stay null until set, and the getters
 * return the same list objects that were set, so changes made by callers show here.
 */
package app.models;

import java.util.ArrayList;

/**
 * The open tables and their orders, as OrderXmlParser reads them for EmployeeTableFragment.
 */
public class OrderSyncData {

    private ArrayList<TableDiner> tables;
    private ArrayList<Order> orders;

    public OrderSyncData() {
    }

    public ArrayList<TableDiner> getTables() {
        return tables;
    }

    public void setTables(ArrayList<TableDiner> tables) {
        this.tables = tables;
    }

    public ArrayList<Order> getOrders() {
        return orders;
    }

    public void setOrders(ArrayList<Order> orders) {
        this.orders = orders;
    }
}
