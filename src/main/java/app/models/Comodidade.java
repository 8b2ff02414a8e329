/*
 * Amenity record whose id, name and icon are fixed at construction, while one selected flag can
 * change through two setter names and be read through two getter names.
 */
package app.models;

/**
 * One amenity. The known amenities are listed by AppHelper.getAmenities; ClienteXmlParser marks
 * the partner's ones selected and FeatureAdapter's checkbox toggles the same flag, which
 * GerirPerfilFragment reads back. Each fact has one field; the callers' other names for it are
 * accessors over that same field.
 */
public class Comodidade {

    private int id;             // Id_Comodidade
    private String name;
    private String icon;        // mapped to a drawable by AppHelper.getIconResource
    private boolean selected;

    /**
     * The selected flag starts false; only setChecked or setSelected turn it on.
     */
    public Comodidade(int id, String name, String icon) {
        this.id = id;
        this.name = name;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isChecked() {
        return selected;
    }

    public boolean isSelecionada() {
        return selected;
    }

    /**
     * setChecked and setSelected write the same flag, so a checkbox change is exactly what
     * isSelecionada later reads.
     */
    public void setChecked(boolean selected) {
        this.selected = selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
