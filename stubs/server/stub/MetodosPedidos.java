// Replacement of the app's web service for tests and the start command: the web methods of
// order entry: articles added to a table from the local catalogue.
// Table: pedido, an order of one article on a table's card, with the columns UserOrdersParser
// reads (Id_Pedido, Id_Pedido_Sequencial, Id_Cartao, Id_Cliente, Id_Artigo, Quantidade, Valor,
// Bar, Observacoes, Id_Funcionario, Estado, Nome_Artigo, Data, TipoUnidadeMedida, UnidadeMedida)
// plus Id_Utilizador and Cozinha as InserirArtigoMesa sends them, and PrecoKg (the price per kilo)
// for an article sold by weight. A new order is "Pendente".
// Reads the catalogue tables of MetodosConta (artigo, and the partner's prices and units).
package stub;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class MetodosPedidos {

    private MetodosPedidos() {
    }

    static void registar() {
        Metodos.METODOS.put("InserirArtigoMesa", MetodosPedidos::inserirArtigoMesa);
        Metodos.METODOS.put("PesquisarVinhos", MetodosPedidos::pesquisarVinhos);
    }

    // Id_Funcionario, Token, Id_Cartao, Id_Artigo, Quantidade, Id_Cliente, Valor (the line's
    // total), Id_Bar, Observacoes, Id_Utilizador, Cozinha ("1" goes to the kitchen) -> a new
    // pending order on the card; replies its Id_Pedido (the callers don't read it).
    static String inserirArtigoMesa(Pedido p) {
        Map<String, String> funcionario = Metodos.funcionario(p);
        String cliente = String.valueOf(p.paramInt("Id_Cliente"));
        String artigo = String.valueOf(p.paramInt("Id_Artigo"));
        int quantidade = p.paramInt("Quantidade");
        double valor;
        try {
            valor = Double.parseDouble(p.param("Valor"));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Cannot convert " + p.param("Valor") + " to System.Double. Parameter name: Valor");
        }
        if (quantidade < 1) {
            throw new IllegalArgumentException("Quantidade must be 1 or more.");
        }
        Map<String, String> pedido = new LinkedHashMap<>();
        pedido.put("Id_Pedido", String.valueOf(Estado.proximo("pedido", "Id_Pedido")));
        pedido.put("Id_Pedido_Sequencial", String.valueOf(Estado.proximo("pedido.Id_Pedido_Sequencial." + cliente, Estado.linhas("pedido", "Id_Cliente", cliente), "Id_Pedido_Sequencial")));
        pedido.put("Id_Cartao", String.valueOf(p.paramInt("Id_Cartao")));
        pedido.put("Id_Cliente", cliente);
        pedido.put("Id_Artigo", artigo);
        pedido.put("Quantidade", String.valueOf(quantidade));
        pedido.put("Valor", String.valueOf(valor));
        pedido.put("Bar", String.valueOf(p.paramInt("Id_Bar")));
        pedido.put("Observacoes", p.param("Observacoes"));
        pedido.put("Id_Funcionario", funcionario.get("Id_Funcionario"));
        pedido.put("Estado", "Pendente");
        pedido.put("Id_Utilizador", String.valueOf(p.paramInt("Id_Utilizador")));
        pedido.put("Cozinha", "1".equals(p.param("Cozinha")) ? "1" : "0");
        Map<String, String> dadosArtigo = Estado.linha("artigo", "Id_Artigo", artigo);
        if (dadosArtigo == null) {
            throw new IllegalArgumentException("No article with Id_Artigo " + artigo + ".");
        }
        pedido.put("Nome_Artigo", dadosArtigo.get("Nome_Artigo"));
        Map<String, String> doCliente = relacaoArtigo(artigo, cliente);
        pedido.put("TipoUnidadeMedida", doCliente == null ? "0" : doCliente.get("TipoUnidadeMedida"));
        pedido.put("UnidadeMedida", doCliente == null ? "0" : doCliente.get("UnidadeMedida"));
        if (doCliente != null && "3".equals(doCliente.get("TipoUnidadeMedida"))) {
            // Sold by weight: priced per kilo when weighed (InserirPeso)
            pedido.put("PrecoKg", doCliente.get("ValorUnitario"));
        }
        pedido.put("Data", OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)));
        Estado.tabela("pedido").add(pedido);
        return p.valorInt(Integer.parseInt(pedido.get("Id_Pedido")));
    }

    // Id_Funcionario, Token, Pesquisa -> the wines of the catalogue (articles of a brand whose
    // category is of type 8) whose name or brand holds the text, as ArticleListParser reads them
    // (artigo elements).
    static String pesquisarVinhos(Pedido p) {
        Metodos.funcionario(p);
        String texto = p.param("Pesquisa").trim().toLowerCase(Locale.ROOT);
        List<Map<String, String>> artigos = new ArrayList<>();
        for (Map<String, String> artigo : Estado.tabela("artigo")) {
            if (!doTipo(artigo.get("Id_Artigo"), "8")) {
                continue;
            }
            Map<String, String> marca = marcaDoArtigo(artigo.get("Id_Artigo"));
            String nome = artigo.get("Nome_Artigo") + " " + marca.get("Nome");
            if (!nome.toLowerCase(Locale.ROOT).contains(texto)) {
                continue;
            }
            Map<String, String> linha = Estado.colunas(artigo, "Id_Artigo", "Alcohol", "Imagem", "Nome_Artigo", "Patrocinado");
            linha.put("Id_Marca", marca.get("Id_Marca"));
            linha.put("DataAtualizacaoArtigo", artigo.get("DataAtualizacaoArtigo"));
            artigos.add(linha);
        }
        return p.dataSet(Map.of("artigo", artigos));
    }

    // The brand of an article (artigoMarca), or null.
    static Map<String, String> marcaDoArtigo(String artigo) {
        Map<String, String> artigoMarca = Estado.linha("artigoMarca", "Id_Artigo", artigo);
        return artigoMarca == null ? null : Estado.linha("marca", "Id_Marca", artigoMarca.get("Id_Marca"));
    }

    // Whether the article's brand is of a category of the type (3 a la carte, 4 drinks, 5 desserts,
    // 6 coffee, 8 wines), as the catalogue's relacaoCategoriaTipo tells it.
    static boolean doTipo(String artigo, String tipo) {
        Map<String, String> marca = marcaDoArtigo(artigo);
        return marca != null && Estado.linhas("relacaoCategoriaTipo", "Id_Categoria", marca.get("Id_Categoria")).stream()
                .anyMatch(r -> tipo.equals(r.get("Tipo")));
    }

    // The partner's row of an article (price, unit), or null.
    static Map<String, String> relacaoArtigo(String artigo, String cliente) {
        for (Map<String, String> linha : Estado.linhas("relacaoArtigo", "Id_Artigo", artigo)) {
            if (cliente.equals(linha.get("Id_Cliente"))) {
                return linha;
            }
        }
        return null;
    }
}
