/*
 * Tests the login screen against the stub service in four cases. An employee of one partner
 * reaches the main screen and the catalogue load starts; a wrong password is refused; an address
 * that belongs to no partner is refused; and an empty address is refused. A fresh LoginActivity is
 * built before each test, and the helper types into its fields and presses login. Network outcomes
 * are awaited through the button being enabled again or through the toast, while the empty address
 * is checked at once.
 */
package pt.tous.tousfuncionarios.activity.registro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.tous.tousfuncionarios.WebServiceTestSupport.request;
import static pt.tous.tousfuncionarios.WebServiceTestSupport.value;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.fragments.MainFragment;
import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.WebServiceTestSupport;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.services.CarregamentoParceiro;
import pt.tous.tousfuncionarios.classes.utils.HttpRequestSender;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The login screen each test drives, rebuilt in setUp.
     */
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        WebServiceTestSupport.startServer();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Types both values and presses login; it does not wait for the reply.
     */
    private void login(String email, String password) {
        ((EditText) activity.findViewById(R.id.etEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void anEmployeeOfOnePartnerLogsInAndTheMainMenuOpensWithHisName() throws Exception {
        login("ana.lopes@example.com", "ana12345");

        // Success shows only once the main activity has been started.
        WebServiceTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Login also starts the catalogue load.
        assertEquals(CarregamentoParceiro.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // The main screen built from the started intent must open on MainFragment and show the
        // employee's name in the drawer header.
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertTrue(mainActivity.getSupportFragmentManager().findFragmentById(R.id.frameMain) instanceof MainFragment);
        NavigationView drawer = mainActivity.findViewById(R.id.nav_view);
        assertEquals("Ana Lopes", ((TextView) drawer.getHeaderView(0).findViewById(R.id.tvNomeFuncionarioMenu)).getText().toString());
    }

    @Test
    public void aWrongPasswordIsToldAndTheButtonIsEnabledAgain() throws Exception {
        login("ana.lopes@example.com", "wrong");

        Button button = activity.findViewById(R.id.btnLogin);
        // The button is enabled again once the refusal is handled, so the toast and the progress
        // bar are checked after that.
        WebServiceTestSupport.waitFor(button::isEnabled);
        assertEquals(activity.getString(R.string.passwordErrada), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.pbLogin).getVisibility());
    }

    @Test
    public void anEmailOfNoPartnerIsToldAndTheButtonIsEnabledAgain() throws Exception {
        // The administrator of partner 1 adds a staff member and removes him again
        String ws = "https://funcionario.service.example/WebServiceFuncionario.asmx/";
        // Gets a token for employee 2 through the service's own calls; the insert and removal
        // below are made with it on behalf of partner 1.
        String token = value(HttpRequestSender.sendRequest(request(ws + "GetToken", "Id_Funcionario", "2", "Dado", "outro"), activity));
        // The insert returns the new employee's id, which the removal needs.
        String id = value(HttpRequestSender.sendRequest(request(ws + "InserirFuncionario", "Id_Funcionario", "2", "Token", token,
                "Id_Cliente", "1", "Nome", "Sara Nunes", "Email", "sara.nunes@example.com", "Password", "sara1234"), activity));
        // After the removal the address still has a password, and the test expects it to log in to
        // no partner.
        HttpRequestSender.sendRequest(request(ws + "RemoverFuncionario", "Id_Funcionario", "2", "Token", token,
                "Id_Cliente", "1", "FuncionarioRemover", id), activity);

        login("sara.nunes@example.com", "sara1234");

        Button button = activity.findViewById(R.id.btnLogin);
        // Waits on the toast itself, then checks that the button is enabled again.
        WebServiceTestSupport.waitFor(() -> activity.getString(R.string.emailSemParceiro).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(button.isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.pbLogin).getVisibility());
    }

    @Test
    public void anEmptyEmailIsToldAndNothingIsSent() {
        // An empty address is refused before anything is sent, so the checks run at once, with no
        // wait.
        login("", "ana12345");

        assertEquals(activity.getString(R.string.emailMalPreenchido), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.pbLogin).getVisibility());
    }
}
