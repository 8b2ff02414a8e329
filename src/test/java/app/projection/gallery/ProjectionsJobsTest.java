/*
 * Robolectric tests of the projections gallery, run through the real activity against the test web
 * service. The users' tab and the partner's tab are separate gallery fragments, and the helpers
 * open them from the main menu and wait until their lists have loaded. Before each test the local
 * broadcast manager is reset, so screens left over from earlier tests stop receiving. Tests check
 * both the screen right after an action and the list reloaded from the service.
 */
package app.projection.gallery;

import static app.fragments.WaiterScreens.row;
import static app.fragments.WaiterScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import app.fragments.HappyHourJobsTest;
import app.fragments.MainFragment;
import app.models.GalleryItem;
import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.WebServiceTestSupport;
import pt.tous.tousfuncionarios.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectionsJobsTest {

    /**
     * The values of the gallery fragments' Tipo argument; USERS is the first tab and PARTNER the
     * second.
     */
    static final int USERS = 2, PARTNER = 1;

    @org.junit.Before
    public void setUp() throws Exception {
        freshBroadcasts();
    }

    /**
     * Each test is a new process for the app: screens of earlier tests, never destroyed, must not
     * keep receiving its local broadcasts.
     */
    public static void freshBroadcasts() throws Exception {
        // Reads the library's private static singleton field by reflection and sets it to null, so
        // the next use builds a manager with no receivers registered.
        java.lang.reflect.Field instance = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void aUsersPhotoSelectedAndAuthorizedLeavesTheListAndIsCountedDown() throws Exception {
        // A club with two users' photos waiting (seed 12-promocoes.xml)
        MainActivity activity = WebServiceTestSupport.loginAs("tiago.aurora@example.com", "tiago1203");
        GalleryFragment users = openProjections(activity, USERS);
        RecyclerView list = list(users);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Inês Cardoso", text(row(list, 0), R.id.tvNome));

        // Tapping the image selects the photo; the authorize button then counts the selection.
        row(list, 0).findViewById(R.id.ivImagem).performClick();
        idle();
        TextView authorize = users.getView().findViewById(R.id.btnAutorizar);
        assertEquals(activity.getString(R.string.autorizarNumero, "1"), authorize.getText().toString());
        authorize.performClick();
        confirm();

        WebServiceTestSupport.waitFor(() -> activity.getString(R.string.projecoesAutorizadasComSucesso).equals(ShadowToast.getTextOfLatestToast()));
        // The authorized photo drops out of the list at once, and the countdown appears.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, users.getView().findViewById(R.id.tvCronometro2).getVisibility());

        // Opened again: the service lists the other one and counts the authorized one down
        activity.onBackPressed();
        GalleryFragment again = openProjections(activity, USERS);
        assertEquals(1, list(again).getAdapter().getItemCount());
        assertEquals("Paulo Matos", text(row(list(again), 0), R.id.tvNome));
        assertEquals(View.VISIBLE, again.getView().findViewById(R.id.tvCronometro2).getVisibility());
    }

    @Test
    public void allUsersPhotosSelectedShowTheirTimeAndForbiddenAreGone() throws Exception {
        MainActivity activity = WebServiceTestSupport.loginAs("sofia.lua@example.com", "sofia1204");
        GalleryFragment users = openProjections(activity, USERS);
        assertEquals(2, list(users).getAdapter().getItemCount());

        users.getView().findViewById(R.id.btnTodas).performClick();
        // Selecting all shows the projection time of the selection in the first counter.
        assertEquals("00:00:30", ((TextView) users.getView().findViewById(R.id.tvCronometro1)).getText().toString());
        TextView remove = users.getView().findViewById(R.id.btnRemover);
        assertEquals(activity.getString(R.string.removerNumero, "2"), remove.getText().toString());
        remove.performClick();
        confirm();

        WebServiceTestSupport.waitFor(() -> list(users).getAdapter().getItemCount() == 0);
        // a removal is not an authorization: no "validated" message and no countdown
        assertTrue(!activity.getString(R.string.projecoesAutorizadasComSucesso).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, users.getView().findViewById(R.id.tvCronometro2).getVisibility());
        assertEquals(View.GONE, users.getView().findViewById(R.id.linearContador).getVisibility());
        activity.onBackPressed();
        assertEquals(0, list(openProjections(activity, USERS)).getAdapter().getItemCount());
    }

    @Test
    public void aPartnersPhotoIsCroppedCompressedUploadedAndListed() throws Exception {
        // A bar with one promotional photo
        MainActivity activity = WebServiceTestSupport.loginAs("nuno.central@example.com", "nuno1205");
        GalleryFragment partner = openProjections(activity, PARTNER);
        assertEquals(1, list(partner).getAdapter().getItemCount());

        partner.getView().findViewById(R.id.imgCamera).performClick();
        HappyHourJobsTest.cropAPhoto(activity);
        WebServiceTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
        // The send button stays off until the checkbox in the preview is ticked.
        assertTrue(!preview.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((CheckBox) preview.findViewById(R.id.cbAlertProjecao)).setChecked(true);
        preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        WebServiceTestSupport.waitFor(() -> list(partner).getAdapter().getItemCount() == 2);
        GalleryItem added = item(list(partner), 1);
        assertEquals(1, added.getType());
        // Opens a real connection to the uploaded image's URL, to check the service stored a JPEG
        // that it serves.
        HttpURLConnection image = (HttpURLConnection) new URL(added.getImageUrl()).openConnection();
        assertEquals(200, image.getResponseCode());
        assertEquals("image/jpeg", image.getContentType());

        activity.onBackPressed();
        assertEquals(2, list(openProjections(activity, PARTNER)).getAdapter().getItemCount());
    }

    @Test
    public void aPartnersPhotoIsRemoved() throws Exception {
        MainActivity activity = WebServiceTestSupport.loginAs("vera.avenida@example.com", "vera1206");
        GalleryFragment partner = openProjections(activity, PARTNER);
        assertEquals(2, list(partner).getAdapter().getItemCount());

        row(list(partner), 1).findViewById(R.id.imgApagar).performClick();
        confirm();

        WebServiceTestSupport.waitFor(() -> list(partner).getAdapter().getItemCount() == 1);
        // The photo left is the first one, with id 1251, both on screen and after the list
        // reloads.
        assertEquals(1251, item(list(partner), 0).getId());
        activity.onBackPressed();
        RecyclerView again = list(openProjections(activity, PARTNER));
        assertEquals(1, again.getAdapter().getItemCount());
        assertEquals(1251, item(again, 0).getId());
    }

    @Test
    public void aPhotoIsZoomedAndSaved() throws Exception {
        MainActivity activity = WebServiceTestSupport.loginAs("nuno.central@example.com", "nuno1205");
        RecyclerView list = list(openProjections(activity, PARTNER));
        View row = row(list, 0);

        row.findViewById(R.id.ibZoom).performClick();
        PopupWindow zoom = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(zoom.isShowing());
        assertNotNull(zoom.getContentView().findViewById(R.id.pvImagem));
        zoom.dismiss();

        // Saving needs the write permission; with it granted, the image goes under the public
        // Pictures folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row.findViewById(R.id.imgTransferir).performClick();
        WebServiceTestSupport.waitFor(() -> "Imagem guardada com sucesso".equals(ShadowToast.getTextOfLatestToast()));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "StaffApp/1250.jpg");
        assertTrue(saved.length() > 0);
    }

    @Test
    public void aPhotoThatCannotBeWrittenIsNotToldSaved() throws Exception {
        MainActivity activity = WebServiceTestSupport.loginAs("nuno.central@example.com", "nuno1205");
        RecyclerView list = list(openProjections(activity, PARTNER));
        // A folder where the file would go: the image cannot be written
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "StaffApp/1250.jpg");
        // An earlier run may have left a file there, so it is deleted before the folder is made;
        // mkdirs must succeed for the setup to hold.
        folder.delete();
        assertTrue(folder.mkdirs());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(list, 0).findViewById(R.id.imgTransferir).performClick();
        WebServiceTestSupport.waitFor(() -> activity.getString(R.string.erro).equals(ShadowToast.getTextOfLatestToast()));
    }

    // From the main menu: the projections tile, then the tab of the type, once its list came.
    public static GalleryFragment openProjections(MainActivity activity, int tipo) throws InterruptedException {
        // The projections tile is only found once the main menu is the current screen.
        WebServiceTestSupport.waitFor(() -> current(activity) instanceof MainFragment);
        tile(current(activity).getView(), activity.getString(R.string.projecoes)).performClick();
        // Waits for the projections screen and for the gallery of the requested type to have a
        // view, since a child fragment without one cannot be used yet.
        WebServiceTestSupport.waitFor(() -> current(activity) instanceof ProjectionsFragment && gallery(activity, tipo) != null);
        TabLayout tabs = current(activity).getView().findViewById(R.id.tabLayout);
        tabs.getTabAt(tipo == USERS ? 0 : 1).select();
        GalleryFragment gallery = gallery(activity, tipo);
        // The list is ready once it has an adapter and the progress bar is gone.
        WebServiceTestSupport.waitFor(() -> list(gallery).getAdapter() != null
                && gallery.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return gallery;
    }

    private static GalleryFragment gallery(MainActivity activity, int tipo) {
        // Matches a child fragment on its Tipo argument and on having a view, and returns null
        // when none does.
        for (Fragment f : current(activity).getChildFragmentManager().getFragments()) {
            if (f instanceof GalleryFragment && f.getArguments().getInt("Tipo") == tipo && f.getView() != null) {
                return (GalleryFragment) f;
            }
        }
        return null;
    }

    private static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameMain);
    }

    // The clickable tile holding the label.
    private static View tile(View root, String label) {
        // Searches depth first, and only a visible label counts, so a hidden view with the same
        // text is skipped; the label's parent is the view that takes the click.
        if (root instanceof TextView && label.equals(((TextView) root).getText().toString()) && root.isShown()) {
            return (View) root.getParent();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = tile(((ViewGroup) root).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static RecyclerView list(GalleryFragment gallery) {
        return gallery.getView().findViewById(R.id.recyclerView);
    }

    private static GalleryItem item(RecyclerView list, int position) throws Exception {
        // Reads the adapter's private items field by reflection; the unchecked cast assumes it
        // holds a list of GalleryItem.
        java.lang.reflect.Field items = list.getAdapter().getClass().getDeclaredField("items");
        items.setAccessible(true);
        return ((java.util.List<GalleryItem>) items.get(list.getAdapter())).get(position);
    }

    // "Sim" on the dialog the last tap opened.
    private static void confirm() {
        // Running the looper first lets the dialog from the last tap show; running it after lets
        // the work posted by the answer complete.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
