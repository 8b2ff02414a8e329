/*
 * Exercises account flows against the stub web service. One login offers a choice of two partners
 * and then loads the chosen partner's catalogue through CarregamentoParceiro. Other tests cover
 * the upgrade of a catalogue database left at an older schema, a load whose catalogue call fails,
 * and the forgotten-password path through RecuperacaoActivity and NovaPasswordActivity. Each
 * activity and service is built by hand from the intent the previous screen started, so the tests
 * follow the control flow step by step. Results are checked in the Dados preferences, in the local
 * catalogue read through CatalogDatabaseHelper, and in the latest toast.
 */
package pt.tous.tousfuncionarios.activity.registro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.WebServiceTestSupport;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.services.CarregamentoParceiro;
import pt.tous.tousfuncionarios.classes.utils.CatalogDatabaseHelper;

/** Login of an employee of several partners with the catalogue load, and the forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Each test starts the stub server before it touches any screen, since every flow here sends
     * requests.
     */
    @Before
    public void setUp() throws Exception {
        WebServiceTestSupport.startServer();
    }

    /**
     * Fills both fields on a fresh login screen and presses login. The reply is not awaited, so
     * callers wait for whatever the login should produce.
     */
    private static LoginActivity login(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etEmail)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /**
     * Collects one column of every remaining row as strings and closes the cursor; an empty cursor
     * gives an empty list.
     */
    private static List<String> column(Cursor cursor, int column) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(column));
        }
        cursor.close();
        return values;
    }

    /**
     * An employee of two partners gets a chooser popup. Picking the second row stores that
     * partner's data, opens the main screen and starts the catalogue load.
     */
    @Test
    public void anEmployeeOfTwoPartnersPicksOneWhoseCatalogueIsLoaded() throws Exception {
        LoginActivity login = login("carla.mendes@example.com", "carla123");
        // The popup appears only once the login reply arrives.
        WebServiceTestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView partners = popup.getContentView().findViewById(R.id.rvEscolhaCliente);
        // No window lays out this list, so it is measured and laid out by hand; without this no
        // view holders exist and the lookup below returns null.
        partners.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        partners.layout(0, 0, 1080, 1920);
        assertEquals(2, partners.getAdapter().getItemCount());
        // Position 1 is the second of the two partners.
        View bar = partners.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Bar da Esquina", ((TextView) bar.findViewById(R.id.tvEscolhaNomeCliente)).getText().toString());

        bar.performClick();

        SharedPreferences dados = login.getSharedPreferences("Dados", Context.MODE_PRIVATE);
        // These values are what the choice stored: partner 2, of type 1, with administrator flag
        // 1, and its name.
        assertEquals(2, dados.getInt("Id_Cliente", 0));
        assertEquals(1, dados.getInt("TipoCliente", 0));
        assertEquals(1, dados.getInt("Administrador", 0));
        assertEquals("Bar da Esquina", dados.getString("NomeParceiro", ""));
        assertFalse(popup.isShowing());
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // With a partner of type 1 stored, the main screen is expected to show the bar menu label.
        assertEquals(mainActivity.getString(R.string.menuBar), ((TextView) mainActivity.findViewById(R.id.tvBar)).getText().toString());

        // The service the choice started fills the local catalogue the order screens read
        Intent carregamento = shadowOf(login).getNextStartedService();
        assertEquals(2, carregamento.getIntExtra("Id_Cliente", 0));
        // Created and started by hand, with flags 0 and start id 1, because the test drives the
        // service's lifecycle itself.
        ServiceController<CarregamentoParceiro> service =
                Robolectric.buildService(CarregamentoParceiro.class, carregamento).create().startCommand(0, 1);
        // Its notification counts the records up to the total, and then it stops
        WebServiceTestSupport.waitFor(() -> {
            // Both extras read 0 when unset, so the test also requires a positive maximum;
            // otherwise 0 of 0 would pass before any count is posted.
            Notification progress = shadowOf(service.get()).getLastForegroundNotification();
            return progress != null && progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0
                    && progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == progress.extras.getInt(Notification.EXTRA_PROGRESS);
        });
        assertEquals("Carregando dados do espa\u00e7o",
                shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // The static flag must be cleared once the load ends.
        assertFalse(CarregamentoParceiro.running);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // A helper on the main activity's context reads the same local catalogue the service
        // filled.
        CatalogDatabaseHelper catalogue = new CatalogDatabaseHelper(mainActivity);
        // Column 2 of each category row holds the name compared here.
        List<String> drinks = column(catalogue.getCategoriesByTypeAndClient(2, 4), 2);
        assertTrue(drinks.contains("Cervejas"));
        // The same query with other arguments must not return the meat category, so the two
        // argument pairs select different rows.
        assertFalse(column(catalogue.getCategoriesByTypeAndClient(2, 3), 2).contains("Pratos de carne"));
        Cursor beers = catalogue.getArticlesByBrandAndClient(4, 2);
        assertTrue(beers.moveToFirst());
        // Columns 3 and 11 of the article row are read as the name and the unit price. The price
        // is a double, so it is compared with a tolerance of 0.001.
        assertEquals("Cerveja imperial", beers.getString(3));
        assertEquals(1.8, beers.getDouble(11), 0.001);
        beers.close();
    }

    /**
     * A catalogue database left at an older schema must still take the partner's floors when the
     * load runs.
     */
    @Test
    public void anAppUpdatedFromAnOlderVersionLoadsThePartnersFloors() throws Exception {
        // The catalogue database as version 4 of the app left it: no floors table, no IVA yet
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("BaseDados.db"), null);
        for (String table : new String[]{"artigos (Id_Artigo INTEGER PRIMARY KEY, Alcohol INTEGER, Imagem TEXT, Nome_Artigo TEXT, Descricao TEXT, Site TEXT, Patrocinado INTEGER, Gosta INTEGER, DataAtualizacao TEXT)",
                "artigo_marca (Id_Relacao_artigoMarca INTEGER PRIMARY KEY, Id_Artigo INTEGER NOT NULL, Id_Marca INTEGER NOT NULL)",
                "categorias (Id_Categoria INTEGER PRIMARY KEY, Imagem TEXT, Nome TEXT)", "lista_espera (Id_Espera INTEGER PRIMARY KEY, Nome TEXT, Pax INTEGER, Registo DATETIME)",
                "marcas (Id_Marca INTEGER PRIMARY KEY, Imagem TEXT, Id_Categoria INTEGER, Nome TEXT, Nivel INTEGER)",
                "relacao (Id_Relacao INTEGER PRIMARY KEY, Id_Artigo INTEGER, Id_Cliente INTEGER, UnidadeMedida DECIMAL(10,2), ValorUnitario DECIMAL(10,2), Sugestao INTEGER, TipoUnidadeMedida INTEGER, Ativo INTEGER, Referencia TEXT)",
                "relacao_categoria_tipo (Id_Relacao INTEGER PRIMARY KEY, Tipo INTEGER, Id_Categoria INTEGER)", "traducoes_artigo (Id_Traducao INTEGER PRIMARY KEY, Id_Artigo INTEGER, CodigoPais TEXT, Traducao TEXT)",
                "notificacoes (Id_Notificacao INTEGER PRIMARY KEY AUTOINCREMENT, Mensagem TEXT, Data DATETIME)"}) {
            // Only these tables exist, so the floor query at the end can succeed only if the load
            // adds what is missing.
            old.execSQL("CREATE TABLE " + table);
        }
        // Stores 4 as SQLite's user_version, the number an SQLiteOpenHelper compares with its own
        // version when it opens the file.
        old.setVersion(4);
        // Closed so the app opens the file itself, with no connection left open by the test.
        old.close();

        // The waiter of a restaurant with a floor logs in and the catalogue loads
        LoginActivity login = login("helena.sousa@example.com", "helena700");
        // The service intent appears only after the login reply.
        WebServiceTestSupport.waitFor(() -> shadowOf(login).peekNextStartedService() != null);
        ServiceController<CarregamentoParceiro> service =
                Robolectric.buildService(CarregamentoParceiro.class, shadowOf(login).getNextStartedService()).create().startCommand(0, 1);
        // Waits for both signs that the load has ended: the self stop and the cleared static flag.
        WebServiceTestSupport.waitFor(() -> shadowOf(service.get()).isStoppedBySelf() && !CarregamentoParceiro.running);

        // List.of equality needs exactly one row, with "Sala" in column 2, for client 700; a
        // duplicate row would fail it.
        assertEquals(List.of("Sala"), column(new CatalogDatabaseHelper(login).getFloorsByClient(700), 2));
    }

    /**
     * When the catalogue call fails, the service must still stop itself and clear its running
     * flag.
     */
    @Test
    public void aCatalogueLoadWithNoReplyEndsTheLoading() throws Exception {
        LoginActivity login = login("helena.sousa@example.com", "helena700");
        WebServiceTestSupport.waitFor(() -> shadowOf(login).peekNextStartedService() != null);
        // The service gives no catalogue: its DadosAppParceiro fails while the load runs
        java.lang.reflect.Field field = WebServiceTestSupport.classOnTheService("stub.Metodos").getDeclaredField("METODOS");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        java.util.Map<String, Object> methods = (java.util.Map<String, Object>) field.get(null);
        // The removed entry is kept so the table can be restored.
        Object catalogue = methods.remove("DadosAppParceiro");
        try {
            ServiceController<CarregamentoParceiro> service =
                    Robolectric.buildService(CarregamentoParceiro.class, shadowOf(login).getNextStartedService()).create().startCommand(0, 1);
            // The loading ends, so the order screens no longer say the data are still loading
            WebServiceTestSupport.waitFor(() -> shadowOf(service.get()).isStoppedBySelf() && !CarregamentoParceiro.running);
        } finally {
            // Restoring in finally puts the method back even when the wait fails, so later tests
            // that share the stub still find it.
            methods.put("DadosAppParceiro", catalogue);
        }
    }

    /**
     * Follows the forgotten-password path: a wrong code, a resend, the right code, mismatched and
     * then matching passwords, and finally logins with the old and the new password.
     */
    @Test
    public void aForgottenPasswordIsReplacedThroughTheMailedCode() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etEmail)).setText("diogo.santos@example.com");
        login.findViewById(R.id.tvEsquecimePassword).performClick();
        WebServiceTestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent recuperacao = shadowOf(login).getNextStartedActivity();
        assertEquals(RecuperacaoActivity.class.getName(), recuperacao.getComponent().getClassName());
        // The stub exposes the mailed code as a system property keyed by the address.
        String mailed = System.getProperty("stubs.mail.diogo.santos@example.com");

        RecuperacaoActivity codeScreen = Robolectric.buildActivity(RecuperacaoActivity.class, recuperacao).setup().get();
        EditText code = codeScreen.findViewById(R.id.etCodigoRecuperacao);
        View confirm = codeScreen.findViewById(R.id.btnConfirmarCodigo);
        // Builds a code that is always wrong but still six digits: it adds one and wraps at a
        // million, so a mailed 041207 becomes 041208 and 999999 becomes 000000.
        code.setText(String.format("%06d", (Integer.parseInt(mailed) + 1) % 1000000));
        confirm.performClick();
        // The confirm button is enabled again once the reply is handled, so the toast is read only
        // after that.
        WebServiceTestSupport.waitFor(confirm::isEnabled);
        assertEquals(codeScreen.getString(R.string.codigoErrado), ShadowToast.getTextOfLatestToast());

        View resend = codeScreen.findViewById(R.id.btnReenviarEmail);
        resend.performClick();
        WebServiceTestSupport.waitFor(resend::isEnabled);
        assertEquals(codeScreen.getString(R.string.codigoReenviadoEmail), ShadowToast.getTextOfLatestToast());
        // The property is read again after the resend, so the test uses whichever code the resend
        // mailed.
        code.setText(System.getProperty("stubs.mail.diogo.santos@example.com"));
        confirm.performClick();
        WebServiceTestSupport.waitFor(() -> shadowOf(codeScreen).peekNextStartedActivity() != null);
        Intent novaPassword = shadowOf(codeScreen).getNextStartedActivity();
        assertEquals(NovaPasswordActivity.class.getName(), novaPassword.getComponent().getClassName());

        NovaPasswordActivity passwordScreen = Robolectric.buildActivity(NovaPasswordActivity.class, novaPassword).setup().get();
        EditText first = passwordScreen.findViewById(R.id.etNovaPassword);
        EditText second = passwordScreen.findViewById(R.id.etRepetirPassword);
        first.setText("novaSenha7");
        second.setText("outraSenha8");
        // The mismatch is shown while typing, before the button is pressed.
        assertEquals(passwordScreen.getString(R.string.passwordsErradas),
                ((TextView) passwordScreen.findViewById(R.id.tvMensagemNovaPassword)).getText().toString());
        passwordScreen.findViewById(R.id.btnNovaPassword).performClick();
        assertEquals(passwordScreen.getString(R.string.passwordsErradas), ShadowToast.getTextOfLatestToast());
        // A refused pair clears the first field.
        assertEquals("", first.getText().toString());

        first.setText("novaSenha7");
        second.setText("novaSenha7");
        passwordScreen.findViewById(R.id.btnNovaPassword).performClick();
        WebServiceTestSupport.waitFor(() -> shadowOf(passwordScreen).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(passwordScreen).getNextStartedActivity().getComponent().getClassName());
        // Setting the new password also opens the main screen and starts the catalogue load, as a
        // login does.
        assertEquals(CarregamentoParceiro.class.getName(), shadowOf(passwordScreen).getNextStartedService().getComponent().getClassName());

        // The old password no longer logs in; the new one does
        LoginActivity old = login("diogo.santos@example.com", "diogo123");
        WebServiceTestSupport.waitFor(() -> old.findViewById(R.id.btnLogin).isEnabled());
        assertEquals(old.getString(R.string.passwordErrada), ShadowToast.getTextOfLatestToast());
        MainActivity main = WebServiceTestSupport.loginAs("diogo.santos@example.com", "novaSenha7");
        // MainActivity keeps the user's name view and password in static fields, which the test
        // reads after the second login.
        assertEquals("Diogo Santos", MainActivity.userNameView.getText().toString());
        assertEquals("novaSenha7", MainActivity.password);
        main.finish();
    }

    /**
     * Covers two refusals that stop the flow: an address the service does not know, and a code
     * shorter than six digits that is refused at once, with no wait.
     */
    @Test
    public void anUnknownEmailOrAShortCodeIsToldAndGoesNoFurther() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etEmail)).setText("ninguem@example.com");
        View forgot = login.findViewById(R.id.tvEsquecimePassword);
        forgot.performClick();
        // The forgot control is enabled again once the reply is handled.
        WebServiceTestSupport.waitFor(forgot::isEnabled);
        assertEquals(login.getString(R.string.emailErrado), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(login).peekNextStartedActivity());

        // The code screen is built straight from an intent with the Email extra, which skips the
        // mail step.
        Intent intent = new Intent(login, RecuperacaoActivity.class).putExtra("Email", "ana.lopes@example.com");
        RecuperacaoActivity codeScreen = Robolectric.buildActivity(RecuperacaoActivity.class, intent).setup().get();
        ((EditText) codeScreen.findViewById(R.id.etCodigoRecuperacao)).setText("123");
        codeScreen.findViewById(R.id.btnConfirmarCodigo).performClick();
        assertEquals(codeScreen.getString(R.string.codigoNaoPreenchido), ShadowToast.getTextOfLatestToast());
        // The progress bar stays hidden, because the short code is refused before any loading
        // begins.
        assertEquals(View.GONE, codeScreen.findViewById(R.id.pbRecuperacao).getVisibility());
    }
}
