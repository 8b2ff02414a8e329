/*
 * Shows the payment details received as fragment arguments and draws the QR payload as a black and
 * white image. criarQrCodeBitmap encodes the text with ZXing into a 250 by 250 bit matrix and
 * turns each set module into a black pixel and each clear one into a white pixel. onCreateView
 * fills the views from the "Identificativo", "Valor", "QrCode" and "Quantidade" arguments that
 * PaymentQrFragment's qrCallback puts in.
 */
package app.orders.articles;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;

public class QrCodeUserFragment extends Fragment {
    private ImageView qrImageView;
    private TextView identifierTextView, valueTextView, quantityTextView;

    private Bitmap criarQrCodeBitmap(String text) throws WriterException {
        BitMatrix result = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 250, 250, null);
        int w = result.getWidth();
        int h = result.getHeight();
        // Pixels are stored row by row at index y × w + x, the layout setPixels reads.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                //Preto e Branco Personalizado
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, 250, 0, 0, w, h);
        return bitmap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qr_code_utilizador, container, false);
        identifierTextView = view.findViewById(R.id.tvIdentificativo);
        valueTextView = view.findViewById(R.id.tvValor);
        quantityTextView = view.findViewById(R.id.tvQuantidade);
        qrImageView = view.findViewById(R.id.ivQrCode);
        Button printButton = view.findViewById(R.id.btnImprimir);
        // Any failure, including a WriterException from encoding, is logged and the view is still
        // returned; the quantity is set after the image, so it stays empty if encoding fails.
        try {
            Bundle args = getArguments();
            // Without arguments the views keep their layout contents.
            if (args!= null){
                identifierTextView.setText(args.getString("Identificativo"));
                valueTextView.setText(args.getString("Valor"));
                qrImageView.setImageBitmap(criarQrCodeBitmap(args.getString("QrCode")));
                quantityTextView.setText(args.getString("Quantidade"));
            }
        } catch (Exception e) {
            Log.e("QrCodeError", AppHelper.getInstance().getStackTraceString(e));
        }
        return view;
    }
}
