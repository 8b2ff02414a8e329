// Replacement of the app's web service for tests and the start command: the web methods of
// reservations (restaurants), blocks and events (bars).
// Tables (seed stubs/seed/6-reservas.xml): piso and bar (floors and their tables), reserva,
// ocupacao (tables open since DataCriacao), horario/tempos/encerramento (opening hours, served
// by ObterHorarioCliente in MetodosEspaco),
// utilizador (app users, found by contact), cancelamento (periods without reservations), evento.
// Dates are kept as local times yyyy-MM-dd'T'HH:mm:ss; reservation and occupation times go out
// with the zone (yyyy-MM-dd'T'HH:mm:ssZ), as FloorFragment and the adapters parse them.
package stub;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MetodosReservas {

    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter COM_ZONA = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    private MetodosReservas() {
    }

    static void registar() {
        // AdicionarEventoFragment cuts the event's id after this namespace.
        Metodos.NAMESPACES.put("InserirAtualizarEvento", "http://ws.example/");

        Metodos.METODOS.put("ObterPisosMesasReservas", MetodosReservas::obterPisosMesasReservas);
        Metodos.METODOS.put("RemoverReserva", MetodosReservas::removerReserva);
        Metodos.METODOS.put("PesquisarUtilizadoresContato", MetodosReservas::pesquisarUtilizadoresContato);
        Metodos.METODOS.put("InserirReservaFuncionario", MetodosReservas::inserirReservaFuncionario);
        Metodos.METODOS.put("MarcarAtendimentoReserva", MetodosReservas::marcarAtendimentoReserva);
        Metodos.METODOS.put("ConsultarCancelamentosReservas", MetodosReservas::consultarCancelamentosReservas);
        Metodos.METODOS.put("InserirCancelamentoReservas", MetodosReservas::inserirCancelamentoReservas);
        Metodos.METODOS.put("EliminarCancelamentoReserva", MetodosReservas::eliminarCancelamentoReserva);
        Metodos.METODOS.put("ObterEventos", MetodosReservas::obterEventos);
        Metodos.METODOS.put("InserirAtualizarEvento", MetodosReservas::inserirAtualizarEvento);
        Metodos.METODOS.put("RemoverEvento", MetodosReservas::removerEvento);
    }

    // Id_Funcionario, Id_Cliente, Token -> the partner's floors (piso), tables (bar), reservations
    // still pending or cancelled (reserva, by time) and open tables (ocupacao), as FloorPlanParser
    // reads them.
    static String obterPisosMesasReservas(Pedido p) {
        String cliente = cliente(p);
        List<Map<String, String>> pisos = new ArrayList<>();
        List<Map<String, String>> bares = new ArrayList<>();
        for (Map<String, String> piso : Estado.linhas("piso", "Id_Cliente", cliente)) {
            pisos.add(Estado.colunas(piso, "Id_Piso", "Nome_Piso", "Planta", "DataAtualizacao"));
            for (Map<String, String> bar : Estado.linhas("bar", "Id_Piso", piso.get("Id_Piso"))) {
                bares.add(Estado.colunas(bar, "Id_Bar", "Id_Piso", "Bar", "FotoBar", "DataAtualizacao", "Maximo",
                        "Horizontal", "Vertical", "PagoActo", "VIP"));
            }
        }
        List<Map<String, String>> reservasCliente = new ArrayList<>(Estado.linhas("reserva", "Id_Cliente", cliente));
        reservasCliente.sort(Comparator.comparing(r -> r.get("Hora_Reserva")));
        List<Map<String, String>> reservas = new ArrayList<>();
        for (Map<String, String> reserva : reservasCliente) {
            int atendido = Integer.parseInt(reserva.get("Atendido"));
            if (atendido == 0 || atendido == -1) {
                Map<String, String> linha = Estado.colunas(reserva, "Id_Reserva", "Id_Utilizador", "Id_Mesa",
                        "Id_Funcionario", "Nome", "Contato", "Data_Registo", "Hora_Reserva", "Pax", "Atendido",
                        "Observacoes", "Origem_Reserva", "Intolerancia", "Ideologia", "Bar", "FotoPerfil", "DataAtualizacao");
                linha.put("Hora_Reserva", comZona(reserva.get("Hora_Reserva")));
                Map<String, String> bar = Estado.linha("bar", "Id_Bar", reserva.get("Id_Mesa"));
                linha.put("Bar", bar == null ? null : bar.get("Bar"));
                Map<String, String> utilizador = Estado.linha("utilizador", "Id_Utilizador", reserva.get("Id_Utilizador"));
                if (utilizador != null) {
                    linha.put("FotoPerfil", utilizador.get("FotoPerfil"));
                    linha.put("DataAtualizacao", utilizador.get("DataAtualizacao"));
                }
                reservas.add(linha);
            }
        }
        List<Map<String, String>> ocupacoes = new ArrayList<>();
        for (Map<String, String> ocupacao : Estado.linhas("ocupacao", "Id_Cliente", cliente)) {
            Map<String, String> linha = Estado.colunas(ocupacao, "Id_Mesa", "DataCriacao");
            linha.put("DataCriacao", comZona(ocupacao.get("DataCriacao")));
            ocupacoes.add(linha);
        }
        Map<String, List<Map<String, String>>> tabelas = new LinkedHashMap<>();
        tabelas.put("piso", pisos);
        tabelas.put("bar", bares);
        tabelas.put("reserva", reservas);
        tabelas.put("ocupacao", ocupacoes);
        return p.dataSet(tabelas);
    }

    // Id_Funcionario, Token, Id_Reserva -> 1 when the reservation was removed, 0 when there is none.
    static String removerReserva(Pedido p) {
        Map<String, String> reserva = Estado.linha("reserva", "Id_Reserva", String.valueOf(p.paramInt("Id_Reserva")));
        if (reserva == null) {
            return p.valorInt(0);
        }
        Estado.tabela("reserva").remove(reserva);
        return p.valorInt(1);
    }

    // Id_Funcionario, Token, Contato -> the app users whose contact holds the text (utilizador).
    static String pesquisarUtilizadoresContato(Pedido p) {
        String contato = p.param("Contato").trim();
        List<Map<String, String>> utilizadores = new ArrayList<>();
        for (Map<String, String> utilizador : Estado.tabela("utilizador")) {
            if (!contato.isEmpty() && utilizador.get("Contato").contains(contato)) {
                utilizadores.add(Estado.colunas(utilizador, "Id_Utilizador", "Nome", "Contato", "FotoPerfil",
                        "DataAtualizacao", "Ideologia", "Intolerancia"));
            }
        }
        Map<String, List<Map<String, String>>> tabelas = new LinkedHashMap<>();
        tabelas.put("utilizador", utilizadores);
        return p.dataSet(tabelas);
    }

    // Id_Funcionario, Token, Id_Cliente, DataReserva (yyyy-MM-dd HH:mm), Pax, Id_Bar, Id_Utilizador,
    // Contato ("-1" for none), Ideologia, Intolerancia, Nome, Origem, Observacoes -> the new
    // reservation's id. A table of another partner is refused.
    static String inserirReservaFuncionario(Pedido p) {
        String cliente = cliente(p);
        Map<String, String> bar = Estado.linha("bar", "Id_Bar", String.valueOf(p.paramInt("Id_Bar")));
        Map<String, String> piso = bar == null ? null : Estado.linha("piso", "Id_Piso", bar.get("Id_Piso"));
        if (piso == null || !cliente.equals(piso.get("Id_Cliente"))) {
            throw new IllegalArgumentException("No table " + p.param("Id_Bar") + " for Id_Cliente " + cliente + ".");
        }
        Map<String, String> reserva = new LinkedHashMap<>();
        String id = String.valueOf(Estado.proximo("reserva", "Id_Reserva"));
        reserva.put("Id_Reserva", id);
        reserva.put("Id_Cliente", cliente);
        reserva.put("Id_Mesa", bar.get("Id_Bar"));
        reserva.put("Id_Utilizador", String.valueOf(p.paramInt("Id_Utilizador")));
        reserva.put("Id_Funcionario", String.valueOf(p.paramInt("Id_Funcionario")));
        reserva.put("Hora_Reserva", local(p.param("DataReserva")));
        reserva.put("Data_Registo", LocalDateTime.now().withNano(0).format(LOCAL));
        reserva.put("Pax", String.valueOf(p.paramInt("Pax")));
        reserva.put("Atendido", "0");
        reserva.put("Nome", p.param("Nome"));
        reserva.put("Contato", p.param("Contato"));
        reserva.put("Origem_Reserva", String.valueOf(p.paramInt("Origem")));
        reserva.put("Intolerancia", String.valueOf(p.paramInt("Intolerancia")));
        reserva.put("Ideologia", String.valueOf(p.paramInt("Ideologia")));
        reserva.put("Observacoes", p.param("Observacoes"));
        Estado.tabela("reserva").add(reserva);
        return p.valorInt(Integer.parseInt(id));
    }

    // Id_Funcionario, Token, Id_Reserva, Atendido (1 came, -2 did not) -> 1, or 0 for no such
    // reservation.
    static String marcarAtendimentoReserva(Pedido p) {
        int atendido = p.paramInt("Atendido");
        Map<String, String> reserva = Estado.linha("reserva", "Id_Reserva", String.valueOf(p.paramInt("Id_Reserva")));
        if (reserva == null) {
            return p.valorInt(0);
        }
        reserva.put("Atendido", String.valueOf(atendido));
        return p.valorInt(1);
    }

    // Id_Funcionario, Id_Cliente, Token -> the partner's periods without reservations
    // (cancelamento: Id_Cancelamento, DataInicio, DataFim as yyyy-MM-ddTHH:mm:ss), by start.
    static String consultarCancelamentosReservas(Pedido p) {
        List<Map<String, String>> linhas = new ArrayList<>(Estado.linhas("cancelamento", "Id_Cliente", cliente(p)));
        linhas.sort(Comparator.comparing(c -> c.get("DataInicio")));
        List<Map<String, String>> cancelamentos = new ArrayList<>();
        for (Map<String, String> cancelamento : linhas) {
            Map<String, String> linha = Estado.colunas(cancelamento, "Id_Cancelamento", "DataInicio", "DataFim");
            linha.put("DataInicio", cancelamento.get("DataInicio").replace(' ', 'T'));
            linha.put("DataFim", cancelamento.get("DataFim").replace(' ', 'T'));
            cancelamentos.add(linha);
        }
        Map<String, List<Map<String, String>>> tabelas = new LinkedHashMap<>();
        tabelas.put("cancelamento", cancelamentos);
        return p.dataSet(tabelas);
    }

    // Id_Funcionario, Id_Cliente, Token, DataInicio, DataFim (yyyy-MM-dd HH:mm:ss) -> the new
    // period's id; an end not after the start is refused.
    static String inserirCancelamentoReservas(Pedido p) {
        String cliente = cliente(p);
        String inicio = local(p.param("DataInicio"));
        String fim = local(p.param("DataFim"));
        if (fim.compareTo(inicio) <= 0) {
            throw new IllegalArgumentException("DataFim must be after DataInicio.");
        }
        Map<String, String> cancelamento = new LinkedHashMap<>();
        String id = String.valueOf(Estado.proximo("cancelamento", "Id_Cancelamento"));
        cancelamento.put("Id_Cancelamento", id);
        cancelamento.put("Id_Cliente", cliente);
        cancelamento.put("DataInicio", inicio.replace('T', ' '));
        cancelamento.put("DataFim", fim.replace('T', ' '));
        Estado.tabela("cancelamento").add(cancelamento);
        return p.valorInt(Integer.parseInt(id));
    }

    // Id_Funcionario, Token, Id_Cancelamento -> 1 when removed, 0 when there is none.
    static String eliminarCancelamentoReserva(Pedido p) {
        Map<String, String> cancelamento = Estado.linha("cancelamento", "Id_Cancelamento",
                String.valueOf(p.paramInt("Id_Cancelamento")));
        if (cancelamento == null) {
            return p.valorInt(0);
        }
        Estado.tabela("cancelamento").remove(cancelamento);
        return p.valorInt(1);
    }

    // Id_Funcionario, Id_Cliente, Token -> the partner's events (evento), by date, with the
    // partner's name and logo, as EventParser reads them.
    static String obterEventos(Pedido p) {
        String cliente = cliente(p);
        Map<String, String> parceiro = Estado.linha("cliente", "Id_Cliente", cliente);
        List<Map<String, String>> linhas = new ArrayList<>(Estado.linhas("evento", "Id_Cliente", cliente));
        linhas.sort(Comparator.comparing(e -> e.get("Data_Evento")));
        List<Map<String, String>> eventos = new ArrayList<>();
        for (Map<String, String> evento : linhas) {
            Map<String, String> linha = Estado.colunas(evento, "Id_Evento", "Id_Cliente", "Titulo", "Mensagem",
                    "DressCode", "Data_Evento", "Data_Fim", "Imagem");
            linha.put("Nome", parceiro == null ? null : parceiro.get("Nome"));
            linha.put("Logotipo", parceiro == null ? null : parceiro.get("Logotipo"));
            eventos.add(linha);
        }
        Map<String, List<Map<String, String>>> tabelas = new LinkedHashMap<>();
        tabelas.put("evento", eventos);
        return p.dataSet(tabelas);
    }

    // Id_Funcionario, Token, Id_Cliente, Id_Evento (0 for a new one), Titulo, Mensagem, DressCode,
    // DataEvento, DataFim (yyyy-MM-dd HH:mm[:ss]), GuestList (1/0) -> the event's id. Its photo is
    // the one uploaded to Imagens/Eventos under that id.
    static String inserirAtualizarEvento(Pedido p) {
        String cliente = cliente(p);
        int idEvento = p.paramInt("Id_Evento");
        Map<String, String> evento;
        if (idEvento == 0) {
            evento = new LinkedHashMap<>();
            String id = String.valueOf(Estado.proximo("evento", "Id_Evento"));
            evento.put("Id_Evento", id);
            evento.put("Id_Cliente", cliente);
            evento.put("Imagem", "http://ws.example/Imagens/Eventos/" + id + ".png");
            Estado.tabela("evento").add(evento);
        } else {
            evento = Estado.linha("evento", "Id_Evento", String.valueOf(idEvento));
            if (evento == null || !cliente.equals(evento.get("Id_Cliente"))) {
                throw new IllegalArgumentException("No event " + idEvento + " for Id_Cliente " + cliente + ".");
            }
        }
        evento.put("Id_Funcionario", String.valueOf(p.paramInt("Id_Funcionario")));
        evento.put("Titulo", p.param("Titulo"));
        evento.put("Mensagem", p.param("Mensagem"));
        evento.put("DressCode", p.param("DressCode"));
        evento.put("Data_Evento", local(p.param("DataEvento")));
        evento.put("Data_Fim", local(p.param("DataFim")));
        evento.put("GuestList", String.valueOf(p.paramInt("GuestList")));
        return p.valorInt(Integer.parseInt(evento.get("Id_Evento")));
    }

    // Id_Funcionario, Token, Id_Evento -> 1 when removed, 0 when there is none.
    static String removerEvento(Pedido p) {
        Map<String, String> evento = Estado.linha("evento", "Id_Evento", String.valueOf(p.paramInt("Id_Evento")));
        if (evento == null) {
            return p.valorInt(0);
        }
        Estado.tabela("evento").remove(evento);
        return p.valorInt(1);
    }

    // The partner named by Id_Cliente, for whom the employee must work.
    private static String cliente(Pedido p) {
        String cliente = String.valueOf(p.paramInt("Id_Cliente"));
        String funcionario = String.valueOf(p.paramInt("Id_Funcionario"));
        for (Map<String, String> relacao : Estado.linhas("relacao", "Id_Funcionario", funcionario)) {
            if (cliente.equals(relacao.get("Id_Cliente"))) {
                return cliente;
            }
        }
        throw new IllegalArgumentException("Id_Funcionario " + funcionario + " does not work for Id_Cliente " + cliente + ".");
    }

    // A date the app sends (yyyy-MM-dd HH:mm or yyyy-MM-dd HH:mm:ss, or with a T) as kept here.
    private static String local(String data) {
        String texto = data.trim().replace(' ', 'T');
        if (texto.length() == 16) {
            texto += ":00";
        }
        try {
            return LocalDateTime.parse(texto, LOCAL).format(LOCAL);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("String was not recognized as a valid DateTime: " + data);
        }
    }

    private static String comZona(String local) {
        return LocalDateTime.parse(local, LOCAL).atZone(ZoneId.systemDefault()).format(COM_ZONA);
    }
}
