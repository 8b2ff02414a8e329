/*
 * Runs a form for creating or editing an article. onCreateView inflates the layout and reads the
 * employee id, client id and token from shared preferences, then reads the article and brand
 * context from the fragment arguments; in edit mode it fills the fields from the local catalog
 * database. saveArticle checks the fields and sends either an update request or an insert request
 * through ConnectionTokenManager. The result callbacks may upload a chosen image on an AsyncTask,
 * then queue one translation request per row and send them one at a time through submitNextRequest
 * and onRequestDone before leaving the screen. translationRows, translationInputs and
 * languageSpinners are parallel lists, so index i in each belongs to the same row. Picking an
 * image goes through a permission check, the cropper activity and a Tiny compression step before
 * imageUri is set.
 */
package pt.tous.tousfuncionarios.fragments.admin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ui.tooltip.Tooltip;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputLayout;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.zxy.tiny.Tiny;
import com.zxy.tiny.core.FileCompressEngine;

import app.listeners.ResponseCallback;

import java.io.File;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;
import pt.tous.tousfuncionarios.classes.utils.CatalogDatabaseHelper;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

public class EditarArtigoFragment extends Fragment {
    private int articleId;
    private String articleName;
    private String description;
    private int articleType;
    private int brandId;
    private String brandName;
    private String site;
    /**
     * Starts empty. In edit mode it takes the stored image string from the database, and after a
     * crop in edit mode it becomes "Foto". The update request sends Imagem "1" whenever the value
     * is not "Imagem".
     */
    private String imageUrl = "";
    private TextInputLayout nameLayout;
    private TextInputLayout paxLayout;
    private TextInputLayout valueLayout;
    private TextInputLayout ivaLayout;
    private EditText nameInput;
    private EditText descriptionInput;
    private EditText paxInput;
    private EditText valueInput;
    private EditText siteInput;
    private EditText referenceInput;
    private EditText ivaInput;
    private Spinner unitSpinner;
    private CheckBox alcoholCheckBox;
    private ProgressBar progressBar;
    private ImageView articleImageView;
    private ImageView addArticleImageView;
    private ImageView descriptionInfoIcon;
    private ImageView alcoholInfoIcon;
    private ImageView siteInfoIcon;
    private ImageView ivaInfoIcon;
    private TextView nameLabel;
    private TextView valueLabel;
    private TextView quantityLabel;
    private TextView quantityText;
    private LinearLayout paxContainer;
    private LinearLayout translationContainer;
    private View rootView;
    /**
     * Filled only in insert mode when a nonzero articleId comes with the arguments; it prefills
     * the alcohol checkbox.
     */
    private boolean alcoholic;
    /**
     * Read from the "Editar" argument and defaults to false. It chooses the update or insert path
     * in saveArticle and decides whether a cropped image is uploaded at once.
     */
    private boolean editing;
    /**
     * The count used when the unit spinner is at position 1. It starts at 1, the minus button
     * never takes it below 1 and the plus button has no upper bound. saveArticle sends it as
     * UnidadeMedida for positions 0 and 1.
     */
    private int personCount = 1;

    /**
     * Grows by one per added row, so it equals the number of rows, and its value before the
     * increment tags each row's spinner.
     */
    private int translationCount = 0;

    /**
     * The shown tooltips are kept so that a second tap on the same info icon dismisses the open
     * one instead of stacking a new one.
     */
    private Tooltip alcoholTooltip = null;
    private Tooltip descriptionTooltip = null;
    private Tooltip siteTooltip = null;
    private Tooltip ivaTooltip = null;

    /**
     * The session values are loaded in onCreateView from the "Dados" preferences; missing ids
     * default to 0. They go into every web request.
     */
    private int employeeId;
    private String token;
    private int clientId;

    /**
     * Comes from the "Id_Relacao" argument. It selects the database record read in edit mode and
     * is sent with the update request.
     */
    private int relationId;
    /**
     * Points at the compressed file and is set only after Tiny reports success. imageChanged then
     * becomes true, which makes the insert path upload the image.
     */
    private Uri imageUri;
    private boolean imageChanged;

    /**
     * These three lists are parallel and are appended together in addTranslationRow, so index i in
     * each refers to the same translation row. saveArticle and the result callbacks depend on that
     * alignment.
     */
    private ArrayList<EditText> translationInputs = new ArrayList<>();
    private ArrayList<Spinner> languageSpinners = new ArrayList<>();
    private ArrayList<LinearLayout> translationRows = new ArrayList<>();

    /**
     * Builds one horizontal row with a language spinner and a text field, appends it to
     * translationContainer and records its views in the parallel lists. It is called by the
     * add-translation button and once per stored translation while loading in edit mode.
     */
    private void addTranslationRow() {
        LinearLayout row = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        // Criar Spinner
        Spinner spinner = new Spinner(getActivity());
        // The tag holds the row's zero-based index as text, taken before translationCount is
        // incremented.
        spinner.setTag(String.valueOf(translationCount));
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.linguagens, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The spinner is added to its list before the field is added to translationInputs, but
        // both are appended in the same call, so their indices always match.
        languageSpinners.add(spinner);

        // Criar EditText
        row.addView(spinner,spinnerParams);
        EditText translationText = new EditText(getActivity());
        translationText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        translationText.setHint("Nome traduzido do artigo");
        translationInputs.add(translationText);
        row.addView(translationText);

        translationRows.add(row);
        // The row fills the container width; inside it, the spinner only wraps its content and the
        // text field takes the default params.
        translationContainer.addView(row, params);
        translationCount++;
    }

