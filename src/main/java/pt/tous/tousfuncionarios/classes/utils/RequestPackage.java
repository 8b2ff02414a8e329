/*
 * Holds one web-service address and an insertion-ordered map of form parameters, and turns the
 * parameters into a URL-encoded body. The three parameter setters and the two address setters all
 * write the same fields, so callers may use any of them. getEmployeeId and setToken read and write
 * fixed keys in that same map, so the token and employee id travel in the body like any other
 * field.
 */
package pt.tous.tousfuncionarios.classes.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request to the web service: its address and the form parameters sent by POST.
 */
public class RequestPackage {

    private String uri;
    /**
     * LinkedHashMap keeps the order in which keys were first put, so the body lists parameters in
     * that order. Putting an existing key again replaces its value but keeps its position.
     */
    private final Map<String, String> params = new LinkedHashMap<>();

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setUrl(String url) {
        setUri(url);
    }

    public void putParam(String key, String value) {
        params.put(key, value);
    }

    public void setParam(String key, String value) {
        putParam(key, value);
    }

    public void addParam(String key, String value) {
        putParam(key, value);
    }

    // The employee the request is made for, whose token signs it
    public int getEmployeeId() {
        String id = params.get("Id_Funcionario");
        // A missing parameter gives 0. A value that is not a decimal integer makes
        // Integer.parseInt throw NumberFormatException.
        return id == null ? 0 : Integer.parseInt(id);
    }

    public void setToken(String token) {
        params.put("Token", token);
    }

    // Parameters as an application/x-www-form-urlencoded body
    public String buildQueryString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append("&");
                }
                // Keys and values are UTF-8 percent-encoded and a null value becomes empty, e.g.
                // key "a b" with value null gives "a+b=".
                sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append("=")
                        .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
