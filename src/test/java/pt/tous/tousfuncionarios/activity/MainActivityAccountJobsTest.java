/*
 * Tests the account and session features reached from MainActivity: the profile popup, the ways to
 * log out, the drawer pages, token renewal and requests held while offline. Each test logs in with
 * WebServiceTestSupport.loginAs against the service stub, acts on the views, and then waits for a
 * toast, which marks the point where the service reply has been handled. Several tests log in a
 * second time to check what the service kept. MainActivity's static fields outlive a test, so
 * setUp resets them before each one.
 */
package pt.tous.tousfuncionarios.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import app.fragments.MainFragment;
import app.fragments.ReportFragment;
import app.fragments.TermsFragment;
import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.WebServiceTestSupport;
import pt.tous.tousfuncionarios.classes.utils.HttpRequestSender;

/** The jobs of the account and session that start on the main menu: profile, log-out, drawer pages, token and network. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityAccountJobsTest {

    @Before
    public void setUp() {
        // A new process starts on the main menu with no blocking popup (these statics outlive a test)
        MainActivity.currentFragment = MainActivity.FragmentoVisivel.Main;
        MainActivity.blockingPopupActive = false;
    }

    /**
     * Robolectric records popups per application, so this returns the most recently shown popup of
     * any activity. That is why callers read it right after the click that opens one.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static View header(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
    }

    /**
     * Idling first lets pending fragment transactions commit; otherwise findFragmentById could
     * still return the previous page.
     */
    private static Fragment shown(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.frameMain);
    }

    /**
     * performIdentifierAction runs the item's action as a tap would, without the drawer having to
     * be open.
     */
    private static void drawerItem(MainActivity main, int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
    }

    /**
     * The fragment is looked up after the drawer action, so the EditText and button belong to the
     * report page just shown.
     */
    private static void sendReport(MainActivity main, String message) {
        drawerItem(main, R.id.nav_reportar_erro);
        View page = shown(main).getView();
        ((EditText) page.findViewById(R.id.etReportar)).setText(message);
        page.findViewById(R.id.btnEnviarReportar).performClick();
    }

    private static void type(View popup, int id, String text) {
        ((EditText) popup.findViewById(id)).setText(text);
    }

    @Test
    public void theProfilePopupChangesNameEmailPasswordAndQuickCode() throws Exception {
        MainActivity main = WebServiceTestSupport.loginAs("eva.costa@example.com", "eva12345");
        header(main).findViewById(R.id.tvNomeFuncionarioMenu).performClick();
        PopupWindow profile = latestPopup();
        // 100 ms of looper time lets the popup's delayed work run before the email field is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View popup = profile.getContentView();
        assertEquals("eva.costa@example.com", ((EditText) popup.findViewById(R.id.etEmailFuncionario)).getText().toString());

        type(popup, R.id.etNomeFuncionario, "Eva Costa Silva");
        type(popup, R.id.etEmailFuncionario, "eva.silva@example.com");
        popup.findViewById(R.id.tvAlterarPalavaPasse).performClick();
        type(popup, R.id.etPasswordAntiga, "eva12345");
        // The new-password field is expected to be visible once the current password has been
        // typed after tapping the change link.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.tilPasswordNova).getVisibility());
        type(popup, R.id.etPasswordNova, "eva54321");
        type(popup, R.id.etPasswordRepetir, "eva54321");
        popup.findViewById(R.id.tvAlterarCodigoRapido).performClick();
        type(popup, R.id.etCodigoRapido, "4321");
        // The first quick-code field is expected to be cleared after "4321" is typed while the
        // second is still empty.
        assertEquals("", ((EditText) popup.findViewById(R.id.etCodigoRapido)).getText().toString());
        type(popup, R.id.etCodigoRapido2, "7777");
        type(popup, R.id.etCodigoRapido, "7777");
        // Typing the second field again, now that both hold 7777, fires its check with equal
        // values, so the label changes to codigoRapidoCoincidem.
        type(popup, R.id.etCodigoRapido2, "7777");
        assertEquals(main.getString(R.string.codigoRapidoCoincidem), ((TextView) popup.findViewById(R.id.tvAlterarCodigoRapido)).getText().toString());

        // The info button toggles a separate tooltip popup: the first click shows it and the
        // second dismisses it, while the profile popup is still the one that is saved.
        popup.findViewById(R.id.ibInfo).performClick();
        PopupWindow tooltip = latestPopup();
        assertNotEquals(profile, tooltip);
        assertTrue(tooltip.isShowing());
        popup.findViewById(R.id.ibInfo).performClick();
        assertFalse(tooltip.isShowing());

        popup.findViewById(R.id.btnGuardarFuncionario).performClick();
        // The success toast is the only sign that the service's reply was handled; after it, the
        // popup is closed and the header name has been updated in place.
        WebServiceTestSupport.waitFor(() -> main.getString(R.string.dadosAtualizadosComSucesso).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(profile.isShowing());
        assertEquals("Eva Costa Silva", ((TextView) header(main).findViewById(R.id.tvNomeFuncionarioMenu)).getText().toString());

        // The service keeps the changes: the new email and password log in, with the new quick code
        MainActivity again = WebServiceTestSupport.loginAs("eva.silva@example.com", "eva54321");
        assertEquals("Eva Costa Silva", ((TextView) header(again).findViewById(R.id.tvNomeFuncionarioMenu)).getText().toString());
        // The quick code 7777 arrives in preferences through the second login's reply, which shows
        // the service stored it.
        assertEquals(7777, again.getSharedPreferences("Dados", Context.MODE_PRIVATE).getInt("CodigoRapido", 0));
    }

    @Test
    public void anEmailOfAnotherEmployeeIsRefused() throws Exception {
        MainActivity main = WebServiceTestSupport.loginAs("hugo.martins@example.com", "hugo1234");
        header(main).findViewById(R.id.tvNomeFuncionarioMenu).performClick();
        PopupWindow profile = latestPopup();
        // The email belongs to another employee the service knows. The save is refused with
        // emailJaExiste, the popup stays open and the static email keeps its old value.
        type(profile.getContentView(), R.id.etEmailFuncionario, "ana.lopes@example.com");
        profile.getContentView().findViewById(R.id.btnGuardarFuncionario).performClick();
        WebServiceTestSupport.waitFor(() -> main.getString(R.string.emailJaExiste).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(profile.isShowing());
        assertEquals("hugo.martins@example.com", MainActivity.email);
    }

    @Test
    public void anEmployeeWithTheDefaultPasswordIsAskedForANewOneOnTheMainMenu() throws Exception {
        MainActivity main = WebServiceTestSupport.loginAs("gabriela.pinto@example.com", "DEFAULT_PASSWORD_PLACEHOLDER");
        // An employee still on the default password gets the profile popup on the main menu
        // without any tap, and one second of looper time lets its delayed show run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PopupWindow profile = latestPopup();
        assertTrue(profile.isShowing());
        View popup = profile.getContentView();
        // The name field is hidden, so this popup only asks for the new password.
        assertEquals(View.GONE, popup.findViewById(R.id.tilNome).getVisibility());
        type(popup, R.id.etPasswordNova, "gabi2468");
        type(popup, R.id.etPasswordRepetir, "gabi2468");
        popup.findViewById(R.id.btnGuardarFuncionario).performClick();
        WebServiceTestSupport.waitFor(() -> main.getString(R.string.dadosAtualizadosComSucesso).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(profile.isShowing());

        MainActivity again = WebServiceTestSupport.loginAs("gabriela.pinto@example.com", "gabi2468");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the password change, the second login shows no new popup: the latest popup is
        // still the earlier one.
        assertEquals(profile, latestPopup());
        assertEquals("gabi2468", again.getSharedPreferences("Dados", Context.MODE_PRIVATE).getString("Password", ""));
    }

    @Test
    public void aNewPasswordIsKeptOnlyOnceTheServiceHasTakenIt() throws Exception {
        MainActivity main = WebServiceTestSupport.loginAs("tiago.porta@example.com", "tiago1103");
        header(main).findViewById(R.id.tvNomeFuncionarioMenu).performClick();
        View popup = latestPopup().getContentView();
        popup.findViewById(R.id.tvAlterarPalavaPasse).performClick();
        type(popup, R.id.etPasswordAntiga, "tiago1103");
        type(popup, R.id.etPasswordNova, "tiago3110");
        type(popup, R.id.etPasswordRepetir, "tiago3110");
        // Saved with no network: nothing reaches the service yet
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the save only opens a dialog, and both copies of the password,
        // the static field and the preference, keep the old value.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        popup.findViewById(R.id.btnGuardarFuncionario).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        SharedPreferences dados = main.getSharedPreferences("Dados", Context.MODE_PRIVATE);
        assertEquals("tiago1103", MainActivity.password);
        assertEquals("tiago1103", dados.getString("Password", ""));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The CONNECTIVITY_ACTION broadcast resumes the held request, and only after the service's
        // reply do both copies take the new password.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        WebServiceTestSupport.waitFor(() -> main.getString(R.string.dadosAtualizadosComSucesso).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("tiago3110", MainActivity.password);
        assertEquals("tiago3110", dados.getString("Password", ""));
    }

    @Test
    public void theMainMenuIsShownOnceAfterTheScreenTurns() throws Exception {
        WebServiceTestSupport.loginAs("hugo.martins@example.com", "hugo1234");
        // This activity is built with no intent, so it relies on the statics and preferences that
        // loginAs left behind.
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();

        // recreate destroys and rebuilds the activity as a screen rotation does. The restored
        // fragment state must not lead to a second MainFragment, which the count of 1 checks.
        controller.recreate();

        assertTrue(shown(controller.get()) instanceof MainFragment);
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MainFragment).count());
    }

    @Test
    public void backOnTheMainMenuAsksBeforeEndingTheSessionAndTheDrawerEndsIt() throws Exception {
        MainActivity main = WebServiceTestSupport.loginAs("hugo.martins@example.com", "hugo1234");
        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button only closes the dialog; the positive one in the second round
        // finishes the activity and so ends the session.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());

        MainActivity other = WebServiceTestSupport.loginAs("hugo.martins@example.com", "hugo1234");
        ViewGroup header = (ViewGroup) header(other);
        View terminar = null;
        // The log-out entry is found by its text among the header's children, and the last match
        // wins.
        for (int i = 0; i < header.getChildCount(); i++) {
            View child = header.getChildAt(i);
            if (child instanceof TextView && other.getString(R.string.terminarSessao).equals(((TextView) child).getText().toString())) {
                terminar = child;
            }
        }
        terminar.performClick();
        // Ending the session from the drawer finishes the activity at once, with no confirmation
        // dialog.
        assertTrue(other.isFinishing());
    }

    @Test
    public void theDrawerOpensTermsPrivacyAndReport() throws Exception {
        MainActivity main = WebServiceTestSupport.loginAs("hugo.martins@example.com", "hugo1234");
        drawerItem(main, R.id.nav_termos);
        Fragment terms = shown(main);
        assertTrue(terms instanceof TermsFragment);
        assertEquals(main.getString(R.string.politica_2us), ((TextView) terms.getView().findViewById(R.id.tvTermos)).getText().toString());

        drawerItem(main, R.id.nav_privacidade);
        View privacy = shown(main).getView();
        // Privacy reuses the terms layout and also fills its second text view.
        assertEquals(main.getString(R.string.politicaPrivacidade), ((TextView) privacy.findViewById(R.id.tvTermos)).getText().toString());
        assertEquals(main.getString(R.string.politicaPrivacidade2Parte), ((TextView) privacy.findViewById(R.id.tvTermos2)).getText().toString());

        drawerItem(main, R.id.nav_reportar_erro);
        View report = shown(main).getView();
        assertTrue(shown(main) instanceof ReportFragment);
        report.findViewById(R.id.btnEnviarReportar).performClick();
        // An empty message gives a toast and leaves the report page open; the filled message with
        // the switch on is sent, and the app then returns to MainFragment.
        assertEquals(main.getString(R.string.preencherCampoMensagem), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(main) instanceof ReportFragment);
        ((EditText) report.findViewById(R.id.etReportar)).setText("O fecho da mesa demora muito");
        ((SwitchCompat) report.findViewById(R.id.switchReportar)).setChecked(true);
        report.findViewById(R.id.btnEnviarReportar).performClick();
        WebServiceTestSupport.waitFor(() -> main.getString(R.string.mensagemEnviadaComSucesso).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(main) instanceof MainFragment);
    }

    @Test
    public void aStaleTokenIsRenewedAndTheRequestRetried() throws Exception {
        MainActivity main = WebServiceTestSupport.loginAs("hugo.martins@example.com", "hugo1234");
        SharedPreferences dados = main.getSharedPreferences("Dados", Context.MODE_PRIVATE);
        String appToken = dados.getString("Token", "");
        // The same employee logs in elsewhere: the service issues a new token and the app's is stale
        String elsewhere = WebServiceTestSupport.value(HttpRequestSender.sendRequest(WebServiceTestSupport.request(
                "http://funcionario.service.example/WebServiceFuncionario.asmx/GetToken", "Id_Funcionario", "506", "Dado", "outro"), main));
        AtomicReference<Intent> renewed = new AtomicReference<>();
        // A receiver on LocalBroadcastManager for the AtualizarToken action records the app's
        // renewal announcement.
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                renewed.set(intent);
            }
        }, new IntentFilter("pt.tous.tousfuncionarios.AtualizarToken"));

        // The report is first sent with the stale token; the app is expected to renew the token
        // and retry, ending with the success toast.
        sendReport(main, "A impressora da cozinha falha");

        WebServiceTestSupport.waitFor(() -> main.getString(R.string.mensagemEnviadaComSucesso).equals(ShadowToast.getTextOfLatestToast()));
        String token = dados.getString("Token", "");
        assertNotEquals(appToken, token);
        // The stored token is a third one, neither the app's old token nor the one issued
        // elsewhere, so the renewal obtained a fresh token.
        assertNotEquals(elsewhere, token);
        // The announcement carries the employee's id and the same token now kept in preferences.
        assertEquals(506, renewed.get().getIntExtra("Id_Funcionario", 0));
        assertEquals(token, renewed.get().getStringExtra("Token"));
    }

    @Test
    public void offlineTheDialogShowsAndTheRequestGoesWhenTheNetworkIsBack() throws Exception {
        MainActivity main = WebServiceTestSupport.loginAs("hugo.martins@example.com", "hugo1234");
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Besides clearing the active network, every registered NetworkCallback gets onLost, so
        // code listening through either path sees the loss.
        for (ConnectivityManager.NetworkCallback monitor : shadowOf(connectivity).getNetworkCallbacks()) {
            monitor.onLost(ShadowNetwork.newInstance(1));
        }

        sendReport(main, "Sem rede na esplanada");
        AlertDialog offline = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offline.isShowing());
        // The offline dialog shows semNetMessagem, and the report page stays underneath it instead
        // of returning to the main menu.
        assertEquals(main.getString(R.string.semNetMessagem),
                ((TextView) offline.findViewById(R.id.tvMensagemTerminarCartao)).getText().toString());
        assertTrue(shown(main) instanceof ReportFragment);

        // The system reports the network back (NetworkReceiver, declared in the manifest)
        shadowOf(connectivity).setActiveNetworkInfo(online);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        WebServiceTestSupport.waitFor(() -> main.getString(R.string.mensagemEnviadaComSucesso).equals(ShadowToast.getTextOfLatestToast()));
        // The same dialog closes once the held report has been sent, and the app goes back to the
        // main menu.
        assertFalse(offline.isShowing());
        assertTrue(shown(main) instanceof MainFragment);
    }
}
