/*
 * Records which table is taken and since when. It crosses to FloorFragment as a parcel of one int
 * followed by one string, read back in that order.
 */
package app.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A table taken now ("ocupacao" in FloorPlanParser); carried to FloorFragment as "Ocupacoes".
 */
public class Occupation implements Parcelable {

    private int tableId;        // Id_Mesa, the table's id (compared with Bar ids)
    private String creationDate; // DataCriacao

    public Occupation() {
    }

    /**
     * Returns tableId under a bar name. This is the same number Order.getBarId returns for an
     * order at that table, so the two can be compared directly.
     */
    public int getBarId() {
        return tableId;
    }

    public void setTableId(int tableId) {
        this.tableId = tableId;
    }

    /**
     * Returns the DataCriacao text unparsed; this is null if it was never set or if null was
     * parcelled.
     */
    public String getDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Must read tableId before creationDate to match writeToParcel; swapping them would read
     * string data as an int.
     */
    protected Occupation(Parcel in) {
        tableId = in.readInt();
        creationDate = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(tableId);
        dest.writeString(creationDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Occupation> CREATOR = new Creator<Occupation>() {
        @Override
        public Occupation createFromParcel(Parcel in) {
            return new Occupation(in);
        }

        @Override
        public Occupation[] newArray(int size) {
            return new Occupation[size];
        }
    };
}
