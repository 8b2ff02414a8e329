/*
 * Starts the stub service, opens the test screen and checks that it shows a bitmap and that its
 * picture ends up served as a JPEG at a fixed address.
 */
package pt.tous.tousfuncionarios.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.net.HttpURLConnection;
import java.net.URL;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.WebServiceTestSupport;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TestesActivityTest {

    @Test
    public void theTestScreenShowsItsPictureAndUploadsIt() throws Exception {
        WebServiceTestSupport.startServer();

        TestesActivity activity = Robolectric.buildActivity(TestesActivity.class).setup().get();

        // The cast fails if the view holds no bitmap drawable.
        assertNotNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap());
        // The upload finishes after the screen starts, so the test waits for the address to answer
        // 200.
        WebServiceTestSupport.waitFor(() -> status("http://service.example/Imagens/Funcionarios/Teste.png") == 200);
        HttpURLConnection uploaded = (HttpURLConnection) new URL("http://service.example/Imagens/Funcionarios/Teste.png").openConnection();
        assertEquals("image/jpeg", uploaded.getContentType());
    }

    /**
     * Returns the HTTP status of a URL, or -1 when the connection fails, so the wait condition
     * yields false instead of throwing.
     */
    private static int status(String url) {
        try {
            return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
        } catch (java.io.IOException e) {
            return -1;
        }
    }
}
