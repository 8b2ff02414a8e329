/*
 * Uploads one image file as a multipart form on a background thread and reports the server's
 * reply. onPreExecute shows a progress circle over rootView on the main thread. doInBackground
 * sends the file and returns the body or null, and onPostExecute closes the popup and then either
 * calls the callback or shows an error toast. Each task owns its progress popup and uses it for
 * this single run.
 */
package pt.tous.tousfuncionarios.classes.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;

import app.listeners.ResponseCallback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.popUpWindows.ProgressPopup;

/**
 * Envia uma imagem (ficheiro do Uri dado a execute) para o script uploadImagem.php de uma pasta
 * de imagens, como multipart com os campos "type" (tipo MIME) e "uploaded_file" (ficheiro com o
 * nome dado). Enquanto envia mostra um popup de carregamento sobre rootView; no fim chama o
 * callback com a resposta do servidor, ou mostra uma mensagem de erro.
 */
@SuppressLint("StaticFieldLeak")
public class FileUploadTask extends AsyncTask<Uri, Void, String> {

    private final Context context;
    private final View rootView;
    private final String fileName;
    private final String uploadUrl;
    private final ResponseCallback callback;
    /**
     * One per task, so separate uploads each show and close their own popup.
     */
    private final ProgressPopup progressPopup = new ProgressPopup();

    public FileUploadTask(Context context, View rootView, String fileName, String uploadUrl, ResponseCallback callback) {
        this.context = context;
        this.rootView = rootView;
        this.fileName = fileName;
        this.uploadUrl = uploadUrl;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // With no context the popup is skipped, but the upload still runs.
        if (context != null)
            progressPopup.show(context, rootView, 0, context.getString(R.string.aEnviarImagem));
    }

    /** @return a resposta do servidor, ou null se o envio falhou */
    @Override
    protected String doInBackground(Uri... uris) {
        try {
            // The Uri's path part is used directly as a file path, as with the file: Uris that
            // ImageUtils.getImageUri returns.
            String path = uris[0].getPath();
            File file = new File(path);
            // The type comes from the file extension (image/jpeg when unknown) and is sent both as
            // the part's media type and as the "type" field.
            String mimeType = AppHelper.getInstance().getMimeType(file.getPath());

            OkHttpClient client = new OkHttpClient();
            RequestBody fileBody = RequestBody.create(MediaType.parse(mimeType), file);
            // The file part carries fileName rather than the local file's name, so the caller
            // chooses the name the server receives.
            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("type", mimeType)
                    .addFormDataPart("uploaded_file", fileName, fileBody)
                    .build();

            Request request = new Request.Builder()
                    .url(uploadUrl)
                    .post(requestBody)
                    .build();

            // The response is closed by try-with-resources. A success with no body returns an
            // empty string so the callback still runs, while any other status is logged and falls
            // through to null.
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful())
                    return response.body() != null ? response.body().string() : "";
                Log.e("FileUploadTask", "HTTP " + response.code() + " " + uploadUrl);
            }
        } catch (Exception e) {
            // Any failure, such as a missing file or no network, also ends as null.
            Log.e("FileUploadTask", AppHelper.getInstance().getStackTraceString(e));
        }
        return null;
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        // The popup is closed on both paths. The callback gets null as its bundle, and a failure
        // shows only the toast.
        progressPopup.dismiss();
        if (response != null) {
            if (callback != null) callback.onResponse(response, null);
        } else if (context != null) {
            Toast.makeText(context, R.string.erro, Toast.LENGTH_SHORT).show();
        }
    }
}
