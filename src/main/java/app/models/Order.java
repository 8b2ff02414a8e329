/*
 * Carries one order line with 31 values. Every fact lives in one field, and all its English and
 * Portuguese setters and getters touch that field, so orders built by different parsers or by a
 * push read the same way. Numbers default to 0 and text to null until a setter runs. The parcel
 * constructor and writeToParcel list all 31 fields in the same order, with ints, doubles and
 * strings interleaved, and CREATOR depends on that order.
 */
package app.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One order line ("pedido"). Filled by OrderParser (Portuguese setters), OrderXmlParser and
 * UserOrdersParser (English setters) and the push service; carried in Bundles and Intents as
 * "Pedido"/"Pedidos". Each fact has one field; the callers' other names for it are accessors
 * over that same field.
 */
public class Order implements Parcelable {

    /**
     * The identifier returned by getId and getOrderId; it is kept apart from sequentialOrderId,
     * which getNumber returns.
     */
    private int orderId;                // Id_Pedido
    private int sequentialOrderId;      // Id_Pedido_Sequencial
    private int cardId;                 // Id_Cartao
    private int clientId;               // Id_Cliente
    private int articleId;              // Id_Artigo
    private int quantity;               // Quantidade
    /**
     * One field holds both price and weighed value: whichever of setValue, setValor or setWeight
     * runs last decides what getValue and getPrice return.
     */
    private double value;               // Valor
    /**
     * Kept apart from tableNumber. Comparisons with Occupation.getBarId must use this id, not the
     * table number from getTableNumber.
     */
    private int barId;                  // Bar
    private String notes;               // Observacoes
    private int employeeId;             // Id_Funcionario
    /**
     * Estado is kept as text; setState, setStatus and setEstado store it unchanged, and no value
     * is checked here.
     */
    private String state;               // Estado
    private int userId;                 // IdUtilizadorRecebe
    private int tableNumber;            // Mesa
    private String articleName;         // Nome_Artigo
    private String name;                // Nome
    private String profilePhoto;        // FotoPerfil
    private String updateDate;          // DataAtualizacao
    private int intolerance;            // Intolerancia
    private int ideology;               // Ideologia
    private String employeeName;        // NomeFuncionario
    private String employeePhoto;       // FotoPerfilFuncionario
    private String employeeUpdateDate;  // DataAtualizacaoFuncionario
    /**
     * Stored as a double, so a fractional measure keeps its decimals across the parcel through
     * writeDouble and readDouble.
     */
    private double unitValue;           // UnidadeMedida
    private int unitType;               // TipoUnidadeMedida
    private int frequency;              // Frequencia
    private String date;                // Data
    private String cardEmployeeName;    // NomeFuncionarioCartao
    private int cardEmployeeId;         // Id_FuncionarioCartao
    private String cardEmployeePhoto;   // FotoPerfilFuncionarioCartao / FotoFuncionarioCartao
    private String cardEmployeeUpdateDate; // DataAtualizacaoFuncionarioCartao
    private int eventId;                // Id_Evento

    public Order() {
    }

    // Id_Pedido
    public int getOrderId() {
        return orderId;
    }

    /**
     * A second name for getOrderId; both return Id_Pedido, not the sequential number from
     * getNumber.
     */
    public int getId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setIdPedido(int orderId) {
        this.orderId = orderId;
    }

    // Id_Pedido_Sequencial: the number shown for the order
    public int getNumber() {
        return sequentialOrderId;
    }

    /**
     * Both sequential setters write the field that getNumber reads.
     */
    public void setSequentialOrderId(int sequentialOrderId) {
        this.sequentialOrderId = sequentialOrderId;
    }

    public void setIdPedidoSequencial(int sequentialOrderId) {
        this.sequentialOrderId = sequentialOrderId;
    }

    // Id_Cartao
    public int getCardId() {
        return cardId;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public void setIdCartao(int cardId) {
        this.cardId = cardId;
    }

    // Id_Cliente
    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public void setIdCliente(int clientId) {
        this.clientId = clientId;
    }

    // Id_Artigo
    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }

    public void setIdArtigo(int articleId) {
        this.articleId = articleId;
    }

    // Quantidade
    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setQuantidade(int quantity) {
        this.quantity = quantity;
    }

    // Valor. InserirPeso answers the value of a weighed line, which TableDetailFragment stores
    // with setWeight.
    public double getValue() {
        return value;
    }

    public double getPrice() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public void setValor(double value) {
        this.value = value;
    }

    /**
     * Stores into value, so a weighed line keeps no separate weight: after setWeight(3.5),
     * getPrice returns 3.5.
     */
    public void setWeight(double value) {
        this.value = value;
    }

    // Bar (the table's id)
    public int getBarId() {
        return barId;
    }

