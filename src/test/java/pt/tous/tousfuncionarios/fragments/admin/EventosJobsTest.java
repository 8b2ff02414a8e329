/*
 * Robolectric tests that log in as an employee, open the events list from the main menu and drive
 * the add and edit form, the date and time pickers, the crop screen and the delete dialog. Each
 * test then checks both the visible rows and the XML the web service returns. setUp opens the list
 * before every test, and backToEvents is needed after each save because the app returns to the
 * main menu. The helpers shown, list and row look fragments and views up afresh each time, because
 * the frame's fragment is replaced between the list and the form. tearDown keeps the main looper
 * running so that late work still finishes before the next test.
 */
package pt.tous.tousfuncionarios.fragments.admin;

import static app.reservations.ui.ReservationsJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.WebServiceTestSupport;
import pt.tous.tousfuncionarios.activity.MainActivity;

/** A bar's events, from the main menu's events tile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventosJobsTest {

    /**
     * The activity reached by logging in; every helper reads its fragments and views from it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = WebServiceTestSupport.loginAs("tiago.costa@example.com", "tiago123");
        // Runs before every test, so each test starts on the events list.
        openEvents();
    }

    private void openEvents() throws InterruptedException {
        ((View) main.findViewById(R.id.ivGestaoReservas).getParent()).performClick();
        // Waits until the list fragment fills the frame and its RecyclerView has an adapter, so a
        // test can read rows straight away.
        waitFor(() -> shown() instanceof GerirEventosFragment && list() != null && list().getAdapter() != null);
    }

    /** After a save the app goes back to the main menu, from where the events are opened again. */
    private void backToEvents() throws InterruptedException {
        // A save shows the main menu fragment, and its view must exist before the tile can be
        // clicked again.
        waitFor(() -> shown() instanceof app.fragments.MainFragment && shown().getView() != null);
        openEvents();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Alternates forty rounds of 50 ms looper idling with 50 ms real sleeps, about two seconds
        // in all, so work that background threads post after the last assertion still runs on the
        // main looper.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private Fragment shown() {
        // The fragment currently in the main frame, read again on each call because the frame's
        // content changes.
        return main.getSupportFragmentManager().findFragmentById(R.id.frameMain);
    }

    private RecyclerView list() {
        // Searches every fragment in the manager rather than only the frame, and counts only one
        // that has a view; null until then, which the waitFor conditions treat as not ready.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof GerirEventosFragment && f.getView() != null) {
                return f.getView().findViewById(R.id.rvGerirEventos);
            }
        }
        return null;
    }

    private View row(String title) {
        RecyclerView list = list();
        // Idles the looper so the RecyclerView lays out its rows first; only laid-out children are
        // searched, so a row that is not laid out gives null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.tvTituloEvento)).getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Confirms a date in the date picker, after which the form opens a time picker whose hour is
     * set with minutes at zero; months count from zero as in DatePickerDialog, so month 7, day 1,
     * hour 22 shows as 08-01 22:00.
     */
    private static void pick(View dateText, int month, int day, int hour) {
        dateText.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2030, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the date dialog's listener open the time dialog before that dialog is fetched as
        // the latest one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private String events() throws InterruptedException {
        // Reads the stored events from the web service under the logged-in employee's session, so
        // the tests check what was saved and not only what is shown.
        return WebServiceTestSupport.askAsEmployee(main, "http://api.example/WebServiceFuncionario.asmx/ObterEventos");
    }

    @Test
    public void anEventWithACroppedPhotoIsAddedAndListed() throws Exception {
        shown().getView().findViewById(R.id.fabAdicionarEvento).performClick();
        waitFor(() -> shown() instanceof AdicionarEventoFragment && shown().getView() != null);
        View form = shown().getView();

        // a new event needs its photo
        form.findViewById(R.id.btnGuardarEvento).performClick();
        assertEquals(main.getString(R.string.selecioneFoto), ShadowToast.getTextOfLatestToast());

        form.findViewById(R.id.ivFotoEvento).performClick();
        // The photo tap starts an activity for result; its intent is reused so the crop screen
        // gets the same options plus a source file.
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        File picture = new File(main.getCacheDir(), "cartaz.png");
        // Writes an 800 by 450 solid magenta PNG to the cache directory to serve as the source
        // picture.
        Bitmap bitmap = Bitmap.createBitmap(800, 450, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent source = new Intent(crop.intent).putExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE, Uri.fromFile(picture));
        CropImageActivity cropScreen = Robolectric.buildActivity(CropImageActivity.class, source).setup().get();
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) cropScreen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        buttons.getChildAt(1).performClick();
        // Hands the crop screen's result intent back to the main activity as RESULT_OK, under the
        // request the photo tap made.
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropScreen).getResultIntent());
        ImageView photo = form.findViewById(R.id.ivFotoEvento);
        // The form sets the photo only once it handles that result, so a drawable shows the crop
        // reached it.
        waitFor(() -> photo.getDrawable() != null);

        ((EditText) form.findViewById(R.id.tietTitulo)).setText("Festa de Verão");
        ((EditText) form.findViewById(R.id.tietMensagem)).setText("DJ convidado");
        ((EditText) form.findViewById(R.id.tietDressCode)).setText("Branco");
        // Starts at 22:00 and ends the next day at 04:00, so the event spans midnight.
        pick(form.findViewById(R.id.tvDataInicio), 7, 1, 22);
        pick(form.findViewById(R.id.tvDataFim), 7, 2, 4);
        // the end picker writes the end, the start stays
        assertTrue(((TextView) form.findViewById(R.id.tvDataInicio)).getText().toString().startsWith("2030-08-01 22:00"));
        assertTrue(((TextView) form.findViewById(R.id.tvDataFim)).getText().toString().startsWith("2030-08-02 04:00"));
        form.findViewById(R.id.btnGuardarEvento).performClick();

        // A successful save is reported only by a toast, so the test waits for its text.
        waitFor(() -> main.getString(R.string.dadosAtualizadosComSucesso).equals(ShadowToast.getTextOfLatestToast()));
        backToEvents();
        waitFor(() -> row("Festa de Verão") != null);
        // The row shows only the start, with a space between date and time, while the XML uses the
        // ISO form with a T.
        assertEquals("2030-08-01 22:00", ((TextView) row("Festa de Verão").findViewById(R.id.tvDataEvento)).getText().toString());
        String xml = events();
        // Only the prefix up to the minutes is compared.
        assertTrue(xml.contains("<Data_Fim>2030-08-02T04:00:"));
        // Takes the first Imagem after this title; the lazy .*? stops it from reaching a later
        // event's image, and a missing title leaves the whole XML unchanged, so opening it as a
        // URL fails.
        String image = xml.replaceAll("(?s).*<Titulo>Festa de Verão</Titulo>.*?<Imagem>([^<]*)</Imagem>.*", "$1");
        HttpURLConnection get = (HttpURLConnection) new URL(image).openConnection();
        // The stored URL must serve an image, which shows that the upload landed.
        assertEquals(200, get.getResponseCode());
        assertTrue(get.getContentType().startsWith("image/"));

        // editing it, a start picked again asks for the end again
        row("Festa de Verão").findViewById(R.id.imgEditarEvento).performClick();
        waitFor(() -> shown() instanceof AdicionarEventoFragment && shown().getView() != null);
        pick(shown().getView().findViewById(R.id.tvDataInicio), 7, 3, 22);
        shown().getView().findViewById(R.id.btnGuardarEvento).performClick();
        assertEquals(main.getString(R.string.selecioneDataFim), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEventIsEditedThenDeleted() throws Exception {
        // Expects an event titled Noite de Jazz to be in the list already.
        waitFor(() -> row("Noite de Jazz") != null);
        row("Noite de Jazz").findViewById(R.id.imgEditarEvento).performClick();
        waitFor(() -> shown() instanceof AdicionarEventoFragment && shown().getView() != null);
        View form = shown().getView();
        // Editing fills the form from the stored event.
        assertEquals("Casual", ((TextView) form.findViewById(R.id.tietDressCode)).getText().toString());
        assertEquals("2030-06-20 22:00", ((TextView) form.findViewById(R.id.tvDataInicio)).getText().toString());

        ((EditText) form.findViewById(R.id.tietTitulo)).setText("Noite de Jazz e Blues");
        // Only the end is picked: month 5 is the sixth month, so this is the day after the start,
        // at 03:00.
        pick(form.findViewById(R.id.tvDataFim), 5, 21, 3);
        form.findViewById(R.id.btnGuardarEvento).performClick();
        waitFor(() -> main.getString(R.string.dadosAtualizadosComSucesso).equals(ShadowToast.getTextOfLatestToast()));
        String xml = events();
        assertTrue(xml.contains("<Titulo>Noite de Jazz e Blues</Titulo>"));
        // The start keeps its stored value when only the end is picked again.
        assertTrue(xml.contains("<Data_Evento>2030-06-20T22:00:00</Data_Evento>"));
        assertTrue(xml.contains("<Data_Fim>2030-06-21T03:00:"));

        backToEvents();
        waitFor(() -> row("Noite de Jazz e Blues") != null);
        View row = row("Noite de Jazz e Blues");
        row.findViewById(R.id.imgApagarEvento).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Checks both titles, so a row left under either name keeps the wait going.
        waitFor(() -> row("Noite de Jazz") == null && row("Noite de Jazz e Blues") == null);
        assertFalse(events().contains("Noite de Jazz"));
    }
}
