/*
 * Mutable profile record with a setter and a getter for nearly every field, though several getter
 * names differ from their setters: getDataLogotipo, getFotoFundo, getDataFotoFundo, getTwitter,
 * getYoutube and getContatoApoio read dataAtualizacaoLogo, imagemFundo, dataAtualizacao, twiter,
 * youTube and apoioCliente. Numeric fields start at 0 and text fields at null until set.
 * ClienteInfo carries one of these beside the partner's lists.
 */
package app.models;

/**
 * The partner's profile ("cliente") as ClienteXmlParser reads it for GerirPerfilFragment. Each
 * fact has one field; the callers' other names for it are accessors over that same field.
 */
public class Cliente {

    private int tipoCliente;            // Tipo_Cliente
    private String logotipo;            // Logotipo
    private String dataAtualizacaoLogo; // DataAtualizacaoLogo
    private String imagemFundo;         // ImagemFundo
    private String dataAtualizacao;     // DataAtualizacao (version of the background image)
    private String nome;                // Nome
    private String descricao;           // Descricao
    private String distrito;            // Distrito
    private String concelho;            // Concelho
    private String contato;             // Contato
    /**
     * Coordinates stay strings; nothing here converts them, so a value like "38.72" comes back
     * exactly as set.
     */
    private String latitude;            // Latitude
    private String longitude;           // Longitude
    private String email;               // Email
    private String morada;              // Morada
    private String site;                // Site
    private String facebook;            // Facebook
    private String twiter;              // Twiter
    private String insta;               // Insta
    private String youTube;             // YouTube
    private String googlePlus;          // GooglePlus
    private String apoioCliente;        // ApoioCliente
    private int lotacaoNormal;          // LotacaoNormal
    private int lotacaoVip;             // LotacaoVip
    /**
     * An int, so an average must already be whole when it reaches setValorMedio.
     */
    private int valorMedio;             // ValorMedio

    public Cliente() {
    }

    public int getTipoCliente() {
        return tipoCliente;
    }

    public void setTipoCliente(int tipoCliente) {
        this.tipoCliente = tipoCliente;
    }

    /**
     * The logo reference is plain text, returned unchanged.
     */
    public String getLogotipo() {
        return logotipo;
    }

    public void setLogotipo(String logotipo) {
        this.logotipo = logotipo;
    }

    /**
     * Returns the logo's update date, not the logo itself.
     */
    public String getDataLogotipo() {
        return dataAtualizacaoLogo;
    }

    public void setDataAtualizacaoLogo(String dataAtualizacaoLogo) {
        this.dataAtualizacaoLogo = dataAtualizacaoLogo;
    }

    /**
     * getFotoFundo returns the background image set through setImagemFundo.
     */
    public String getFotoFundo() {
        return imagemFundo;
    }

    public void setImagemFundo(String imagemFundo) {
        this.imagemFundo = imagemFundo;
    }

    /**
     * Returns dataAtualizacao, the update date of the background image, set through
     * setDataAtualizacao.
     */
    public String getDataFotoFundo() {
        return dataAtualizacao;
    }

    public void setDataAtualizacao(String dataAtualizacao) {
        this.dataAtualizacao = dataAtualizacao;
    }

    /**
     * Name and description are plain text returned as set, with no trimming or length limit.
     */
    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getDistrito() {
        return distrito;
    }

    public void setDistrito(String distrito) {
        this.distrito = distrito;
    }

    public String getConcelho() {
        return concelho;
    }

    public void setConcelho(String concelho) {
        this.concelho = concelho;
    }

    public String getContato() {
        return contato;
    }

    public void setContato(String contato) {
        this.contato = contato;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * Email and the social links are free text; no format check happens in this class.
     */
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMorada() {
        return morada;
    }

    public void setMorada(String morada) {
        this.morada = morada;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    /**
     * getTwitter reads the field spelled twiter, which setTwiter fills.
     */
    public String getTwitter() {
        return twiter;
    }

    public void setTwiter(String twiter) {
        this.twiter = twiter;
    }

    public String getInsta() {
        return insta;
    }

    public void setInsta(String insta) {
        this.insta = insta;
    }

    /**
     * getYoutube reads youTube; the casing differs between the getter and setter names.
     */
    public String getYoutube() {
        return youTube;
    }

    public void setYouTube(String youTube) {
        this.youTube = youTube;
    }

    public void setGooglePlus(String googlePlus) {
        this.googlePlus = googlePlus;
    }

    /**
     * getContatoApoio returns apoioCliente, set through setApoioCliente.
     */
    public String getContatoApoio() {
        return apoioCliente;
    }

    public void setApoioCliente(String apoioCliente) {
        this.apoioCliente = apoioCliente;
    }

    /**
     * Normal and VIP capacities are separate counts; nothing here adds them or checks one against
     * the other.
     */
    public int getLotacaoNormal() {
        return lotacaoNormal;
    }

    public void setLotacaoNormal(int lotacaoNormal) {
        this.lotacaoNormal = lotacaoNormal;
    }

    public int getLotacaoVip() {
        return lotacaoVip;
    }

    public void setLotacaoVip(int lotacaoVip) {
        this.lotacaoVip = lotacaoVip;
    }

    public int getValorMedio() {
        return valorMedio;
    }

    public void setValorMedio(int valorMedio) {
        this.valorMedio = valorMedio;
    }
}