    public void setBar(int barId) {
        this.barId = barId;
    }

    // Observacoes
    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Three setters write notes. A later call, for example setObservacoes after setNotes, replaces
     * the earlier text.
     */
    public void setObservations(String notes) {
        this.notes = notes;
    }

    public void setObservacoes(String notes) {
        this.notes = notes;
    }

    // Id_Funcionario
    public int getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(int employeeId) {
        this.employeeId = employeeId;
    }

    public void setIdFuncionario(int employeeId) {
        this.employeeId = employeeId;
    }

    // Estado
    public String getState() {
        return state;
    }

    /**
     * getStatus and getState return the same string.
     */
    public String getStatus() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setStatus(String state) {
        this.state = state;
    }

    public void setEstado(String state) {
        this.state = state;
    }

    // IdUtilizadorRecebe (the push service's Id_Utilizador / IdUtilizadorRecebe)
    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * All three user setters write userId, so either push key fills the same field.
     */
    public void setReceivingUserId(int userId) {
        this.userId = userId;
    }

    public void setIdUtilizadorRecebe(int userId) {
        this.userId = userId;
    }

    // Mesa (the table's number)
    public int getTableNumber() {
        return tableNumber;
    }

    public void setTable(int tableNumber) {
        this.tableNumber = tableNumber;
    }

    public void setMesa(int tableNumber) {
        this.tableNumber = tableNumber;
    }

    // Nome_Artigo
    public String getItemName() {
        return articleName;
    }

    /**
     * getItemName and getDescription both return the article name.
     */
    public String getDescription() {
        return articleName;
    }

    public void setArticleName(String articleName) {
        this.articleName = articleName;
    }

    public void setNomeArtigo(String articleName) {
        this.articleName = articleName;
    }

    // Nome (the user who ordered)
    public String getUserName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNome(String name) {
        this.name = name;
    }

    // FotoPerfil
    public String getPhotoUrl() {
        return profilePhoto;
    }

    public void setProfilePhoto(String profilePhoto) {
        this.profilePhoto = profilePhoto;
    }

    public void setFotoPerfil(String profilePhoto) {
        this.profilePhoto = profilePhoto;
    }

