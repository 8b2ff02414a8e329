/*
 * Holds one reservation with one field per fact and several setters and getters per field, so that
 * two parsers using different key names can fill the same object. It moves between components as a
 * Parcelable. Every alias reads or writes the same field, so when two setters for one fact are
 * both called, the later call wins. writeToParcel and the Parcel constructor must stay in step:
 * they handle seventeen values in one fixed order.
 */
package app.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A table reservation ("reserva"). FloorPlanParser fills it with English setters, ReservationParser
 * with Portuguese ones; the lists are carried in Bundles as "Reservas". Each fact has one field;
 * the callers' other names for it are accessors over that same field.
 */
public class Reservation implements Parcelable {

    /**
     * Set by setReservationId or setIdReserva and read by getId; it is 0 until set.
     */
    private int id;                 // Id_Reserva
    private String registrationDate; // Data_Registo
    private int employeeId;         // Id_Funcionario
    /**
     * tableId and tableNumber are different values: the id is what reservations are matched on,
     * and the number is what is shown. Swapping them links a reservation to the wrong table.
     */
    private int tableId;            // Id_Mesa, the table's id (Id_Bar elsewhere)
    private String reservationTime; // Hora_Reserva, yyyy-MM-dd'T'HH:mm:ssZ
    private int userId;             // Id_Utilizador
    private String name;            // Nome / Nome_Utilizador
    private String notes;           // Observacoes
    private int origin;             // Origem_Reserva
    private int pax;                // Pax
    private int attended;           // Atendido: 0 pending, 1 came, negative did not
    private int ideology;           // Ideologia
    private int intolerance;        // Intolerancia
    private int tableNumber;        // Bar, the table's number
    private String photo;           // FotoPerfil
    private String updateDate;      // DataAtualizacao (of the photo)
    private String contact;         // Contato

    public Reservation() {
    }

    // Id_Reserva
    public int getId() {
        return id;
    }

    public void setReservationId(int id) {
        this.id = id;
    }

    public void setIdReserva(int id) {
        this.id = id;
    }

    // Data_Registo
    public void setRegistrationDate(String registrationDate) {
        this.registrationDate = registrationDate;
    }

    public void setDataRegisto(String registrationDate) {
        this.registrationDate = registrationDate;
    }

    // Id_Funcionario
    public void setEmployeeId(int employeeId) {
        this.employeeId = employeeId;
    }

    public void setIdFuncionario(int employeeId) {
        this.employeeId = employeeId;
    }

    // Id_Mesa: matched against table ids (BarListItem.getId in MesasAdapter, Bar.getId in FloorFragment)
    public int getTableId() {
        return tableId;
    }

    /**
     * Returns the same value as getTableId, under the name used by callers that work with Bar ids.
     */
    public int getBarId() {
        return tableId;
    }

    public void setTableId(int tableId) {
        this.tableId = tableId;
    }

    public void setIdMesa(int tableId) {
        this.tableId = tableId;
    }

    // Hora_Reserva
    public String getDate() {
        // Both getDate and getDateTime return the raw Hora_Reserva string; nothing here parses it,
        // so callers that need a date must parse the yyyy-MM-dd'T'HH:mm:ssZ text themselves.
        return reservationTime;
    }

    public String getDateTime() {
        return reservationTime;
    }

    public void setReservationTime(String reservationTime) {
        this.reservationTime = reservationTime;
    }

    public void setHoraReserva(String reservationTime) {
        this.reservationTime = reservationTime;
    }

    // Id_Utilizador
    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setIdUtilizador(int userId) {
        this.userId = userId;
    }

    // Nome / Nome_Utilizador
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNome(String name) {
        this.name = name;
    }

    // Observacoes
    public String getNotes() {
        return notes;
    }

    public String getObservations() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setObservacoes(String notes) {
        this.notes = notes;
    }

    // Origem_Reserva
    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public void setOrigemReserva(int origin) {
        this.origin = origin;
    }

    // Pax
    public int getPax() {
        return pax;
    }

    /**
     * getPax, getGuests and getPeopleCount all return pax, and setPax is the one setter both
     * parsers use.
     */
    public int getGuests() {
        return pax;
    }

    public int getPeopleCount() {
        return pax;
    }

    public void setPax(int pax) {
        this.pax = pax;
    }

    // Atendido
    public int getState() {
        // Returns the raw Atendido code, so callers compare it with 0 for pending, 1 for came, and
        // any negative value for did not come.
        return attended;
    }

    public void setAttended(int attended) {
        this.attended = attended;
    }

    public void setAtendido(int attended) {
        this.attended = attended;
    }

    // Ideologia
    public int getIdeology() {
        return ideology;
    }

    public void setIdeology(int ideology) {
        this.ideology = ideology;
    }

    public void setIdeologia(int ideology) {
        this.ideology = ideology;
    }

    // Intolerancia
    public int getIntolerance() {
        return intolerance;
    }

    public void setIntolerance(int intolerance) {
        this.intolerance = intolerance;
    }

    public void setIntolerancia(int intolerance) {
        this.intolerance = intolerance;
    }

    // Bar: the number the lists show for the table
    public int getTableNumber() {
        return tableNumber;
    }

    /**
     * This is the only setter for tableNumber; it takes the Bar key's value, not the table id.
     */
    public void setBar(int tableNumber) {
        this.tableNumber = tableNumber;
    }

    // FotoPerfil
    public String getPhotoUrl() {
        // getPhotoUrl and getUserImage return the same FotoPerfil string, and getPhotoDate and
        // getImageDate below both return its DataAtualizacao.
        return photo;
    }

    public String getUserImage() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setFotoPerfil(String photo) {
        this.photo = photo;
    }

    // DataAtualizacao
    public String getPhotoDate() {
        return updateDate;
    }

    public String getImageDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public void setDataAtualizacao(String updateDate) {
        this.updateDate = updateDate;
    }

    // Contato
    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setContato(String contact) {
        this.contact = contact;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A reordering would shift every
     * later value into the wrong field.
     */
    protected Reservation(Parcel in) {
        id = in.readInt();
        registrationDate = in.readString();
        employeeId = in.readInt();
        tableId = in.readInt();
        reservationTime = in.readString();
        userId = in.readInt();
        name = in.readString();
        notes = in.readString();
        origin = in.readInt();
        pax = in.readInt();
        attended = in.readInt();
        ideology = in.readInt();
        intolerance = in.readInt();
        tableNumber = in.readInt();
        photo = in.readString();
        updateDate = in.readString();
        contact = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(registrationDate);
        dest.writeInt(employeeId);
        dest.writeInt(tableId);
        dest.writeString(reservationTime);
        dest.writeInt(userId);
        dest.writeString(name);
        dest.writeString(notes);
        dest.writeInt(origin);
        dest.writeInt(pax);
        dest.writeInt(attended);
        dest.writeInt(ideology);
        dest.writeInt(intolerance);
        dest.writeInt(tableNumber);
        dest.writeString(photo);
        dest.writeString(updateDate);
        dest.writeString(contact);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android rebuilds Reservation objects, and arrays of them for lists, through this static
     * CREATOR field.
     */
    public static final Creator<Reservation> CREATOR = new Creator<Reservation>() {
        @Override
        public Reservation createFromParcel(Parcel in) {
            return new Reservation(in);
        }

        @Override
        public Reservation[] newArray(int size) {
            return new Reservation[size];
        }
    };
}
