/*
 * Holder with no setters, grouping a profile with its gallery, amenity and cuisine lists, exposing
 * only what the constructor receives.
 */
package app.models;

import java.util.ArrayList;

/**
 * What ClienteXmlParser returns for a partner: the profile, the gallery images, the amenities
 * (the known list with the partner's ones selected) and the cuisine types.
 */
public class ClienteInfo {

    private Cliente cliente;
    private ArrayList<Galeria> galeria;
    private ArrayList<Comodidade> comodidades;
    private ArrayList<String> tiposCozinha;

    /**
     * Keeps the given references without copying, so later changes to a list or its items, such as
     * a toggled amenity, show through the getters; null arguments stay null.
     */
    public ClienteInfo(Cliente cliente, ArrayList<Galeria> galeria, ArrayList<Comodidade> comodidades,
                       ArrayList<String> tiposCozinha) {
        this.cliente = cliente;
        this.galeria = galeria;
        this.comodidades = comodidades;
        this.tiposCozinha = tiposCozinha;
    }

    public Cliente getCliente() {
        return cliente;
    }

    public ArrayList<Galeria> getGaleria() {
        return galeria;
    }

    public ArrayList<Comodidade> getComodidades() {
        return comodidades;
    }

    public ArrayList<String> getTiposCozinha() {
        return tiposCozinha;
    }
}
