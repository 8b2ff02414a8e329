/*
 * Mutable record of one user with profile data, counters and per-category discount flags, filled
 * by setters whose names often differ from the getters that read them. Unset ints read 0, booleans
 * false and strings null.
 */
package app.models;

/**
 * A user ("utilizador"): a contact found by UtilizadorParser for a reservation, or the user of a
 * table read by UserOrdersParser with the discount the user gets. Each fact has one field; the
 * callers' other names for it are accessors over that same field.
 */
public class Contact {

    private int userId;             // Id_Utilizador
    private String profilePhoto;    // FotoPerfil
    private String updateDate;      // DataAtualizacao (of the photo)
    private String name;            // Nome
    private String contact;         // Contato
    private int ideology;           // Ideologia
    private int intolerance;        // Intolerancia
    private int frequency;          // Frequencia
    private int cardCode;           // CodigoCartao
    /**
     * Held as a whole percent, so 15 means 15% and fractions cannot be stored.
     */
    private int promotion;          // Promocao (discount in %)
    private boolean aLaCart;        // ALaCart
    private boolean drink;          // Bebida
    private boolean dessert;        // Sobemesa
    private boolean coffee;         // Cafe
    private boolean menu;           // Menu
    private boolean wineList;       // no source in the data
    private String observations;    // Observacoes

    public Contact() {
    }

    // Id_Utilizador
    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    // FotoPerfil
    public String getProfilePhoto() {
        return profilePhoto;
    }

    /**
     * getProfilePhoto, getPhotoUrl and getAvatarUrl all return the same photo text.
     */
    public String getPhotoUrl() {
        return profilePhoto;
    }

    public String getAvatarUrl() {
        return profilePhoto;
    }

    public void setProfilePhoto(String profilePhoto) {
        this.profilePhoto = profilePhoto;
    }

    // DataAtualizacao
    public String getPhotoUpdateDate() {
        // Three names for the photo's update date, returned as stored.
        return updateDate;
    }

    public String getPhotoDate() {
        return updateDate;
    }

    public String getAvatarModified() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    // Nome
    public String getName() {
        return name;
    }

    /**
     * getName and getUserName read the same name.
     */
    public String getUserName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // Contato
    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        // Contact text is stored as given, with no format check.
        this.contact = contact;
    }

    // Ideologia
    public int getIdeology() {
        return ideology;
    }

    /**
     * getDiet returns the Ideologia code itself, with no mapping.
     */
    public int getDiet() {
        return ideology;
    }

    public void setIdeology(int ideology) {
        this.ideology = ideology;
    }

    // Intolerancia
    public int getIntolerance() {
        return intolerance;
    }

    public void setIntolerance(int intolerance) {
        this.intolerance = intolerance;
    }

    // Frequencia
    public int getBadge() {
        // The badge is the Frequencia value exactly as setFrequency stored it.
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    // CodigoCartao
    public int getTableCode() {
        // getTableCode returns the CodigoCartao value set by setCardCode.
        return cardCode;
    }

    public void setCardCode(int cardCode) {
        this.cardCode = cardCode;
    }

    // Promocao
    public int getDiscount() {
        // getDiscount gives only the Promocao percent; which items it covers is recorded by the
        // flags below.
        return promotion;
    }

    public void setPromotion(int promotion) {
        this.promotion = promotion;
    }

    // ALaCart
    public boolean isDiscountAlaCarte() {
        // Each discount flag reads one boolean filled by its matching setter: ALaCart, Bebida,
        // Sobemesa, Cafe and Menu.
        return aLaCart;
    }

    public void setALaCart(boolean aLaCart) {
        this.aLaCart = aLaCart;
    }

    // Bebida
    public boolean isDiscountOtherDrinks() {
        return drink;
    }

    public void setDrink(boolean drink) {
        this.drink = drink;
    }

    // Sobemesa
    public boolean isDiscountDessert() {
        return dessert;
    }

    public void setDessert(boolean dessert) {
        this.dessert = dessert;
    }

    // Cafe
    public boolean isDiscountCoffee() {
        return coffee;
    }

    public void setCoffee(boolean coffee) {
        this.coffee = coffee;
    }

    // Menu
    public boolean isDiscountMenu() {
        return menu;
    }

    public void setMenu(boolean menu) {
        this.menu = menu;
    }

    public boolean isDiscountWineList() {
        return wineList;
    }

    // Observacoes
    public String getNotes() {
        // getNotes returns the Observacoes text set through setObservations.
        return observations;
    }

    public void setObservations(String observations) {
        this.observations = observations;
    }
}
