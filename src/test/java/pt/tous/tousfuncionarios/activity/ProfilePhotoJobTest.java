/*
 * Drives the profile-photo flow end to end in Robolectric with native graphics, so bitmaps carry
 * real pixels. The test opens the profile popup from the drawer header and replays a refused and
 * then a granted permission result. It runs the crop screen on a generated red PNG and hands the
 * crop result back to the main activity, which sends it. It then reads the first bytes of the
 * served photo and logs in again to check that the new header image is red in the middle. Each
 * step uses what the previous one started or posted, so the order cannot change.
 */
package pt.tous.tousfuncionarios.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.google.android.material.navigation.NavigationView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.WebServiceTestSupport;

/** The profile photo: permissions, the crop screen, the upload and the header's new photo (real pixels). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilePhotoJobTest {

    /**
     * Address the uploaded photo is read back from; the next session's header is expected to load
     * from the same place.
     */
    private static final String PHOTO = "http://service.example/Imagens/Funcionarios/504.png";

    /**
     * Finds the photo view in the first header of the navigation drawer. It takes the activity as
     * an argument so it serves both the session that clicks and the later one.
     */
    private static ImageView headerPhoto(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.civFuncionarioMenu);
    }

    @Test
    public void aCroppedPhotoIsUploadedAndTheHeaderLoadsIt() throws Exception {
        MainActivity main = WebServiceTestSupport.loginAs("filipe.sousa@example.com", "filipe123");
        headerPhoto(main).performClick();
        PopupWindow profile = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        profile.getContentView().findViewById(R.id.civPerfilFuncionario).performClick();

        // Refused permissions open nothing; granted ones open the crop screen
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The permission results below are replayed with this same code, so the activity handles
        // them as answers to its own request.
        assertEquals(999, asked.requestCode);
        // Drains every activity already queued, so the peek after the denied result sees only what
        // that result started.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            // the permission dialog and the activities started before it
        }
        main.onRequestPermissionsResult(999, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
        // Both permissions are also granted in the shadow application, so the app's permission
        // state agrees with the granted array replayed next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(999, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult cropping = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, cropping.requestCode);

        // The crop screen asks for an image; the user picks a red one and confirms
        Bitmap red = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File picked = new File(main.getCacheDir(), "escolhida.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // PNG is lossless, so the quality of 100 has no effect and the file holds exact red
            // pixels.
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The crop activity is built from the intent main started, so it gets the same options and
        // answers that request.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropping.intent).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(crop).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Answers the crop screen's pick request with the file's URI, as a gallery would.
        shadowOf(crop).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The confirm control is reached by position: the second child of the content root's first
        // child, then that row's second child. A change in the crop screen's layout breaks this
        // lookup.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        buttons.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());

        // Delivering the crop result under the original intent is what makes main take the cropped
        // image and send it.
        shadowOf(main).receiveResult(cropping.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        WebServiceTestSupport.waitFor(() -> main.getString(R.string.imagemAtualizadaComExito).equals(ShadowToast.getTextOfLatestToast()));
        // Runs whatever the main looper still holds after the toast, so no posted work spills into
        // the next session.
        shadowOf(Looper.getMainLooper()).idle();

        // The replacement serves the uploaded JPEG at the photo's address
        try (InputStream served = new URL(PHOTO).openStream()) {
            // JPEG files start with the bytes FF D8, so these two bytes show that the service
            // stores a JPEG and not the PNG that was picked.
            byte[] start = new byte[2];
            assertEquals(2, served.read(start));
            assertEquals((byte) 0xFF, start[0]);
            assertEquals((byte) 0xD8, start[1]);
        }
        // and the next session's header loads it from there
        MainActivity again = WebServiceTestSupport.loginAs("filipe.sousa@example.com", "filipe123");
        // The header image loads after the activity starts, so the test waits for a bitmap
        // drawable before it reads pixels.
        WebServiceTestSupport.waitFor(() -> headerPhoto(again).getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) headerPhoto(again).getDrawable()).getBitmap();
        // Samples the middle of whatever size the loaded bitmap has; for a 120 by 80 bitmap that
        // is the pixel at 60, 40.
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // The bounds allow for JPEG drift. Pure red 255, 0, 0 passes, while a grey 128, 128, 128
        // fails.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
    }
}
