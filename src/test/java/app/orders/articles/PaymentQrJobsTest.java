/*
 * Covers the QR payment form, reached from the main menu tile through a client choice popup and
 * the bar screen. openForm waits for the form's progressBar to turn GONE so its data has loaded
 * before any field is typed. The first test decodes the QR bitmap shown on screen with ZXing and
 * matches its text. The second reads the stored payment row back from the service through
 * WebServiceTestSupport.rowOnTheService.
 */
package app.orders.articles;

import static app.fragments.WaiterScreens.popup;
import static app.fragments.WaiterScreens.row;
import static app.fragments.WaiterScreens.screen;
import static app.fragments.WaiterScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.Map;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.fragments.BarFragment;
import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.WebServiceTestSupport;
import pt.tous.tousfuncionarios.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PaymentQrJobsTest {

    private static View openForm(MainActivity main) throws Exception {
        ((View) screen(main).getView().findViewById(R.id.ivBar).getParent()).performClick();
        WebServiceTestSupport.waitFor(() -> popup() != null && popup().isShowing());
        // Picks the first client of the popup list; the popup is the latest one shown, read
        // through the shared helper.
        row(popup().getContentView().findViewById(R.id.rvEscolhaCliente), 0).performClick();
        WebServiceTestSupport.waitFor(() -> screen(main) instanceof BarFragment && screen(main).getView() != null);
        screen(main).getView().findViewById(R.id.imgQrCode).performClick();
        WebServiceTestSupport.waitFor(() -> screen(main) instanceof PaymentQrFragment && screen(main).getView() != null
                && screen(main).getView().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return screen(main).getView();
    }

    @Test
    public void aPaymentWithTheFeeShowsTheQrOfTheServiceWithItsIdentifierValueAndUnits() throws Exception {
        MainActivity main = WebServiceTestSupport.loginAs("ines.rocha@example.com", "ines7020");
        View form = openForm(main);
        ((EditText) form.findViewById(R.id.etId)).setText("Mesa 3");
        ((EditText) form.findViewById(R.id.etValor)).setText("10");
        // With a value of 10, the fee button shows comTaxa with 10.45 €; tapping it then offers
        // the rounded amounts 10.50 and 11.00.
        assertEquals(main.getString(R.string.doisParametrosComEnter, main.getString(R.string.comTaxa), "10.45 €"), text(form, R.id.btnComTaxa));
        form.findViewById(R.id.btnComTaxa).performClick();
        assertEquals(main.getString(R.string.valorEuro, "10.50"), text(form, R.id.btnValor50));
        assertEquals(main.getString(R.string.valorEuro, "11.00"), text(form, R.id.btnValor1));
        // btnValor keeps the exact 10.45, which the QR screen then shows.
        form.findViewById(R.id.btnValor).performClick();
        form.findViewById(R.id.btnQrCode).performClick();

        WebServiceTestSupport.waitFor(() -> screen(main) instanceof QrCodeUserFragment && screen(main).getView() != null);
        View qr = screen(main).getView();
        assertEquals("Mesa 3", text(qr, R.id.tvIdentificativo));
        assertEquals(main.getString(R.string.valorEuro, "10.45"), text(qr, R.id.tvValor));
        assertEquals("1 unidade", text(qr, R.id.tvQuantidade));
        // The bitmap's ARGB pixels feed RGBLuminanceSource, are binarized and decoded by
        // QRCodeReader, so the assertion checks the encoded text itself rather than a label.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.ivQrCode)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String payment = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // The encoded text must be PAGAMENTO, a run of digits, 701 and 10.45, separated by colons.
        assertTrue(payment, payment.matches("PAGAMENTO:\\d+:701:10\\.45"));
    }

    @Test
    public void aValueThatIsNoNumberOffersNothingAndAHalfEuroPaymentGoesInCentsWithTheIdentifierShown() throws Exception {
        MainActivity main = WebServiceTestSupport.loginAs("ines.rocha@example.com", "ines7020");
        View form = openForm(main);
        ((EditText) form.findViewById(R.id.etValor)).setText(".");
        // A lone dot is not a number, so the fee button shows only its label and tapping it
        // reveals no btnValor.
        assertEquals(main.getString(R.string.comTaxa), text(form, R.id.btnComTaxa));
        form.findViewById(R.id.btnComTaxa).performClick();
        assertEquals(View.GONE, form.findViewById(R.id.btnValor).getVisibility());

        ((EditText) form.findViewById(R.id.etValor)).setText("10");
        ((EditText) form.findViewById(R.id.etId)).setText("Mesa 3");
        form.findViewById(R.id.btnComTaxa).performClick();
        // Chooses the 10.50 rounding instead of the exact amount.
        form.findViewById(R.id.btnValor50).performClick();
        ((EditText) form.findViewById(R.id.etId)).setText("Mesa 4");
        form.findViewById(R.id.btnQrCode).performClick();

        WebServiceTestSupport.waitFor(() -> screen(main) instanceof QrCodeUserFragment && screen(main).getView() != null);
        assertEquals("Mesa 4", text(screen(main).getView(), R.id.tvIdentificativo));
        Map<String, String> payment = WebServiceTestSupport.rowOnTheService("pagamento_qr", "Identificativo", "Mesa 4");
        // The stored row holds 10.5 as ValorFinal, 0.48 as ValorCobrar and 10.02 as ValorDevolver,
        // compared as the text the service returns.
        assertEquals("10.5", payment.get("ValorFinal"));
        assertEquals("0.48", payment.get("ValorCobrar"));
        assertEquals("10.02", payment.get("ValorDevolver"));
    }
}
