/*
 * Holds one event's ten values in single fields. Several getters read the same field, so callers
 * using English or Portuguese names see identical data. The parcel constructor and writeToParcel
 * move the fields in one fixed order, two ints and then eight strings. CREATOR relies on that
 * order when an Evento is rebuilt from a Bundle, so any added field must be written and read at
 * the same position in both.
 */
package app.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One event ("evento") of the partner, as EventParser reads it. EventoAdapter hands it to
 * AdicionarEventoFragment in a Bundle as "Evento". Each fact has one field; the callers' other
 * names for it are accessors over that same field.
 */
public class Evento implements Parcelable {

    /**
     * Both getId and getIdEvento read this field, so they never disagree; it stays 0 until
     * setEventId is called.
     */
    private int id;             // Id_Evento
    /**
     * Written only through setClientId and carried across the parcel as the second int.
     */
    private int clientId;       // Id_Cliente
    private String dressCode;   // DressCode
    private String message;     // Mensagem
    private String title;       // Titulo
    private String eventDate;   // Data_Evento
    private String name;        // Nome (of the partner)
    private String logo;        // Logotipo (of the partner)
    private String endDate;     // Data_Fim
    private String image;       // Imagem

    public Evento() {
    }

    // Id_Evento
    public int getId() {
        return id;
    }

    public int getIdEvento() {
        return id;
    }

    public void setEventId(int id) {
        this.id = id;
    }

    // Id_Cliente
    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    // DressCode
    public String getDressCode() {
        return dressCode;
    }

    public void setDressCode(String dressCode) {
        this.dressCode = dressCode;
    }

    // Mensagem
    public String getMessage() {
        return message;
    }

    public String getMensagem() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    // Titulo
    public String getTitle() {
        return title;
    }

    public String getTitulo() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    // Data_Evento
    public String getDate() {
        return eventDate;
    }

    public String getDataEvento() {
        return eventDate;
    }

    public void setEventDate(String eventDate) {
        this.eventDate = eventDate;
    }

    // Nome
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // Logotipo
    public String getProfilePhoto() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    // Data_Fim
    public String getDataFim() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    // Imagem
    public String getImage() {
        return image;
    }

    public String getImagem() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Reads in exactly the order writeToParcel writes. For example, swapping the title and message
     * reads here would make getTitle return the message after the Bundle hand-off, and no error is
     * raised because both are strings.
     */
    protected Evento(Parcel in) {
        id = in.readInt();
        clientId = in.readInt();
        dressCode = in.readString();
        message = in.readString();
        title = in.readString();
        eventDate = in.readString();
        name = in.readString();
        logo = in.readString();
        endDate = in.readString();
        image = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields that were never set are null; Parcel.writeString accepts null and readString
        // gives null back, so unset fields survive the round trip unchanged.
        dest.writeInt(id);
        dest.writeInt(clientId);
        dest.writeString(dressCode);
        dest.writeString(message);
        dest.writeString(title);
        dest.writeString(eventDate);
        dest.writeString(name);
        dest.writeString(logo);
        dest.writeString(endDate);
        dest.writeString(image);
    }

    @Override
    public int describeContents() {
        // Zero marks that the parcel holds no file descriptors; every field is a plain int or
        // string.
        return 0;
    }

    /**
     * Android looks up this public static CREATOR field to unparcel an Evento; newArray lets it
     * allocate typed arrays for lists of events.
     */
    public static final Creator<Evento> CREATOR = new Creator<Evento>() {
        @Override
        public Evento createFromParcel(Parcel in) {
            return new Evento(in);
        }

        @Override
        public Evento[] newArray(int size) {
            return new Evento[size];
        }
    };
}
