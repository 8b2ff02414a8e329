// Replacement of the app's web service for tests and the start command: the web methods of
// bar orders (bars and clubs). The bars to choose from are ObterBares (MetodosEspaco).
// Tables: pedido (an order line, its columns named as OrderParser reads them: Id_Pedido,
// Id_Pedido_Sequencial, Id_Cliente (the partner), Bar (the Id_Bar it is served at), Mesa, Estado
// "Pedido" -> "Iniciado" -> ..., Id_Funcionario, Nome, Nome_Artigo, Valor, Observacoes, Data
// yyyy-MM-dd'T'HH:mm:ssZ, ...), and the base table funcionario, whose Id_Bar is the bar the
// employee works at.
package stub;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class MetodosBar {

    // The columns of an order in a reply, in OrderParser's order.
    private static final String[] COLUNAS_PEDIDO = {
            "Id_Pedido", "Id_Pedido_Sequencial", "Id_Cartao", "Id_Cliente", "Id_Artigo", "Quantidade", "Valor", "Bar",
            "Observacoes", "Id_Funcionario", "Estado", "IdUtilizadorRecebe", "Mesa", "Nome_Artigo", "Nome", "FotoPerfil",
            "DataAtualizacao", "Intolerancia", "Ideologia", "NomeFuncionario", "FotoPerfilFuncionario",
            "DataAtualizacaoFuncionario", "UnidadeMedida", "TipoUnidadeMedida", "Frequencia", "Data"
    };

    private MetodosBar() {
    }

    static void registar() {
        Metodos.METODOS.put("InserirId_Bar", MetodosBar::inserirIdBar);
        Metodos.METODOS.put("Pedidos", MetodosBar::pedidos);
        Metodos.METODOS.put("IniciarPedido", MetodosBar::iniciarPedido);
        Metodos.METODOS.put("ValoresPedidos", MetodosBar::valoresPedidos);
    }

    // Id_Funcionario, Token, Id_Bar -> the bar the employee now works at (its id).
    static String inserirIdBar(Pedido p) {
        Map<String, String> funcionario = Metodos.funcionario(p);
        String bar = String.valueOf(p.paramInt("Id_Bar"));
        if (Estado.linha("bar", "Id_Bar", bar) == null) {
            throw new IllegalArgumentException("No bar with Id_Bar " + bar + ".");
        }
        funcionario.put("Id_Bar", bar);
        return p.valorInt(Integer.parseInt(bar));
    }

    // Id_Funcionario, Id_Bar, Token -> the bar's orders to start (Estado "Pedido") and those
    // started ("Iniciado"), as pedido elements. Data goes as KitchenOrderAdapter reads it from
    // BarLabels (dd/MM/yyyy HH:mm:ss, local time).
    static String pedidos(Pedido p) {
        String bar = String.valueOf(p.paramInt("Id_Bar"));
        List<Map<String, String>> pedidos = new ArrayList<>();
        for (Map<String, String> pedido : Estado.linhas("pedido", "Bar", bar)) {
            if ("Pedido".equals(pedido.get("Estado")) || "Iniciado".equals(pedido.get("Estado"))) {
                Map<String, String> linha = Estado.colunas(pedido, COLUNAS_PEDIDO);
                linha.put("Data", dataLocal(pedido.get("Data")));
                pedidos.add(linha);
            }
        }
        Map<String, List<Map<String, String>>> tabelas = new LinkedHashMap<>();
        tabelas.put("pedido", pedidos);
        return p.dataSet(tabelas);
    }

    // Id_Pedido, Id_Funcionario, Token -> 1 once the order is started by that employee; 0 when it
    // was no longer waiting to be started.
    static String iniciarPedido(Pedido p) {
        Map<String, String> pedido = Estado.linha("pedido", "Id_Pedido", String.valueOf(p.paramInt("Id_Pedido")));
        if (pedido == null) {
            throw new IllegalArgumentException("No order with Id_Pedido " + p.param("Id_Pedido") + ".");
        }
        Map<String, String> funcionario = Metodos.funcionario(p);
        if (!"Pedido".equals(pedido.get("Estado"))) {
            return p.valorInt(0);
        }
        pedido.put("Estado", "Iniciado");
        pedido.put("Id_Funcionario", funcionario.get("Id_Funcionario"));
        pedido.put("NomeFuncionario", funcionario.get("Nome"));
        return p.valorInt(1);
    }

    // Id_Cliente, Id_Funcionario, Token -> the value of each of the partner's orders under way
    // (pedido: Id_Pedido, Valor).
    static String valoresPedidos(Pedido p) {
        Metodos.funcionario(p);
        String cliente = String.valueOf(p.paramInt("Id_Cliente"));
        List<Map<String, String>> valores = new ArrayList<>();
        for (Map<String, String> pedido : Estado.linhas("pedido", "Id_Cliente", cliente)) {
            if ("Pedido".equals(pedido.get("Estado")) || "Iniciado".equals(pedido.get("Estado"))) {
                valores.add(Estado.colunas(pedido, "Id_Pedido", "Valor"));
            }
        }
        Map<String, List<Map<String, String>>> tabelas = new LinkedHashMap<>();
        tabelas.put("pedido", valores);
        return p.dataSet(tabelas);
    }

    // A stored date (yyyy-MM-dd'T'HH:mm:ssZ) as dd/MM/yyyy HH:mm:ss in this machine's time zone.
    private static String dataLocal(String data) {
        if (data == null) {
            return null;
        }
        try {
            return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US)
                    .format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(data));
        } catch (ParseException e) {
            throw new IllegalStateException("Bad date " + data, e);
        }
    }
}
