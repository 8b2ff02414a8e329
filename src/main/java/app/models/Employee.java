/*
 * Mutable employee record whose setters, under English and Portuguese names, fill identity,
 * session and permission fields. toString writes the eight constructor values as a JSON object,
 * and fromString, or its alias parse, reads such a string back into this same instance and returns
 * it. Only the constructor's fields round-trip that way; the five permission flags are never
 * written or read by the stored form.
 */
package app.models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import pt.tous.tousfuncionarios.classes.utils.AppHelper;

/**
 * An employee ("funcionario"). Filled by EmployeeParser (the one being logged in on a shared
 * device) and EmployeeListParser (the partner's staff, with their permissions), or built by the
 * screens from the stored session. toString is the form kept in the "ListaFuncionarios"
 * preferences, read back by fromString/parse. Each fact has one field; the callers' other names
 * for it are accessors over that same field.
 */
public class Employee {

    private int id;                 // Id_Funcionario
    private String name;            // Nome
    private String photo;           // FotoPerfil, or "Balcao"/"Rest" for the local entries
    private int status;             // fourth constructor value; every caller passes 0
    private String email;           // Email
    private String token;           // Token
    private String updateDate;      // DataAtualizacao (of the photo)
    private int quickCode;          // CodigoRapido
    private boolean admin;          // Administrador
    private boolean bar;            // Bar
    private boolean projecoes;      // Projecoes
    private boolean caixa;          // Caixa
    private boolean porteiro;       // Porteiro

    public Employee() {
    }

    /**
     * Sets the eight stored values; the permission flags stay false.
     */
    public Employee(int id, String name, String photo, int status, String email, String token,
                    String updateDate, int quickCode) {
        this.id = id;
        this.name = name;
        this.photo = photo;
        this.status = status;
        this.email = email;
        this.token = token;
        this.updateDate = updateDate;
        this.quickCode = quickCode;
    }

    // Id_Funcionario
    public int getId() {
        // getId and getEmployeeId read the one id; setId and setIdFuncionario both write it.
        return id;
    }

    public int getEmployeeId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIdFuncionario(int id) {
        this.id = id;
    }

    // Nome
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNome(String name) {
        this.name = name;
    }

    // FotoPerfil
    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setFotoPerfil(String photo) {
        this.photo = photo;
    }

    // Email
    public void setEmail(String email) {
        this.email = email;
    }

    // Token
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    // DataAtualizacao
    public String getPhotoVersion() {
        // getPhotoVersion and getPhotoTimestamp both return the update-date text unchanged.
        return updateDate;
    }

    public String getPhotoTimestamp() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public void setDataAtualizacao(String updateDate) {
        this.updateDate = updateDate;
    }

    // CodigoRapido
    public int getQuickCode() {
        return quickCode;
    }

    public void setQuickCode(int quickCode) {
        this.quickCode = quickCode;
    }

    // Administrador
    public boolean isAdmin() {
        // Admin and the other permission flags are set only through setters; toString leaves them
        // out, so a new Employee filled by fromString reads them false unless they are set again.
        return admin;
    }

    public boolean isAdministrator() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public void setAdministrador(boolean admin) {
        this.admin = admin;
    }

    // Bar
    public boolean isBar() {
        return bar;
    }

    public void setBar(boolean bar) {
        this.bar = bar;
    }

    // Projecoes
    public boolean isProjecoes() {
        return projecoes;
    }

    public boolean isProjections() {
        return projecoes;
    }

    public void setProjecoes(boolean projecoes) {
        this.projecoes = projecoes;
    }

    // Caixa
    public boolean isCaixa() {
        return caixa;
    }

    public boolean isCashier() {
        return caixa;
    }

    public void setCaixa(boolean caixa) {
        this.caixa = caixa;
    }

    // Porteiro
    public boolean isPorteiro() {
        return porteiro;
    }

    public boolean isDoorman() {
        return porteiro;
    }

    public void setPorteiro(boolean porteiro) {
        this.porteiro = porteiro;
    }

    /**
     * The stored form of the values the constructor takes.
     */
    @Override
    public String toString() {
        // JSONObject.put with a null value removes the key instead of storing null, so a null
        // name, photo, email, token or date is simply absent from the output.
        JSONObject json = new JSONObject();
        try {
            json.put("Id_Funcionario", id);
            json.put("Nome", name);
            json.put("FotoPerfil", photo);
            // status has no getter, but it is kept in the stored form so that fromString restores
            // it.
            json.put("Status", status);
            json.put("Email", email);
            json.put("Token", token);
            json.put("DataAtualizacao", updateDate);
            json.put("CodigoRapido", quickCode);
        } catch (JSONException e) {
            // A failure is logged and the partly filled object is still serialized, so the method
            // still returns the JSON text.
            Log.e("ParserError", AppHelper.getInstance().getStackTraceString(e));
        }
        return json.toString();
    }

    /**
     * Fills this employee from a form written by toString and returns it.
     */
    public Employee fromString(String stored) {
        try {
            // A malformed string throws here, before any field changes, so the catch leaves this
            // instance exactly as it was.
            JSONObject json = new JSONObject(stored);
            // optInt gives 0 for a missing key, and optString with a null fallback gives null,
            // matching how toString omits null values; for example {"Id_Funcionario":7} yields id
            // 7, quickCode 0 and null strings.
            id = json.optInt("Id_Funcionario");
            name = json.optString("Nome", null);
            photo = json.optString("FotoPerfil", null);
            status = json.optInt("Status");
            email = json.optString("Email", null);
            token = json.optString("Token", null);
            updateDate = json.optString("DataAtualizacao", null);
            quickCode = json.optInt("CodigoRapido");
        } catch (JSONException e) {
            Log.e("ParserError", AppHelper.getInstance().getStackTraceString(e));
        }
        // Returns this rather than a new object, so new Employee().fromString(s) builds and fills
        // in one expression; the permission flags are not touched.
        return this;
    }

    /**
     * Same as fromString: fills this instance and returns it.
     */
    public Employee parse(String stored) {
        return fromString(stored);
    }
}
