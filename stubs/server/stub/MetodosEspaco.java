// Replacement of the app's web service for tests and the start command: the web methods of
// administration of the venue: tables and floors, staff, schedule and closings, profile.
// Tables: piso (Id_Piso, Id_Cliente, Nome_Piso), bar (Id_Bar, Id_Cliente, Id_Piso, Bar, Activo,
// FotoBar, Maximo, DesativadoAte), horario (Id_Cliente, Id_Dia_Semana, Pausa, Fechado,
// HoraAbertura, HoraFecho, InicioPausa, FimPausa), tempos (Id_Cliente, ReservaAlmoco,
// ReservaJantar, OcupacaoAlmoco, OcupacaoJantar), encerramento (Id_Encerramento, Id_Cliente,
// DataEncerramento), and the base tables funcionario, relacao, cliente.
package stub;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MetodosEspaco {

    private static final String[] DIAS = {
            "Domingo", "Segunda-feira", "Terça-feira", "Quarta-feira", "Quinta-feira", "Sexta-feira", "Sábado"
    };

    private MetodosEspaco() {
    }

    static void registar() {
        // AdicionarBar and EditarBar: BarManagementFragment cuts after "http://ws.example/"
        Metodos.NAMESPACES.put("AdicionarBar", "http://ws.example/");
        Metodos.NAMESPACES.put("EditarBar", "http://ws.example/");
        // ClosingsFragment cuts after "http://2us.pt/"
        Metodos.NAMESPACES.put("InserirEncerramento", "http://2us.pt/");

        Metodos.METODOS.put("ObterPisos", MetodosEspaco::obterPisos);
        Metodos.METODOS.put("ObterBares", MetodosEspaco::obterBares);
        Metodos.METODOS.put("AdicionarBar", MetodosEspaco::adicionarBar);
        Metodos.METODOS.put("EditarBar", MetodosEspaco::editarBar);
        Metodos.METODOS.put("AlterarEstadoBar", MetodosEspaco::alterarEstadoBar);

        Metodos.METODOS.put("ObterFuncionarios", MetodosEspaco::obterFuncionarios);
        Metodos.METODOS.put("AtualizarPermissoesFuncionario", MetodosEspaco::atualizarPermissoesFuncionario);
        Metodos.METODOS.put("RemoverFuncionario", MetodosEspaco::removerFuncionario);
        Metodos.METODOS.put("InserirFuncionario", MetodosEspaco::inserirFuncionario);

        Metodos.METODOS.put("ObterHorarioCliente", MetodosEspaco::obterHorarioCliente);
        Metodos.METODOS.put("SetTempos", MetodosEspaco::setTempos);
        Metodos.METODOS.put("AdicionarHorario", MetodosEspaco::adicionarHorario);
        Metodos.METODOS.put("ObterEncerramentos", MetodosEspaco::obterEncerramentos);
        Metodos.METODOS.put("InserirEncerramento", MetodosEspaco::inserirEncerramento);
        Metodos.METODOS.put("RemoverEncerramento", MetodosEspaco::removerEncerramento);

        // GerirPerfilFragment cuts after "http://portal.example/"
        Metodos.NAMESPACES.put("InserirPossivelParceiro", "http://portal.example/");
        Metodos.METODOS.put("ObterDadosCliente", MetodosEspaco::obterDadosCliente);
        Metodos.METODOS.put("InserirPossivelParceiro", MetodosEspaco::inserirPossivelParceiro);
        Metodos.METODOS.put("InserirComodidade25", MetodosEspaco::inserirComodidade);
        Metodos.METODOS.put("InserirTipoCozinha25", MetodosEspaco::inserirTipoCozinha);
        Metodos.METODOS.put("InserirFotoGraleria", MetodosEspaco::inserirFotoGaleria);
        Metodos.METODOS.put("AtualizarDatasImagens", MetodosEspaco::atualizarDatasImagens);
    }

    // ---- Tables and floors

    // Id_Cliente -> the partner's floors (piso: Id_Piso, Nome_Piso), as FloorParser reads them.
    static String obterPisos(Pedido p) {
        List<Map<String, String>> pisos = new ArrayList<>();
        for (Map<String, String> piso : Estado.linhas("piso", "Id_Cliente", cliente(p))) {
            pisos.add(Estado.colunas(piso, "Id_Piso", "Nome_Piso"));
        }
        return p.dataSet(Map.of("piso", pisos));
    }

    // Id_Cliente -> the partner's tables (bar: Id_Bar, Id_Piso, Bar, Activo 1/0, FotoBar, Maximo,
    // Nome_Piso), as BarListParser reads them. A table disabled for some hours is active again
    // once they are over.
    static String obterBares(Pedido p) {
        List<Map<String, String>> bares = new ArrayList<>();
        for (Map<String, String> bar : Estado.linhas("bar", "Id_Cliente", cliente(p))) {
            String ate = bar.get("DesativadoAte");
            if ("0".equals(bar.get("Activo")) && ate != null && LocalDateTime.now().isAfter(LocalDateTime.parse(ate))) {
                bar.put("Activo", "1");
                bar.remove("DesativadoAte");
            }
            Map<String, String> linha = Estado.colunas(bar, "Id_Bar", "Id_Piso", "Bar", "Activo", "FotoBar", "Maximo");
            Map<String, String> piso = Estado.linha("piso", "Id_Piso", bar.get("Id_Piso"));
            linha.put("Nome_Piso", piso == null ? null : piso.get("Nome_Piso"));
            bares.add(linha);
        }
        return p.dataSet(Map.of("bar", bares));
    }

    // Id_Cliente, NumeroMesa, Maximo, Id_Piso -> the new table's id; -1 when the partner already
    // has a table with that number.
    static String adicionarBar(Pedido p) {
        String cliente = cliente(p);
        int numero = p.paramInt("NumeroMesa");
        int maximo = p.paramInt("Maximo");
        String piso = pisoDoCliente(p, cliente);
        if (mesaComNumero(cliente, numero) != null) {
            return p.valorInt(-1);
        }
        Map<String, String> bar = new LinkedHashMap<>();
        bar.put("Id_Bar", String.valueOf(Estado.proximo("bar", "Id_Bar")));
        bar.put("Id_Cliente", cliente);
        bar.put("Id_Piso", piso);
        bar.put("Bar", String.valueOf(numero));
        bar.put("Activo", "1");
        bar.put("Maximo", String.valueOf(maximo));
        Estado.tabela("bar").add(bar);
        return p.valorInt(Integer.parseInt(bar.get("Id_Bar")));
    }

    // Id_Cliente, Id_Bar, NumeroMesa, Maximo, Id_Piso -> the table's id; -1 when another table of
    // the partner has that number.
    static String editarBar(Pedido p) {
        String cliente = cliente(p);
        int numero = p.paramInt("NumeroMesa");
        int maximo = p.paramInt("Maximo");
        String piso = pisoDoCliente(p, cliente);
        Map<String, String> bar = barDoCliente(p, cliente);
        Map<String, String> outra = mesaComNumero(cliente, numero);
        if (outra != null && outra != bar) {
            return p.valorInt(-1);
        }
        bar.put("Bar", String.valueOf(numero));
        bar.put("Maximo", String.valueOf(maximo));
        bar.put("Id_Piso", piso);
        return p.valorInt(Integer.parseInt(bar.get("Id_Bar")));
    }

    // Id_Bar, Horas: 0 activates the table, N > 0 disables it for N hours, -1 deletes it. 1 when
    // done, 0 when the table does not exist (any more).
    static String alterarEstadoBar(Pedido p) {
        int horas = p.paramInt("Horas");
        Map<String, String> bar = Estado.linha("bar", "Id_Bar", String.valueOf(p.paramInt("Id_Bar")));
        if (bar == null) {
            return p.valorInt(0);
        }
        if (horas == -1) {
            Estado.tabela("bar").remove(bar);
        } else if (horas == 0) {
            bar.put("Activo", "1");
            bar.remove("DesativadoAte");
        } else {
            bar.put("Activo", "0");
            bar.put("DesativadoAte", LocalDateTime.now().plusHours(horas).withNano(0).toString());
        }
        return p.valorInt(1);
    }

    private static Map<String, String> mesaComNumero(String cliente, int numero) {
        for (Map<String, String> bar : Estado.linhas("bar", "Id_Cliente", cliente)) {
            if (Integer.parseInt(bar.get("Bar")) == numero) {
                return bar;
            }
        }
        return null;
    }

    private static String pisoDoCliente(Pedido p, String cliente) {
        Map<String, String> piso = Estado.linha("piso", "Id_Piso", String.valueOf(p.paramInt("Id_Piso")));
        if (piso == null || !cliente.equals(piso.get("Id_Cliente"))) {
            throw new IllegalArgumentException("No floor " + p.param("Id_Piso") + " for Id_Cliente " + cliente + ".");
        }
        return piso.get("Id_Piso");
    }

    private static Map<String, String> barDoCliente(Pedido p, String cliente) {
        Map<String, String> bar = Estado.linha("bar", "Id_Bar", String.valueOf(p.paramInt("Id_Bar")));
        if (bar == null || !cliente.equals(bar.get("Id_Cliente"))) {
            throw new IllegalArgumentException("No table " + p.param("Id_Bar") + " for Id_Cliente " + cliente + ".");
        }
        return bar;
    }

    // ---- Staff

    // Id_Cliente -> the partner's employees with their permiss(0/1) there (funcionario: Id_Funcionario,
    // Administrador, Bar, Projecoes, Caixa, Porteiro, FotoPerfil, DataAtualizacao, Nome, Email),
    // as EmployeeListParser reads them.
    static String obterFuncionarios(Pedido p) {
        List<Map<String, String>> funcionarios = new ArrayList<>();
        for (Map<String, String> relacao : Estado.linhas("relacao", "Id_Cliente", cliente(p))) {
            Map<String, String> funcionario = Estado.linha("funcionario", "Id_Funcionario", relacao.get("Id_Funcionario"));
            Map<String, String> linha = Estado.colunas(relacao, "Id_Funcionario", "Administrador", "Bar", "Projecoes", "Caixa", "Porteiro");
            linha.putAll(Estado.colunas(funcionario, "FotoPerfil", "DataAtualizacao", "Nome", "Email"));
            funcionarios.add(linha);
        }
        return p.dataSet(Map.of("funcionario", funcionarios));
    }

    // Id_Cliente, FuncionarioAtualizar, Administrador, Bar, Porteiro, Caixa, Projecoes (1/0) -> 1.
    static String atualizarPermissoesFuncionario(Pedido p) {
        Map<String, String> relacao = relacao(p, "FuncionarioAtualizar");
        for (String permissao : new String[]{"Administrador", "Bar", "Porteiro", "Caixa", "Projecoes"}) {
            int valor = p.paramInt(permissao);
            if (valor != 0 && valor != 1) {
                throw new IllegalArgumentException("Permission " + permissao + " must be 0 or 1.");
            }
            relacao.put(permissao, String.valueOf(valor));
        }
        return p.valorInt(1);
    }

    // Id_Cliente, FuncionarioRemover -> 1: the employee no longer works for that partner.
    static String removerFuncionario(Pedido p) {
        Estado.tabela("relacao").remove(relacao(p, "FuncionarioRemover"));
        return p.valorInt(1);
    }

    // Id_Cliente, Nome, Email, Password -> the new employee's id, working for that partner with no
    // permission yet; -1 when the email is already registered. His photo is uploaded afterwards
    // under his id (Imagens/Funcionarios/<id>). No web method for this is named in the app's
    // code: AddStaffPopup names it.
    static String inserirFuncionario(Pedido p) {
        String cliente = cliente(p);
        String nome = p.param("Nome").trim();
        String email = p.param("Email").trim();
        String password = p.param("Password");
        if (Metodos.funcionarioPorEmail(email) != null) {
            return p.valorInt(-1);
        }
        String id = String.valueOf(Estado.proximo("funcionario", "Id_Funcionario"));
        Map<String, String> funcionario = new LinkedHashMap<>();
        funcionario.put("Id_Funcionario", id);
        funcionario.put("Email", email);
        funcionario.put("Password", password);
        funcionario.put("Nome", nome);
        funcionario.put("FotoPerfil", "http://service.example/Imagens/Funcionarios/" + id + ".png");
        funcionario.put("DataAtualizacao", agora());
        funcionario.put("CodigoRapido", "0");
        funcionario.put("Token", "");
        Estado.tabela("funcionario").add(funcionario);
        Map<String, String> relacao = new LinkedHashMap<>();
        relacao.put("Id_Relacao", String.valueOf(Estado.proximo("relacao", "Id_Relacao")));
        relacao.put("Id_Funcionario", id);
        relacao.put("Id_Cliente", cliente);
        for (String permissao : new String[]{"Administrador", "Bar", "Projecoes", "Caixa", "Porteiro"}) {
            relacao.put(permissao, "0");
        }
        Estado.tabela("relacao").add(relacao);
        return p.valorInt(Integer.parseInt(id));
    }

    private static Map<String, String> relacao(Pedido p, String parametro) {
        String funcionario = String.valueOf(p.paramInt(parametro));
        String cliente = cliente(p);
        for (Map<String, String> relacao : Estado.linhas("relacao", "Id_Funcionario", funcionario)) {
            if (cliente.equals(relacao.get("Id_Cliente"))) {
                return relacao;
            }
        }
        throw new IllegalArgumentException("Employee " + funcionario + " does not work for Id_Cliente " + cliente + ".");
    }

    // ---- Schedule and closings

    // Id_Cliente -> the week (horario: Id_Dia_Semana 1 = Sunday .. 7, Pausa/Fechado true/false,
    // HoraFecho, HoraAbertura, InicioPausa, FimPausa HH:mm, Nome), the reservation and occupancy
    // times (tempos) and the closings (encerramento), as ScheduleParser reads them.
    static String obterHorarioCliente(Pedido p) {
        String cliente = cliente(p);
        List<Map<String, String>> dias = new ArrayList<>();
        List<Map<String, String>> horario = new ArrayList<>(Estado.linhas("horario", "Id_Cliente", cliente));
        horario.sort(Comparator.comparingInt(d -> Integer.parseInt(d.get("Id_Dia_Semana"))));
        for (Map<String, String> dia : horario) {
            Map<String, String> linha = Estado.colunas(dia, "Id_Dia_Semana", "Pausa", "Fechado", "HoraFecho",
                    "HoraAbertura", "InicioPausa", "FimPausa");
            linha.put("Nome", DIAS[Integer.parseInt(dia.get("Id_Dia_Semana")) - 1]);
            dias.add(linha);
        }
        List<Map<String, String>> tempos = new ArrayList<>();
        Map<String, String> t = Estado.linha("tempos", "Id_Cliente", cliente);
        if (t != null) {
            tempos.add(Estado.colunas(t, "ReservaAlmoco", "ReservaJantar", "OcupacaoAlmoco", "OcupacaoJantar"));
        }
        Map<String, List<Map<String, String>>> tabelas = new LinkedHashMap<>();
        tabelas.put("horario", dias);
        tabelas.put("tempos", tempos);
        tabelas.put("encerramento", encerramentos(cliente));
        return p.dataSet(tabelas);
    }

    // Id_Cliente, ReservaAlmoco, ReservaJantar, OcupacaoAlmoco, OcupacaoJantar -> 1.
    static String setTempos(Pedido p) {
        String cliente = String.valueOf(p.paramInt("Id_Cliente"));
        Map<String, String> tempos = Estado.linha("tempos", "Id_Cliente", cliente);
        if (tempos == null) {
            tempos = new LinkedHashMap<>();
            tempos.put("Id_Cliente", cliente);
            Estado.tabela("tempos").add(tempos);
        }
        for (String nome : new String[]{"ReservaAlmoco", "ReservaJantar", "OcupacaoAlmoco", "OcupacaoJantar"}) {
            tempos.put(nome, String.valueOf(p.paramInt(nome)));
        }
        return p.valorInt(1);
    }

    // Id_Cliente, Id_Dia_Semana (1-7), Pausa, Fechado (booleans), HoraAbertura, HoraFecho,
    // InicioPausa, FimPausa -> 1: that day of the partner's week, replaced.
    static String adicionarHorario(Pedido p) {
        String cliente = String.valueOf(p.paramInt("Id_Cliente"));
        int diaSemana = p.paramInt("Id_Dia_Semana");
        if (diaSemana < 1 || diaSemana > 7) {
            throw new IllegalArgumentException("Id_Dia_Semana must be 1 to 7.");
        }
        Map<String, String> dia = null;
        for (Map<String, String> d : Estado.linhas("horario", "Id_Cliente", cliente)) {
            if (Integer.parseInt(d.get("Id_Dia_Semana")) == diaSemana) {
                dia = d;
            }
        }
        if (dia == null) {
            dia = new LinkedHashMap<>();
            dia.put("Id_Cliente", cliente);
            dia.put("Id_Dia_Semana", String.valueOf(diaSemana));
            Estado.tabela("horario").add(dia);
        }
        dia.put("Pausa", booleano(p, "Pausa"));
        dia.put("Fechado", booleano(p, "Fechado"));
        for (String nome : new String[]{"HoraAbertura", "HoraFecho", "InicioPausa", "FimPausa"}) {
            dia.put(nome, p.param(nome));
        }
        return p.valorInt(1);
    }

    // Id_Cliente -> the closings (encerramento: Id_Encerramento, DataEncerramento), as
    // ClosingParser reads them.
    static String obterEncerramentos(Pedido p) {
        return p.dataSet(Map.of("encerramento", encerramentos(cliente(p))));
    }

    // Id_Cliente, DataEncerramento (yyyy-M-d) -> 1; 0 when that date is already a closing.
    static String inserirEncerramento(Pedido p) {
        String cliente = cliente(p);
        String data = LocalDate.parse(p.param("DataEncerramento"), DateTimeFormatter.ofPattern("yyyy-M-d"))
                .atStartOfDay().toString() + ":00";
        for (Map<String, String> e : Estado.linhas("encerramento", "Id_Cliente", cliente)) {
            if (e.get("DataEncerramento").equals(data)) {
                return p.valorInt(0);
            }
        }
        Map<String, String> encerramento = new LinkedHashMap<>();
        encerramento.put("Id_Encerramento", String.valueOf(Estado.proximo("encerramento", "Id_Encerramento")));
        encerramento.put("Id_Cliente", cliente);
        encerramento.put("DataEncerramento", data);
        Estado.tabela("encerramento").add(encerramento);
        return p.valorInt(1);
    }

    // Id_Encerramento -> 1; 0 when there is no such closing.
    static String removerEncerramento(Pedido p) {
        Map<String, String> encerramento = Estado.linha("encerramento", "Id_Encerramento",
                String.valueOf(p.paramInt("Id_Encerramento")));
        if (encerramento == null) {
            return p.valorInt(0);
        }
        Estado.tabela("encerramento").remove(encerramento);
        return p.valorInt(1);
    }

    private static List<Map<String, String>> encerramentos(String cliente) {
        List<Map<String, String>> encerramentos = new ArrayList<>();
        for (Map<String, String> e : Estado.linhas("encerramento", "Id_Cliente", cliente)) {
            encerramentos.add(Estado.colunas(e, "Id_Encerramento", "DataEncerramento"));
        }
        encerramentos.sort(Comparator.comparing(e -> e.get("DataEncerramento")));
        return encerramentos;
    }

    // ---- Venue profile
    // More tables: galeria (Id_Galeria_Cliente, Id_Cliente, Posicao 1-6, Imagem, DataAtualizacao),
    // cozinha (Id_Cliente, TipoCozinha), comodidade (Id_Cliente, Id_Comodidade). A partner's
    // images are uploaded as Imagens/Clientes/<Id_Cliente>_<N>: 1 the logo, 2 the background,
    // 3 to 8 the gallery.

    private static final String IMAGENS = "http://portal.example/Imagens/Clientes/";

    // The form's parameters and the partner's columns they fill.
    private static final String[][] CAMPOS = {
            {"TipoCliente", "Tipo_Cliente"}, {"Nome", "Nome"}, {"Descricao", "Descricao"}, {"Contato", "Contato"},
            {"Email", "Email"}, {"ContatoApoio", "ApoioCliente"}, {"Morada", "Morada"}, {"Distrito", "Distrito"},
            {"Concelho", "Concelho"}, {"Latitude", "Latitude"}, {"Longitude", "Longitude"}, {"Site", "Site"},
            {"Facebook", "Facebook"}, {"Insta", "Insta"}, {"Youtube", "YouTube"}, {"Twitter", "Twiter"},
            {"GooglePlus", "GooglePlus"}, {"LotacaoNormal", "LotacaoNormal"}, {"LotacaoVip", "LotacaoVip"},
            {"ValorMedio", "ValorMedio"}
    };

    // Id_Cliente -> the partner (cliente), its gallery in slot order (galeria), cuisine types
    // (tipoCozinha) and amenities (comodidade), as ClienteXmlParser reads them.
    static String obterDadosCliente(Pedido p) {
        String id = cliente(p);
        Map<String, String> cliente = Estado.linha("cliente", "Id_Cliente", id);
        List<Map<String, String>> galeria = new ArrayList<>(Estado.linhas("galeria", "Id_Cliente", id));
        galeria.sort(Comparator.comparingInt(g -> Integer.parseInt(g.get("Posicao"))));
        List<Map<String, String>> imagens = new ArrayList<>();
        for (Map<String, String> g : galeria) {
            imagens.add(Estado.colunas(g, "Id_Galeria_Cliente", "Imagem", "DataAtualizacao"));
        }
        List<Map<String, String>> cozinhas = new ArrayList<>();
        for (Map<String, String> c : Estado.linhas("cozinha", "Id_Cliente", id)) {
            cozinhas.add(Estado.colunas(c, "TipoCozinha"));
        }
        List<Map<String, String>> comodidades = new ArrayList<>();
        for (Map<String, String> c : Estado.linhas("comodidade", "Id_Cliente", id)) {
            comodidades.add(Estado.colunas(c, "Id_Comodidade"));
        }
        Map<String, List<Map<String, String>>> tabelas = new LinkedHashMap<>();
        tabelas.put("cliente", List.of(Estado.colunas(cliente, "Tipo_Cliente", "Logotipo", "DataAtualizacaoLogo",
                "ImagemFundo", "DataAtualizacao", "Nome", "Descricao", "Distrito", "Concelho", "Contato", "Latitude",
                "Longitude", "Email", "Morada", "Site", "Facebook", "Twiter", "Insta", "YouTube", "GooglePlus",
                "ApoioCliente", "LotacaoNormal", "LotacaoVip", "ValorMedio")));
        tabelas.put("galeria", imagens);
        tabelas.put("tipoCozinha", cozinhas);
        tabelas.put("comodidade", comodidades);
        return p.dataSet(tabelas);
    }

    // NovoParceiro 1: a new partner from the registration form (it awaits the service's contact),
    // its logo and background to be uploaded as <id>_1 and <id>_2; NovoParceiro 0: the data of
    // partner Id_Cliente replaced. -> the partner's id.
    static String inserirPossivelParceiro(Pedido p) {
        boolean novo = p.paramInt("NovoParceiro") == 1;
        Map<String, String> cliente;
        if (novo) {
            cliente = new LinkedHashMap<>();
            String id = String.valueOf(Estado.proximo("cliente", "Id_Cliente"));
            cliente.put("Id_Cliente", id);
            cliente.put("Logotipo", IMAGENS + id + "_1.png");
            cliente.put("DataAtualizacaoLogo", agora());
            cliente.put("ImagemFundo", IMAGENS + id + "_2.png");
            cliente.put("DataAtualizacao", agora());
            cliente.put("Pendente", "1");
        } else {
            cliente = Estado.linha("cliente", "Id_Cliente", cliente(p));
        }
        int tipo = p.paramInt("TipoCliente");
        if (tipo < 1 || tipo > 4) {
            throw new IllegalArgumentException("TipoCliente must be 1 to 4.");
        }
        for (String numero : new String[]{"LotacaoNormal", "LotacaoVip", "ValorMedio"}) {
            p.paramInt(numero);
        }
        for (String[] campo : CAMPOS) {
            cliente.put(campo[1], p.param(campo[0]).trim());
        }
        if (novo) {
            Estado.tabela("cliente").add(cliente);
        }
        return p.valorInt(Integer.parseInt(cliente.get("Id_Cliente")));
    }

    // Id_Cliente, Id_Comodidade, Primeiro (1: the first of a new list, the old one is dropped) -> 1.
    static String inserirComodidade(Pedido p) {
        String cliente = cliente(p);
        String comodidade = String.valueOf(p.paramInt("Id_Comodidade"));
        substituirSePrimeiro(p, "comodidade", cliente);
        Map<String, String> linha = new LinkedHashMap<>();
        linha.put("Id_Cliente", cliente);
        linha.put("Id_Comodidade", comodidade);
        Estado.tabela("comodidade").add(linha);
        return p.valorInt(1);
    }

    // Id_Cliente, TipoCozinha, Primeiro (1: the first of a new list, the old one is dropped) -> 1.
    static String inserirTipoCozinha(Pedido p) {
        String cliente = cliente(p);
        String tipo = p.param("TipoCozinha").trim();
        substituirSePrimeiro(p, "cozinha", cliente);
        Map<String, String> linha = new LinkedHashMap<>();
        linha.put("Id_Cliente", cliente);
        linha.put("TipoCozinha", tipo);
        Estado.tabela("cozinha").add(linha);
        return p.valorInt(1);
    }

    private static void substituirSePrimeiro(Pedido p, String tabela, String cliente) {
        if (p.paramInt("Primeiro") == 1) {
            Estado.tabela(tabela).removeAll(Estado.linhas(tabela, "Id_Cliente", cliente));
        }
    }

    // Id_Cliente, Id_Foto (_3 to _8, the gallery slot uploaded as <Id_Cliente><Id_Foto>) -> 1.
    static String inserirFotoGaleria(Pedido p) {
        String cliente = cliente(p);
        int n = numeroImagem(p.param("Id_Foto"));
        if (n < 3) {
            throw new IllegalArgumentException("Id_Foto must name a gallery image (_3 to _8).");
        }
        guardarGaleria(cliente, n, true);
        return p.valorInt(1);
    }

    // Id_Cliente, Id_Galeria (<Id_Cliente>_<N>, the image just uploaded), Nova (1: a gallery slot
    // that was empty) -> 1: the partner's image N now dated now.
    static String atualizarDatasImagens(Pedido p) {
        String cliente = cliente(p);
        String imagem = p.param("Id_Galeria");
        if (!imagem.startsWith(cliente + "_")) {
            throw new IllegalArgumentException("Id_Galeria " + imagem + " is not an image of Id_Cliente " + cliente + ".");
        }
        int n = numeroImagem(imagem.substring(cliente.length()));
        boolean nova = p.paramInt("Nova") == 1;
        Map<String, String> linha = Estado.linha("cliente", "Id_Cliente", cliente);
        if (n == 1) {
            linha.put("Logotipo", IMAGENS + imagem + ".png");
            linha.put("DataAtualizacaoLogo", agora());
        } else if (n == 2) {
            linha.put("ImagemFundo", IMAGENS + imagem + ".png");
            linha.put("DataAtualizacao", agora());
        } else {
            guardarGaleria(cliente, n, nova);
        }
        return p.valorInt(1);
    }

    private static int numeroImagem(String sufixo) {
        int n;
        try {
            n = Integer.parseInt(sufixo.substring(1));
        } catch (RuntimeException e) {
            n = 0;
        }
        if (!sufixo.startsWith("_") || n < 1 || n > 8) {
            throw new IllegalArgumentException("No partner image " + sufixo + ".");
        }
        return n;
    }

    // Gallery image N (3-8) is slot N - 2; a new one is added, an existing one re-dated.
    private static void guardarGaleria(String cliente, int n, boolean nova) {
        String posicao = String.valueOf(n - 2);
        Map<String, String> existente = null;
        for (Map<String, String> g : Estado.linhas("galeria", "Id_Cliente", cliente)) {
            if (posicao.equals(g.get("Posicao"))) {
                existente = g;
            }
        }
        if (existente == null) {
            if (!nova) {
                throw new IllegalArgumentException("No gallery image " + n + " of Id_Cliente " + cliente + " to update.");
            }
            existente = new LinkedHashMap<>();
            existente.put("Id_Galeria_Cliente", String.valueOf(Estado.proximo("galeria", "Id_Galeria_Cliente")));
            existente.put("Id_Cliente", cliente);
            existente.put("Posicao", posicao);
            Estado.tabela("galeria").add(existente);
        }
        existente.put("Imagem", IMAGENS + cliente + "_" + n + ".png");
        existente.put("DataAtualizacao", agora());
    }

    // ---- Common

    // The partner a request names (Id_Cliente).
    static String cliente(Pedido p) {
        String cliente = String.valueOf(p.paramInt("Id_Cliente"));
        if (Estado.linha("cliente", "Id_Cliente", cliente) == null) {
            throw new IllegalArgumentException("No partner with Id_Cliente " + cliente + ".");
        }
        return cliente;
    }

    // A boolean parameter as the service reads one: "true" or "false" (any case).
    private static String booleano(Pedido p, String nome) {
        String valor = p.param(nome).trim();
        if (!valor.equalsIgnoreCase("true") && !valor.equalsIgnoreCase("false")) {
            throw new IllegalArgumentException("Cannot convert " + valor + " to System.Boolean. Parameter name: " + nome);
        }
        return String.valueOf(Boolean.parseBoolean(valor));
    }

    static String agora() {
        return java.time.ZonedDateTime.now().withNano(0).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ"));
    }
}
