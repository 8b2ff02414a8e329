/*
 * Drives the app against an in-process web service stub, and startServer must run first. send and
 * askAsEmployee build a RequestPackage and push it through ConnectionTokenManager as the app does.
 * They then block in waitFor, which pumps the main looper until the reply callback has fired.
 * loginAs uses the same loop to go from the login screen to MainActivity. classOnTheService and
 * rowOnTheService reach the service's state by reflection through the class loader of the sandbox
 * that started it.
 */
package pt.tous.tousfuncionarios;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import app.listeners.ResponseCallback;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

/** Sends requests the way the app does and waits for their replies on the main looper. */
public final class WebServiceTestSupport {

    /**
     * Holds static helpers only, so no instances are made.
     */
    private WebServiceTestSupport() {
    }

    /** Starts the web service replacement and signs the app's package, as an installed app is. */
    public static void startServer() throws Exception {
        stub.WebService.start();
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // The package manager's package info gets one fixed signature, so every run presents the
        // same signature to code that reads it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3, 4})};
    }

    /**
     * Logs in from the launcher as a user does (email, password, the login button) and opens the
     * main activity the login starts; for an employee of one partner.
     */
    public static pt.tous.tousfuncionarios.activity.MainActivity loginAs(String email, String password) throws Exception {
        // loginAs starts the server itself, so a test can call it directly, and a test that logs
        // in twice starts it twice.
        startServer();
        pt.tous.tousfuncionarios.activity.registro.LoginActivity login =
                org.robolectric.Robolectric.buildActivity(pt.tous.tousfuncionarios.activity.registro.LoginActivity.class).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.etEmail)).setText(email);
        ((android.widget.EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // The login reply is delivered on the main looper, so the wait has to pump it. peek leaves
        // the started intent queued for the get below.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // MainActivity is built from the very intent LoginActivity started, so it receives
        // whatever extras the login put there; setup runs create through resume.
        return org.robolectric.Robolectric.buildActivity(pt.tous.tousfuncionarios.activity.MainActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
    }

    /** Runs the main looper until the condition holds, or fails after 20 s. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, 20_000 ms = 20 s from now. The condition is tested
        // before any idling, so a condition that already holds returns at once.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no reply in time");
            }
            // Idling runs callbacks posted to the main thread, which is where replies arrive. The
            // 20 ms sleep gives background request threads time to post them.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * A class of the running service (those of the test sandbox that started it, whose loader its
     * dispatcher thread carries).
     */
    public static Class<?> classOnTheService(String name) throws Exception {
        // Scans every live thread for the first one named HTTP-Dispatcher. Class.forName with
        // initialize true runs the class's static initialisation in that thread's loader.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("HTTP-Dispatcher")) {
                return Class.forName(name, true, thread.getContextClassLoader());
            }
        }
        throw new AssertionError("the service is not running");
    }

    /** The first row of a table of the running service's state whose column holds the value. */
    @SuppressWarnings("unchecked")
    public static java.util.Map<String, String> rowOnTheService(String table, String column, String value) throws Exception {
        // Calls Estado.linha(table, column, value) with a null target, so linha must be static.
        // The cast is unchecked, so a different return type only fails where a caller uses the
        // map.
        return (java.util.Map<String, String>) classOnTheService("stub.Estado")
                .getMethod("linha", String.class, String.class, String.class).invoke(null, table, column, value);
    }

    /** Sends the request through ConnectionTokenManager.start and returns the reply its callback gets. */
    public static String send(android.content.Context context, RequestPackage request) throws InterruptedException {
        // The AtomicReference carries the reply out of the callback, which may run on another
        // thread. Its non-null value is what ends the wait, so a null response runs on until the
        // 20 s failure.
        AtomicReference<String> reply = new AtomicReference<>();
        ResponseCallback callback = (response, bundle) -> reply.set(response);
        ConnectionTokenManager.getInstance().start(context, request, callback, null, null, false);
        waitFor(() -> reply.get() != null);
        return reply.get();
    }

    /** Asks the service, as the employee logged in on the device, about the partner he works for. */
    public static String askAsEmployee(android.content.Context context, String url, String... params) throws InterruptedException {
        android.content.SharedPreferences dados = context.getSharedPreferences("Dados", android.content.Context.MODE_PRIVATE);
        RequestPackage request = request(url, params);
        // The identity parameters are added after the caller's own, read from the preferences the
        // login wrote. Missing entries send 0 or an empty token.
        request.putParam("Id_Funcionario", String.valueOf(dados.getInt("Id_Funcionario", 0)));
        request.putParam("Token", dados.getString("Token", ""));
        request.putParam("Id_Cliente", String.valueOf(dados.getInt("Id_Cliente", 0)));
        return send(context, request);
    }

    public static RequestPackage request(String url, String... params) {
        RequestPackage request = new RequestPackage();
        request.setUri(url);
        // params is read as name/value pairs. For example, ("Id_Funcionario", "2", "Token", "t")
        // puts two parameters, and an odd count throws on the last name.
        for (int i = 0; i < params.length; i += 2) {
            request.putParam(params[i], params[i + 1]);
        }
        return request;
    }

    /** The value of a one-value reply (&lt;int&gt; or &lt;string&gt;). */
    public static String value(String reply) {
        // (?s) lets .* cross line breaks, and \1 makes the closing tag match the opening one. For
        // example, `<int xmlns="ns">506</int>` gives "506". A reply with no such element is
        // returned unchanged.
        return reply.replaceAll("(?s).*<(int|string) xmlns=\"[^\"]*\">(.*)</\\1>.*", "$2");
    }
}
