/*
 * Plain mutable holder for one discount: a type code, a numeric value whose meaning depends on the
 * percentage flag, and free-text notes.
 */
package app.main.core.common.models;

/**
 * One discount an employee gives on a table (PopupDescontoFuncionario), sent as InserirDesconto.
 */
public class Discount {

    private int type;               // Tipo
    private double value;           // Valor
    private boolean percentage;     // Percentagem (else euros)
    private String observations;    // Observacoes

    /**
     * Every field starts at its default (0, 0.0, false, null), so callers must set each value they
     * send.
     */
    public Discount() {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public double getValue() {
        return value;
    }

    /**
     * No range check happens here; a percentage above 100 or a negative amount is stored as given.
     */
    public void setValue(double value) {
        this.value = value;
    }

    public boolean isPercentage() {
        return percentage;
    }

    public void setPercentage(boolean percentage) {
        this.percentage = percentage;
    }

    public String getObservations() {
        return observations;
    }

    public void setObservations(String observations) {
        this.observations = observations;
    }
}
