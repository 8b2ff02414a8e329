/*
 * Mutable record of one table as listed, filled by setters under several names that write the same
 * fields. The table number is an int here, unlike the text form in Bar, and setName converts one
 * to the other.
 */
package app.models;

/**
 * One table ("bar") as BarListParser reads it, and as the screens copy it from a floor-plan Bar
 * for the table choice popups. Each fact has one field; the callers' other names for it are
 * accessors over that same field.
 */
public class BarListItem {

    private int id;                 // Id_Bar
    private int floorId;            // Id_Piso
    private int number;             // Bar (the table number)
    private boolean active;         // Activo
    private String photo;           // FotoBar
    private int maximum;            // Maximo
    private String floorName;       // Nome_Piso
    private String code;            // copied from Bar
    private String description;     // copied from Bar
    private String zone;            // copied from Bar

    public BarListItem() {
    }

    // Id_Bar
    public int getId() {
        return id;
    }

    public int getBarId() {
        return id;
    }

    /**
     * setId and setBarId both write the one id; the later call wins.
     */
    public void setId(int id) {
        this.id = id;
    }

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
    public int getNumber() {
        return number;
    }

    public int getTableNumber() {
        return number;
    }

    /**
     * Three int setters and setName all write the table number; there is no range check, so 0 or a
     * negative is stored as given.
     */
    public void setNumber(int number) {
        this.number = number;
    }

    public void setBar(int number) {
        this.number = number;
    }

    public void setTableNumber(int number) {
        this.number = number;
    }

    // A floor-plan Bar names its table by the number as text.
    public void setName(String name) {
        // Integer.parseInt accepts only a plain, optionally signed decimal: "12" gives 12, while
        // null or " 12" throw NumberFormatException, which this method doesn't catch.
        this.number = Integer.parseInt(name);
    }

    // Activo
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    // FotoBar
    public String getPhotoUrl() {
        return photo;
    }

    /**
     * setPhoto and setImage store the same photo text that getPhotoUrl returns.
     */
    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setImage(String photo) {
        this.photo = photo;
    }

    // Maximo
    public int getMaximum() {
        // Four getters return this one capacity value; setMaximum and setCapacity both write it.
        return maximum;
    }

    public int getCapacity() {
        return maximum;
    }

    public int getMaxPeople() {
        return maximum;
    }

    public int getMaxGuests() {
        return maximum;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    public void setCapacity(int maximum) {
        this.maximum = maximum;
    }

    // Nome_Piso
    public String getFloorName() {
        return floorName;
    }

    public void setFloorName(String floorName) {
        this.floorName = floorName;
    }

    /**
     * Code, description and zone are stored exactly as copied from a Bar, with no conversion.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }
}
