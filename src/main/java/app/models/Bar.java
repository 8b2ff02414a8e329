/*
 * Mutable, parcelable record of one floor-plan table, so a Bar or a list of them can travel inside
 * a Bundle. Setters fill it from parsed data, getters under several names read the same fields,
 * and the Parcel constructor and writeToParcel copy all thirteen fields in one fixed order.
 */
package app.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One table ("bar") of a floor plan, as FloorPlanParser reads it. Carried in Bundles as "Bares"
 * and "Bar". Each fact has one field; the callers' other names for it are accessors over that
 * same field.
 */
public class Bar implements Parcelable {

    private int id;                 // Id_Bar
    private int floorId;            // Id_Piso
    /**
     * Kept as text, so getNumber returns a String; BarListItem.setName turns it into an int.
     */
    private String name;            // Bar (the table number, as text)
    private String photo;           // FotoBar
    private String updateDate;      // DataAtualizacao
    private int maximum;            // Maximo
    /**
     * Both positions stay strings; nothing in this class parses them into numbers.
     */
    private String horizontal;      // Horizontal
    private String vertical;        // Vertical
    private String payOnArrival;    // PagoActo
    private String vip;             // VIP
    private String code;            // no source in the data
    private String description;     // no source in the data
    private String zone;            // no source in the data

    public Bar() {
    }

    // Id_Bar
    public int getId() {
        return id;
    }

    public int getBarId() {
        return id;
    }

    /**
     * The only id setter; getId and getBarId both read what it stores.
     */
    public void setBarId(int id) {
        this.id = id;
    }

    // Id_Piso
    public int getFloorId() {
        return floorId;
    }

    public void setFloorId(int floorId) {
        this.floorId = floorId;
    }

    // Bar
    public String getName() {
        return name;
    }

    public String getNumber() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // FotoBar
    public String getImageUrl() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    // DataAtualizacao
    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    // Maximo
    public int getMaxPeople() {
        // getMaxPeople, getMaxPax and getCapacity are three names for the one Maximo value.
        return maximum;
    }

    public int getMaxPax() {
        return maximum;
    }

    public int getCapacity() {
        return maximum;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    // Horizontal
    public String getPositionX() {
        return horizontal;
    }

    public void setHorizontal(String horizontal) {
        this.horizontal = horizontal;
    }

    // Vertical
    public String getPositionY() {
        return vertical;
    }

    public void setVertical(String vertical) {
        this.vertical = vertical;
    }

    // PagoActo
    public void setPayOnArrival(String payOnArrival) {
        this.payOnArrival = payOnArrival;
    }

    // VIP
    public void setVip(String vip) {
        this.vip = vip;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getZone() {
        return zone;
    }

    /**
     * Must read in exactly the order writeToParcel writes: ints and strings alternate, so swapping
     * any two reads misassigns every later field.
     */
    protected Bar(Parcel in) {
        id = in.readInt();
        floorId = in.readInt();
        name = in.readString();
        photo = in.readString();
        updateDate = in.readString();
        maximum = in.readInt();
        horizontal = in.readString();
        vertical = in.readString();
        payOnArrival = in.readString();
        vip = in.readString();
        code = in.readString();
        description = in.readString();
        zone = in.readString();
    }

    /**
     * Writes all thirteen fields, including code, description and zone, which no setter here
     * fills; writeString accepts null and readString gives it back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(floorId);
        dest.writeString(name);
        dest.writeString(photo);
        dest.writeString(updateDate);
        dest.writeInt(maximum);
        dest.writeString(horizontal);
        dest.writeString(vertical);
        dest.writeString(payOnArrival);
        dest.writeString(vip);
        dest.writeString(code);
        dest.writeString(description);
        dest.writeString(zone);
    }

    /**
     * 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR; Bundle and Parcel use it to rebuild a Bar and to
     * size arrays of them.
     */
    public static final Creator<Bar> CREATOR = new Creator<Bar>() {
        @Override
        public Bar createFromParcel(Parcel in) {
            return new Bar(in);
        }

        @Override
        public Bar[] newArray(int size) {
            return new Bar[size];
        }
    };
}
