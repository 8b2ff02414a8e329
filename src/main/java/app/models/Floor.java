/*
 * Stores one floor's id, name, plan file and 360-photo data, with duplicate setters so that
 * parsers writing English or Portuguese names fill the same fields. getUpdatedAt turns the plan's
 * update date string into a long through AppHelper each time it is called. getTitle and getName
 * read the same name.
 */
package app.models;

import pt.tous.tousfuncionarios.classes.utils.AppHelper;

/**
 * One floor ("piso") of the partner. Filled by FloorPlanParser (English setters) and FloorParser
 * (Portuguese setters). Each fact has one field; the callers' other names for it are accessors
 * over that same field.
 */
public class Floor {

    private int id;                 // Id_Piso
    private String name;            // Nome_Piso
    private String updateDate;      // DataAtualizacao (of the plan image)
    private String updateDate360;   // DataAtualizacao360
    private String floorPlan;       // Planta
    private String photo360;        // Foto360

    public Floor() {
    }

    // Id_Piso
    public int getId() {
        return id;
    }

    /**
     * setFloorId and setIdPiso both overwrite id, so whichever setter runs last decides it.
     */
    public void setFloorId(int id) {
        this.id = id;
    }

    public void setIdPiso(int id) {
        this.id = id;
    }

    // Nome_Piso
    public String getName() {
        return name;
    }

    public String getTitle() {
        return name;
    }

    public void setFloorName(String name) {
        this.name = name;
    }

    public void setNomePiso(String name) {
        this.name = name;
    }

    // DataAtualizacao, as the time FloorFragment keys the plan image's cache on.
    public long getUpdatedAt() {
        // Computed on every call rather than cached, so a later setUpdateDate changes the next
        // result.
        return AppHelper.getInstance().parseTimestamp(updateDate);
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    // DataAtualizacao360
    public void setUpdateDate360(String updateDate360) {
        this.updateDate360 = updateDate360;
    }

    // Planta
    public String getPlanName() {
        return floorPlan;
    }

    public void setFloorPlan(String floorPlan) {
        this.floorPlan = floorPlan;
    }

    // Foto360
    public void setPhoto360(String photo360) {
        this.photo360 = photo360;
    }
}