    /**
     * Reads every input, then runs all checks without returning early, so every failing field
     * shows its error in the same pass. Only when all checks pass does it show the progress bar
     * and send the request. Editing sends an update with Id_Relacao and the image flag from
     * imageUrl; inserting sends an insert with the image flag from imageChanged.
     */
    private void saveArticle() {
        String name = nameInput.getText().toString();
        String description = descriptionInput.getText().toString();
        String intUN = paxInput.getText().toString();
        String value = valueInput.getText().toString();
        String iva = ivaInput.getText().toString();
        int spinnerIndex = unitSpinner.getSelectedItemPosition();

        boolean test = true;
        if (name.trim().isEmpty()){
            nameLayout.setErrorEnabled(true);
            nameLayout.setError(getString(R.string.nomeMalPreenchido));
            nameInput.setError(getString(R.string.nomeMalPreenchido));
            test = false;
        }
        // A quantity is typed only for unit positions above 1, which are litres and kilograms in
        // updateQuantityLabel. Position 1 uses the personCount counter, so no typed value is
        // needed there.
        if (spinnerIndex > 1 && intUN.trim().isEmpty()){
            paxLayout.setErrorEnabled(true);
            paxLayout.setError(getString(R.string.quantidadeMalPreenchido));
            paxInput.setError(getString(R.string.quantidadeMalPreenchido));
            test = false;
        }
        // Position 0 counts as no unit chosen and always blocks saving with a toast.
        if (spinnerIndex == 0){
            Toast.makeText(getActivity(), R.string.temSelecionarUnidadeMedida, Toast.LENGTH_LONG).show();
            test = false;
        }
        if (value.trim().isEmpty()){
            valueLayout.setErrorEnabled(true);
            valueLayout.setError(getString(R.string.valorMalPreenchido));
            valueInput.setError(getString(R.string.valorMalPreenchido));
            test = false;
        }
        if (iva.trim().isEmpty()){
            ivaLayout.setErrorEnabled(true);
            ivaLayout.setError(getString(R.string.temPreencherIva));
            ivaInput.setError(getString(R.string.temPreencherIva));
            test = false;
        }

        // Every translation row must have text; each blank row blocks saving and raises its own
        // toast.
        for (int i = 0; i < translationRows.size(); i++) {
            if (translationInputs.get(i).getText().toString().trim().isEmpty()){
                Toast.makeText(getActivity(), R.string.temInserirTraducao, Toast.LENGTH_LONG).show();
                test = false;
            }
        }

        // test is still true only if no check above failed.
        if (test) {
            progressBar.setVisibility(View.VISIBLE);
            if (editing) {
                //Atualizar Informação do Artigo
                RequestPackage requestPackage = new RequestPackage();
                requestPackage.setUrl("https://staff.example/WebServiceFuncionario.asmx/AtualizarArtigoFuncionario");
                requestPackage.setParam("Id_Funcionario", String.valueOf(employeeId));
                requestPackage.setParam("Id_Cliente", String.valueOf(clientId));
                requestPackage.setParam("Token", token);
                requestPackage.setParam("Id_Artigo", String.valueOf(articleId));
                requestPackage.setParam("Nome", name);
                requestPackage.setParam("Descricao", description);
                // For example, unit index 2 with "1.5" typed sends "1.5", while unit index 1 with
                // personCount 3 sends "3".
                requestPackage.setParam("UnidadeMedida", String.valueOf((spinnerIndex > 1)? intUN : personCount ));
                requestPackage.setParam("Valor", value);
                // After a crop in edit mode, imageUrl is "Foto", so this flag is "1".
                requestPackage.setParam("Imagem", (!imageUrl.equals("Imagem")) ? "1" : "0");
                requestPackage.setParam("Alcool", alcoholCheckBox.isChecked()? "1" : "0");
                requestPackage.setParam("Id_Marca", String.valueOf(brandId));
                requestPackage.setParam("TipoUnidadeMedida", String.valueOf(spinnerIndex));
                requestPackage.setParam("Site", siteInput.getText().toString());
                requestPackage.setParam("Referencia", referenceInput.getText().toString());
                requestPackage.setParam("Id_Relacao", String.valueOf(relationId));
                requestPackage.setParam("IVA", iva);
                // onUpdateResult handles the reply and sends the translations for the article.
                ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, onUpdateResult, null, rootView,false);
            } else {
                //Inserir Artigo do Funcionario
                RequestPackage requestPackage = new RequestPackage();
                requestPackage.setUrl("https://staff.example/WebServiceFuncionario.asmx/InserirArtigoFuncionario");
                requestPackage.setParam("Id_Funcionario", String.valueOf(employeeId));
                requestPackage.setParam("Id_Cliente", String.valueOf(clientId));
                requestPackage.setParam("Token", token);
                requestPackage.setParam("Id_Artigo", String.valueOf(articleId));
                requestPackage.setParam("Nome", name);
                requestPackage.setParam("Descricao", description);
                requestPackage.setParam("UnidadeMedida", String.valueOf((spinnerIndex > 1)? intUN : personCount ));
                requestPackage.setParam("Valor", value);
                // In insert mode the flag says whether a cropped image will follow. The upload
                // itself waits for onSaveResult to return the new article id.
                requestPackage.setParam("Imagem", (imageChanged)? "1" : "0");
                requestPackage.setParam("Alcool", alcoholCheckBox.isChecked()? "1" : "0");
                requestPackage.setParam("Id_Marca", String.valueOf(brandId));
                requestPackage.setParam("TipoUnidadeMedida", String.valueOf(spinnerIndex));
                requestPackage.setParam("Site", siteInput.getText().toString());
                requestPackage.setParam("Referencia", referenceInput.getText().toString());
                requestPackage.setParam("IVA", iva);
                // onSaveResult reads the new article id from the reply before any upload or
                // translation is sent.
                ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, onSaveResult, null, rootView,false);
            }

        }
    }

    /**
     * A non-static inner task, so it reads the fragment's lists and session fields directly. It is
     * used only after an insert with a new image: it uploads the file in the background, and on
     * success it queues the translation requests the same way onSaveResult does.
     */
    @SuppressLint("StaticFieldLeak")
    private class ImageUploadAndTranslateTask extends AsyncTask<Uri, Void, Response> {
        private String articleId;

        /**
         * The id is the one parsed from the insert reply. It becomes the file name of the uploaded
         * part, so the stored image is keyed by the article id.
         */
        ImageUploadAndTranslateTask(String articleId) {this.articleId = articleId;}

        @Override
        protected final Response doInBackground(Uri... uri) {
            try {
                // imageUri was built with Uri.fromFile, so getPath gives a usable file system
                // path.
                String path = uri[0].getPath();
                final File file = new File(path);
                String mimeType = AppHelper.getInstance().getMimeType(file.getPath());

                OkHttpClient okClient = new OkHttpClient();
                RequestBody requestFile = RequestBody.create(MediaType.parse(mimeType), file);
                // A multipart form with a "type" field holding the MIME type and the file under
                // "uploaded_file", named by articleId.
                MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("type", mimeType).addFormDataPart("uploaded_file", articleId, requestFile).build();

                Request request = new Request.Builder().url("http://site.example/Imagens/Artigos/uploadImagem.php").post(requestBody).build();
                // execute() blocks, which is fine here because it runs on the background thread.
                // Any exception is logged and turned into a null result, which onPostExecute
                // reports as an error.
                return okClient.newCall(request).execute();

            }catch (Exception e) {
                Log.e("AsynkTaskError", AppHelper.getInstance().getStackTraceString(e));
                return null;
            }
        }

        @Override
        protected void onPostExecute(Response response) {
            try {
                super.onPostExecute(response);
                if (response != null) {
                    if (response.isSuccessful()) {
                        if (translationRows.size() > 0) {
                            for (int i = 0; i < translationRows.size(); i++)
                            {
                                String linguagem;
                                int linguagemIndex = languageSpinners.get(i).getSelectedItemPosition();
                                // Maps the spinner position to a language code: 0 to "de", 1 to
                                // "es", 2 to "fr", and anything else to "en". The default label
                                // placed before case 0 does not change that mapping.
                                switch (linguagemIndex){
                                    case 1:
                                        linguagem = "es";
                                        break;
                                    case 2:
                                        linguagem = "fr";
                                        break;
                                    default:
                                        linguagem = "en";
                                        break;
                                    case 0:
                                        linguagem = "de";
                                        break;

                                }
                                RequestPackage requestPackage = new RequestPackage();
                                requestPackage.setUrl("https://staff.example/WebServiceFuncionario.asmx/InserirAtualizarTraducao7");
                                requestPackage.setParam("Id_Funcionario", String.valueOf(employeeId));
                                requestPackage.setParam("Token", token);
                                requestPackage.setParam("Id_Artigo",articleId);
                                requestPackage.setParam("Traducao", translationInputs.get(i).getText().toString());
                                requestPackage.setParam("Linguagem", linguagem);
                                requestPackage.setParam("Id_Cliente", String.valueOf(clientId));
                                // All rows are queued first, and the chain starts only after the
                                // last one is added, so onRequestDone sees the full queue when it
                                // checks the size.
                                pendingRequests.add(requestPackage);
                                if (i + 1 == translationRows.size()) {
                                    submitNextRequest();
                                }
                            }
                        } else {
                            // With no translations, a successful upload finishes the insert: it
                            // shows success, hides progress and leaves the screen.
                            Toast.makeText(getActivity(), R.string.artigoAdicionadoComSucesso, Toast.LENGTH_LONG).show();
                            progressBar.setVisibility(View.GONE);
                            getActivity().onBackPressed();
                        }
                    }else {
                        Toast.makeText(getActivity(), R.string.erro, Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(getActivity(), R.string.erro, Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e) {
                Log.e("AsynkTaskError", AppHelper.getInstance().getStackTraceString(e));
            }
        }
    }
    /**
     * Edit-mode counterpart of ImageUploadAndTranslateTask, started right after a crop. It posts
     * the same multipart upload, and on success it asks the web service to record the new photo
     * for the existing article; it does nothing with translations.
     */
    @SuppressLint("StaticFieldLeak")
    private class ImageUploadTask extends AsyncTask<Uri, Void, Response> {
        private String articleId;

        ImageUploadTask(String articleId) {this.articleId = articleId;}

        @Override
        protected final Response doInBackground(Uri... uri) {
            try {
                String path = uri[0].getPath();
                final File file = new File(path);
                String mimeType = AppHelper.getInstance().getMimeType(file.getPath());

                OkHttpClient okClient = new OkHttpClient();
                RequestBody requestFile = RequestBody.create(MediaType.parse(mimeType), file);
                // The part's file name is the existing article id, converted to text when the task
                // was created.
                MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("type", mimeType).addFormDataPart("uploaded_file", articleId, requestFile).build();

                Request request = new Request.Builder().url("http://site.example/Imagens/Artigos/uploadImagem.php").post(requestBody).build();
                return okClient.newCall(request).execute();

            }catch (Exception e) {
                Log.e("AsynkTaskError", AppHelper.getInstance().getStackTraceString(e));
                return null;
            }
        }

        @Override
        protected void onPostExecute(Response response) {
            try {
                super.onPostExecute(response);
                if (response != null) {
                    if (response.isSuccessful()) {
                        RequestPackage requestPackage = new RequestPackage();
                        requestPackage.setUrl("https://staff.example/WebServiceFuncionario.asmx/AtualizarFotoArtigo");
                        requestPackage.setParam("Id_Funcionario", String.valueOf(employeeId));
                        requestPackage.setParam("Token", token);
                        requestPackage.setParam("Id_Artigo",articleId);
                        // onPhotoUpdated only shows a confirmation toast, so this step does not
                        // close the screen.
                        ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, onPhotoUpdated, null, rootView,false);
                    }else {
                        Toast.makeText(getActivity(), R.string.erro, Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(getActivity(), R.string.erro, Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e) {
                Log.e("AsynkTaskError", AppHelper.getInstance().getStackTraceString(e));
            }
        }
    }

    /**
     * Queue of translation requests built by the result callbacks. translationIndex points at the
     * next entry to send, and entries are sent strictly in order.
     */
    private ArrayList<RequestPackage> pendingRequests = new ArrayList<>();
    private int translationIndex = 0;

    // Função para enviar os request um por um
    private void submitNextRequest() {
        // For example, with two rows, the first call sends entry 0, and onRequestDone then sends
        // entry 1.
        RequestPackage requestPackage = pendingRequests.get(translationIndex);
        ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, onRequestDone, null, rootView,false);
    }

    /**
     * Moves to the next queued request whatever the reply says. Once the index reaches the queue
     * size, every translation has been sent, so it reports success and pops the screen.
     */
    private ResponseCallback onRequestDone = (result, dados) -> {
        translationIndex++;
        if (translationIndex < pendingRequests.size()) {
            submitNextRequest();
        }else {
            Toast.makeText(getActivity(), R.string.artigoAdicionadoComSucesso, Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
            getActivity().onBackPressed();
        }
    };

    /**
     * Shows or hides the quantity inputs and fills the summary label by unit position. Position 1
     * shows the person counter, position 2 the typed value with " l", position 3 the typed value
     * with " Kg", and any other position hides both inputs. For example, personCount 3 gives the
     * label with "3" and " Pessoas", personCount 1 gives an empty label, and a typed "1" in
     * kilograms shows only " Kg".
     */
    private void updateQuantityLabel() {
        switch (unitSpinner.getSelectedItemPosition()) {
            case 1 :
                paxLayout.setVisibility(View.GONE);
                paxContainer.setVisibility(View.VISIBLE);
                if (personCount>1) {
                    quantityLabel.setText(getString(R.string.doisParametros, String.valueOf(personCount), " Pessoas"));
                } else {
                    quantityLabel.setText("");
                }
                break;
            case 2 :
                paxLayout.setVisibility(View.VISIBLE);
                paxContainer.setVisibility(View.GONE);
                quantityLabel.setText(getString(R.string.doisParametros,paxInput.getText().toString()," l"));
                break;
            case 3 :
                paxLayout.setVisibility(View.VISIBLE);
                paxContainer.setVisibility(View.GONE);
                quantityLabel.setText(getString(R.string.doisParametros, (!paxInput.getText().toString().equals("1")) ? paxInput.getText().toString() : "" , " Kg"));
                break;
            default:
                paxLayout.setVisibility(View.GONE);
                paxContainer.setVisibility(View.GONE);
                quantityLabel.setText("");
                break;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The same layout serves both creating and editing; the edit-only values are filled in
        // below.
        rootView = inflater.inflate(R.layout.fragment_adicionar_artigo, container, false);
        // Resize mode keeps the lower fields reachable above the soft keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        nameLayout = rootView.findViewById(R.id.tilNomeArtigo);
        paxLayout = rootView.findViewById(R.id.tilNumeroPax);
        valueLayout = rootView.findViewById(R.id.tilValor);
        ivaLayout = rootView.findViewById(R.id.tilIva);
        nameInput = rootView.findViewById(R.id.etNomeArtigo);
        descriptionInput = rootView.findViewById(R.id.etDescricao);
        paxInput = rootView.findViewById(R.id.etNumeroPax);
        valueInput = rootView.findViewById(R.id.etValor);
        siteInput = rootView.findViewById(R.id.etSite);
        referenceInput = rootView.findViewById(R.id.etReferencia);
        ivaInput = rootView.findViewById(R.id.etIva);
        unitSpinner = rootView.findViewById(R.id.spnUnidadeMedida);
        addArticleImageView = rootView.findViewById(R.id.ivArtigoAdicionar);
        articleImageView = rootView.findViewById(R.id.ivArtigo);
        descriptionInfoIcon = rootView.findViewById(R.id.ivInfoDescricao);
        alcoholInfoIcon = rootView.findViewById(R.id.ivInfoAlcoolico);
        siteInfoIcon = rootView.findViewById(R.id.ivInfoSite);
        ivaInfoIcon = rootView.findViewById(R.id.ivInfoIva);
        ImageView btnMinus = rootView.findViewById(R.id.ivMenos);
        ImageView btnPlus = rootView.findViewById(R.id.ivMais);
        alcoholCheckBox = rootView.findViewById(R.id.cbAlcool);
        Button btnGuardar = rootView.findViewById(R.id.btnGuardar);
        View btnAdicionarTraducao = rootView.findViewById(R.id.btnAdicionarTraducao);
        btnAdicionarTraducao.setOnClickListener(v ->addTranslationRow());
        progressBar = rootView.findViewById(R.id.progressBar);
        nameLabel = rootView.findViewById(R.id.tvNomeArtigo);
        valueLabel = rootView.findViewById(R.id.tvValor);
        quantityLabel = rootView.findViewById(R.id.tvQuantidade);
        quantityText = rootView.findViewById(R.id.tvQuant);
        TextView brandNameText = rootView.findViewById(R.id.tvMarca);
        paxContainer = rootView.findViewById(R.id.linearLayout);
        translationContainer = rootView.findViewById(R.id.linearContainer);

        // Session data: ids default to 0 if missing, and the token has its own fallback.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("Dados", Context.MODE_PRIVATE);
        employeeId = sharedPreferences.getInt("Id_Funcionario", 0);
        clientId = sharedPreferences.getInt("Id_Cliente", 0);
        token = sharedPreferences.getString("Token", "=");

        // Without arguments, every id stays 0 and editing stays false, so the screen behaves as an
        // insert with no prefilled article.
        Bundle data = getArguments();
        if (data != null) {
            articleId = data.getInt("Id_Artigo");
            articleType = data.getInt("Tipo");
            brandId = data.getInt("Id_Marca");
            brandName = data.getString("Nome");
            relationId = data.getInt("Id_Relacao");
            editing = data.getBoolean("Editar", false);
        }

        quantityText.setText(String.valueOf(personCount));
        String[] units = getResources().getStringArray(R.array.unidadeMedida);
        // Only the closed spinner's text is recolored through getView; the drop-down rows keep the
        // default look.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, units) {
            @Override
            public View getDropDownView(int position, View convertView, android.view.ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(getResources().getColor(R.color.gold2us));
                return view;
            }
        };
        unitSpinner.setAdapter(adapter);

        // Edit mode prefills every field from the local catalog record for relationId, then
        // rebuilds one translation row per stored translation.
        if (editing){
            CatalogDatabaseHelper databaseHelper = new CatalogDatabaseHelper(getActivity());
            Cursor relationDetails = databaseHelper.getRelationDetails(relationId);
            // Columns are read by position: 1 alcohol flag, 2 image, 3 name, 4 description, 5
            // site, 7 quantity, 8 value, 10 unit type and 11 article type. Referencia and IVA are
            // looked up by column name.
            if (relationDetails.getCount() > 0) {
                relationDetails.moveToFirst();
                alcoholCheckBox.setChecked(relationDetails.getInt(1) == 1);
                imageUrl = relationDetails.getString(2);
                nameInput.setText(relationDetails.getString(3));
                descriptionInput.setText(relationDetails.getString(4));
                siteInput.setText(relationDetails.getString(5));
                nameLabel.setText(relationDetails.getString(3));
                // The unit is selected before updateQuantityLabel runs, so the matching quantity
                // input is the one made visible.
                unitSpinner.setSelection(relationDetails.getInt(10));
                updateQuantityLabel();
                // Unit 1 stores a whole person count; other units are read as double, so a stored
                // 2 shows as "2.0" and 1.5 shows as "1.5".
                if (relationDetails.getInt(10) == 1){
                    personCount = relationDetails.getInt(7); quantityText.setText(String.valueOf(personCount));
                } else {
                    paxInput.setText(String.valueOf(relationDetails.getDouble(7)));
                }
                referenceInput.setText(relationDetails.getString(relationDetails.getColumnIndex("Referencia")));
                ivaInput.setText(String.valueOf(relationDetails.getInt(relationDetails.getColumnIndex("IVA"))));
                valueInput.setText(relationDetails.getString(8));
                articleType = relationDetails.getInt(11);
                // For these article types, the name, description, site, alcohol flag and image are
                // locked. Value, IVA, unit and quantity stay editable.
                if (articleType == 4 || articleType==7 || articleType==8) {
                    addArticleImageView.setClickable(false);
                    addArticleImageView.setEnabled(false);
                    nameInput.setKeyListener(null);
                    descriptionInput.setKeyListener(null);
                    alcoholCheckBox.setEnabled(false);
                    alcoholCheckBox.setClickable(false);
                    siteInput.setKeyListener(null);
                }
                try {
                    // Glide errors are caught and logged, so a bad image string does not stop the
                    // rest of the form from loading.
                    Glide.with(getActivity()).load(imageUrl).into(addArticleImageView);
                    Glide.with(getActivity()).load(imageUrl).into(articleImageView);
                } catch (Exception exception){
                    Log.e("GlideError", AppHelper.getInstance().getStackTraceString(exception));
                }

            }
            relationDetails.close();

            CatalogDatabaseHelper databaseHelper2 = new CatalogDatabaseHelper(getActivity());
            Cursor translations = databaseHelper2.getTranslationsByArticle(articleId);

            // i follows the row just appended. This relies on the lists being empty before the
            // loop, because addTranslationRow always adds at the end.
            int i = 0;
            while (translations.moveToNext()) {
                addTranslationRow();
                translationInputs.get(i).setText(translations.getString(3));
                // Column 2 holds the language code and column 3 the text. This is the reverse of
                // the mapping used when sending, so "en" selects position 3; an unknown code
                // leaves the spinner at position 0.
                switch (translations.getString(2)){
                    case "es":
                        languageSpinners.get(i).setSelection(1);
                        break;
                    case "fr":
                        languageSpinners.get(i).setSelection(2);
                        break;
                    case "en":
                        languageSpinners.get(i).setSelection(3);
                        break;
                    case "de":
                        languageSpinners.get(i).setSelection(0);
                        break;
                }
                i++;
            }
        }else {
            // Insert mode shows the brand name and the brand image from the catalog database as
            // placeholders until an image is cropped.
            brandNameText.setText(brandName);
            Glide.with(getActivity()).load(new CatalogDatabaseHelper(getActivity()).getBrandImage(brandId)).into(addArticleImageView);
            Glide.with(getActivity()).load(new CatalogDatabaseHelper(getActivity()).getBrandImage(brandId)).into(articleImageView);
            // A nonzero articleId means an existing catalog article is being added for this
            // employee, so its details come from the arguments.
            if (articleId != 0) {
                if (data != null) {
                    articleName = data.getString("NomeArtigo");
                    description = data.getString("Descricao");
                    alcoholic = data.getBoolean("Alcool");
                    site = data.getString("Site");
                    imageUrl = data.getString("Imagem");
                    brandName = data.getString("Nome");
                }
                brandNameText.setText(brandName);
                nameInput.setText(articleName);
                // Here the live preview label starts with the brand name instead of the article
                // name.
                nameLabel.setText(brandName);
                descriptionInput.setText(description);
                alcoholCheckBox.setChecked(alcoholic);
                siteInput.setText(site);
                if (alcoholic) {
                    alcoholCheckBox.setTextColor(getActivity().getResources().getColor(R.color.gold2us));
                }
                // Same locking as in edit mode, except that the article's own image replaces the
                // brand image before the image view is disabled.
                if (articleType == 4 || articleType==7 || articleType==8) {
                    addArticleImageView.setClickable(false);
                    addArticleImageView.setEnabled(false);
                    nameInput.setKeyListener(null);
                    descriptionInput.setKeyListener(null);

                    try {
                        Glide.with(getActivity()).load(imageUrl).into(addArticleImageView);
                        Glide.with(getActivity()).load(imageUrl).into(articleImageView);
                    } catch (Exception exception){
                        Log.e("GlideError", AppHelper.getInstance().getStackTraceString(exception));
                    }

                    alcoholCheckBox.setEnabled(false);
                    alcoholCheckBox.setClickable(false);
                    siteInput.setKeyListener(null);
                }
            }
        }

        //Limpar Erros
        ivaInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the IVA error that saveArticle set.
                ivaLayout.setErrorEnabled(false);
            }
            @Override
            public void afterTextChanged(Editable s) {

            }

        });
        // The listener is attached after the prefill, so the setChecked call during loading does
        // not fire it; that is why the gold colour is also set by hand in the insert branch.
        alcoholCheckBox.setOnCheckedChangeListener((compoundButton, b) -> {
            if (alcoholCheckBox.isChecked()) {
                alcoholCheckBox.setTextColor(getActivity().getResources().getColor(R.color.gold2us));
            } else {
                alcoholCheckBox.setTextColor(getActivity().getResources().getColor(R.color.branco));
            }
        });
        // Like the other watchers, this is registered after the prefill above, so loading text
        // into the fields does not run these callbacks.
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the preview label in step with the name being typed and clears the name
                // error.
                nameLabel.setText(nameInput.getText().toString());
                nameLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });
        descriptionInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {

            }

        });
        paxInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                paxLayout.setErrorEnabled(false);
                // A new quantity clears its error and refreshes the summary, for example the litre
                // text.
                updateQuantityLabel();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });
        valueInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                valueLayout.setErrorEnabled(false);
                // The preview price is rebuilt from the raw text on every keystroke.
                valueLabel.setText(getString(R.string.valorEuro, valueInput.getText().toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //Tooltips
        ivaInfoIcon.setOnClickListener(v -> {
            // The same icon toggles its tooltip: a tap while it is showing dismisses it, otherwise
            // a new one is built and kept.
            if (ivaTooltip != null && ivaTooltip.isShowing())
                ivaTooltip.dismiss();
            else {
                Tooltip.Builder builder = new Tooltip.Builder(ivaInfoIcon);
                builder.setDismissOnOutsideTouch(true);
                builder.setColor(getActivity().getResources().getColor(R.color.branco));
                builder.setDismissOnInsideTouch(true);
                builder.setText("Coloque a taxa do imposto IVA em vigor afeta ao artigo.\nPode sempre atualizar o artigo bem como a taxa a qualquer momento.");
                ivaTooltip = builder.show();
            }
        });
        siteInfoIcon.setOnClickListener(v -> {
            if (siteTooltip != null && siteTooltip.isShowing())
                siteTooltip.dismiss();
            else {
                Tooltip.Builder builder = new Tooltip.Builder(siteInfoIcon);
                builder.setDismissOnOutsideTouch(true);
                builder.setColor(getActivity().getResources().getColor(R.color.branco));
                builder.setDismissOnInsideTouch(true);
                builder.setText("Poderá colocar aqui 1 (um) link para o seu produto para:" +
                        "\n•\tO seu website\n•\tPara uma sua rede social\n•\tPara outro destino (ex: fornecedor do artigo)");
                siteTooltip = builder.show();
            }
        });
        alcoholInfoIcon.setOnClickListener(v -> {
            if (alcoholTooltip != null && alcoholTooltip.isShowing())
                alcoholTooltip.dismiss();
            else {
                Tooltip.Builder builder = new Tooltip.Builder(alcoholInfoIcon);
                builder.setDismissOnOutsideTouch(true);
                builder.setColor(getActivity().getResources().getColor(R.color.branco));
                builder.setDismissOnInsideTouch(true);
                builder.setText("Selecionar no caso do artigo ser uma bebida com álcool");
                alcoholTooltip = builder.show();
            }
        });
        descriptionInfoIcon.setOnClickListener(v -> {
            if (descriptionTooltip != null && descriptionTooltip.isShowing())
                descriptionTooltip.dismiss();
            else {
                Tooltip.Builder builder = new Tooltip.Builder(descriptionInfoIcon);
                builder.setDismissOnOutsideTouch(true);
                builder.setColor(getActivity().getResources().getColor(R.color.branco));
                builder.setDismissOnInsideTouch(true);
                builder.setText("Este campo surgirá no artigo na zona “info” onde poderá escrever:\n•\tTradução em várias línguas \n•\tDescritivo mais pormenorizado");
                descriptionTooltip = builder.show();
            }
        });
        // The keyboard's Done action on the value field saves the form the same way the save
        // button does; other actions are left to the default handling.
        valueInput.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                saveArticle();
                handled = true;
            }
            return handled;
        });

        addArticleImageView.setOnClickListener(v -> pickImage());
        // The counter never goes below 1; every change refreshes both the number display and the
        // summary label.
        btnMinus.setOnClickListener(v -> {
            if (personCount>1) {
                personCount = personCount - 1;
                quantityText.setText(String.valueOf(personCount));
                updateQuantityLabel();
            }
        });
        btnPlus.setOnClickListener(v -> {
            // No upper bound; the label gains the " Pessoas" text once the count goes above 1.
            personCount = personCount + 1;
            quantityText.setText(String.valueOf(personCount));
            updateQuantityLabel();
        });
        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener (){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new unit choice swaps the visible quantity input and rebuilds the summary.
                updateQuantityLabel();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        btnGuardar.setOnClickListener(v ->
                saveArticle()
        );
    
        return rootView;
    }
    /**
     * Handles the update reply by taking the article id between a fixed offset after a marker and
     * the last closing int tag, then queues one translation request per row and sends them in
     * order. In edit mode the image is uploaded separately, right after the crop, so nothing is
     * uploaded here.
     */
    private ResponseCallback onUpdateResult = (result,dados) -> {
        String articleId = result.substring(result.indexOf("http://2us.pt/")+16,result.lastIndexOf("</int>"));
        if (translationRows.size() > 0) {
            for (int i = 0; i < translationRows.size(); i++)
            {
                String linguagem;
                int linguagemIndex = languageSpinners.get(i).getSelectedItemPosition();
                switch (linguagemIndex){
                    case 1:
                        linguagem = "es";
                        break;
                    case 2:
                        linguagem = "fr";
                        break;
                    default:
                        linguagem = "en";
                        break;
                    case 0:
                        linguagem = "de";
                        break;

                }
                RequestPackage requestPackage = new RequestPackage();
                requestPackage.setUrl("https://staff.example/WebServiceFuncionario.asmx/InserirAtualizarTraducao7");
                requestPackage.setParam("Id_Funcionario", String.valueOf(employeeId));
                requestPackage.setParam("Token", token);
                requestPackage.setParam("Id_Artigo",articleId);
                requestPackage.setParam("Traducao", translationInputs.get(i).getText().toString());
                requestPackage.setParam("Linguagem", linguagem);
                requestPackage.setParam("Id_Cliente", String.valueOf(clientId));
                pendingRequests.add(requestPackage);
                if (i + 1 == translationRows.size()) {
                    submitNextRequest();
                }
            }
        } else {
            Toast.makeText(getActivity(), R.string.artigoAdicionadoComSucesso, Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
            getActivity().onBackPressed();
        }
    };

    /**
     * Handles the insert reply by parsing the new article id the same way. If an image was
     * cropped, the upload task runs first and sends the translations only after the upload
     * succeeds; otherwise the translations are queued and sent at once, or, with no rows, the
     * screen closes with a success toast.
     */
    private ResponseCallback onSaveResult = (result, dados) -> {
        String articleId = result.substring(result.indexOf("http://2us.pt/") + 16,result.lastIndexOf("</int>"));
        if(imageChanged) {
            new ImageUploadAndTranslateTask(articleId).execute(imageUri);
        } else {
            if (translationRows.size() > 0) {
                for (int i = 0; i < translationRows.size(); i++)
                {
                    String linguagem;
                    int linguagemIndex = languageSpinners.get(i).getSelectedItemPosition();
                    switch (linguagemIndex){
                        case 1:
                            linguagem = "es";
                            break;
                        case 2:
                            linguagem = "fr";
                            break;
                        default:
                            linguagem = "en";
                            break;
                        case 0:
                            linguagem = "de";
                            break;

                    }
                    RequestPackage requestPackage = new RequestPackage();
                    requestPackage.setUrl("https://staff.example/WebServiceFuncionario.asmx/InserirAtualizarTraducao7");
                    requestPackage.setParam("Id_Funcionario", String.valueOf(employeeId));
                    requestPackage.setParam("Token", token);
                    requestPackage.setParam("Id_Artigo",articleId);
                    requestPackage.setParam("Traducao", translationInputs.get(i).getText().toString());
                    requestPackage.setParam("Linguagem", linguagem);
                    requestPackage.setParam("Id_Cliente", String.valueOf(clientId));
                    pendingRequests.add(requestPackage);
                    if (i + 1 == translationRows.size()) {
                        submitNextRequest();
                    }
                }
            } else {
                Toast.makeText(getActivity(), R.string.artigoAdicionadoComSucesso, Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
                getActivity().onBackPressed();
            }
        }
    };

    /**
     * Only confirms the photo update; it neither hides the progress bar nor leaves the screen.
     */
    private ResponseCallback onPhotoUpdated = (result, dados) -> {
        Toast.makeText(getActivity(), "Imagem atualizada com sucesso", Toast.LENGTH_LONG).show();
    };

    /**
     * Handles the cropper's result. A successful crop is compressed with Tiny, and only when
     * compression succeeds are imageUri and imageChanged set and both image views updated. In edit
     * mode the file is uploaded at once under the current articleId; in insert mode the upload
     * waits for onSaveResult. A crop error is only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == com.theartofdev.edmodo.cropper.CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = com.theartofdev.edmodo.cropper.CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                Tiny.FileCompressOptions options =  new Tiny.FileCompressOptions();
                FileCompressEngine tiny = Tiny.getInstance().source(resultUri).asFile();
                tiny.withOptions(options);
                // The callback gets the compressed file path; when compression fails, the previous
                // image and flags stay as they were.
                tiny.compress((success, outfile, throwable) -> {
                    if(success) {
                        imageUri = Uri.fromFile(new File(outfile));
                        imageChanged = true;
                        articleImageView.setImageURI(imageUri);
                        addArticleImageView.setImageURI(imageUri);
                        if (editing) {
                            Log.d("Teste", String.valueOf(articleId));
                            // Marks that a new photo exists, so a later update sends Imagem "1".
                            imageUrl = "Foto";
                            new ImageUploadTask(String.valueOf(articleId)).execute(imageUri);
                        }
                    }
                });
            } else if (resultCode == com.theartofdev.edmodo.cropper.CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Log.e("CROP_IMAGE", result.getError().toString());
            }
        }
    }

    /**
     * Opens the cropper only when both requested permissions come back granted. The request code
     * is not checked, so both requests from pickImage lead here alike.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
            com.theartofdev.edmodo.cropper.CropImage.activity().start(getContext(), this);
    }

    /**
     * Opens the cropper directly when camera and storage permissions are both held. Otherwise it
     * requests both of them, with a request code that depends on which one was missing first, and
     * onRequestPermissionsResult continues from there.
     */
    private void pickImage() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
        } else {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 143);

            } else {
                com.theartofdev.edmodo.cropper.CropImage.activity().start(getContext(), this);
            }
        }
    }
}
