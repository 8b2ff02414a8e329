/*
 * Starts the service stub and launches LoginActivity. It renders the activity's window into a PNG
 * for inspection, then checks that the login button is visible. The fixed qualifiers give the
 * screenshot the same size on every run.
 */
package pt.tous.tousfuncionarios;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import pt.tous.tousfuncionarios.activity.registro.LoginActivity;

/**
 * The app's start on this machine: the web service replacement, then the launcher activity under
 * Robolectric, whose screen is written to target/screens/login.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void startsOnTheLoginScreen() throws Exception {
        WebServiceTestSupport.startServer();
        // visible() attaches and lays out the window, so the decor view has a real width and
        // height; createBitmap rejects a zero size.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory of the test run, and mkdirs
        // creates target/screens on the first run.
        File file = new File("target/screens/login.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality hint of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLogin).getVisibility());
    }
}
