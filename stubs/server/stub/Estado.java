// Replacement of the app's web service for tests and the start command: the state it serves.
// Tables of rows (column -> text), loaded at start from the seed file (stubs/seed/*.xml) and
// changed by the web methods, so a write changes later reads.
package stub;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class Estado {

    private static final Map<String, List<Map<String, String>>> tabelas = new LinkedHashMap<>();

    // The last id given per counter (table.column), or the largest its seed rows loaded, as a
    // database's identity keeps it.
    private static final Map<String, Integer> ultimos = new LinkedHashMap<>();

    private Estado() {
    }

    // Every seed file of the folder, in name order. Each element under a seed's root is one row:
    // the element name is the table, its attributes the columns.
    static synchronized void carregar(File pasta) throws Exception {
        tabelas.clear();
        ultimos.clear();
        File[] seeds = pasta.listFiles((d, nome) -> nome.endsWith(".xml"));
        java.util.Arrays.sort(seeds);
        for (File seed : seeds) {
            carregarFicheiro(seed);
        }
    }

    private static void carregarFicheiro(File seed) throws Exception {
        Element raiz = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(seed).getDocumentElement();
        for (Node n = raiz.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Map<String, String> linha = new LinkedHashMap<>();
            NamedNodeMap atributos = n.getAttributes();
            for (int i = 0; i < atributos.getLength(); i++) {
                String coluna = atributos.item(i).getNodeName();
                linha.put(coluna, atributos.item(i).getNodeValue());
                if (coluna.startsWith("Id_")) {
                    ultimos.merge(n.getNodeName() + "." + coluna, Integer.parseInt(linha.get(coluna)), Math::max);
                }
            }
            tabela(n.getNodeName()).add(linha);
        }
    }

    public static synchronized List<Map<String, String>> tabela(String nome) {
        return tabelas.computeIfAbsent(nome, k -> new ArrayList<>());
    }

    // The rows of a table whose column holds the value.
    public static synchronized List<Map<String, String>> linhas(String tabela, String coluna, String valor) {
        List<Map<String, String>> encontradas = new ArrayList<>();
        for (Map<String, String> linha : tabela(tabela)) {
            if (valor != null && valor.equals(linha.get(coluna))) {
                encontradas.add(linha);
            }
        }
        return encontradas;
    }

    // The first row whose column holds the value, or null.
    public static synchronized Map<String, String> linha(String tabela, String coluna, String valor) {
        List<Map<String, String>> encontradas = linhas(tabela, coluna, valor);
        return encontradas.isEmpty() ? null : encontradas.get(0);
    }

    // The next id of a table's column, as a database's identity gives it: one more than the
    // largest given in this run, loaded from the seed or held by a row, so no id is given twice,
    // even after a deletion.
    public static int proximo(String tabela, String coluna) {
        return proximo(tabela + "." + coluna, tabela(tabela), coluna);
    }

    // The same over some rows only (a number per partner), under a counter of its own.
    public static synchronized int proximo(String contador, List<Map<String, String>> linhas, String coluna) {
        int maior = ultimos.getOrDefault(contador, 0);
        for (Map<String, String> linha : linhas) {
            String valor = linha.get(coluna);
            if (valor != null) {
                maior = Math.max(maior, Integer.parseInt(valor));
            }
        }
        ultimos.put(contador, maior + 1);
        return maior + 1;
    }

    // A copy of some columns of a row, in the order given (the order of a reply's elements).
    public static Map<String, String> colunas(Map<String, String> linha, String... nomes) {
        Map<String, String> copia = new LinkedHashMap<>();
        for (String nome : nomes) {
            copia.put(nome, linha.get(nome));
        }
        return copia;
    }
}
