/*
 * Loads a bitmap through ImageUtils, shows it in the layout's ImageView, and uploads it to a PHP
 * upload script as a multipart form. onCreate hands the image's Uri to UploadImageTask. Its
 * doInBackground builds and sends the POST on a worker thread, and its onPostExecute reacts to the
 * Response back on the main thread. A null Response stands for a failed network call, so a null
 * result and a non-2xx result both lead to the same error toast.
 */
package pt.tous.tousfuncionarios.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.ImageUtils;

public class TestesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_testes);

        ImageView imageView = findViewById(R.id.imageView);

        Bitmap bitmap = ImageUtils.getInstance().getBitmap(this, "");

        //Setting the Bitmap to ImageView
        imageView.setImageBitmap(bitmap);

        // ImageUtils turns the bitmap into a Uri. Only the first Uri given to execute is read by
        // doInBackground, which treats its path as a local file path.
        new UploadImageTask().execute(ImageUtils.getInstance().getImageUri(this, bitmap));
    }

    /**
     * The suppressed lint warning concerns this inner class keeping an implicit reference to
     * TestesActivity, which onPostExecute uses as the Toast context.
     */
    @SuppressLint("StaticFieldLeak")
    private class UploadImageTask extends AsyncTask<Uri, Void, Response> {

        @Override
        protected final Response doInBackground(Uri... params) {

            String imagePath = params[0].getPath();
            File source = new File(imagePath);
            // The MIME type comes from the file path and is used twice: as the file part's media
            // type and as the separate "type" form field.
            String mime = ImageUtils.getInstance().getMimeType(source.getPath());

            // Create the HTTP client
            OkHttpClient client = new OkHttpClient();

            // Create the request body with file and additional param variable with Multipart Builder
            RequestBody fileBody = RequestBody.create(MediaType.parse(mime), source);
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            builder.addFormDataPart("type", mime);
            // The file part goes under the field name uploaded_file with the fixed filename Teste,
            // whatever the local file is called.
            builder.addFormDataPart("uploaded_file", "Teste", fileBody);
            MultipartBody requestBody = builder.build();

            // Create the request with the destination URL of the PHP server upload script
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url("http://service.example/Imagens/Funcionarios/uploadImagem.php");
            requestBuilder.post(requestBody);
            Request request = requestBuilder.build();

            try
            {
                // Initiate the upload
                Call call = client.newCall(request);

                // execute() blocks until the server answers, which is allowed here because
                // doInBackground runs off the main thread. An IOException falls through to the
                // final return null.
                return call.execute();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Response response) {
            super.onPostExecute(response);
            if(response != null) {
                // isSuccessful is true only for HTTP status codes 200 to 299, so a 404 or 500
                // takes the error branch.
                if (response.isSuccessful()) {

                }
                else
                {
                    // Error while uploading the image, show an error message
                    Toast.makeText(TestesActivity.this, R.string.erro, Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                // Error while uploading the image, show an error message
                Toast.makeText(TestesActivity.this, R.string.erro, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
