/*
 * Mutable record of one catalog article, filled either all at once by the constructors or field by
 * field through setters. Several accessors with English and Portuguese names read the same field,
 * so a value set once is visible under every alias. Fields a constructor doesn't take stay at
 * their defaults: 0, false or null.
 */
package app.models;

/**
 * One article ("artigo"). Built by ArticleListParser (setters) and from catalog cursors
 * (constructors: Id_Artigo, Alcohol, Imagem, Nome_Artigo, Descricao, Site, Patrocinado, brand
 * Nome, Id_Marca[, ValorUnitario, UnidadeMedida, TipoUnidadeMedida]). Each fact has one field;
 * the callers' other names for it are accessors over that same field.
 */
public class Article {

    private int relationId;         // Id_Relacao
    private int id;                 // Id_Artigo
    private boolean alcohol;        // Alcohol
    private String image;           // Imagem (URL, or "Imagem" when there is none)
    private String name;            // Nome_Artigo
    private String description;     // Descricao
    private String site;            // Site
    private boolean sponsored;      // Patrocinado
    private String brandName;       // marca Nome
    private int brandId;            // Id_Marca
    private double price;           // ValorUnitario
    private double quantity;        // UnidadeMedida
    private int unitType;           // TipoUnidadeMedida
    private String reference;       // Referencia
    private boolean active;         // Ativo
    private String updateDate;      // DataAtualizacaoArtigo
    private String icon;            // no source in the data; read by ArtigoAdapter

    public Article() {
    }

    /**
     * Sets the nine catalog columns only; price, quantity and unit type stay 0, and relation id,
     * reference, active, update date and icon keep their defaults.
     */
    public Article(int id, boolean alcohol, String image, String name, String description, String site,
                   boolean sponsored, String brandName, int brandId) {
        this.id = id;
        this.alcohol = alcohol;
        this.image = image;
        this.name = name;
        this.description = description;
        this.site = site;
        this.sponsored = sponsored;
        this.brandName = brandName;
        this.brandId = brandId;
    }

    /**
     * Delegates the shared nine values to the shorter constructor, then adds the pricing columns;
     * for example price 2.5, quantity 0.33 and unit type 1 land in the three fields unchanged.
     */
    public Article(int id, boolean alcohol, String image, String name, String description, String site,
                   boolean sponsored, String brandName, int brandId, double price, double quantity, int unitType) {
        this(id, alcohol, image, name, description, site, sponsored, brandName, brandId);
        this.price = price;
        this.quantity = quantity;
        this.unitType = unitType;
    }

    // Id_Relacao
    public int getIdRelacao() {
        // Only setRelationId assigns this; neither constructor does, so a catalog-built article
        // reports 0.
        return relationId;
    }

    public void setRelationId(int relationId) {
        this.relationId = relationId;
    }

    // Id_Artigo
    public int getId() {
        return id;
    }

    /**
     * Same value as getId; setArticleId is the only setter for it.
     */
    public int getIdArtigo() {
        return id;
    }

    public void setArticleId(int id) {
        this.id = id;
    }

    // Alcohol
    public boolean isAlcohol() {
        return alcohol;
    }

    public boolean isAlcool() {
        return alcohol;
    }

    public void setAlcohol(boolean alcohol) {
        this.alcohol = alcohol;
    }

    // Imagem
    public String getImage() {
        return image;
    }

    /**
     * All three image getters return the raw stored text; nothing here separates a URL from the
     * placeholder word.
     */
    public String getImageUrl() {
        return image;
    }

    public String getImagem() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    // Nome_Artigo
    public String getName() {
        return name;
    }

    /**
     * The display name is the stored name itself, with no formatting and no fallback when it is
     * null.
     */
    public String getDisplayName() {
        return name;
    }

    public String getNomeArtigo() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // Descricao
    public String getDescription() {
        // Description and site have no setter; only the constructors assign them, so an article
        // filled through setters keeps both null.
        return description;
    }

    public String getDescricao() {
        return description;
    }

    // Site
    public String getSite() {
        return site;
    }

    // Patrocinado
    public void setSponsored(boolean sponsored) {
        this.sponsored = sponsored;
    }

    // brand Nome
    public String getBrandName() {
        return brandName;
    }

    // Id_Marca
    public int getBrandId() {
        return brandId;
    }

    public void setBrandId(int brandId) {
        this.brandId = brandId;
    }

    // ValorUnitario
    public double getPrice() {
        // Reads 0 both when the price really is 0 and when the nine-value constructor built the
        // article, since that one never assigns price.
        return price;
    }

    /**
     * The setter names differ from the fields: setUnitPrice writes price, and setUnitMeasure below
     * writes quantity.
     */
    public void setUnitPrice(double price) {
        this.price = price;
    }

    // UnidadeMedida
    public double getQuantity() {
        return quantity;
    }

    public void setUnitMeasure(double quantity) {
        this.quantity = quantity;
    }

    // TipoUnidadeMedida
    public int getUnitType() {
        return unitType;
    }

    public void setUnitType(int unitType) {
        this.unitType = unitType;
    }

    // Referencia
    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    // Ativo
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * setActive and setAtivo are interchangeable; whichever runs last decides the flag.
     */
    public void setAtivo(boolean active) {
        this.active = active;
    }

    // DataAtualizacaoArtigo
    public String getImageVersion() {
        // The image version is the stored update-date text, returned unchanged; only setUpdateDate
        // changes it.
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public String getIcon() {
        return icon;
    }
}