    // DataAtualizacao (of the profile photo)
    public String getPhotoDate() {
        // Pairs with getPhotoUrl: both concern the ordering user's profile photo, not the
        // employee's or the card employee's.
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public void setDataAtualizacao(String updateDate) {
        this.updateDate = updateDate;
    }

    // Intolerancia
    public void setIntolerance(int intolerance) {
        this.intolerance = intolerance;
    }

    public void setIntolerancia(int intolerance) {
        this.intolerance = intolerance;
    }

    // Ideologia
    public void setIdeology(int ideology) {
        this.ideology = ideology;
    }

    public void setIdeologia(int ideology) {
        this.ideology = ideology;
    }

    // NomeFuncionario
    public String getEmployeeName() {
        return employeeName;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public void setNomeFuncionario(String employeeName) {
        this.employeeName = employeeName;
    }

    // FotoPerfilFuncionario
    public void setEmployeeProfilePhoto(String employeePhoto) {
        // employeePhoto and employeeUpdateDate have setters only, but both still travel in the
        // parcel.
        this.employeePhoto = employeePhoto;
    }

    public void setFotoPerfilFuncionario(String employeePhoto) {
        this.employeePhoto = employeePhoto;
    }

    // DataAtualizacaoFuncionario
    public void setEmployeeUpdateDate(String employeeUpdateDate) {
        this.employeeUpdateDate = employeeUpdateDate;
    }

    public void setDataAtualizacaoFuncionario(String employeeUpdateDate) {
        this.employeeUpdateDate = employeeUpdateDate;
    }

    // UnidadeMedida
    public double getUnitValue() {
        return unitValue;
    }

    public void setMeasureUnit(double unitValue) {
        this.unitValue = unitValue;
    }

    public void setUnitOfMeasure(double unitValue) {
        this.unitValue = unitValue;
    }

    public void setUnidadeMedida(double unitValue) {
        this.unitValue = unitValue;
    }

    // TipoUnidadeMedida
    public int getUnitType() {
        return unitType;
    }

    public void setMeasureUnitType(int unitType) {
        this.unitType = unitType;
    }

    public void setUnitOfMeasureType(int unitType) {
        this.unitType = unitType;
    }

    public void setTipoUnidadeMedida(int unitType) {
        this.unitType = unitType;
    }

    // Frequencia
    public void setFrequencia(int frequency) {
        this.frequency = frequency;
    }

    // Data (when the order was placed)
    public String getDate() {
        // Returns Data as stored text; getPhotoDate is a different date.
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setData(String date) {
        this.date = date;
    }

    // NomeFuncionarioCartao
    public String getCardEmployeeName() {
        return cardEmployeeName;
    }

    public void setCardEmployeeName(String cardEmployeeName) {
        this.cardEmployeeName = cardEmployeeName;
    }

    public void setNomeFuncionarioCartao(String cardEmployeeName) {
        this.cardEmployeeName = cardEmployeeName;
    }

    // Id_FuncionarioCartao
    public int getCardEmployeeId() {
        // Separate from employeeId; each has its own setters and its own parcel slot.
        return cardEmployeeId;
    }

    public void setCardEmployeeId(int cardEmployeeId) {
        this.cardEmployeeId = cardEmployeeId;
    }

    public void setIdFuncionarioCartao(int cardEmployeeId) {
        this.cardEmployeeId = cardEmployeeId;
    }

    // FotoPerfilFuncionarioCartao
    public String getCardEmployeePhoto() {
        return cardEmployeePhoto;
    }

    public void setCardEmployeePhoto(String cardEmployeePhoto) {
        this.cardEmployeePhoto = cardEmployeePhoto;
    }

    public void setFotoPerfilFuncionarioCartao(String cardEmployeePhoto) {
        this.cardEmployeePhoto = cardEmployeePhoto;
    }

    // DataAtualizacaoFuncionarioCartao
    public String getCardEmployeeUpdateDate() {
        return cardEmployeeUpdateDate;
    }

    public void setCardEmployeeUpdateDate(String cardEmployeeUpdateDate) {
        this.cardEmployeeUpdateDate = cardEmployeeUpdateDate;
    }

    public void setDataAtualizacaoFuncionarioCartao(String cardEmployeeUpdateDate) {
        this.cardEmployeeUpdateDate = cardEmployeeUpdateDate;
    }

    // Id_Evento
    public void setEventId(int eventId) {
        // eventId has setters only here and is carried as the last int in the parcel.
        this.eventId = eventId;
    }

    /**
     * Reads 31 values in writeToParcel's order. value (seventh) and unitValue (twenty-third) are
     * the only doubles. Inserting a field anywhere shifts every later read, so a string could be
     * read where an int was written.
     */
    protected Order(Parcel in) {
        orderId = in.readInt();
        sequentialOrderId = in.readInt();
        cardId = in.readInt();
        clientId = in.readInt();
        articleId = in.readInt();
        quantity = in.readInt();
        value = in.readDouble();
        barId = in.readInt();
        notes = in.readString();
        employeeId = in.readInt();
        state = in.readString();
        userId = in.readInt();
        tableNumber = in.readInt();
        articleName = in.readString();
        name = in.readString();
        profilePhoto = in.readString();
        updateDate = in.readString();
        intolerance = in.readInt();
        ideology = in.readInt();
        employeeName = in.readString();
        employeePhoto = in.readString();
        employeeUpdateDate = in.readString();
        unitValue = in.readDouble();
        unitType = in.readInt();
        frequency = in.readInt();
        date = in.readString();
        cardEmployeeName = in.readString();
        cardEmployeeId = in.readInt();
        cardEmployeePhoto = in.readString();
        cardEmployeeUpdateDate = in.readString();
        eventId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any new field must be added here and in the parcel constructor at the same position;
        // null strings are written as null and read back as null.
        dest.writeInt(orderId);
        dest.writeInt(sequentialOrderId);
        dest.writeInt(cardId);
        dest.writeInt(clientId);
        dest.writeInt(articleId);
        dest.writeInt(quantity);
        dest.writeDouble(value);
        dest.writeInt(barId);
        dest.writeString(notes);
        dest.writeInt(employeeId);
        dest.writeString(state);
        dest.writeInt(userId);
        dest.writeInt(tableNumber);
        dest.writeString(articleName);
        dest.writeString(name);
        dest.writeString(profilePhoto);
        dest.writeString(updateDate);
        dest.writeInt(intolerance);
        dest.writeInt(ideology);
        dest.writeString(employeeName);
        dest.writeString(employeePhoto);
        dest.writeString(employeeUpdateDate);
        dest.writeDouble(unitValue);
        dest.writeInt(unitType);
        dest.writeInt(frequency);
        dest.writeString(date);
        dest.writeString(cardEmployeeName);
        dest.writeInt(cardEmployeeId);
        dest.writeString(cardEmployeePhoto);
        dest.writeString(cardEmployeeUpdateDate);
        dest.writeInt(eventId);
    }

    @Override
    public int describeContents() {
        // Zero: none of the fields is a file descriptor.
        return 0;
    }

    /**
     * Android uses this public static CREATOR to rebuild Order objects, and typed arrays of them,
     * from a parcel.
     */
    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };
}
