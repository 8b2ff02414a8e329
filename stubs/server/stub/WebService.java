// Replacement of the app's web service for tests and the start command: an HTTP (port 80) and
// HTTPS (port 443) server on 127.0.0.1 answering every host the app names (the JVM's hosts file
// points them here). Web methods: POST (or GET) /WebServiceFuncionario.asmx/<Method> with form
// parameters, handled in Metodos over the state in Estado. Images: multipart POST to
// /Imagens/<Folder>/uploadImagem.php (parts "type", "uploaded_file"), served back by GET at
// /Imagens/<Folder>/<name>. Start with WebService.start() (once per JVM) or `java stub.WebService`.
// System properties: stubs.dir (default "stubs", holds the seed/ folder), stubs.keystore (default
// target/stubs/keystore.jks; JKS, password "changeit", alias "stub").
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebService {

    private static final String PASSWORD = "changeit";

    // Marks a started server for the whole JVM: each Robolectric sandbox loads its own copy of
    // this class, so a static field alone would not stop a second start on the same ports.
    private static final String INICIADO = "stubs.started";

    private record Ficheiro(String tipo, byte[] dados) {
    }

    // Uploaded (and seeded) images by path, /Imagens/<Folder>/<name>, whatever the host.
    private static final Map<String, Ficheiro> imagens = new ConcurrentHashMap<>();

    private WebService() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("[stub] web service on http://127.0.0.1:80 and https://127.0.0.1:443");
        new CountDownLatch(1).await();
    }

    // Loads the seed and starts both servers; does nothing when this JVM has already started them.
    public static void start() throws Exception {
        synchronized (System.getProperties()) {
            if (System.getProperty(INICIADO) != null) {
                return;
            }
            Estado.carregar(new File(System.getProperty("stubs.dir", "stubs"), "seed"));
            semearImagens();
            SSLContext ssl = contextoSsl(new File(System.getProperty("stubs.keystore", "target/stubs/keystore.jks")));
            // The servers' threads take their daemon flag from the thread that starts them:
            // daemon threads let a test JVM end while the server still runs.
            Exception[] erro = new Exception[1];
            Thread arranque = new Thread(() -> {
                try {
                    InetAddress local = InetAddress.getByName(System.getProperty("stubs.address", "127.0.0.1"));
                    ExecutorService executor = Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r, "stub-web-service");
                        t.setDaemon(true);
                        return t;
                    });
                    HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 0);
                    http.createContext("/", WebService::atender);
                    http.setExecutor(executor);
                    HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
                    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                    https.createContext("/", WebService::atender);
                    https.setExecutor(executor);
                    http.start();
                    https.start();
                } catch (Exception e) {
                    erro[0] = e;
                }
            });
            arranque.setDaemon(true);
            arranque.start();
            arranque.join();
            if (erro[0] != null) {
                throw erro[0];
            }
            System.setProperty(INICIADO, "true");
        }
    }

    // Under Robolectric the TLS context must come from Conscrypt (see BUILD.md); the plain main
    // has no Conscrypt and uses the JDK's.
    private static SSLContext contextoSsl(File keystore) throws Exception {
        if (!keystore.isFile()) {
            throw new IllegalStateException("No keystore at " + keystore.getAbsolutePath()
                    + " (android-build.sh makes it; or set -Dstubs.keystore)");
        }
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl;
        try {
            Provider conscrypt = (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null);
            ssl = SSLContext.getInstance("TLS", conscrypt);
        } catch (ClassNotFoundException e) {
            ssl = SSLContext.getInstance("TLS");
        }
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private static void atender(HttpExchange troca) throws IOException {
        try {
            String caminho = troca.getRequestURI().getPath();
            String metodoHttp = troca.getRequestMethod();
            if (caminho.startsWith("/Imagens/") && caminho.endsWith("/uploadImagem.php") && metodoHttp.equals("POST")) {
                receberImagem(troca, caminho);
            } else if (caminho.startsWith("/Imagens/") && metodoHttp.equals("GET")) {
                Ficheiro ficheiro = imagens.get(caminho);
                if (ficheiro == null) {
                    responder(troca, 404, "text/plain", "Not Found: " + caminho);
                } else {
                    responder(troca, 200, ficheiro.tipo(), ficheiro.dados());
                }
            } else if (caminho.startsWith("/WebServiceFuncionario.asmx/")) {
                metodoWeb(troca, caminho.substring("/WebServiceFuncionario.asmx/".length()));
            } else {
                responder(troca, 404, "text/plain", "Not Found: " + caminho);
            }
        } catch (Exception e) {
            e.printStackTrace();
            responder(troca, 500, "text/plain", "System.Exception: " + e);
        } finally {
            troca.close();
        }
    }

    private static void metodoWeb(HttpExchange troca, String nome) throws IOException {
        String host = troca.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        Map<String, String> params = new HashMap<>();
        lerFormulario(troca.getRequestURI().getRawQuery(), params);
        lerFormulario(new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);

        Metodos.Metodo metodo = Metodos.METODOS.get(nome);
        if (metodo == null) {
            System.err.println("[stub] web method not implemented: " + nome + " " + params.keySet());
            responder(troca, 500, "text/plain; charset=utf-8",
                    "System.InvalidOperationException: " + nome + " Web Service method name is not valid.");
            return;
        }
        String resposta;
        synchronized (Estado.class) {
            // A request carrying an employee's Token must carry his current one (GetToken renews it).
            if (params.containsKey("Token") && params.containsKey("Id_Funcionario") && !tokenValido(params)) {
                responder(troca, 401, "text/plain; charset=utf-8",
                        "System.Exception: Unauthorized: invalid Token for Id_Funcionario " + params.get("Id_Funcionario"));
                return;
            }
            try {
                resposta = metodo.responder(new Pedido(host, nome, params));
            } catch (IllegalArgumentException e) {
                responder(troca, 500, "text/plain; charset=utf-8", "System.InvalidOperationException: " + e.getMessage());
                return;
            }
        }
        responder(troca, 200, "text/xml; charset=utf-8", resposta);
    }

    private static boolean tokenValido(Map<String, String> params) {
        Map<String, String> funcionario;
        try {
            funcionario = Estado.linha("funcionario", "Id_Funcionario",
                    String.valueOf(Integer.parseInt(params.get("Id_Funcionario").trim())));
        } catch (NumberFormatException e) {
            return false;
        }
        return funcionario != null && params.get("Token").equals(funcionario.get("Token"));
    }

    private static void lerFormulario(String texto, Map<String, String> params) {
        if (texto == null || texto.isEmpty()) {
            return;
        }
        for (String par : texto.split("&")) {
            int igual = par.indexOf('=');
            String chave = igual < 0 ? par : par.substring(0, igual);
            String valor = igual < 0 ? "" : par.substring(igual + 1);
            if (!chave.isEmpty()) {
                params.put(URLDecoder.decode(chave, StandardCharsets.UTF_8), URLDecoder.decode(valor, StandardCharsets.UTF_8));
            }
        }
    }

    // multipart/form-data: the "type" part (a MIME type) and the "uploaded_file" part, whose file
    // name is the image's name; a name without an extension gets ".png", the URL the app loads.
    private static void receberImagem(HttpExchange troca, String caminho) throws IOException {
        String contentType = troca.getRequestHeaders().getFirst("Content-Type");
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            responder(troca, 400, "text/plain", "No multipart boundary");
            return;
        }
        String fronteira = "--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        byte[] corpo = troca.getRequestBody().readAllBytes();
        String tipo = null;
        String nomeFicheiro = null;
        byte[] dados = null;
        byte[] separador = ("\r\n" + fronteira).getBytes(StandardCharsets.ISO_8859_1);
        int inicio = indice(corpo, fronteira.getBytes(StandardCharsets.ISO_8859_1), 0);
        while (inicio >= 0) {
            int cabecalhos = inicio + fronteira.length() + 2;
            int fimCabecalhos = indice(corpo, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), cabecalhos);
            int fim = indice(corpo, separador, fimCabecalhos);
            if (fimCabecalhos < 0 || fim < 0) {
                break;
            }
            String cabecalho = new String(corpo, cabecalhos, fimCabecalhos - cabecalhos, StandardCharsets.UTF_8);
            byte[] conteudo = Arrays.copyOfRange(corpo, fimCabecalhos + 4, fim);
            String nome = atributo(cabecalho, "name");
            if ("type".equals(nome)) {
                tipo = new String(conteudo, StandardCharsets.UTF_8).trim();
            } else if ("uploaded_file".equals(nome)) {
                nomeFicheiro = atributo(cabecalho, "filename");
                dados = conteudo;
            }
            inicio = fim + 2;
        }
        if (dados == null || nomeFicheiro == null || nomeFicheiro.isEmpty()) {
            responder(troca, 400, "text/plain", "No uploaded_file");
            return;
        }
        if (nomeFicheiro.indexOf('.') < 0) {
            nomeFicheiro += ".png";
        }
        String destino = caminho.substring(0, caminho.lastIndexOf('/') + 1) + nomeFicheiro;
        imagens.put(destino, new Ficheiro(tipo == null || tipo.isEmpty() ? "image/png" : tipo, dados));
        responder(troca, 200, "text/plain", destino);
    }

    private static String atributo(String cabecalho, String nome) {
        Matcher m = Pattern.compile("(?i)[; ]" + nome + "=\"([^\"]*)\"").matcher(cabecalho);
        return m.find() ? m.group(1) : null;
    }

    private static int indice(byte[] em, byte[] procurado, int desde) {
        if (desde < 0) {
            return -1;
        }
        procura:
        for (int i = desde; i <= em.length - procurado.length; i++) {
            for (int j = 0; j < procurado.length; j++) {
                if (em[i + j] != procurado[j]) {
                    continue procura;
                }
            }
            return i;
        }
        return -1;
    }

    // The seed names images by URL (a photo, a logo); each gets a plain coloured PNG until an
    // upload replaces it.
    private static void semearImagens() {
        for (String tabela : List.of("funcionario", "cliente", "projecao", "projecao_cliente", "piso", "bar", "utilizador", "evento")) {
            for (Map<String, String> linha : Estado.tabela(tabela)) {
                for (String valor : linha.values()) {
                    if (valor.startsWith("http") && valor.contains("/Imagens/")) {
                        String caminho = URI.create(valor).getPath();
                        imagens.computeIfAbsent(caminho, c -> new Ficheiro("image/png", png(c.hashCode())));
                    }
                }
            }
        }
    }

    private static byte[] png(int semente) {
        BufferedImage imagem = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int cor = Color.HSBtoRGB((semente & 0xff) / 255f, 0.5f, 0.8f);
        for (int x = 0; x < 96; x++) {
            for (int y = 0; y < 96; y++) {
                imagem.setRGB(x, y, cor);
            }
        }
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        try {
            ImageIO.write(imagem, "png", saida);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return saida.toByteArray();
    }

    private static void responder(HttpExchange troca, int estado, String tipo, String corpo) throws IOException {
        responder(troca, estado, tipo, corpo.getBytes(StandardCharsets.UTF_8));
    }

    private static void responder(HttpExchange troca, int estado, String tipo, byte[] corpo) throws IOException {
        troca.getResponseHeaders().set("Content-Type", tipo);
        troca.sendResponseHeaders(estado, corpo.length == 0 ? -1 : corpo.length);
        try (OutputStream out = troca.getResponseBody()) {
            out.write(corpo);
        }
    }
}
