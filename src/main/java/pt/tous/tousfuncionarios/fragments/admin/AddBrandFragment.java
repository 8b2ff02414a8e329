/*
 * Lets an administrator add a brand to a category from a typed name and a picture that is picked,
 * cropped and compressed on the device. Saving first posts the brand fields through
 * ConnectionTokenManager. Its callback cuts a file name out of the XML reply and passes it, with
 * the compressed image, to UploadImageTask, which posts the file as multipart form data on a
 * background thread. Employee id and token come from the "Dados" preferences and the category id
 * from the fragment arguments, all read when the view is created. Only a successful upload closes
 * the screen by going back.
 */
package pt.tous.tousfuncionarios.fragments.admin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.zxy.tiny.Tiny;
import com.zxy.tiny.core.FileCompressEngine;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.listeners.ResponseCallback;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

/**
 * Acts as its own click listener for the image and the save button, and as the TextWatcher of the
 * name field.
 */
public class AddBrandFragment extends Fragment implements View.OnClickListener, TextWatcher {

    /* Views */
    private TextInputLayout nameLayout;
    private ImageView brandImageView;
    private EditText nameField;
    private Button saveButton;
    private View rootView;

    /* Dados */
    private int employeeId, categoryId;
    /**
     * Points to the compressed copy written by Tiny, not to the crop output; UploadImageTask reads
     * this file.
     */
    private Uri imageUri;
    private String token;
    /**
     * Becomes true only inside the compression callback, so a crop whose compression fails still
     * blocks saving.
     */
    private boolean hasImage = false;

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
        rootView = aInflater.inflate(R.layout.fragment_adicionar_marca, aContainer, false);

        // Obter as views
        brandImageView = rootView.findViewById(R.id.ivArtigoAdicionar);
        nameLayout = rootView.findViewById(R.id.tilNome);
        nameField = rootView.findViewById(R.id.etNome);
        saveButton = rootView.findViewById(R.id.btnAdicionar);

        // Adicionar os listeners
        nameField.addTextChangedListener(this);
        brandImageView.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // Obter os dados guardados
        SharedPreferences mainPreferences = getActivity().getSharedPreferences("Dados", Context.MODE_PRIVATE);
        employeeId = mainPreferences.getInt("Id_Funcionario", 0);
        // Missing values fall back to 0 and an empty token, and they are sent as they are, with no
        // check here.
        token = mainPreferences.getString("Token", "");

        // Obter o id da categoria
        Bundle args = getArguments();
        // Without arguments categoryId keeps its default of 0, and that 0 is sent with the insert
        // request.
        if (args != null) {
            categoryId = args.getInt("Id_Categoria");
        }

