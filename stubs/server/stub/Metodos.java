// Replacement of the app's web service for tests and the start command: the web methods of
// WebServiceFuncionario.asmx, each answering from the state (Estado) the way its caller reads it.
// To add a method: write a handler `static String nome(Pedido p)` below, put it in METODOS, and
// put its callers' namespaces in NAMESPACES.
package stub;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Metodos {

    interface Metodo {
        String responder(Pedido p);
    }

    // Namespace a one-value reply carries: the one its caller cuts after (grep 'indexOf("http'
    // in the app). Keyed "host/Method" where callers on different hosts cut after different
    // namespaces, else "Method".
    static final Map<String, String> NAMESPACES = new HashMap<>();
    private static final String NAMESPACE_POR_OMISSAO = "http://service.example/";

    static final Map<String, Metodo> METODOS = new HashMap<>();

    static {
        NAMESPACES.put("Login_Funcionario", "http://service.example/");          // LoginActivity
        NAMESPACES.put("RestaurarPassword", "http://service.example/");          // LoginActivity
        NAMESPACES.put("GetToken", "http://service.example/");                   // LoginActivity, NovaPasswordActivity
        NAMESPACES.put("funcionario.vendor.example/GetToken", "http://vendor.example/"); // ConnectionTokenManager

        METODOS.put("Login_Funcionario", Metodos::loginFuncionario);
        METODOS.put("GetToken", Metodos::getToken);
        METODOS.put("DadosFuncionario", Metodos::dadosFuncionario);
        METODOS.put("RestaurarPassword", Metodos::restaurarPassword);

        // The other web methods, an area each
        MetodosConta.registar();
        MetodosReservas.registar();
        MetodosMesas.registar();
        MetodosPedidos.registar();
        MetodosBar.registar();
        MetodosCatalogo.registar();
        MetodosEspaco.registar();
        MetodosPromocoes.registar();
    }

    static final SecureRandom aleatorio = new SecureRandom();

    private Metodos() {
    }

    static String namespace(String host, String metodo) {
        String ns = NAMESPACES.get(host + "/" + metodo);
        if (ns == null) {
            ns = NAMESPACES.getOrDefault(metodo, NAMESPACE_POR_OMISSAO);
        }
        return ns;
    }

    // Email, Password -> the employee's id; 0 for a wrong password; -1 for an unknown email.
    static String loginFuncionario(Pedido p) {
        String password = p.param("Password");
        Map<String, String> funcionario = funcionarioPorEmail(p.param("Email"));
        if (funcionario == null) {
            return p.valorInt(-1);
        }
        if (!funcionario.get("Password").equals(password)) {
            return p.valorInt(0);
        }
        return p.valorInt(Integer.parseInt(funcionario.get("Id_Funcionario")));
    }

    // Id_Funcionario, Dado -> a new token, from now on the only one accepted for that employee.
    static String getToken(Pedido p) {
        p.param("Dado");
        Map<String, String> funcionario = funcionario(p);
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            token.append(Character.forDigit(aleatorio.nextInt(16), 16));
        }
        funcionario.put("Token", token.toString());
        return p.valorString(token.toString());
    }

    // Id_Funcionario, Token, FirebaseToken -> the employee (funcionario) and one cliente per
    // partner, as FuncionarioXmlParser reads them.
    static String dadosFuncionario(Pedido p) {
        Map<String, String> funcionario = funcionario(p);
        funcionario.put("FirebaseToken", p.param("FirebaseToken"));
        List<Map<String, String>> clientes = new ArrayList<>();
        for (Map<String, String> relacao : Estado.linhas("relacao", "Id_Funcionario", funcionario.get("Id_Funcionario"))) {
            Map<String, String> cliente = Estado.linha("cliente", "Id_Cliente", relacao.get("Id_Cliente"));
            Map<String, String> linha = Estado.colunas(relacao, "Id_Cliente", "Id_Funcionario", "Id_Relacao",
                    "Administrador", "Bar", "Projecoes", "Caixa", "Porteiro");
            linha.putAll(Estado.colunas(cliente, "Nome", "Logotipo", "Tipo_Cliente", "DataAtualizacaoLogo"));
            clientes.add(linha);
        }
        Map<String, List<Map<String, String>>> tabelas = new LinkedHashMap<>();
        tabelas.put("funcionario", List.of(Estado.colunas(funcionario, "Nome", "FotoPerfil", "DataAtualizacao", "CodigoRapido")));
        tabelas.put("cliente", clientes);
        return p.dataSet(tabelas);
    }

    // Email -> the employee's id, or -1 for an unknown email. A new six-digit recovery code is
    // kept in the employee's row (CodigoRecuperacao); the service would mail it, here it is logged.
    static String restaurarPassword(Pedido p) {
        Map<String, String> funcionario = funcionarioPorEmail(p.param("Email"));
        if (funcionario == null) {
            return p.valorInt(-1);
        }
        String codigo = String.format("%06d", aleatorio.nextInt(1000000));
        funcionario.put("CodigoRecuperacao", codigo);
        System.out.println("[stub] recovery code for " + funcionario.get("Email") + ": " + codigo);
        // The mail is also kept JVM-wide, where a test reads it whichever sandbox runs the server
        System.setProperty("stubs.mail." + funcionario.get("Email").toLowerCase(java.util.Locale.ROOT), codigo);
        return p.valorInt(Integer.parseInt(funcionario.get("Id_Funcionario")));
    }

    // The employee named by Id_Funcionario.
    static Map<String, String> funcionario(Pedido p) {
        Map<String, String> funcionario = Estado.linha("funcionario", "Id_Funcionario", String.valueOf(p.paramInt("Id_Funcionario")));
        if (funcionario == null) {
            throw new IllegalArgumentException("No employee with Id_Funcionario " + p.param("Id_Funcionario") + ".");
        }
        return funcionario;
    }

    static Map<String, String> funcionarioPorEmail(String email) {
        for (Map<String, String> funcionario : Estado.tabela("funcionario")) {
            if (funcionario.get("Email").equalsIgnoreCase(email.trim())) {
                return funcionario;
            }
        }
        return null;
    }
}
