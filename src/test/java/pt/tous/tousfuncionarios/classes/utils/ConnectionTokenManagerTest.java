/*
 * Tests the token handling behind requests to the employee service, with all requests going to the
 * stub server started before each test. The login call answers an id, 0 or -1. A request with a
 * stale token stored in Dados still succeeds, the stored token is replaced and the new one is
 * accepted. A request whose token cannot be renewed ends in the error toast.
 */
package pt.tous.tousfuncionarios.classes.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static pt.tous.tousfuncionarios.WebServiceTestSupport.request;
import static pt.tous.tousfuncionarios.WebServiceTestSupport.send;
import static pt.tous.tousfuncionarios.WebServiceTestSupport.value;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowToast;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.WebServiceTestSupport;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTokenManagerTest {

    private static final String LOGIN = "http://funcionario.service.example/WebServiceFuncionario.asmx/Login_Funcionario";
    private static final String DADOS = "http://funcionario.service.example/WebServiceFuncionario.asmx/DadosFuncionario";

    private Application app;

    @Before
    public void setUp() throws Exception {
        WebServiceTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void loginAnswersTheEmployeeIdZeroForAWrongPasswordAndMinusOneForAnUnknownEmail() throws Exception {
        // 2 is the id of the known employee with the right password.
        assertEquals("2", value(send(app, request(LOGIN, "Email", "bruno.reis@example.org", "Password", "bruno123"))));
        assertEquals("0", value(send(app, request(LOGIN, "Email", "bruno.reis@example.org", "Password", "wrong"))));
        assertEquals("-1", value(send(app, request(LOGIN, "Email", "nobody@example.org", "Password", "bruno123"))));
    }

    @Test
    public void aStaleTokenIsRenewedThroughGetTokenAndTheRequestRetried() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("Dados", Context.MODE_PRIVATE);
        // The stale token is stored in Dados, where the renewed token is later read back.
        prefs.edit().putInt("Id_Funcionario", 1).putString("Token", "stale").apply();

        // Even with the stale token, the request returns the employee's data.
        String reply = send(app, request(DADOS, "Id_Funcionario", "1", "Token", "stale", "FirebaseToken", ""));

        assertTrue(reply, reply.contains("<Nome>Ana Lopes</Nome>"));
        String renewed = prefs.getString("Token", "");
        assertNotEquals("stale", renewed);
        // the renewed token is the one the service accepts now
        assertTrue(send(app, request(DADOS, "Id_Funcionario", "1", "Token", renewed, "FirebaseToken", "")).contains("cliente"));
    }

    @Test
    public void aTokenTheServiceRefusesIsToldAsAnError() throws Exception {
        // An employee the service no longer knows: his token is stale and no new one is issued
        ConnectionTokenManager.getInstance().start(app, request(DADOS, "Id_Funcionario", "99999", "Token", "stale", "FirebaseToken", ""),
                (response, bundle) -> { }, null, null, false);

        WebServiceTestSupport.waitFor(() -> app.getString(R.string.erro).equals(ShadowToast.getTextOfLatestToast()));
    }
}
