/*
 * Holds one open table as plain fields that a parser or a fragment fills through setters;
 * getGroupName supplies the waiter name it is grouped by. Each value has one field, and paired
 * names such as getTableId and getBarId, or setBar and setTableNumber, reach that same field, so
 * the later setter call wins.
 */
package app.models;

/**
 * A table open for a waiter ("mesa" in OrderXmlParser, or one EmployeeTableFragment adds after
 * InserirCartaoMesa), grouped by the waiter's name.
 */
public class TableDiner {

    /**
     * Distinct from tableNumber: tableId is the key used for matching, while tableNumber is only
     * what is displayed. Mixing them up attaches state such as do-not-disturb to the wrong table.
     */
    private int tableId;        // Id_Mesa, the table's id (Id_Bar elsewhere)
    private int tableNumber;    // Bar, the table's number (NumeroMesa)
    private int cardId;         // Id_Cartao
    private int userId;         // Id_Utilizador
    private int employeeId;     // Id_Funcionario
    private boolean doNotDisturb; // NaoIncomodar
    /**
     * Stored as given by setEmployeeName or setName, and returned unchanged by getGroupName.
     */
    private String employeeName; // Nome, the waiter's name

    public TableDiner() {
    }

    // Id_Mesa: matched against Id_Bar values (open/calling tables, "NaoIncomodar" pushes)
    public int getTableId() {
        return tableId;
    }

    public int getBarId() {
        return tableId;
    }

    public void setTableId(int tableId) {
        this.tableId = tableId;
    }

    public void setBarId(int tableId) {
        this.tableId = tableId;
    }

    // Bar: the number shown on the table
    public int getTableNumber() {
        return tableNumber;
    }

    public int getNumber() {
        return tableNumber;
    }

    public void setTableNumber(int tableNumber) {
        this.tableNumber = tableNumber;
    }

    public void setBar(int tableNumber) {
        this.tableNumber = tableNumber;
    }

    // Id_Cartao: TableGroupAdapter hands it to EmployeeTableFragment, which looks the table up by it
    public int getCardId() {
        return cardId;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(int employeeId) {
        this.employeeId = employeeId;
    }

    public boolean isDoNotDisturb() {
        return doNotDisturb;
    }

    public void setDoNotDisturb(boolean doNotDisturb) {
        this.doNotDisturb = doNotDisturb;
    }

    public String getGroupName() {
        return employeeName;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public void setName(String employeeName) {
        this.employeeName = employeeName;
    }
}
