/*
 * Helpers for the admin tests that move through the administration screens the way a user does:
 * log in, open the drawer's admin item and tap a menu card, read back the latest popup or dialog,
 * and complete the image-crop screen. cropPicture depends on nextCropScreen to find the crop
 * request the host started, then writes a one-colour PNG, runs the crop activity on it, taps its
 * OK button (found by okButton) and hands the activity's result back to the host. All lookups read
 * Robolectric's record of the latest popup, dialog or started activity, so they must run right
 * after the action that produced it.
 */
package pt.tous.tousfuncionarios.fragments.admin;

import static app.fragments.WaiterScreens.screen;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.WebServiceTestSupport;
import pt.tous.tousfuncionarios.activity.MainActivity;

/** Taps through the administration screens as a user does. */
final class AdminScreens {

    /**
     * Only static helpers; no instances.
     */
    private AdminScreens() {
    }

    /** Logs in, opens the drawer's administration item and taps a card of the admin menu. */
    static MainActivity openFromAdminMenu(String email, String password, int card) throws Exception {
        MainActivity main = WebServiceTestSupport.loginAs(email, password);
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Fires the drawer's administration item as a tap would, without opening the drawer.
        drawer.getMenu().performIdentifierAction(R.id.nav_administrador, 0);
        WebServiceTestSupport.waitFor(() -> screen(main) instanceof AdminMenuFragment);
        screen(main).getView().findViewById(card).performClick();
        // Waits for the tapped card's screen to replace the admin menu before returning.
        WebServiceTestSupport.waitFor(() -> !(screen(main) instanceof AdminMenuFragment));
        return main;
    }

    /**
     * The latest popup's content; with no popup shown yet getLatestPopupWindow returns null and
     * this throws.
     */
    static View popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView();
    }

    /** Whether the latest popup (a progress popup, a form) still shows. */
    static boolean progressShown() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing();
    }

    /**
     * The cast fails if the latest dialog is not an AppCompat AlertDialog.
     */
    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (AlertDialog) dialog;
    }

    /**
     * The crop screen the host started for a result: the user picks a picture (a plain image of
     * one colour) and taps OK; its result goes back to the host as the system returns it.
     */
    static void cropPicture(Activity host, int color) throws Exception {
        ShadowActivity.IntentForResult started = nextCropScreen(host);
        if (started == null) {
            throw new AssertionError("the crop screen was not started");
        }
        // The name carries the colour in hex, so pictures of different colours never overwrite
        // each other in the cache directory.
        File picture = new File(host.getCacheDir(), "picked-" + Integer.toHexString(color) + ".png");
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Copies the started intent and adds the picture as the crop source, so the crop screen
        // opens on it without a picker.
        Intent intent = new Intent(started.intent).putExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE, Uri.fromFile(picture));
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        okButton((ViewGroup) crop.getWindow().getDecorView()).performClick();
        // Delivers the crop activity's result code and intent to the host's onActivityResult for
        // the original request.
        shadowOf(host).receiveResult(started.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /** The next crop screen the host started, skipping other started screens; null if none. */
    static ShadowActivity.IntentForResult nextCropScreen(Activity host) {
        ShadowActivity.IntentForResult started;
        // Each call pops one started activity, so the non-crop screens skipped here are gone from
        // the queue afterwards.
        while ((started = shadowOf(host).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() != null
                    && CropImageActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    /**
     * Depth-first search for the first button whose text is the platform's OK string; returns null
     * when none matches.
     */
    private static Button okButton(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString()
                    .equals(child.getContext().getString(android.R.string.ok))) {
                return (Button) child;
            }
            if (child instanceof ViewGroup) {
                Button found = okButton((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
