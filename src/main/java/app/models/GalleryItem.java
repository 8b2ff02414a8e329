/*
 * Represents one projection image that can come from a parser, a fragment or a push. Each field
 * therefore has setters under every caller's name, and the last call wins. Equality and hash code
 * rest on id alone, which lets a list find an item rebuilt from an Intent parcel. The parcel
 * constructor and writeToParcel must keep one order: two ints, two strings, a byte, three strings,
 * a byte.
 */
package app.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One projection image. Filled by ProjectionParser (Portuguese setters), GalleryFragment and the
 * push service (English setters); carried in Intents as "Projecao"/"Projecoes".
 */
public class GalleryItem implements Parcelable {

    private int id;                 // Id_Projecao / Id_Projecao_Cliente
    /**
     * setType, setTipo and setStatus all write this field, and none of them checks that the value
     * is 1 or 2.
     */
    private int type;               // 1 = the partner's own (Id_Projecao_Cliente), 2 = a user's
    private String name;            // Nome
    private String imageUrl;        // Ficheiro / Imagem
    private boolean synced;         // Sincronizado
    /**
     * setDate and setData both store the string exactly as given; this class never substitutes a
     * placeholder itself.
     */
    private String date;            // DataAtualizacao, or the text "Data" when unknown
    private String profilePhoto;    // FotoPerfil
    private String profileDate;     // DataAtualizacaoFotoPerfil
    /**
     * selected also travels through the parcel, so a selection survives being sent in an Intent.
     */
    private boolean selected;

    public GalleryItem() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIdProjecao(int id) {
        this.id = id;
    }

    public void setProjectionId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTipo(int type) {
        this.type = type;
    }

    public void setStatus(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNome(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setFicheiro(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setProjection(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setSincronizado(boolean synced) {
        this.synced = synced;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setData(String date) {
        this.date = date;
    }

    public String getProfileImageUrl() {
        return profilePhoto;
    }

    public void setProfilePhoto(String profilePhoto) {
        this.profilePhoto = profilePhoto;
    }

    public void setFotoPerfil(String profilePhoto) {
        this.profilePhoto = profilePhoto;
    }

    // The push's DataAtualizacao comes with FotoPerfil and Nome: the profile photo's date.
    public String getProfileDate() {
        return profileDate;
    }

    public void setUpdateDate(String profileDate) {
        this.profileDate = profileDate;
    }

    public void setDataAtualizacaoFotoPerfil(String profileDate) {
        this.profileDate = profileDate;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    // GalleryFragment asks projections.contains(...) for an item that came through an Intent.
    @Override
    public boolean equals(Object o) {
        // Compares only id. A selected item with id 7 equals an unselected item with id 7, and a
        // type 1 item equals a type 2 item with the same id.
        return o instanceof GalleryItem && ((GalleryItem) o).id == id;
    }

    @Override
    public int hashCode() {
        // Returning id keeps hashCode consistent with equals: equal items share an id and
        // therefore a hash.
        return id;
    }

    protected GalleryItem(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        name = in.readString();
        imageUrl = in.readString();
        // Booleans travel as one byte, 1 for true and 0 for false; any nonzero byte reads back as
        // true.
        synced = in.readByte() != 0;
        date = in.readString();
        profilePhoto = in.readString();
        profileDate = in.readString();
        selected = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(imageUrl);
        dest.writeByte((byte) (synced ? 1 : 0));
        dest.writeString(date);
        dest.writeString(profilePhoto);
        dest.writeString(profileDate);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * CREATOR is the static field Android looks for to rebuild items, including typed arrays of
     * them for a list of projections.
     */
    public static final Creator<GalleryItem> CREATOR = new Creator<GalleryItem>() {
        @Override
        public GalleryItem createFromParcel(Parcel in) {
            return new GalleryItem(in);
        }

        @Override
        public GalleryItem[] newArray(int size) {
            return new GalleryItem[size];
        }
    };
}
