// Replacement of the app's web service for tests and the start command: the web methods of
// promotions, happy hour, projections, push messages.
package stub;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class MetodosPromocoes {

    // Dates as the app reads them (PromotionAdapter, AppHelper.parseTimestamp).
    private static final String FORMATO_DATA = "yyyy-MM-dd'T'HH:mm:ssZ";
    // Time a projection authorized takes on the screen (GalleryFragment's estimate: 15 s each).
    private static final long TEMPO_PROJECAO = 15000;

    private static final String[] COLUNAS_PROMOCAO = {"Id_Promocao", "Id_Cliente", "DataInicio", "DataFim", "ALaCart",
            "Bebida", "Sobremesa", "Cafe", "Digestivo", "Menu", "Id_Funcionario", "Promocao", "Domingo1", "Domingo2",
            "Segunda1", "Segunda2", "Terca1", "Terca2", "Quarta1", "Quarta2", "Quinta1", "Quinta2", "Sexta1", "Sexta2",
            "Sabado1", "Sabado2"};
    // InserirPromocao's "1"/"0" parameters and the columns ConsultarPromocoes answers them in.
    private static final String[][] OPCOES_PROMOCAO = {{"ALaCart", "ALaCart"}, {"Bebida", "Bebida"},
            {"Sobremesa", "Sobremesa"}, {"Cafe", "Cafe"}, {"CartaVinhos", "Digestivo"}, {"Menu", "Menu"},
            {"Domingo1", "Domingo1"}, {"Domingo2", "Domingo2"}, {"Segunda1", "Segunda1"}, {"Segunda2", "Segunda2"},
            {"Terca1", "Terca1"}, {"Terca2", "Terca2"}, {"Quarta1", "Quarta1"}, {"Quarta2", "Quarta2"},
            {"Quinta1", "Quinta1"}, {"Quinta2", "Quinta2"}, {"Sexta1", "Sexta1"}, {"Sexta2", "Sexta2"},
            {"Sabado1", "Sabado1"}, {"Sabado2", "Sabado2"}};

    private MetodosPromocoes() {
    }

    static void registar() {
        Metodos.METODOS.put("ConsultarPromocoes", MetodosPromocoes::consultarPromocoes);
        Metodos.METODOS.put("InserirPromocao", MetodosPromocoes::inserirPromocao);
        Metodos.METODOS.put("ObterIdHappyHour", MetodosPromocoes::obterIdHappyHour);
        Metodos.METODOS.put("InserirHappyHour", MetodosPromocoes::inserirHappyHour);
        Metodos.METODOS.put("GetProjecoesCliente", MetodosPromocoes::getProjecoesCliente);
        Metodos.METODOS.put("VisualizarImagensProjecoes", MetodosPromocoes::visualizarImagensProjecoes);
        Metodos.METODOS.put("AutorizarImagensProjecoes", MetodosPromocoes::autorizarImagensProjecoes);
        Metodos.METODOS.put("ProibirImagensProjecoes", MetodosPromocoes::proibirImagensProjecoes);
        Metodos.METODOS.put("RemoverProjecaoParceiro", MetodosPromocoes::removerProjecaoParceiro);
        Metodos.METODOS.put("InserirFotoParceiroProjecao", MetodosPromocoes::inserirFotoParceiroProjecao);
        Metodos.METODOS.put("AtualizarTokenFireBase", MetodosPromocoes::atualizarTokenFireBase);

        Metodos.NAMESPACES.put("ObterIdHappyHour", "http://staffapp.example/");        // HappyHourFragment
        Metodos.NAMESPACES.put("InserirFotoParceiroProjecao", "http://ws.example/");   // GalleryFragment
    }

    // Id_Funcionario, Id_Cliente, Token -> the partner's promotions (promocao), as PromocaoParser reads them.
    static String consultarPromocoes(Pedido p) {
        Metodos.funcionario(p);
        List<Map<String, String>> promocoes = new ArrayList<>();
        for (Map<String, String> promocao : Estado.linhas("promocao", "Id_Cliente", String.valueOf(p.paramInt("Id_Cliente")))) {
            promocoes.add(Estado.colunas(promocao, COLUNAS_PROMOCAO));
        }
        return p.dataSet(Map.of("promocao", promocoes));
    }

    // Id_Funcionario, Token, Id_Cliente, DataInicio and DataFim ("yyyy-MM-dd HH:mm"), Promocao (the
    // percentage), the categories and meals as "1"/"0" -> the new promotion's id.
    static String inserirPromocao(Pedido p) {
        Metodos.funcionario(p);
        int percentagem = p.paramInt("Promocao");
        Map<String, String> promocao = new LinkedHashMap<>();
        promocao.put("Id_Promocao", String.valueOf(Estado.proximo("promocao", "Id_Promocao")));
        promocao.put("Id_Cliente", String.valueOf(p.paramInt("Id_Cliente")));
        promocao.put("Id_Funcionario", String.valueOf(p.paramInt("Id_Funcionario")));
        promocao.put("Promocao", String.valueOf(percentagem));
        promocao.put("DataInicio", data(p, "DataInicio"));
        promocao.put("DataFim", data(p, "DataFim"));
        for (String[] opcao : OPCOES_PROMOCAO) {
            promocao.put(opcao[1], String.valueOf("1".equals(p.param(opcao[0]))));
        }
        Estado.tabela("promocao").add(promocao);
        return p.valorInt(Integer.parseInt(promocao.get("Id_Promocao")));
    }

    // Id_Funcionario, Token, Id_Cliente, Titulo, minutos -> the id of the partner's next happy hour,
    // or -1 while one of his is still running.
    static String obterIdHappyHour(Pedido p) {
        Metodos.funcionario(p);
        String cliente = String.valueOf(p.paramInt("Id_Cliente"));
        p.param("Titulo");
        p.paramInt("minutos");
        long agora = System.currentTimeMillis();
        for (Map<String, String> happyHour : Estado.linhas("happyhour", "Id_Cliente", cliente)) {
            if (happyHour.get("DataFim") != null && instante(happyHour.get("DataFim")) > agora) {
                return p.valorInt(-1);
            }
        }
        Map<String, String> happyHour = new LinkedHashMap<>();
        happyHour.put("Id_Happy_Hour", String.valueOf(Estado.proximo("happyhour", "Id_Happy_Hour")));
        happyHour.put("Id_Cliente", cliente);
        Estado.tabela("happyhour").add(happyHour);
        return p.valorInt(Integer.parseInt(happyHour.get("Id_Happy_Hour")));
    }

    // Id_Funcionario, Token, Id_Cliente, Titulo, minutos, Id_Happy_Hour (from ObterIdHappyHour, its
    // photo uploaded) -> the happy hour starts now and runs for the minutes given.
    static String inserirHappyHour(Pedido p) {
        Metodos.funcionario(p);
        Map<String, String> happyHour = Estado.linha("happyhour", "Id_Happy_Hour", String.valueOf(p.paramInt("Id_Happy_Hour")));
        if (happyHour == null || !happyHour.get("Id_Cliente").equals(String.valueOf(p.paramInt("Id_Cliente")))) {
            throw new IllegalArgumentException("No happy hour " + p.param("Id_Happy_Hour") + " for this partner.");
        }
        int minutos = p.paramInt("minutos");
        long agora = System.currentTimeMillis();
        happyHour.put("Id_Funcionario", String.valueOf(p.paramInt("Id_Funcionario")));
        happyHour.put("Titulo", p.param("Titulo"));
        happyHour.put("Minutos", String.valueOf(minutos));
        happyHour.put("Imagem", "https://staffapp.example/Imagens/HappyHour/" + happyHour.get("Id_Happy_Hour") + ".png");
        happyHour.put("DataInicio", formatar(agora));
        happyHour.put("DataFim", formatar(agora + minutos * 60000L));
        return p.valorInt(1);
    }

    // Id_Cliente, Id_Funcionario, Token -> the partner's own photos (Id_Projecao_Cliente, Imagem,
    // DataAtualizacao), as ProjectionParser reads them.
    static String getProjecoesCliente(Pedido p) {
        Metodos.funcionario(p);
        List<Map<String, String>> fotos = new ArrayList<>();
        for (Map<String, String> foto : Estado.linhas("projecao_cliente", "Id_Cliente", String.valueOf(p.paramInt("Id_Cliente")))) {
            fotos.add(Estado.colunas(foto, "Id_Projecao_Cliente", "Imagem", "DataAtualizacao"));
        }
        return p.dataSet(Map.of("projecao", fotos));
    }

    // Id_Cliente, Id_Funcionario, Token -> the users' photos waiting for a decision (Ficheiro before
    // DataAtualizacao, which the parser lets replace Ficheiro's "Data"), and in contagem how many
    // authorized photos are still waiting for their turn on the screen.
    static String visualizarImagensProjecoes(Pedido p) {
        Metodos.funcionario(p);
        String cliente = String.valueOf(p.paramInt("Id_Cliente"));
        List<Map<String, String>> projecoes = new ArrayList<>();
        List<Long> autorizadas = new ArrayList<>();
        for (Map<String, String> projecao : Estado.linhas("projecao", "Id_Cliente", cliente)) {
            if ("Pendente".equals(projecao.get("Estado"))) {
                projecoes.add(Estado.colunas(projecao, "Id_Projecao", "Nome", "FotoPerfil", "DataAtualizacaoFotoPerfil",
                        "Ficheiro", "DataAtualizacao"));
            } else if ("Autorizada".equals(projecao.get("Estado"))) {
                autorizadas.add(Long.parseLong(projecao.get("Autorizacao")));
            }
        }
        // The screen shows them one after the other, in the order they were authorized.
        autorizadas.sort(null);
        long fim = 0;
        int emEspera = 0;
        for (long autorizacao : autorizadas) {
            fim = Math.max(fim, autorizacao) + TEMPO_PROJECAO;
            if (fim > System.currentTimeMillis()) {
                emEspera++;
            }
        }
        Map<String, List<Map<String, String>>> tabelas = new LinkedHashMap<>();
        tabelas.put("projecao", projecoes);
        tabelas.put("contagem", List.of(Map.of("Contagem", String.valueOf(emEspera))));
        return p.dataSet(tabelas);
    }

    // Id_Funcionario, Token, Id_Projecao, Id_Cliente -> the user's photo goes to the screen.
    static String autorizarImagensProjecoes(Pedido p) {
        Metodos.funcionario(p);
        Map<String, String> projecao = projecaoPendente(p);
        if (!projecao.get("Id_Cliente").equals(String.valueOf(p.paramInt("Id_Cliente")))) {
            throw new IllegalArgumentException("Projection " + p.param("Id_Projecao") + " is not this partner's.");
        }
        projecao.put("Estado", "Autorizada");
        projecao.put("Autorizacao", String.valueOf(System.currentTimeMillis()));
        return p.valorInt(1);
    }

    // Id_Funcionario, Token, Id_Projecao -> the user's photo is refused.
    static String proibirImagensProjecoes(Pedido p) {
        Metodos.funcionario(p);
        projecaoPendente(p).put("Estado", "Proibida");
        return p.valorInt(1);
    }

    // Id_Funcionario, Token, Id_Projecao (an Id_Projecao_Cliente) -> the partner's photo is removed.
    static String removerProjecaoParceiro(Pedido p) {
        Metodos.funcionario(p);
        Map<String, String> foto = Estado.linha("projecao_cliente", "Id_Projecao_Cliente", String.valueOf(p.paramInt("Id_Projecao")));
        if (foto == null) {
            throw new IllegalArgumentException("No partner photo " + p.param("Id_Projecao") + ".");
        }
        Estado.tabela("projecao_cliente").remove(foto);
        return p.valorInt(1);
    }

    // Id_Funcionario, Id_Cliente, Token -> the id of a new photo of the partner, whose image the
    // app then uploads to Imagens/Projecoes/<id>.
    static String inserirFotoParceiroProjecao(Pedido p) {
        Metodos.funcionario(p);
        int id = Estado.proximo("projecao_cliente", "Id_Projecao_Cliente");
        Map<String, String> foto = new LinkedHashMap<>();
        foto.put("Id_Projecao_Cliente", String.valueOf(id));
        foto.put("Id_Cliente", String.valueOf(p.paramInt("Id_Cliente")));
        foto.put("Imagem", "http://staff.ws.example/Imagens/Projecoes/" + id + ".png");
        foto.put("DataAtualizacao", formatar(System.currentTimeMillis()));
        Estado.tabela("projecao_cliente").add(foto);
        return p.valorInt(id);
    }

    // Id_Funcionario, FirebaseToken -> the device's push token is kept with the employee.
    static String atualizarTokenFireBase(Pedido p) {
        Metodos.funcionario(p).put("FirebaseToken", p.param("FirebaseToken"));
        return p.valorInt(1);
    }

    private static Map<String, String> projecaoPendente(Pedido p) {
        Map<String, String> projecao = Estado.linha("projecao", "Id_Projecao", String.valueOf(p.paramInt("Id_Projecao")));
        if (projecao == null || !"Pendente".equals(projecao.get("Estado"))) {
            throw new IllegalArgumentException("No projection " + p.param("Id_Projecao") + " waiting for a decision.");
        }
        return projecao;
    }

    // A date the app sends as "yyyy-MM-dd HH:mm" (its own time), kept as the app reads dates.
    private static String data(Pedido p, String nome) {
        try {
            return formatar(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(p.param(nome)).getTime());
        } catch (ParseException e) {
            throw new IllegalArgumentException("String was not recognized as a valid DateTime: " + p.param(nome));
        }
    }

    private static String formatar(long instante) {
        return new SimpleDateFormat(FORMATO_DATA, Locale.US).format(new Date(instante));
    }

    private static long instante(String data) {
        try {
            return new SimpleDateFormat(FORMATO_DATA, Locale.US).parse(data).getTime();
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }
}
