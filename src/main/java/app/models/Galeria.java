/*
 * Holds one gallery image's id, image reference and update date, filled through Portuguese setters
 * and read through getUrl and getData.
 */
package app.models;

/**
 * One image of the partner's gallery ("galeria"), as ClienteXmlParser reads it. Each fact has one
 * field; the callers' other names for it are accessors over that same field.
 */
public class Galeria {

    private int idGaleriaCliente;   // Id_Galeria_Cliente
    private String imagem;          // Imagem
    private String dataAtualizacao; // DataAtualizacao

    public Galeria() {
    }

    public void setIdGaleriaCliente(int idGaleriaCliente) {
        this.idGaleriaCliente = idGaleriaCliente;
    }

    /**
     * Returns the value given to setImagem, or null before it is set.
     */
    public String getUrl() {
        return imagem;
    }

    public void setImagem(String imagem) {
        this.imagem = imagem;
    }

    /**
     * Returns the DataAtualizacao text as stored, without parsing it.
     */
    public String getData() {
        return dataAtualizacao;
    }

    public void setDataAtualizacao(String dataAtualizacao) {
        this.dataAtualizacao = dataAtualizacao;
    }
}