        return rootView;
    }

    @Override
    public void onActivityResult(int aRequestCode, int aResultCode, Intent aIntent) {
        super.onActivityResult(aRequestCode, aResultCode, aIntent);

        // Only crop results are handled here; other request codes get only the superclass call
        // above.
        if (aRequestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(aIntent);
            if (aResultCode == Activity.RESULT_OK) {
                Uri uri = result.getUri();

                Tiny.FileCompressOptions options = new Tiny.FileCompressOptions();
                // Compression with default options runs asynchronously, so the preview, imageUri
                // and hasImage change only when the callback below reports success.
                FileCompressEngine compressEngine = Tiny.getInstance().source(uri).asFile();
                compressEngine.withOptions(options);
                compressEngine.compress((aSuccess, aOutfile, aT) -> {
                    if (aSuccess) {
                        imageUri = Uri.fromFile(new File(aOutfile));
                        hasImage = true;
                        brandImageView.setImageURI(imageUri);
                    }
                });
            } else if (aResultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Log.e("CROP_IMAGE", error.toString());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is ignored because both prompts ask for the same two permissions. The
        // cropper opens only when exactly two results come back and both are granted; a partial
        // grant leaves the picker closed without a message.
        if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
            CropImage.activity()
                    .start(getContext(), this);
    }

    /* Funções dos Listeners */

    @Override
    public void onClick(View aView) {
        switch (aView.getId()) {
            case R.id.ivArtigoAdicionar:
                openImagePicker();
                break;

            case R.id.btnAdicionar:
                // The trimmed name is used only for the empty check; the request below sends the
                // untrimmed text, so surrounding spaces reach the server.
                String brandName = nameField.getText().toString().trim();

                if (brandName.isEmpty()) {
                    nameLayout.setErrorEnabled(true);
                    nameLayout.setError("Tem de preencher a marca");
                    nameField.setError("Tem de preencher a marca");
                    return;
                }

                // Checked after the name, so an empty name is reported before a missing image.
                if (!hasImage) {
                    // Mostrar mensagem a indicar que tem de inserir uma imagem
                    Toast.makeText(getActivity(), "Tem de carregar uma imagem da marca", Toast.LENGTH_LONG).show();
                    return;
                }

                // Preparar o pedido
                final RequestPackage requestPackage = new RequestPackage();
                requestPackage.setUri("https://funcionario.empresa.example/WebServiceFuncionario.asmx/InserirMarca");
                requestPackage.putParam("Id_Funcionario", String.valueOf(employeeId));
                requestPackage.putParam("Token", token);
                requestPackage.putParam("Nome", nameField.getText().toString());
                requestPackage.putParam("Id_Categoria", String.valueOf(categoryId));

                // The image is not part of this request; uploadCallback uploads it only after the
                // brand insert has answered.
                ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, uploadCallback, null, rootView, false);
                break;
        }
    }

    /**
     * Takes the text between a fixed marker and the last closing int tag as the upload file name.
     * The marker is 14 characters long but 16 are skipped, so the two characters after it are
     * dropped too; with the marker at index 40, the slice starts at 56 and ends where the last
     * closing tag begins.
     */
    private final ResponseCallback uploadCallback = (aResult, aReferenceData) -> {
        // Obter o nome do ficheiro
        int startIndex = aResult.indexOf("http://2us.pt/") + 16;
        int stopIndex = aResult.lastIndexOf("</int>");
        String fileName = aResult.substring(startIndex, stopIndex);

        // imageUri is the compressed file set in onActivityResult; saving required hasImage, so
        // imageUri was set before this request went out.
        new UploadImageTask(fileName).execute(imageUri);
    };

    private void openImagePicker() {
        // Camera is checked first. Whichever permission is missing, both are requested, only in a
        // different order and with a different code, so onRequestPermissionsResult always gets two
        // results back.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
        } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 143);
        } else {
            CropImage.activity().start(getContext(), this);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence aCharSequence, int aI, int aI1, int aI2) {
        // Not needed
    }

    @Override
    public void onTextChanged(CharSequence aCharSequence, int aI, int aI1, int aI2) {
        // Any keystroke removes the layout error set by the empty-name check.
        nameLayout.setErrorEnabled(false);
    }

    @Override
    public void afterTextChanged(Editable aEditable) {
        // Not needed
    }

    /* AsyncTasks */

    @SuppressLint("StaticFieldLeak")
    private class UploadImageTask extends AsyncTask<Uri, Void, Response> {

        /**
         * Name taken from the server reply in uploadCallback and used as the multipart file name.
         */
        private String fileName;

        UploadImageTask(String aFileName) {
            this.fileName = aFileName;
        }

        @Override
        protected Response doInBackground(Uri... aUris) {
            try {
                // Only the first Uri is read, and its path is used as a local file path; this
                // works because imageUri is built from a File.
                String path = aUris[0].getPath();
                File file = new File(path);
                String mimeType = AppHelper.getInstance().getMimeType(file.getPath());

                OkHttpClient client = new OkHttpClient();
                // The MIME type from AppHelper is sent twice: as the content type of the file part
                // and as a separate "type" form field.
                RequestBody fileBody = RequestBody.create(MediaType.parse(mimeType), file);
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("type", mimeType)
                        .addFormDataPart("uploaded_file", fileName, fileBody)
                        .build();

                Request request = new Request.Builder()
                        .url("http://empresa.example/Imagens/Marcas/uploadImagem.php")
                        .post(requestBody)
                        .build();

                // Runs the call synchronously on the background thread; any exception, including a
                // network failure, is logged and the task returns null.
                return client.newCall(request).execute();
            } catch (Exception e) {
                Log.e("AsynkTaskError", AppHelper.getInstance().getStackTraceString(e));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Response aResponse) {
            try {
                super.onPostExecute(aResponse);

                // error starts true so that only the successful-response branch can clear it; a
                // null result and a non-2xx response both show the same error toast.
                boolean error = true;
                if (aResponse == null) {
                    Toast.makeText(getActivity(), R.string.erro, Toast.LENGTH_SHORT)
                            .show();
                } else if (aResponse.isSuccessful()) {
                    Toast.makeText(getActivity(), R.string.artigoAdicionadoComSucesso, Toast.LENGTH_LONG)
                            .show();
                    error = false;
                } else {
                    Toast.makeText(getActivity(), R.string.erro, Toast.LENGTH_SHORT)
                            .show();
                }

                if (!error) {
                    // Going back happens only after a successful upload; on failure the user stays
                    // on the filled form and can try again.
                    getActivity().onBackPressed();
                }
            } catch (Exception e) {
                // Exceptions from the toasts or from going back are logged, not rethrown.
                Log.e("AsynkTaskError", AppHelper.getInstance().getStackTraceString(e));
            }

        }
    }

}
