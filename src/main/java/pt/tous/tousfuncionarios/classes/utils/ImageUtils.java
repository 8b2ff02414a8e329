/*
 * Converts between image files and Bitmaps. getBitmap decodes a file path, and getImageUri writes
 * a Bitmap as a JPEG into the cache directory and returns its file: Uri, whose path FileUploadTask
 * can read back. As in AppHelper, one shared instance is created on first use. getMimeType applies
 * the same extension lookup and image/jpeg fallback as AppHelper.getMimeType.
 */
package pt.tous.tousfuncionarios.classes.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import pt.tous.tousfuncionarios.R;

/**
 * Utilitários de imagens: ler um bitmap de um ficheiro, guardá-lo num ficheiro e saber o tipo
 * MIME de um caminho.
 */
public class ImageUtils {

    private static ImageUtils instance;

    public static ImageUtils getInstance() {
        if (instance == null) {
            instance = new ImageUtils();
        }
        return instance;
    }

    /**
     * O bitmap do ficheiro no caminho dado, ou null se não existir ou não for uma imagem. Sem
     * caminho (o ecrã de testes), o logótipo da app, uma imagem para testar.
     */
    public Bitmap getBitmap(Context context, String path) {
        if (path == null || path.isEmpty()) return BitmapFactory.decodeResource(context.getResources(), R.drawable.logoapp);
        // A path that is missing or is a directory returns null before any stream is opened; a
        // file BitmapFactory cannot decode also yields null.
        if (!new File(path).isFile()) return null;
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e("ImageUtils", AppHelper.getInstance().getStackTraceString(e));
            return null;
        }
    }

    /** Guarda o bitmap como JPEG na cache da app e devolve o Uri (file:) do ficheiro; null se falhar. */
    public Uri getImageUri(Context context, Bitmap bitmap) {
        if (bitmap == null) return null;
        // The name uses the current time in milliseconds, so successive saves normally get
        // separate files.
        File file = new File(context.getCacheDir(), "imagem_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG quality is 90 out of 100; if compress returns false, no Uri is returned even
            // though the file was created.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) return Uri.fromFile(file);
        } catch (Exception e) {
            Log.e("ImageUtils", AppHelper.getInstance().getStackTraceString(e));
        }
        return null;
    }

    /** O tipo MIME pela extensão do caminho (image/jpeg se não for conhecida). */
    public String getMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : "image/jpeg";
    }
}
