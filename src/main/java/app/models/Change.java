/*
 * Mutable record of one order state change: paired English and Portuguese setters write the same
 * fields, and getters read back the order id, date, state and employee name.
 */
package app.models;

/**
 * One state change of an order ("alteracao"). Filled by ChangeParser and UserOrdersParser
 * (English setters) and OrderParser (Portuguese setters). Each fact has one field; the callers'
 * other names for it are accessors over that same field.
 */
public class Change {

    private int changeId;       // Id_Alteracao
    private int orderId;        // Id_Pedido
    private int employeeId;     // Id_Funcionario
    private String date;        // Data
    private String state;       // Estado
    private String name;        // Nome (of the employee)

    public Change() {
    }

    // Id_Alteracao
    public void setChangeId(int changeId) {
        // setChangeId and setIdAlteracao are interchangeable; the later call wins.
        this.changeId = changeId;
    }

    public void setIdAlteracao(int changeId) {
        this.changeId = changeId;
    }

    // Id_Pedido. OrderDetailAdapter keeps the changes whose order id is the tapped order's.
    public int getOrderId() {
        // Compared by value with the tapped order's id to pick that order's changes; it stays 0
        // when no setter ran.
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setIdPedido(int orderId) {
        this.orderId = orderId;
    }

    // Id_Funcionario
    public void setEmployeeId(int employeeId) {
        this.employeeId = employeeId;
    }

    public void setIdFuncionario(int employeeId) {
        this.employeeId = employeeId;
    }

    // Data
    public String getDate() {
        // Date and state stay as the text received; nothing here parses or validates them, so any
        // sorting or comparing is left to callers.
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setData(String date) {
        this.date = date;
    }

    // Estado
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setEstado(String state) {
        this.state = state;
    }

    // Nome
    public String getName() {
        // The employee's name, not the order's; setName and setNome both fill it.
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNome(String name) {
        this.name = name;
    }
}
