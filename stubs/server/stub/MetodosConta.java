// Replacement of the app's web service for tests and the start command: the web methods of
// the account and session: partners, password recovery, profile, photo, log-out, drawer pages,
// and the partner's catalogue the app keeps in its local database (DadosAppParceiro).
package stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class MetodosConta {

    private MetodosConta() {
    }

    static void registar() {
        Metodos.NAMESPACES.put("ConfirmarRecuperacaoPassword", "http://service.example/"); // RecuperacaoActivity
        Metodos.NAMESPACES.put("AtualizarDadosFuncionario", "http://staff.example/");      // ProfileEditPopup

        Metodos.METODOS.put("ConfirmarRecuperacaoPassword", MetodosConta::confirmarRecuperacaoPassword);
        Metodos.METODOS.put("AtualizarPassword", MetodosConta::atualizarPassword);
        Metodos.METODOS.put("AtualizarDadosFuncionario", MetodosConta::atualizarDadosFuncionario);
        Metodos.METODOS.put("AlterarCodigoRapidoFuncionario", MetodosConta::alterarCodigoRapidoFuncionario);
        Metodos.METODOS.put("AtualizarDataFotoPerfil", MetodosConta::atualizarDataFotoPerfil);
        Metodos.METODOS.put("ReportarErroSugestao", MetodosConta::reportarErroSugestao);
        Metodos.METODOS.put("DadosAppParceiro", MetodosConta::dadosAppParceiro);
    }

    // Codigo, Email -> the employee's id when the code is the one RestaurarPassword issued, else -1.
    // A confirmed code is spent and lets AtualizarPassword run once without a token.
    static String confirmarRecuperacaoPassword(Pedido p) {
        String codigo = p.param("Codigo").trim();
        Map<String, String> funcionario = Metodos.funcionarioPorEmail(p.param("Email"));
        if (funcionario == null || !codigo.equals(funcionario.get("CodigoRecuperacao"))) {
            return p.valorInt(-1);
        }
        funcionario.remove("CodigoRecuperacao");
        funcionario.put("RecuperacaoConfirmada", "1");
        return p.valorInt(Integer.parseInt(funcionario.get("Id_Funcionario")));
    }

    // Id_Funcionario, Password[, Token] -> 1. Without a token (NovaPasswordActivity) only after a
    // confirmed recovery code; with one (ProfileEditPopup) WebService has already checked it.
    static String atualizarPassword(Pedido p) {
        Map<String, String> funcionario = Metodos.funcionario(p);
        String password = p.param("Password");
        if (!p.params.containsKey("Token") && funcionario.remove("RecuperacaoConfirmada") == null) {
            throw new IllegalArgumentException("No confirmed recovery for Id_Funcionario " + p.param("Id_Funcionario") + ".");
        }
        if (password.isEmpty()) {
            return p.valorInt(0);
        }
        funcionario.put("Password", password);
        return p.valorInt(1);
    }

    // Token, Id_Funcionario, Email, Nome, EmailAlterado -> 1 saved; 0 when another employee has
    // that email.
    static String atualizarDadosFuncionario(Pedido p) {
        Map<String, String> funcionario = Metodos.funcionario(p);
        String email = p.param("Email").trim();
        String nome = p.param("Nome").trim();
        p.param("EmailAlterado");
        Map<String, String> dono = Metodos.funcionarioPorEmail(email);
        if (email.isEmpty() || nome.isEmpty() || (dono != null && dono != funcionario)) {
            return p.valorInt(0);
        }
        funcionario.put("Email", email);
        funcionario.put("Nome", nome);
        return p.valorInt(1);
    }

    // Id_Funcionario, Token, CodigoRapido -> 1.
    static String alterarCodigoRapidoFuncionario(Pedido p) {
        Map<String, String> funcionario = Metodos.funcionario(p);
        funcionario.put("CodigoRapido", String.valueOf(p.paramInt("CodigoRapido")));
        return p.valorInt(1);
    }

    // Token, Id_Funcionario -> 1. The photo was uploaded to Imagens/Funcionarios/<id>; from now on
    // the employee's FotoPerfil is that image, dated now.
    static String atualizarDataFotoPerfil(Pedido p) {
        Map<String, String> funcionario = Metodos.funcionario(p);
        funcionario.put("FotoPerfil", "http://service.example/Imagens/Funcionarios/" + funcionario.get("Id_Funcionario") + ".png");
        funcionario.put("DataAtualizacao", agora());
        return p.valorInt(1);
    }

    // Id_Funcionario, Token, Mensagem, Aplicacao, Tipo (1 error, 2 suggestion) -> 1; the report is
    // kept in the table reporte.
    static String reportarErroSugestao(Pedido p) {
        String mensagem = p.param("Mensagem");
        if (mensagem.trim().isEmpty()) {
            return p.valorInt(0);
        }
        Map<String, String> reporte = new LinkedHashMap<>();
        reporte.put("Id_Reporte", String.valueOf(Estado.proximo("reporte", "Id_Reporte")));
        reporte.put("Id_Funcionario", String.valueOf(p.paramInt("Id_Funcionario")));
        reporte.put("Mensagem", mensagem);
        reporte.put("Aplicacao", String.valueOf(p.paramInt("Aplicacao")));
        reporte.put("Tipo", String.valueOf(p.paramInt("Tipo")));
        reporte.put("Data", agora());
        Estado.tabela("reporte").add(reporte);
        return p.valorInt(1);
    }

    // The catalogue sections of DadosAppParceiro: element, table, the Max child counting its
    // records, then its columns in the order CatalogXmlParser reads them; the last column ends a
    // record there. The partner's articles with their prices (element relacao) are the table
    // relacaoArtigo, as relacao is the employees' table. maxPiso must come last in Max.
    private static final String[][] SECCOES = {
            {"categoria", "categoria", "maxCategoria", "Id_Categoria", "Imagem", "Nome"},
            {"marca", "marca", "maxMarca", "Id_Marca", "Imagem", "Id_Categoria", "Nome", "Nivel"},
            {"artigo", "artigo", "maxArtigo", "Id_Artigo", "Alcohol", "Imagem", "Nome_Artigo", "Descricao", "Site", "Patrocinado", "DataAtualizacaoArtigo"},
            {"artigoMarca", "artigoMarca", "maxRelacao_artigoMarca", "Id_Relacao_artigoMarca", "Id_Artigo", "Id_Marca"},
            {"relacaoCategoriaTipo", "relacaoCategoriaTipo", "maxRelacaoCategoriaTipo", "Id_Relacao", "Tipo", "Id_Categoria"},
            {"relacao", "relacaoArtigo", "maxRelacao", "Id_Relacao", "Id_Artigo", "Id_Cliente", "UnidadeMedida", "ValorUnitario", "Sugestao", "TipoUnidadeMedida", "Referencia", "Ativo", "IVA"},
            {"traducao", "traducao", "maxTraducao", "Id_Traducao", "Id_Artigo", "CodigoPais", "Traducao"},
            {"piso", "piso", "maxPiso", "Id_Piso", "Id_Cliente", "Nome_Piso", "Planta", "DataAtualizacao"},
    };

    // Id_Cliente -> the catalogue as CatalogXmlParser reads it: a DadosApp data set holding Max
    // (the number of records of each section, which the app's progress counts to) and then the
    // records. Categories, brands, articles and translations are common to all partners; the
    // prices (relacao) and floors (piso) are the partner's.
    static String dadosAppParceiro(Pedido p) {
        String cliente = String.valueOf(p.paramInt("Id_Cliente"));
        List<List<Map<String, String>>> registos = new ArrayList<>();
        for (String[] seccao : SECCOES) {
            String fim = seccao[seccao.length - 1];
            List<Map<String, String>> linhas = new ArrayList<>();
            for (Map<String, String> linha : Estado.tabela(seccao[1])) {
                boolean doParceiro = !linha.containsKey("Id_Cliente") || cliente.equals(linha.get("Id_Cliente"));
                // A record is saved when its last column arrives: one without it is left out
                if (doParceiro && linha.get(fim) != null && !linha.get(fim).isEmpty()) {
                    linhas.add(linha);
                }
            }
            registos.add(linhas);
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xml.append("<DataSet xmlns=\"").append(p.ns()).append("\">\n");
        xml.append("  <diffgr:diffgram xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\""
                + " xmlns:diffgr=\"urn:schemas-microsoft-com:xml-diffgram-v1\">\n");
        xml.append("    <DadosApp xmlns=\"\">\n      <Max diffgr:id=\"Max1\" msdata:rowOrder=\"0\">\n");
        for (int s = 0; s < SECCOES.length; s++) {
            xml.append("        <").append(SECCOES[s][2]).append(">").append(registos.get(s).size())
                    .append("</").append(SECCOES[s][2]).append(">\n");
        }
        xml.append("      </Max>\n");
        for (int s = 0; s < SECCOES.length; s++) {
            String nome = SECCOES[s][0];
            int ordem = 0;
            for (Map<String, String> linha : registos.get(s)) {
                xml.append("      <").append(nome).append(" diffgr:id=\"").append(nome).append(ordem + 1)
                        .append("\" msdata:rowOrder=\"").append(ordem).append("\">\n");
                for (int c = 3; c < SECCOES[s].length; c++) {
                    String valor = linha.get(SECCOES[s][c]);
                    if (valor != null && !valor.isEmpty()) {
                        xml.append("        <").append(SECCOES[s][c]).append(">").append(Pedido.texto(valor))
                                .append("</").append(SECCOES[s][c]).append(">\n");
                    }
                }
                xml.append("      </").append(nome).append(">\n");
                ordem++;
            }
        }
        xml.append("    </DadosApp>\n  </diffgr:diffgram>\n</DataSet>");
        return xml.toString();
    }

    // Now, as the app writes dates.
    static String agora() {
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);
        formato.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formato.format(new Date());
    }
}
