/*
 * Keeps a partner's ids, name, logo and the employee's role flags as plain ints and strings,
 * filled through Portuguese setters. Several getters are aliases: getName and getNomeParceiro
 * share nome, getPhotoUrl and getLogotipo share logotipo, and getPhotoTimestamp and
 * getDataAtualizacaoLogotipo share the logo date. Screens may therefore use either name. Role
 * flags are returned as the raw int, and nothing here turns them into booleans.
 */
package app.models;

/**
 * A partner (bar/restaurant) the employee works for, with the employee's roles there, as
 * FuncionarioXmlParser reads each "cliente". Roles are the ints 0/1 the server sends.
 */
public class Partner {

    private int idCliente;
    private int idFuncionario;
    private int idRelacao;
    /**
     * Role values are stored unchecked. A caller testing a role with == 1 treats any other number,
     * including the 0 left in an unset field, as lacking that role.
     */
    private int administrador;
    private int bar;
    private int projecoes;
    private int caixa;
    private int porteiro;
    /**
     * Tipo_Cliente is kept as received; no set of allowed values is enforced here.
     */
    private int tipoCliente;            // Tipo_Cliente
    private String nome;                // Nome
    private String logotipo;            // Logotipo
    private String dataAtualizacaoLogo; // DataAtualizacaoLogo

    public Partner() {
    }

    public int getIdCliente() {
        return idCliente;
    }

    public void setIdCliente(int idCliente) {
        this.idCliente = idCliente;
    }

    public void setIdFuncionario(int idFuncionario) {
        this.idFuncionario = idFuncionario;
    }

    public void setIdRelacao(int idRelacao) {
        this.idRelacao = idRelacao;
    }

    public int getAdministrador() {
        return administrador;
    }

    public void setAdministrador(int administrador) {
        this.administrador = administrador;
    }

    public int getBar() {
        return bar;
    }

    public void setBar(int bar) {
        this.bar = bar;
    }

    public int getProjecoes() {
        return projecoes;
    }

    public void setProjecoes(int projecoes) {
        this.projecoes = projecoes;
    }

    public int getCaixa() {
        return caixa;
    }

    public void setCaixa(int caixa) {
        this.caixa = caixa;
    }

    public int getPorteiro() {
        return porteiro;
    }

    public void setPorteiro(int porteiro) {
        this.porteiro = porteiro;
    }

    public int getTipoCliente() {
        return tipoCliente;
    }

    public void setTipoCliente(int tipoCliente) {
        this.tipoCliente = tipoCliente;
    }

    public String getNomeParceiro() {
        return nome;
    }

    public String getName() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getLogotipo() {
        return logotipo;
    }

    public String getPhotoUrl() {
        return logotipo;
    }

    public void setLogotipo(String logotipo) {
        this.logotipo = logotipo;
    }

    public String getDataAtualizacaoLogotipo() {
        return dataAtualizacaoLogo;
    }

    public String getPhotoTimestamp() {
        return dataAtualizacaoLogo;
    }

    /**
     * The setter's name ends in Logo while one getter's ends in Logotipo; both refer to this one
     * field.
     */
    public void setDataAtualizacaoLogo(String dataAtualizacaoLogo) {
        this.dataAtualizacaoLogo = dataAtualizacaoLogo;
    }
}
