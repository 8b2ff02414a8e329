/*
 * Robolectric tests for partner self-registration, running from the login screen's link through
 * RegistoActivity's form to the schedule fragment shown after the profile is saved. Each test
 * starts the local web service before any screen is built. The helpers type into fields, select
 * spinner items by their text in a string array, and pick photos through AdminScreens.cropPicture,
 * waiting until each image changes. The main test reads the saved partner and the week back from
 * the web service and parses them with ClienteXmlParser and ScheduleParser, so it checks what was
 * stored and not only what the screens show.
 */
package pt.tous.tousfuncionarios.fragments.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import app.fragments.WaiterScreens;
import app.models.ClienteInfo;
import app.models.Schedule;
import app.xml.parser.ClienteXmlParser;
import app.xml.parser.ScheduleParser;
import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.WebServiceTestSupport;
import pt.tous.tousfuncionarios.activity.registro.LoginActivity;
import pt.tous.tousfuncionarios.activity.registro.RegistoActivity;

/** New partner: the login screen's link, the registration form, then the new partner's schedule. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewPartnerJobTest {

    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * Looks the item up in the resource array and selects it by position; an item missing from the
     * array gives -1, and getItem then fails inside the wait.
     */
    private static void choose(View form, int spinnerId, int arrayId, String item) throws InterruptedException {
        Spinner spinner = form.findViewById(spinnerId);
        String[] items = form.getResources().getStringArray(arrayId);
        int position = Arrays.asList(items).indexOf(item);
        // a spinner whose items another choice sets (the district's municipalities) gets them first
        WebServiceTestSupport.waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == items.length
                && spinner.getAdapter().getItem(position).equals(items[position]));
        spinner.setSelection(position);
        // Waits until the spinner reports the new position, so later steps see the choice.
        WebServiceTestSupport.waitFor(() -> spinner.getSelectedItemPosition() == position);
    }

    /** Taps an image, picks a picture in the crop screen and waits until the image shows it. */
    private static void pickPhoto(RegistoActivity registo, View form, int imageId, int color) throws Exception {
        android.widget.ImageView image = form.findViewById(imageId);
        // Keeps the old drawable so that the wait detects a new one by identity, even if the
        // earlier picture looked the same.
        android.graphics.drawable.Drawable before = image.getDrawable();
        image.performClick();
        // cropPicture completes the crop screen the tap started, using a picture of one colour.
        AdminScreens.cropPicture(registo, color);
        WebServiceTestSupport.waitFor(() -> image.getDrawable() != before);
    }

    /** The login screen's link to the registration form, with the photo permissions granted. */
    private static RegistoActivity openRegistration() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tvNovoParceiro).performClick();
        // Builds the registration screen from the intent the link started, so it gets whatever
        // extras the link set.
        RegistoActivity registo = Robolectric.buildActivity(RegistoActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // Grants camera and storage access so that permission checks do not stop the image taps.
        shadowOf(registo.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        return registo;
    }

    @Test
    public void aLogoPickedInAnEarlierFormDoesNotUpsetTheNextForm() throws Exception {
        WebServiceTestSupport.startServer();
        RegistoActivity first = openRegistration();
        // A blue logo is picked in a first form and then a red one in a second form, and the
        // second image must still change, so the later form does not depend on the earlier one's
        // result.
        pickPhoto(first, first.getSupportFragmentManager().findFragmentById(R.id.frameMain).getView(), R.id.ivLogotipo, Color.BLUE);
        RegistoActivity second = openRegistration();
        pickPhoto(second, second.getSupportFragmentManager().findFragmentById(R.id.frameMain).getView(), R.id.ivLogotipo, Color.RED);
    }

    @Test
    public void aRestaurantRegistersWithItsProfileAndPhotosAndThenItsSchedule() throws Exception {
        WebServiceTestSupport.startServer();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tvNovoParceiro).performClick();
        Intent started = shadowOf(login).getNextStartedActivity();
        // The link must start RegistoActivity.
        assertEquals(RegistoActivity.class.getName(), started.getComponent().getClassName());
        RegistoActivity registo = Robolectric.buildActivity(RegistoActivity.class, started).setup().get();
        shadowOf(registo.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        View form = registo.getSupportFragmentManager().findFragmentById(R.id.frameMain).getView();

        // Chooses the restaurant option; the saved partner is later expected to have type 3.
        form.findViewById(R.id.rbRest).performClick();
        type(form, R.id.etNomeParceiro, "Sabores do Cais");
        type(form, R.id.etBiografia, "Peixe fresco e petiscos à beira do cais.");
        choose(form, R.id.spnIndicativo, R.array.paises, "Portugal");
        type(form, R.id.etNumeroContacto, "910000000");
        type(form, R.id.etEmailParceiro, "ola@saborescais.example");
        choose(form, R.id.spnIndicativoApoio, R.array.paises, "Portugal");
        type(form, R.id.etNumeroApoio, "210000000");
        type(form, R.id.etMorada, "Cais do Sodré, 5");
        choose(form, R.id.spnDistrito, R.array.Distritos, "Lisboa");
        type(form, R.id.etLatitude, "38.70");
        type(form, R.id.etLongitude, "-9.42");
        type(form, R.id.etLotacaoNormal, "40");
        type(form, R.id.etLotacaoVip, "8");
        type(form, R.id.etValorMedio, "20");
        ((Spinner) form.findViewById(R.id.spnTipoCozinha)).setSelection(5);
        WebServiceTestSupport.waitFor(() -> ((android.widget.GridLayout) form.findViewById(R.id.gridLayout)).getChildCount() == 1);
        ((CheckBox) WaiterScreens.row(form.findViewById(R.id.rvComodidades), 2).findViewById(R.id.cbComodidade)).performClick();

        pickPhoto(registo, form, R.id.ivLogotipo, Color.BLUE);
        pickPhoto(registo, form, R.id.ivFotoFundo, Color.YELLOW);
        pickPhoto(registo, form, R.id.ivGaleria1, Color.CYAN);

        // the municipality last: picking the photos shows the district's list again
        choose(form, R.id.spnConcelho, R.array.Lisboa, "Cascais");
        form.findViewById(R.id.cbTermos).performClick();
        form.findViewById(R.id.btnGuardarParceiro).performClick();

        // The saved profile's broadcast shows the new partner's schedule
        WebServiceTestSupport.waitFor(() -> registo.getSupportFragmentManager().findFragmentById(R.id.frameMain) instanceof ScheduleFragment);
        Fragment schedule = registo.getSupportFragmentManager().findFragmentById(R.id.frameMain);
        int partner = schedule.getArguments().getInt("Id_Cliente");
        assertEquals(3, schedule.getArguments().getInt("TipoCliente"));
        String data = WebServiceTestSupport.send(registo, WebServiceTestSupport.request(
                "http://staff.portal.example/WebServiceFuncionario.asmx/ObterDadosCliente", "Id_Cliente", String.valueOf(partner)));
        ClienteInfo saved = new ClienteXmlParser().parseCliente(data);
        assertEquals("Sabores do Cais", saved.getCliente().getNome());
        assertEquals("Cascais", saved.getCliente().getConcelho());
        assertEquals(3, saved.getCliente().getTipoCliente());
        // Exactly one cuisine was stored.
        assertEquals(java.util.List.of("Marisqueira"), saved.getTiposCozinha());
        assertTrue(saved.getComodidades().get(2).isSelecionada());
        assertEquals(1, saved.getGaleria().size());
        // Each uploaded image URL must answer with status 200.
        for (String image : new String[]{saved.getCliente().getLogotipo(), saved.getCliente().getFotoFundo(), saved.getGaleria().get(0).getUrl()}) {
            assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(image).openConnection()).getResponseCode());
        }

        View scheduleView = schedule.getView();
        WebServiceTestSupport.waitFor(() -> ((RecyclerView) scheduleView.findViewById(R.id.rvHorario)).getAdapter() != null);
        ((CheckBox) WaiterScreens.row(scheduleView.findViewById(R.id.rvHorario), 1).findViewById(R.id.cbFechado)).performClick();
        scheduleView.findViewById(R.id.btnTerminarParceiro).performClick();

        // Finishing shows this toast, starts LoginActivity and finishes the registration activity.
        WebServiceTestSupport.waitFor(() -> registo.getString(R.string.registoSucessoAguardeContato).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(LoginActivity.class.getName(), shadowOf(registo).getNextStartedActivity().getComponent().getClassName());
        assertTrue(registo.isFinishing());
        String week = WebServiceTestSupport.send(registo, WebServiceTestSupport.request(
                "http://staff.example/WebServiceFuncionario.asmx/ObterHorarioCliente", "Id_Cliente", String.valueOf(partner)));
        ArrayList<Schedule> days = new ScheduleParser().parseSchedule(week, registo);
        // A full week of seven days is stored.
        assertEquals(7, days.size());
        assertTrue(days.get(0).isClosed());
        // The value is read from the Dados preferences with 0 as the default, so a missing key
        // fails the check.
        assertEquals(2, registo.getSharedPreferences("Dados", 0).getInt("OcupacaoJantar", 0));
    }
}
