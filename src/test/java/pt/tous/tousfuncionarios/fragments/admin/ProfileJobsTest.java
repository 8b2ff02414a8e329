/*
 * Robolectric tests that sign in as the venue's administrator, open the profile card and drive the
 * real widgets to change the partner's name, amenities, cuisines, logo and one gallery slot. After
 * each change, the partner is fetched again from the web service with askAsEmployee and
 * ClienteXmlParser, so the assertions check what was stored rather than what the screen holds.
 * Saves and uploads run asynchronously, so every test waits for the success toast before it reads
 * the service.
 */
package pt.tous.tousfuncionarios.fragments.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.fragments.WaiterScreens;
import app.models.ClienteInfo;
import app.models.Comodidade;
import app.xml.parser.ClienteXmlParser;
import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.WebServiceTestSupport;
import pt.tous.tousfuncionarios.activity.MainActivity;

/** Venue profile: the admin menu's profile card, as the restaurant's administrator. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest {

    private MainActivity main;
    private View screen;

    @Before
    public void openProfile() throws Exception {
        main = AdminScreens.openFromAdminMenu("sofia.dona@example.com", "sofia1104", R.id.cardPerfil);
        screen = WaiterScreens.screen(main).getView();
        // The amenities adapter is attached only once the service reply has been bound, so waiting
        // for it guarantees the fields and rows below already hold the loaded data.
        WebServiceTestSupport.waitFor(() -> ((RecyclerView) screen.findViewById(R.id.rvComodidades)).getAdapter() != null);
    }

    /** The partner as the service now gives it. */
    private ClienteInfo onServer() throws InterruptedException {
        // The partner is read without going through the screen, so a value the widgets show but
        // never sent would fail the assertions.
        String reply = WebServiceTestSupport.askAsEmployee(main,
                "http://staff.portal.example/WebServiceFuncionario.asmx/ObterDadosCliente");
        return new ClienteXmlParser().parseCliente(reply);
    }

    /**
     * Rows are fetched by adapter position through WaiterScreens.row, which may wait for the row
     * to be laid out, hence the InterruptedException.
     */
    private View amenity(int position) throws InterruptedException {
        return WaiterScreens.row(screen.findViewById(R.id.rvComodidades), position);
    }

    @Test
    public void thePartnersDataAmenitiesAndCuisinesAreShownEditedAndSaved() throws Exception {
        assertEquals("Casa da Ribeira", ((EditText) screen.findViewById(R.id.etNomeParceiro)).getText().toString());
        assertTrue(((RadioButton) screen.findViewById(R.id.rbRest)).isChecked());
        assertEquals("912345678", ((EditText) screen.findViewById(R.id.etNumeroContacto)).getText().toString());
        // performClick toggles a box, so the saved selection expected further down is this
        // starting set with positions 4 and 2 flipped.
        assertTrue(((CheckBox) amenity(0).findViewById(R.id.cbComodidade)).isChecked());
        GridLayout cuisines = screen.findViewById(R.id.gridLayout);
        assertEquals("Portuguesa", ((TextView) cuisines.getChildAt(0)).getText().toString());

        ((EditText) screen.findViewById(R.id.etNomeParceiro)).setText("Casa da Ribeira Velha");
        ((CheckBox) amenity(4).findViewById(R.id.cbComodidade)).performClick();
        ((CheckBox) amenity(2).findViewById(R.id.cbComodidade)).performClick();
        ((Spinner) screen.findViewById(R.id.spnTipoCozinha)).setSelection(5);
        // Choosing a cuisine in the spinner appends a child to the grid, so a count of two
        // confirms the second cuisine sits after the first one before the save is pressed.
        WebServiceTestSupport.waitFor(() -> cuisines.getChildCount() == 2);
        screen.findViewById(R.id.cbTermos).performClick();
        screen.findViewById(R.id.btnGuardarParceiro).performClick();

        // The toast is the only signal that the asynchronous save has finished; reading the
        // service earlier could still see the old data.
        WebServiceTestSupport.waitFor(() -> main.getString(R.string.dadosAtualizadosComSucesso).equals(ShadowToast.getTextOfLatestToast()));
        ClienteInfo saved = onServer();
        assertEquals("Casa da Ribeira Velha", saved.getCliente().getNome());
        // The screen shows the bare number, while the stored contact carries a country prefix and
        // a space before it.
        assertEquals("+351 912345678", saved.getCliente().getContato());
        List<Integer> chosen = new ArrayList<>();
        for (Comodidade comodidade : saved.getComodidades()) {
            if (comodidade.isSelecionada()) {
                chosen.add(comodidade.getId());
            }
        }
        // Ids are gathered in the order the service lists them, so this also fixes the expected
        // order of the selected amenities.
        assertEquals(List.of(1, 5), chosen);
        assertEquals(List.of("Portuguesa", "Marisqueira"), saved.getTiposCozinha());
    }

    @Test
    public void theLogoIsReplacedThroughItsZoomAndAnEmptyGallerySlotIsFilled() throws Exception {
        // The logo's date is taken before the upload so that a changed date afterwards proves the
        // service replaced the image.
        String logoDate = onServer().getCliente().getDataLogotipo();

        screen.findViewById(R.id.ivLogotipo).performClick();
        View zoom = AdminScreens.popup();
        assertEquals(View.VISIBLE, zoom.findViewById(R.id.btnCarregarImagem).getVisibility());
        zoom.findViewById(R.id.btnCarregarImagem).performClick();
        // The permission asked for the photo is answered to this screen
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Permissions are granted on the shadow application as well, so later permission checks
        // agree with the granted result array passed below.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // A solid red picture is fed through the crop flow as the new logo.
        AdminScreens.cropPicture(main, Color.RED);
        WebServiceTestSupport.waitFor(() -> main.getString(R.string.imagemAtualizadaComExito).equals(ShadowToast.getTextOfLatestToast()));
        assertNotEquals(logoDate, onServer().getCliente().getDataLogotipo());

        // The toast is reset because the gallery upload shows the same text; without the reset,
        // the wait below would pass on the logo's toast.
        ShadowToast.reset();
        screen.findViewById(R.id.ivGaleria2).performClick();
        AdminScreens.cropPicture(main, Color.GREEN);
        WebServiceTestSupport.waitFor(() -> main.getString(R.string.imagemAtualizadaComExito).equals(ShadowToast.getTextOfLatestToast()));
        ClienteInfo saved = onServer();
        // Filling the empty slot leaves two gallery entries, and the new picture is the second
        // one.
        assertEquals(2, saved.getGaleria().size());
        assertEquals("http://portal.example/Imagens/Clientes/1102_4.png", saved.getGaleria().get(1).getUrl());
        // Opening the stored URL and getting HTTP 200 shows that the file was really uploaded and
        // not just recorded.
        java.net.HttpURLConnection image = (java.net.HttpURLConnection) new java.net.URL(saved.getGaleria().get(1).getUrl()).openConnection();
        assertEquals(200, image.getResponseCode());
    }
}
