/*
 * Holds one 360 photo record as plain fields filled through setters, and moves it between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor form a pair: they write and
 * read the same six values in the same order, ints first and then strings, so a field added to one
 * must be added to the other at the same position.
 */
package app.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A 360 photo of a floor ("foto360" in FloorPlanParser); carried as "Fotos360".
 */
public class Photo implements Parcelable {

    private int photoId;        // Id_Foto
    private int floorId;        // Id_Piso
    private String photo;       // Foto360
    private String updateDate;  // DataAtualizacao
    private String horizontal;  // Horizontal
    private String vertical;    // Vertical

    public Photo() {
    }

    public void setPhotoId(int photoId) {
        this.photoId = photoId;
    }

    public void setFloorId(int floorId) {
        this.floorId = floorId;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public void setHorizontal(String horizontal) {
        this.horizontal = horizontal;
    }

    public void setVertical(String vertical) {
        this.vertical = vertical;
    }

    /**
     * Reads in exactly the order writeToParcel writes, so a mismatch would shift every later value
     * into the wrong field.
     */
    protected Photo(Parcel in) {
        photoId = in.readInt();
        floorId = in.readInt();
        photo = in.readString();
        updateDate = in.readString();
        horizontal = in.readString();
        vertical = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(photoId);
        dest.writeInt(floorId);
        dest.writeString(photo);
        dest.writeString(updateDate);
        dest.writeString(horizontal);
        dest.writeString(vertical);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this factory through the static field named CREATOR when it rebuilds a Photo
     * from a Parcel.
     */
    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}
