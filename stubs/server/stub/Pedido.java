// Replacement of the app's web service for tests and the start command: one call of a web
// method (host, method, form parameters) and the XML replies an .asmx service gives.
package stub;

import java.util.List;
import java.util.Map;

public final class Pedido {

    private static final String CABECALHO = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";

    public final String host;
    public final String metodo;
    public final Map<String, String> params;

    Pedido(String host, String metodo, Map<String, String> params) {
        this.host = host;
        this.metodo = metodo;
        this.params = params;
    }

    // A parameter the method needs; a missing one is refused as the service does (HTTP 500).
    public String param(String nome) {
        String valor = params.get(nome);
        if (valor == null) {
            throw new IllegalArgumentException("Missing parameter: " + nome + ".");
        }
        return valor;
    }

    public int paramInt(String nome) {
        try {
            return Integer.parseInt(param(nome).trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Cannot convert " + params.get(nome) + " to System.Int32. Parameter name: " + nome);
        }
    }

    // The namespace the caller of this method on this host cuts the value after.
    public String ns() {
        return Metodos.namespace(host, metodo);
    }

    public String valorInt(int valor) {
        return CABECALHO + "<int xmlns=\"" + ns() + "\">" + valor + "</int>";
    }

    public String valorString(String valor) {
        return CABECALHO + "<string xmlns=\"" + ns() + "\">" + texto(valor) + "</string>";
    }

    // A DataSet reply: one element per row (element name -> rows), each column an element.
    // A null column is left out, as the service leaves out a DBNull.
    public String dataSet(Map<String, List<Map<String, String>>> tabelas) {
        StringBuilder xml = new StringBuilder(CABECALHO);
        xml.append("<DataSet xmlns=\"").append(ns()).append("\">\n");
        // Unlike the DataSet reply of an ASMX service, no inline xs:schema comes before the
        // diffgram here, so the reply declares no tables, columns or column types: a table or
        // column appears only through the rows that carry it, and a table with no rows leaves no
        // trace at all.
        xml.append("  <diffgr:diffgram xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\""
                + " xmlns:diffgr=\"urn:schemas-microsoft-com:xml-diffgram-v1\">\n");
        xml.append("    <NewDataSet xmlns=\"\">\n");
        for (Map.Entry<String, List<Map<String, String>>> tabela : tabelas.entrySet()) {
            int ordem = 0;
            for (Map<String, String> linha : tabela.getValue()) {
                String nome = tabela.getKey();
                xml.append("      <").append(nome).append(" diffgr:id=\"").append(nome).append(ordem + 1)
                        .append("\" msdata:rowOrder=\"").append(ordem).append("\">\n");
                for (Map.Entry<String, String> coluna : linha.entrySet()) {
                    if (coluna.getValue() != null) {
                        xml.append("        <").append(coluna.getKey()).append(">").append(texto(coluna.getValue()))
                                .append("</").append(coluna.getKey()).append(">\n");
                    }
                }
                xml.append("      </").append(nome).append(">\n");
                ordem++;
            }
        }
        xml.append("    </NewDataSet>\n  </diffgr:diffgram>\n</DataSet>");
        return xml.toString();
    }

    static String texto(String valor) {
        return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
