// Replacement of the app's web service for tests and the start command: the web methods of
// administration of the catalogue: articles, brands, translations.
// Tables (those of the catalogue DadosAppParceiro serves): artigo (Id_Artigo, Alcohol, Imagem,
// Nome_Artigo, Descricao, Site, Patrocinado, DataAtualizacaoArtigo), marca (Id_Marca, Imagem,
// Id_Categoria, Nome, Nivel), artigoMarca (Id_Relacao_artigoMarca, Id_Artigo, Id_Marca), traducao
// (Id_Traducao, Id_Artigo, CodigoPais, Traducao) and the partner's articles (Id_Relacao,
// Id_Artigo, Id_Cliente, UnidadeMedida, ValorUnitario, Sugestao, TipoUnidadeMedida, Ativo,
// Referencia, IVA), whose row may also hold Reativacao: the moment an article deactivated for some
// hours is active again.
package stub;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class MetodosCatalogo {

    // The partner's articles (the service's "relacao" of an article and a partner)
    static final String RELACAO_ARTIGO = "relacaoArtigo";

    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    private MetodosCatalogo() {
    }

    static void registar() {
        Metodos.METODOS.put("ObterArtigosAdmin", MetodosCatalogo::obterArtigosAdmin);
        Metodos.METODOS.put("ObterArtigosAdminPesquisa", MetodosCatalogo::obterArtigosAdminPesquisa);
        Metodos.METODOS.put("AtivarDesativarArtigo", MetodosCatalogo::ativarDesativarArtigo);
        Metodos.METODOS.put("RemoverArtigoAdmin7", MetodosCatalogo::removerArtigoAdmin);
        Metodos.METODOS.put("AtualizarArtigoFuncionario", MetodosCatalogo::atualizarArtigoFuncionario);
        Metodos.METODOS.put("InserirArtigoFuncionario", MetodosCatalogo::inserirArtigoFuncionario);
        Metodos.METODOS.put("AtualizarFotoArtigo", MetodosCatalogo::atualizarFotoArtigo);
        Metodos.METODOS.put("InserirAtualizarTraducao7", MetodosCatalogo::inserirAtualizarTraducao);
        Metodos.METODOS.put("ObterArtigosMarca", MetodosCatalogo::obterArtigosMarca);
        Metodos.METODOS.put("InserirMarca", MetodosCatalogo::inserirMarca);

        Metodos.NAMESPACES.put("AtualizarArtigoFuncionario", "http://2us.pt/");  // EditarArtigoFragment
        Metodos.NAMESPACES.put("InserirArtigoFuncionario", "http://2us.pt/");    // EditarArtigoFragment
        Metodos.NAMESPACES.put("InserirMarca", "http://2us.pt/");                // AddBrandFragment
    }

    // Id_Funcionario, Id_Cliente, Token -> the partner's articles, as ArticleListParser reads them.
    static String obterArtigosAdmin(Pedido p) {
        return artigosDoCliente(p, "");
    }

    // The same, only those whose name or reference holds Pesquisa.
    static String obterArtigosAdminPesquisa(Pedido p) {
        return artigosDoCliente(p, p.param("Pesquisa"));
    }

    private static String artigosDoCliente(Pedido p, String pesquisa) {
        Metodos.funcionario(p);
        String texto = pesquisa.trim().toLowerCase(Locale.ROOT);
        List<Map<String, String>> artigos = new ArrayList<>();
        for (Map<String, String> relacao : Estado.linhas(RELACAO_ARTIGO, "Id_Cliente", String.valueOf(p.paramInt("Id_Cliente")))) {
            Map<String, String> artigo = Estado.linha("artigo", "Id_Artigo", relacao.get("Id_Artigo"));
            if (artigo == null) {
                continue;
            }
            String nome = artigo.get("Nome_Artigo").toLowerCase(Locale.ROOT);
            String referencia = relacao.getOrDefault("Referencia", "").toLowerCase(Locale.ROOT);
            if (!nome.contains(texto) && !referencia.contains(texto)) {
                continue;
            }
            Map<String, String> linha = new LinkedHashMap<>();
            linha.put("Id_Relacao", relacao.get("Id_Relacao"));
            linha.put("Id_Artigo", artigo.get("Id_Artigo"));
            linha.put("Alcohol", artigo.get("Alcohol"));
            linha.put("Imagem", artigo.get("Imagem"));
            linha.put("Nome_Artigo", artigo.get("Nome_Artigo"));
            linha.put("Patrocinado", artigo.get("Patrocinado"));
            linha.put("UnidadeMedida", relacao.get("UnidadeMedida"));
            linha.put("TipoUnidadeMedida", relacao.get("TipoUnidadeMedida"));
            linha.put("ValorUnitario", relacao.get("ValorUnitario"));
            linha.put("Id_Marca", marcaDoArtigo(artigo.get("Id_Artigo")));
            linha.put("Referencia", relacao.get("Referencia"));
            linha.put("Ativo", ativo(relacao));
            linha.put("DataAtualizacaoArtigo", artigo.get("DataAtualizacaoArtigo"));
            artigos.add(linha);
        }
        artigos.sort(Comparator.comparing(a -> a.get("Nome_Artigo").toLowerCase(Locale.ROOT)));
        return p.dataSet(Map.of("artigo", artigos));
    }

    // Ativo as it is now: an article deactivated for some hours is active again once they pass.
    static String ativo(Map<String, String> relacao) {
        String reativacao = relacao.get("Reativacao");
        if ("0".equals(relacao.get("Ativo")) && reativacao != null
                && !OffsetDateTime.now().isBefore(OffsetDateTime.parse(reativacao, DATA))) {
            relacao.put("Ativo", "1");
            relacao.remove("Reativacao");
        }
        return relacao.get("Ativo");
    }

    // Id_Funcionario, Id_Cliente, Token, Id_Relacao, Ativo (1/0), Horas (when deactivating: the
    // hours it stays so; -1 or 0 for good) -> 1.
    static String ativarDesativarArtigo(Pedido p) {
        Metodos.funcionario(p);
        Map<String, String> relacao = relacaoDoCliente(p);
        boolean ativar = p.paramInt("Ativo") == 1;
        int horas = p.paramInt("Horas");
        relacao.put("Ativo", ativar ? "1" : "0");
        relacao.remove("Reativacao");
        if (!ativar && horas > 0) {
            relacao.put("Reativacao", OffsetDateTime.now().plusHours(horas).format(DATA));
        }
        return p.valorInt(1);
    }

    // Id_Funcionario, Token, Id_Relacao, Id_Cliente -> the article leaves the partner's list; 1.
    static String removerArtigoAdmin(Pedido p) {
        Metodos.funcionario(p);
        Estado.tabela(RELACAO_ARTIGO).remove(relacaoDoCliente(p));
        return p.valorInt(1);
    }

    // Id_Funcionario, Id_Cliente, Token, Id_Artigo, Nome, Descricao, UnidadeMedida, Valor, Imagem
    // (1 keeps the article's image, 0 leaves it without one), Alcool, Id_Marca, TipoUnidadeMedida,
    // Site, Referencia, Id_Relacao, IVA -> the article (of the brand Id_Marca) and the partner's
    // price and unit change; the article's id.
    static String atualizarArtigoFuncionario(Pedido p) {
        Metodos.funcionario(p);
        Map<String, String> relacao = relacaoDoCliente(p);
        Map<String, String> artigo = artigo(p.paramInt("Id_Artigo"));
        if (!artigo.get("Id_Artigo").equals(relacao.get("Id_Artigo"))) {
            throw new IllegalArgumentException("Id_Relacao " + relacao.get("Id_Relacao") + " is not of Id_Artigo " + artigo.get("Id_Artigo") + ".");
        }
        escreverArtigo(p, artigo);
        if (!"1".equals(p.param("Imagem"))) {
            artigo.put("Imagem", "Imagem");
        }
        // The article is of the brand sent (an unknown one, e.g. 0, is refused)
        String marca = marca(p.paramInt("Id_Marca")).get("Id_Marca");
        for (Map<String, String> ligacao : Estado.linhas("artigoMarca", "Id_Artigo", artigo.get("Id_Artigo"))) {
            ligacao.put("Id_Marca", marca);
        }
        escreverRelacao(p, relacao);
        return p.valorInt(Integer.parseInt(artigo.get("Id_Artigo")));
    }

    // The same as AtualizarArtigoFuncionario without Id_Relacao; Imagem 1 when a photo follows.
    // Id_Artigo 0 makes a new article of the brand Id_Marca; another Id_Artigo is an article of
    // the catalogue the partner takes. Either way the partner gets it (active); the article's id.
    static String inserirArtigoFuncionario(Pedido p) {
        Metodos.funcionario(p);
        String cliente = String.valueOf(p.paramInt("Id_Cliente"));
        if (Estado.linha("cliente", "Id_Cliente", cliente) == null) {
            throw new IllegalArgumentException("No partner with Id_Cliente " + cliente + ".");
        }
        int idArtigo = p.paramInt("Id_Artigo");
        Map<String, String> artigo;
        if (idArtigo == 0) {
            int marca = p.paramInt("Id_Marca");
            marca(marca);
            artigo = new LinkedHashMap<>();
            artigo.put("Id_Artigo", String.valueOf(Estado.proximo("artigo", "Id_Artigo")));
            artigo.put("Imagem", "Imagem");
            artigo.put("Patrocinado", "0");
            escreverArtigo(p, artigo);
            Estado.tabela("artigo").add(artigo);
            Map<String, String> ligacao = new LinkedHashMap<>();
            ligacao.put("Id_Relacao_artigoMarca", String.valueOf(Estado.proximo("artigoMarca", "Id_Relacao_artigoMarca")));
            ligacao.put("Id_Artigo", artigo.get("Id_Artigo"));
            ligacao.put("Id_Marca", String.valueOf(marca));
            Estado.tabela("artigoMarca").add(ligacao);
        } else {
            artigo = artigo(idArtigo);
        }
        if ("1".equals(p.param("Imagem"))) {
            artigo.put("Imagem", urlImagem(artigo.get("Id_Artigo")));
        }
        Map<String, String> relacao = new LinkedHashMap<>();
        relacao.put("Id_Relacao", String.valueOf(Estado.proximo(RELACAO_ARTIGO, "Id_Relacao")));
        relacao.put("Id_Artigo", artigo.get("Id_Artigo"));
        relacao.put("Id_Cliente", cliente);
        relacao.put("Sugestao", "0");
        relacao.put("Ativo", "1");
        escreverRelacao(p, relacao);
        Estado.tabela(RELACAO_ARTIGO).add(relacao);
        return p.valorInt(Integer.parseInt(artigo.get("Id_Artigo")));
    }

    // Id_Funcionario, Token, Id_Artigo -> the article shows the photo uploaded under its id; 1.
    static String atualizarFotoArtigo(Pedido p) {
        Metodos.funcionario(p);
        Map<String, String> artigo = artigo(p.paramInt("Id_Artigo"));
        artigo.put("Imagem", urlImagem(artigo.get("Id_Artigo")));
        artigo.put("DataAtualizacaoArtigo", OffsetDateTime.now().format(DATA));
        return p.valorInt(1);
    }

    // Id_Funcionario, Token, Id_Artigo, Traducao, Linguagem (de, es, fr, en), Id_Cliente -> the
    // article's name in that language, added or replaced; the translation's id.
    static String inserirAtualizarTraducao(Pedido p) {
        Metodos.funcionario(p);
        Map<String, String> artigo = artigo(p.paramInt("Id_Artigo"));
        String linguagem = p.param("Linguagem");
        if (!List.of("de", "es", "fr", "en").contains(linguagem)) {
            throw new IllegalArgumentException("Unknown Linguagem " + linguagem + ".");
        }
        Map<String, String> traducao = null;
        for (Map<String, String> t : Estado.linhas("traducao", "Id_Artigo", artigo.get("Id_Artigo"))) {
            if (linguagem.equals(t.get("CodigoPais"))) {
                traducao = t;
            }
        }
        if (traducao == null) {
            traducao = new LinkedHashMap<>();
            traducao.put("Id_Traducao", String.valueOf(Estado.proximo("traducao", "Id_Traducao")));
            traducao.put("Id_Artigo", artigo.get("Id_Artigo"));
            traducao.put("CodigoPais", linguagem);
            Estado.tabela("traducao").add(traducao);
        }
        traducao.put("Traducao", p.param("Traducao"));
        return p.valorInt(Integer.parseInt(traducao.get("Id_Traducao")));
    }

    // Id_Funcionario, Token, Id_Marca -> the catalogue's articles of the brand, as
    // ArticleListParser reads them.
    static String obterArtigosMarca(Pedido p) {
        Metodos.funcionario(p);
        String marca = String.valueOf(marca(p.paramInt("Id_Marca")).get("Id_Marca"));
        List<Map<String, String>> artigos = new ArrayList<>();
        for (Map<String, String> ligacao : Estado.linhas("artigoMarca", "Id_Marca", marca)) {
            Map<String, String> artigo = Estado.linha("artigo", "Id_Artigo", ligacao.get("Id_Artigo"));
            if (artigo != null) {
                Map<String, String> linha = Estado.colunas(artigo, "Id_Artigo", "Alcohol", "Imagem", "Nome_Artigo", "Patrocinado");
                linha.put("Id_Marca", marca);
                linha.put("DataAtualizacaoArtigo", artigo.get("DataAtualizacaoArtigo"));
                artigos.add(linha);
            }
        }
        artigos.sort(Comparator.comparing(a -> a.get("Nome_Artigo").toLowerCase(Locale.ROOT)));
        return p.dataSet(Map.of("artigo", artigos));
    }

    // Id_Funcionario, Token, Nome, Id_Categoria -> a new brand of the category, its image the one
    // uploaded next under its id; the brand's id.
    static String inserirMarca(Pedido p) {
        Metodos.funcionario(p);
        String nome = p.param("Nome").trim();
        if (nome.isEmpty()) {
            throw new IllegalArgumentException("Nome is empty.");
        }
        Map<String, String> marca = new LinkedHashMap<>();
        String id = String.valueOf(Estado.proximo("marca", "Id_Marca"));
        marca.put("Id_Marca", id);
        marca.put("Imagem", "http://empresa.example/Imagens/Marcas/" + id + ".png");
        marca.put("Id_Categoria", String.valueOf(p.paramInt("Id_Categoria")));
        marca.put("Nome", nome);
        marca.put("Nivel", "0");
        Estado.tabela("marca").add(marca);
        return p.valorInt(Integer.parseInt(id));
    }

    // The article's fields from the form (Nome, Descricao, Alcool, Site).
    private static void escreverArtigo(Pedido p, Map<String, String> artigo) {
        String nome = p.param("Nome").trim();
        if (nome.isEmpty()) {
            throw new IllegalArgumentException("Nome is empty.");
        }
        artigo.put("Alcohol", "1".equals(p.param("Alcool")) ? "1" : "0");
        artigo.put("Nome_Artigo", nome);
        artigo.put("Descricao", p.param("Descricao"));
        artigo.put("Site", p.param("Site"));
        artigo.put("DataAtualizacaoArtigo", OffsetDateTime.now().format(DATA));
    }

    // The partner's price, unit, reference and VAT from the form.
    private static void escreverRelacao(Pedido p, Map<String, String> relacao) {
        int tipo = p.paramInt("TipoUnidadeMedida");
        if (tipo < 1 || tipo > 3) {
            throw new IllegalArgumentException("Unknown TipoUnidadeMedida " + tipo + ".");
        }
        relacao.put("UnidadeMedida", String.valueOf(decimal(p, "UnidadeMedida")));
        relacao.put("ValorUnitario", String.valueOf(decimal(p, "Valor")));
        relacao.put("TipoUnidadeMedida", String.valueOf(tipo));
        relacao.put("Referencia", p.param("Referencia"));
        relacao.put("IVA", String.valueOf(p.paramInt("IVA")));
    }

    private static double decimal(Pedido p, String nome) {
        try {
            return Double.parseDouble(p.param(nome).trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Cannot convert " + p.param(nome) + " to System.Decimal. Parameter name: " + nome);
        }
    }

    // The partner's article named by Id_Relacao and Id_Cliente.
    private static Map<String, String> relacaoDoCliente(Pedido p) {
        String id = String.valueOf(p.paramInt("Id_Relacao"));
        String cliente = String.valueOf(p.paramInt("Id_Cliente"));
        for (Map<String, String> relacao : Estado.linhas(RELACAO_ARTIGO, "Id_Relacao", id)) {
            if (cliente.equals(relacao.get("Id_Cliente"))) {
                return relacao;
            }
        }
        throw new IllegalArgumentException("No article with Id_Relacao " + id + " for Id_Cliente " + cliente + ".");
    }

    private static Map<String, String> artigo(int id) {
        Map<String, String> artigo = Estado.linha("artigo", "Id_Artigo", String.valueOf(id));
        if (artigo == null) {
            throw new IllegalArgumentException("No article with Id_Artigo " + id + ".");
        }
        return artigo;
    }

    private static Map<String, String> marca(int id) {
        Map<String, String> marca = Estado.linha("marca", "Id_Marca", String.valueOf(id));
        if (marca == null) {
            throw new IllegalArgumentException("No brand with Id_Marca " + id + ".");
        }
        return marca;
    }

    // The brand of an article (its first artigoMarca), or null.
    private static String marcaDoArtigo(String idArtigo) {
        Map<String, String> ligacao = Estado.linha("artigoMarca", "Id_Artigo", idArtigo);
        return ligacao == null ? null : ligacao.get("Id_Marca");
    }

    // Where the photo uploaded under the article's id is served (EditarArtigoFragment uploads to
    // Imagens/Artigos/uploadImagem.php with the id as file name).
    private static String urlImagem(String idArtigo) {
        return "http://site.example/Imagens/Artigos/" + idArtigo + ".png";
    }
}
