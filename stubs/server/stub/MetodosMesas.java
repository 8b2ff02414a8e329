// Replacement of the app's web service for tests and the start command: the web methods of
// the waiter's tables: staff, tables, table detail, closing and QR payment.
// Tables (seed stubs/seed/7-mesas.xml): cartao (a table opened for a client: Id_Cartao,
// Id_Cliente, Id_Bar, Id_Funcionario, Id_Utilizador, Id_Reserva, CodigoCartao, NaoIncomodar,
// Estado Aberto/Terminado, Data, and what TerminarMesa/AtualizarIdFatura write), pedido (the
// orders on a card, shared with MetodosPedidos; Estado Pendente, Pedido, Iniciado, Pronto,
// Terminado or Cancelado), alteracao (an order's state changes), utilizador (app users), taxa
// (QR payment fees), pagamento_qr; and bar, piso, reserva, funcionario, relacao, cliente.
package stub;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class MetodosMesas {

    private static final DateTimeFormatter COM_ZONA = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private MetodosMesas() {
    }

    static void registar() {
        // EmployeeTableFragment cuts the new card's id after this namespace.
        Metodos.NAMESPACES.put("InserirCartaoMesa", "http://ns.example/");
        // PaymentQrFragment cuts the fees and the QR text after this one.
        Metodos.NAMESPACES.put("ConsultarTaxas", "http://paygate.example/");
        Metodos.NAMESPACES.put("InserirPagamentoQrCode", "http://paygate.example/");
        // TableDetailFragment cuts the weighed line's value after "http://service.example/" (the default).

        Metodos.METODOS.put("ObterMesasPedidosInciados", MetodosMesas::obterMesasPedidosIniciados);
        Metodos.METODOS.put("ObterMesasDisponiveis", MetodosMesas::obterMesasDisponiveis);
        Metodos.METODOS.put("InserirCartaoMesa", MetodosMesas::inserirCartaoMesa);
        Metodos.METODOS.put("AdicionarFuncionario", MetodosMesas::adicionarFuncionario);
        Metodos.METODOS.put("ListaReservasEmpregadoMesa", MetodosMesas::listaReservasEmpregadoMesa);
        Metodos.METODOS.put("DadosUtilizador", MetodosMesas::dadosUtilizador);
        Metodos.METODOS.put("EnviarPedidoParaCozinha", MetodosMesas::enviarPedidoParaCozinha);
        Metodos.METODOS.put("EntregarPedido", MetodosMesas::entregarPedido);
        Metodos.METODOS.put("RemoverPedidoMesa", MetodosMesas::removerPedidoMesa);
        Metodos.METODOS.put("InserirPeso", MetodosMesas::inserirPeso);
        Metodos.METODOS.put("GerirNaoIncomodar", MetodosMesas::gerirNaoIncomodar);
        Metodos.METODOS.put("RemoverCartaoMesa", MetodosMesas::removerCartaoMesa);
        Metodos.METODOS.put("InserirDesconto", MetodosMesas::inserirDesconto);
        Metodos.METODOS.put("TerminarMesa", MetodosMesas::terminarMesa);
        Metodos.METODOS.put("AtualizarIdFatura", MetodosMesas::atualizarIdFatura);
        Metodos.METODOS.put("ConsultarTaxas", MetodosMesas::consultarTaxas);
        Metodos.METODOS.put("InserirPagamentoQrCode", MetodosMesas::inserirPagamentoQrCode);
    }

    // ---- Staff and tables

    // Id_Cliente, Id_Funcionario, Token -> the partner's open tables (mesa: Id_Mesa, Nome of the
    // waiter, Bar the table's number, Id_Cartao, Id_Utilizador, Id_Funcionario, NaoIncomodar
    // true/false) and their orders not cancelled (pedido), as OrderXmlParser reads them.
    static String obterMesasPedidosIniciados(Pedido p) {
        Metodos.funcionario(p);
        String cliente = String.valueOf(p.paramInt("Id_Cliente"));
        List<Map<String, String>> mesas = new ArrayList<>();
        List<Map<String, String>> pedidos = new ArrayList<>();
        for (Map<String, String> cartao : cartoesAbertos(cliente)) {
            Map<String, String> bar = Estado.linha("bar", "Id_Bar", cartao.get("Id_Bar"));
            Map<String, String> empregado = Estado.linha("funcionario", "Id_Funcionario", cartao.get("Id_Funcionario"));
            Map<String, String> mesa = new LinkedHashMap<>();
            mesa.put("Id_Mesa", cartao.get("Id_Bar"));
            mesa.put("Nome", empregado == null ? null : empregado.get("Nome"));
            mesa.put("Bar", bar == null ? "0" : bar.get("Bar"));
            mesa.put("Id_Cartao", cartao.get("Id_Cartao"));
            mesa.put("Id_Utilizador", cartao.get("Id_Utilizador"));
            mesa.put("Id_Funcionario", cartao.get("Id_Funcionario"));
            mesa.put("NaoIncomodar", cartao.get("NaoIncomodar"));
            mesas.add(mesa);
            Map<String, String> utilizador = Estado.linha("utilizador", "Id_Utilizador", cartao.get("Id_Utilizador"));
            for (Map<String, String> pedido : Estado.linhas("pedido", "Id_Cartao", cartao.get("Id_Cartao"))) {
                if ("Cancelado".equals(pedido.get("Estado"))) {
                    continue;
                }
                Map<String, String> linha = Estado.colunas(pedido, "Id_Pedido", "Bar", "Id_Artigo", "Id_Cliente", "Id_Cartao",
                        "Id_Funcionario", "Valor", "Observacoes", "Estado", "Data", "Quantidade", "Nome_Artigo");
                linha.put("Nome", utilizador == null ? null : utilizador.get("Nome"));
                linha.put("FotoPerfil", utilizador == null ? null : utilizador.get("FotoPerfil"));
                pedidos.add(linha);
            }
        }
        Map<String, List<Map<String, String>>> tabelas = new LinkedHashMap<>();
        tabelas.put("mesa", mesas);
        tabelas.put("pedido", pedidos);
        return p.dataSet(tabelas);
    }

    // Id_Funcionario, Token, Id_Cliente -> the partner's active tables without an open card (bar)
    // and its reservations still to come (reserva), as FloorPlanParser reads them.
    static String obterMesasDisponiveis(Pedido p) {
        Metodos.funcionario(p);
        String cliente = String.valueOf(p.paramInt("Id_Cliente"));
        List<Map<String, String>> bares = new ArrayList<>();
        for (Map<String, String> bar : baresDoCliente(cliente)) {
            if (!"0".equals(bar.get("Activo")) && cartaoAberto(bar.get("Id_Bar")) == null) {
                Map<String, String> linha = Estado.colunas(bar, "Id_Bar", "Id_Piso", "Bar", "FotoBar", "DataAtualizacao", "Maximo",
                        "Horizontal", "Vertical", "PagoActo", "VIP");
                bares.add(linha);
            }
        }
        Map<String, List<Map<String, String>>> tabelas = new LinkedHashMap<>();
        tabelas.put("bar", bares);
        tabelas.put("reserva", reservasPorVir(cliente));
        return p.dataSet(tabelas);
    }

    // Id_Funcionario, Id_Cliente, Token, Id_Bar, Id_Utilizador, Id_Reserva -> a new open card on
    // the table for the employee (and the reservation's client, whose reservation then has that
    // table and is attended); its Id_Cartao. A table that already has an open card is refused.
    static String inserirCartaoMesa(Pedido p) {
        Map<String, String> funcionario = Metodos.funcionario(p);
        String cliente = String.valueOf(p.paramInt("Id_Cliente"));
        String idBar = String.valueOf(p.paramInt("Id_Bar"));
        Map<String, String> bar = Estado.linha("bar", "Id_Bar", idBar);
        if (bar == null || !baresDoCliente(cliente).contains(bar)) {
            throw new IllegalArgumentException("No table with Id_Bar " + idBar + " for Id_Cliente " + cliente + ".");
        }
        if (cartaoAberto(idBar) != null) {
            throw new IllegalArgumentException("The table " + bar.get("Bar") + " is already open.");
        }
        int idReserva = p.paramInt("Id_Reserva");
        if (idReserva != 0) {
            Map<String, String> reserva = Estado.linha("reserva", "Id_Reserva", String.valueOf(idReserva));
            if (reserva == null) {
                throw new IllegalArgumentException("No reservation with Id_Reserva " + idReserva + ".");
            }
            reserva.put("Id_Mesa", idBar);
            reserva.put("Atendido", "1");
        }
        Map<String, String> cartao = new LinkedHashMap<>();
        cartao.put("Id_Cartao", String.valueOf(Estado.proximo("cartao", "Id_Cartao")));
        cartao.put("Id_Cliente", cliente);
        cartao.put("Id_Bar", idBar);
        cartao.put("Id_Funcionario", funcionario.get("Id_Funcionario"));
        cartao.put("Id_Utilizador", String.valueOf(p.paramInt("Id_Utilizador")));
        cartao.put("Id_Reserva", String.valueOf(idReserva));
        cartao.put("CodigoCartao", String.format("%04d", Metodos.aleatorio.nextInt(10000)));
        cartao.put("NaoIncomodar", "false");
        cartao.put("Estado", "Aberto");
        cartao.put("Data", agora());
        Estado.tabela("cartao").add(cartao);
        return p.valorInt(Integer.parseInt(cartao.get("Id_Cartao")));
    }

    // Token, Id_Funcionario, Id_Cliente, Email, Password, FirebaseToken, Id_Bar -> the colleague
    // who signs in on this device (funcionario, with a new token), as EmployeeParser reads it;
    // Id_Funcionario -1 for a wrong email or password, 0 for an employee of another partner.
    static String adicionarFuncionario(Pedido p) {
        Metodos.funcionario(p);
        String cliente = String.valueOf(p.paramInt("Id_Cliente"));
        p.param("FirebaseToken");
        Map<String, String> colega = Metodos.funcionarioPorEmail(p.param("Email"));
        Map<String, String> linha = new LinkedHashMap<>();
        if (colega == null || !colega.get("Password").equals(p.param("Password"))) {
            linha.put("Id_Funcionario", "-1");
        } else if (Estado.linhas("relacao", "Id_Funcionario", colega.get("Id_Funcionario")).stream()
                .noneMatch(r -> cliente.equals(r.get("Id_Cliente")))) {
            linha.put("Id_Funcionario", "0");
        } else {
            StringBuilder token = new StringBuilder();
            for (int i = 0; i < 32; i++) {
                token.append(Character.forDigit(Metodos.aleatorio.nextInt(16), 16));
            }
            colega.put("Token", token.toString());
            colega.put("FirebaseToken", p.param("FirebaseToken"));
            linha = Estado.colunas(colega, "Id_Funcionario", "Nome", "Email", "FotoPerfil", "Token", "CodigoRapido", "DataAtualizacao");
        }
        return p.dataSet(Map.of("funcionario", List.of(linha)));
    }

    // Id_Funcionario, Token, Id_Cliente -> the partner's reservations still to come, today's
    // first (reserva), as ReservationParser reads them.
    static String listaReservasEmpregadoMesa(Pedido p) {
        Metodos.funcionario(p);
        return p.dataSet(Map.of("reserva", reservasPorVir(String.valueOf(p.paramInt("Id_Cliente")))));
    }

    // ---- Table detail

    // Id_Funcionario, Token, Id_Utilizador, Id_Cartao, Id_Cliente -> the card's client
    // (utilizador; Id_Utilizador 0 without one), its orders (pedido) and their state changes
    // (alteracao), as UserOrdersParser reads them.
    static String dadosUtilizador(Pedido p) {
        Metodos.funcionario(p);
        p.paramInt("Id_Cliente");
        Map<String, String> cartao = cartao(p);
        int idUtilizador = p.paramInt("Id_Utilizador");
        Map<String, String> utilizador = Estado.linha("utilizador", "Id_Utilizador", String.valueOf(idUtilizador));
        Map<String, String> cliente = new LinkedHashMap<>();
        if (utilizador == null) {
            cliente.put("Id_Utilizador", "0");
        } else {
            cliente = Estado.colunas(utilizador, "Id_Utilizador", "FotoPerfil", "DataAtualizacao", "Nome", "Contato", "Ideologia",
                    "Intolerancia", "Frequencia");
        }
        cliente.put("CodigoCartao", cartao.get("CodigoCartao"));
        Map<String, String> empregadoCartao = Estado.linha("funcionario", "Id_Funcionario", cartao.get("Id_Funcionario"));
        List<Map<String, String>> pedidos = new ArrayList<>();
        List<Map<String, String>> alteracoes = new ArrayList<>();
        for (Map<String, String> pedido : Estado.linhas("pedido", "Id_Cartao", cartao.get("Id_Cartao"))) {
            Map<String, String> linha = Estado.colunas(pedido, "Id_Pedido", "Id_Pedido_Sequencial", "Id_Cartao", "Id_Cliente",
                    "Id_Artigo", "Quantidade", "Valor", "Bar", "Observacoes", "Id_Funcionario", "Estado", "Nome_Artigo", "Data",
                    "TipoUnidadeMedida", "UnidadeMedida");
            Map<String, String> empregado = Estado.linha("funcionario", "Id_Funcionario", pedido.get("Id_Funcionario"));
            if (empregado != null) {
                linha.put("NomeFuncionario", empregado.get("Nome"));
                linha.put("FotoPerfilFuncionario", empregado.get("FotoPerfil"));
                linha.put("DataAtualizacaoFuncionario", empregado.get("DataAtualizacao"));
            }
            if (empregadoCartao != null) {
                linha.put("Id_FuncionarioCartao", empregadoCartao.get("Id_Funcionario"));
                linha.put("NomeFuncionarioCartao", empregadoCartao.get("Nome"));
                linha.put("FotoFuncionarioCartao", empregadoCartao.get("FotoPerfil"));
                linha.put("DataAtualizacaoFuncionarioCartao", empregadoCartao.get("DataAtualizacao"));
            }
            pedidos.add(linha);
            for (Map<String, String> alteracao : Estado.linhas("alteracao", "Id_Pedido", pedido.get("Id_Pedido"))) {
                alteracoes.add(alteracao(alteracao));
            }
        }
        Map<String, List<Map<String, String>>> tabelas = new LinkedHashMap<>();
        tabelas.put("utilizador", List.of(cliente));
        tabelas.put("pedido", pedidos);
        tabelas.put("alteracao", alteracoes);
        return p.dataSet(tabelas);
    }

    // Id_Funcionario, Token, Id_Pedido, Id_Cliente -> a pending order goes to the kitchen
    // ("Pedido"); the state change (alteracao), as ChangeParser reads it.
    static String enviarPedidoParaCozinha(Pedido p) {
        p.paramInt("Id_Cliente");
        return mudarEstado(p, "Pendente", "Pedido");
    }

    // Id_Funcionario, Token, Id_Pedido -> the order is delivered ("Terminado"); the state change.
    static String entregarPedido(Pedido p) {
        return mudarEstado(p, null, "Terminado");
    }

    private static String mudarEstado(Pedido p, String de, String para) {
        Map<String, String> funcionario = Metodos.funcionario(p);
        Map<String, String> pedido = pedido(p);
        String estado = pedido.get("Estado");
        if ((de != null && !de.equals(estado)) || "Cancelado".equals(estado) || "Terminado".equals(estado)) {
            throw new IllegalArgumentException("The order " + pedido.get("Id_Pedido") + " is " + estado + ".");
        }
        pedido.put("Estado", para);
        Map<String, String> alteracao = new LinkedHashMap<>();
        alteracao.put("Id_Alteracao", String.valueOf(Estado.proximo("alteracao", "Id_Alteracao")));
        alteracao.put("Id_Pedido", pedido.get("Id_Pedido"));
        alteracao.put("Id_Funcionario", funcionario.get("Id_Funcionario"));
        alteracao.put("Data", agora());
        alteracao.put("Estado", para);
        Estado.tabela("alteracao").add(alteracao);
        return p.dataSet(Map.of("alteracao", List.of(alteracao(alteracao))));
    }

    // Id_Funcionario, Token, Id_Pedido, Motivo -> the order is cancelled with its reason; 1.
    static String removerPedidoMesa(Pedido p) {
        Metodos.funcionario(p);
        Map<String, String> pedido = pedido(p);
        pedido.put("Estado", "Cancelado");
        pedido.put("Motivo", p.param("Motivo"));
        return p.valorInt(1);
    }

    // Id_Pedido, Id_Funcionario, Token, Peso (kilos, "1,250" or "1.250") -> the weighed line's
    // value (its price per kilo times the weight), which becomes the order's Valor.
    static String inserirPeso(Pedido p) {
        Metodos.funcionario(p);
        Map<String, String> pedido = pedido(p);
        double peso;
        try {
            peso = Double.parseDouble(p.param("Peso").trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Cannot convert " + p.param("Peso") + " to System.Double. Parameter name: Peso");
        }
        double precoKg = pedido.get("PrecoKg") == null ? 0 : Double.parseDouble(pedido.get("PrecoKg"));
        double valor = Math.round(precoKg * peso * 100) / 100.0;
        pedido.put("Peso", String.valueOf(peso));
        pedido.put("Valor", String.valueOf(valor));
        return p.valorString(String.format(Locale.forLanguageTag("pt-PT"), "%.2f", valor));
    }

    // Id_Funcionario, Token, Id_Cartao, NaoIncomodar 1/0 -> the card's do-not-disturb state; 1.
    static String gerirNaoIncomodar(Pedido p) {
        Metodos.funcionario(p);
        Map<String, String> cartao = cartao(p);
        cartao.put("NaoIncomodar", p.paramInt("NaoIncomodar") == 1 ? "true" : "false");
        return p.valorInt(1);
    }

    // Id_Funcionario, Token, Id_Cartao -> the card is removed (only one without orders); 1.
    static String removerCartaoMesa(Pedido p) {
        Metodos.funcionario(p);
        Map<String, String> cartao = cartao(p);
        for (Map<String, String> pedido : Estado.linhas("pedido", "Id_Cartao", cartao.get("Id_Cartao"))) {
            if (!"Cancelado".equals(pedido.get("Estado"))) {
                throw new IllegalArgumentException("The card " + cartao.get("Id_Cartao") + " has orders.");
            }
        }
        Estado.tabela("cartao").remove(cartao);
        return p.valorInt(1);
    }

    // Id_Funcionario, Token, Id_Cliente, Valor, Id_Utilizador, Id_Cartao, Id_Bar, Observacoes,
    // Percentagem 1/0, Tipo (the category: 3 a la carte, 4 drinks, 5 desserts, 6 coffee, 8 wines)
    // -> a discount line on the card (a delivered order of negative value: Valor euros, or Valor %
    // of the card's orders of the category), named by Observacoes; its Id_Pedido.
    static String inserirDesconto(Pedido p) {
        Map<String, String> funcionario = Metodos.funcionario(p);
        Map<String, String> cartao = cartao(p);
        String tipo = String.valueOf(p.paramInt("Tipo"));
        double valor;
        try {
            valor = Double.parseDouble(p.param("Valor"));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Cannot convert " + p.param("Valor") + " to System.Double. Parameter name: Valor");
        }
        if (p.paramInt("Percentagem") == 1) {
            double total = 0;
            for (Map<String, String> pedido : Estado.linhas("pedido", "Id_Cartao", cartao.get("Id_Cartao"))) {
                if (!"Cancelado".equals(pedido.get("Estado")) && MetodosPedidos.doTipo(pedido.get("Id_Artigo"), tipo)) {
                    total += Double.parseDouble(pedido.get("Valor"));
                }
            }
            valor = total * valor / 100;
        }
        Map<String, String> desconto = new LinkedHashMap<>();
        desconto.put("Id_Pedido", String.valueOf(Estado.proximo("pedido", "Id_Pedido")));
        desconto.put("Id_Pedido_Sequencial", desconto.get("Id_Pedido"));
        desconto.put("Id_Cartao", cartao.get("Id_Cartao"));
        desconto.put("Id_Cliente", String.valueOf(p.paramInt("Id_Cliente")));
        desconto.put("Id_Artigo", "0");
        desconto.put("Quantidade", "1");
        desconto.put("Valor", String.valueOf(-Math.round(valor * 100) / 100.0));
        desconto.put("Bar", String.valueOf(p.paramInt("Id_Bar")));
        desconto.put("Observacoes", "");
        desconto.put("Id_Funcionario", funcionario.get("Id_Funcionario"));
        desconto.put("Estado", "Terminado");
        desconto.put("Nome_Artigo", p.param("Observacoes"));
        desconto.put("Data", agora());
        desconto.put("TipoUnidadeMedida", "0");
        desconto.put("UnidadeMedida", "0");
        desconto.put("Id_Utilizador", String.valueOf(p.paramInt("Id_Utilizador")));
        Estado.tabela("pedido").add(desconto);
        return p.valorInt(Integer.parseInt(desconto.get("Id_Pedido")));
    }

    // ---- Closing and payment

    // Id_Funcionario, Token, Id_Cartao, MetodoPagamento (2 cash, 3 ATM, 4 credit card),
    // Contribuinte (999999999 without a NIF), Morada, Nome, Id_Cliente -> the card is closed with
    // its invoice data; 1.
    static String terminarMesa(Pedido p) {
        Metodos.funcionario(p);
        Map<String, String> cartao = cartao(p);
        int metodo = p.paramInt("MetodoPagamento");
        if (metodo < 2 || metodo > 4) {
            throw new IllegalArgumentException("Unknown MetodoPagamento " + metodo + ".");
        }
        if (!"Aberto".equals(cartao.get("Estado"))) {
            throw new IllegalArgumentException("The card " + cartao.get("Id_Cartao") + " is closed.");
        }
        cartao.put("Estado", "Terminado");
        cartao.put("MetodoPagamento", String.valueOf(metodo));
        cartao.put("Contribuinte", String.valueOf(p.paramInt("Contribuinte")));
        cartao.put("Morada", p.param("Morada"));
        cartao.put("Nome", p.param("Nome"));
        cartao.put("DataFecho", agora());
        return p.valorInt(1);
    }

    // Id_Funcionario, Token, Id_Fatura (-1: a paper invoice), Id_Cartao -> the closed card's
    // invoice id; 1.
    static String atualizarIdFatura(Pedido p) {
        Metodos.funcionario(p);
        Map<String, String> cartao = cartao(p);
        cartao.put("Id_Fatura", String.valueOf(p.paramInt("Id_Fatura")));
        return p.valorInt(1);
    }

    // Id_Funcionario, Token -> the QR payment fees, "<fixed fee>:<percentage>" (decimal points).
    static String consultarTaxas(Pedido p) {
        Metodos.funcionario(p);
        Map<String, String> taxa = Estado.tabela("taxa").get(0);
        return p.valorString(taxa.get("TaxaFixa") + ":" + taxa.get("Percentagem"));
    }

    // Id_Cliente, Id_Funcionario, Token, Identificativo, Unidades, Valor, ValorFinal, ValorCobrar,
    // ValorDevolver -> a new QR payment; the text its QR code carries.
    static String inserirPagamentoQrCode(Pedido p) {
        Map<String, String> funcionario = Metodos.funcionario(p);
        Map<String, String> pagamento = new LinkedHashMap<>();
        pagamento.put("Id_Pagamento", String.valueOf(Estado.proximo("pagamento_qr", "Id_Pagamento")));
        pagamento.put("Id_Cliente", String.valueOf(p.paramInt("Id_Cliente")));
        pagamento.put("Id_Funcionario", funcionario.get("Id_Funcionario"));
        pagamento.put("Identificativo", p.param("Identificativo"));
        pagamento.put("Unidades", String.valueOf(p.paramInt("Unidades")));
        for (String valor : new String[]{"Valor", "ValorFinal", "ValorCobrar", "ValorDevolver"}) {
            try {
                pagamento.put(valor, String.valueOf(Double.parseDouble(p.param(valor))));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Cannot convert " + p.param(valor) + " to System.Double. Parameter name: " + valor);
            }
        }
        pagamento.put("Data", agora());
        Estado.tabela("pagamento_qr").add(pagamento);
        return p.valorString("PAGAMENTO:" + pagamento.get("Id_Pagamento") + ":" + pagamento.get("Id_Cliente") + ":"
                + pagamento.get("ValorFinal"));
    }

    // ---- Helpers

    private static Map<String, String> cartao(Pedido p) {
        Map<String, String> cartao = Estado.linha("cartao", "Id_Cartao", String.valueOf(p.paramInt("Id_Cartao")));
        if (cartao == null) {
            throw new IllegalArgumentException("No card with Id_Cartao " + p.param("Id_Cartao") + ".");
        }
        return cartao;
    }

    private static Map<String, String> pedido(Pedido p) {
        Map<String, String> pedido = Estado.linha("pedido", "Id_Pedido", String.valueOf(p.paramInt("Id_Pedido")));
        if (pedido == null) {
            throw new IllegalArgumentException("No order with Id_Pedido " + p.param("Id_Pedido") + ".");
        }
        return pedido;
    }

    private static List<Map<String, String>> cartoesAbertos(String cliente) {
        List<Map<String, String>> abertos = new ArrayList<>();
        for (Map<String, String> cartao : Estado.linhas("cartao", "Id_Cliente", cliente)) {
            if ("Aberto".equals(cartao.get("Estado"))) {
                abertos.add(cartao);
            }
        }
        return abertos;
    }

    private static Map<String, String> cartaoAberto(String idBar) {
        for (Map<String, String> cartao : Estado.linhas("cartao", "Id_Bar", idBar)) {
            if ("Aberto".equals(cartao.get("Estado"))) {
                return cartao;
            }
        }
        return null;
    }

    // The partner's tables: those naming it, and those on its floors.
    private static List<Map<String, String>> baresDoCliente(String cliente) {
        List<Map<String, String>> bares = new ArrayList<>();
        for (Map<String, String> bar : Estado.tabela("bar")) {
            Map<String, String> piso = Estado.linha("piso", "Id_Piso", bar.get("Id_Piso"));
            if (cliente.equals(bar.get("Id_Cliente")) || (bar.get("Id_Cliente") == null && piso != null
                    && cliente.equals(piso.get("Id_Cliente")))) {
                bares.add(bar);
            }
        }
        bares.sort(Comparator.comparingInt(b -> Integer.parseInt(b.get("Bar"))));
        return bares;
    }

    // The partner's reservations not attended yet (Atendido 0) from today on, by time, with the
    // zone on their times and the table's number in Bar.
    private static List<Map<String, String>> reservasPorVir(String cliente) {
        List<Map<String, String>> reservas = new ArrayList<>();
        for (Map<String, String> reserva : Estado.linhas("reserva", "Id_Cliente", cliente)) {
            LocalDateTime hora;
            try {
                hora = LocalDateTime.parse(reserva.get("Hora_Reserva"), LOCAL);
            } catch (DateTimeParseException e) {
                continue;
            }
            if (!"0".equals(reserva.get("Atendido")) || hora.toLocalDate().isBefore(LocalDate.now())) {
                continue;
            }
            Map<String, String> linha = Estado.colunas(reserva, "Id_Reserva", "Data_Registo", "Id_Funcionario", "Id_Mesa",
                    "Hora_Reserva", "Id_Utilizador", "Nome", "Observacoes", "Origem_Reserva", "Pax", "Atendido", "Ideologia",
                    "Intolerancia", "Contato");
            linha.put("Hora_Reserva", comZona(reserva.get("Hora_Reserva")));
            linha.put("Data_Registo", comZona(reserva.get("Data_Registo")));
            Map<String, String> bar = Estado.linha("bar", "Id_Bar", reserva.get("Id_Mesa"));
            linha.put("Bar", bar == null ? "0" : bar.get("Bar"));
            Map<String, String> utilizador = Estado.linha("utilizador", "Id_Utilizador", reserva.get("Id_Utilizador"));
            if (utilizador != null) {
                linha.put("FotoPerfil", utilizador.get("FotoPerfil"));
                linha.put("DataAtualizacao", utilizador.get("DataAtualizacao"));
            }
            reservas.add(linha);
        }
        reservas.sort(Comparator.comparing(r -> r.get("Hora_Reserva")));
        return reservas;
    }

    private static Map<String, String> alteracao(Map<String, String> alteracao) {
        Map<String, String> linha = Estado.colunas(alteracao, "Id_Alteracao", "Id_Pedido", "Id_Funcionario", "Data", "Estado");
        Map<String, String> empregado = Estado.linha("funcionario", "Id_Funcionario", alteracao.get("Id_Funcionario"));
        linha.put("Nome", empregado == null ? null : empregado.get("Nome"));
        return linha;
    }

    private static String comZona(String local) {
        if (local == null) {
            return null;
        }
        try {
            return LocalDateTime.parse(local, LOCAL).atZone(ZoneId.systemDefault()).format(COM_ZONA);
        } catch (DateTimeParseException e) {
            return local;
        }
    }

    private static String agora() {
        return OffsetDateTime.now().withNano(0).format(COM_ZONA);
    }
}
