/*
 * Robolectric tests of the bar's happy-hour form in MainActivity, run against the test web
 * service. fillIn opens the form, crops a generated photo through cropAPhoto, types title and
 * minutes and checks the preview before any confirmation. The tests then confirm and check the
 * toast, the service's answer and the served photo, or check that a running happy hour makes the
 * service refuse a new one. A third test checks that pressing back while the form's clock ticks
 * returns cleanly to the main menu.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.WebServiceTestSupport;
import pt.tous.tousfuncionarios.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class HappyHourJobsTest {

    @Test
    public void aBarSendsAHappyHourWithItsPhoto() throws Exception {
        // A bar with no happy hour running (seed 12-promocoes.xml)
        MainActivity activity = WebServiceTestSupport.loginAs("hugo.farol@example.com", "hugo1201");
        View form = fillIn(activity, "Shots a 1 euro", "45");
        assertEquals("BAR DO FAROL", ((TextView) form.findViewById(R.id.tvTituloCard)).getText().toString());

        form.findViewById(R.id.btnConfirmar).performClick();

        // Success returns to the main menu and shows the success toast.
        WebServiceTestSupport.waitFor(() -> current(activity) instanceof MainFragment);
        assertEquals(activity.getString(R.string.happyHourInseridaComSucesso), ShadowToast.getTextOfLatestToast());
        // Now running: the service gives no id for another one, and the photo is served
        String reply = WebServiceTestSupport.askAsEmployee(activity,
                "https://funcionario.staffapp.example/WebServiceFuncionario.asmx/ObterIdHappyHour", "Titulo", "Outra", "minutos", "30");
        assertEquals("-1", WebServiceTestSupport.value(reply));
        // The photo is fetched by the bar's id. The check expects JPEG content under the .png
        // name.
        HttpURLConnection photo = (HttpURLConnection) new URL("https://staffapp.example/Imagens/HappyHour/1201.png").openConnection();
        assertEquals(200, photo.getResponseCode());
        assertEquals("image/jpeg", photo.getContentType());
    }

    @Test
    public void whileAHappyHourRunsTheServiceRefusesAnotherAndNothingIsSent() throws Exception {
        // A bar whose happy hour is still running (seed 12-promocoes.xml)
        MainActivity activity = WebServiceTestSupport.loginAs("marta.ribeira@example.com", "marta1202");
        View form = fillIn(activity, "Sangria para dois", "60");

        form.findViewById(R.id.btnConfirmar).performClick();

        // The refusal appears as a framework AlertDialog while the form stays open.
        WebServiceTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(current(activity) instanceof HappyHourFragment);
        // The confirm button is enabled again and no toast was shown, so nothing was reported as
        // sent.
        assertTrue(form.findViewById(R.id.btnConfirmar).isEnabled());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goingBackWhileTheFormsClockTicksLeavesTheFormWithoutAnError() throws Exception {
        MainActivity activity = WebServiceTestSupport.loginAs("hugo.farol@example.com", "hugo1201");
        ((View) activity.findViewById(R.id.tvGestaoBar).getParent()).performClick();
        WebServiceTestSupport.waitFor(() -> current(activity) instanceof HappyHourFragment);

        // no minutes typed: each tick of the clock posts the times to the screen, here around the going back
        Thread.sleep(1200);
        // Back is pressed between clock ticks. The final idle runs the ticks posted after leaving,
        // which must not fail.
        activity.onBackPressed();
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(current(activity) instanceof MainFragment);
    }

    private static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameMain);
    }

    // From the main menu: the happy hour tile, a photo cropped and compressed, title and minutes,
    // then the preview.
    private static View fillIn(MainActivity activity, String title, String minutes) throws Exception {
        ((View) activity.findViewById(R.id.tvGestaoBar).getParent()).performClick();
        WebServiceTestSupport.waitFor(() -> current(activity) instanceof HappyHourFragment);
        View form = current(activity).getView();
        ImageView photo = form.findViewById(R.id.ivFotoEvento);
        // Keeps the placeholder drawable so the wait can tell when the cropped photo has replaced
        // it.
        Drawable placeholder = photo.getDrawable();

        // Tapping the photo starts the crop screen for a result, which cropAPhoto then handles.
        photo.performClick();
        cropAPhoto(activity);
        WebServiceTestSupport.waitFor(() -> photo.getDrawable() != placeholder);

        ((EditText) form.findViewById(R.id.tietTitulo)).setText(title);
        ((EditText) form.findViewById(R.id.tietMinutos)).setText(minutes);
        form.findViewById(R.id.btnGuardarEvento).performClick();
        // Saving shows the verification card with the typed title, before anything is sent.
        assertEquals(View.VISIBLE, form.findViewById(R.id.cardVerificacao).getVisibility());
        assertEquals(title, ((TextView) form.findViewById(R.id.tvMensagem)).getText().toString());
        return form;
    }

    /** The crop screen the app started: a photo picked in it and OK; its result goes back to the app. */
    public static void cropAPhoto(Activity activity) throws Exception {
        // Takes the next activity started for a result. It must be the cropper's activity.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), started.intent.getComponent().getClassName());
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "foto.png");
        // A 320 by 240 RGB image with a filled square is drawn with java.awt and written as PNG
        // into the app's files directory.
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(40, 40, 100, 100);
        ImageIO.write(image, "png", picture);

        // The source extra points the crop screen at the generated file.
        Intent crop = new Intent(started.intent).putExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE, Uri.fromFile(picture));
        CropImageActivity cropScreen = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // The OK button is found by position: the last button in the second child of the content
        // root's first child.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) cropScreen.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup row = (ViewGroup) buttons.getChildAt(1);
        ((Button) row.getChildAt(row.getChildCount() - 1)).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropScreen).getResultCode());

        // The crop result is delivered to the app under the original request intent, so the app's
        // result handling receives the cropped image.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(cropScreen).getResultIntent());
    }
}
