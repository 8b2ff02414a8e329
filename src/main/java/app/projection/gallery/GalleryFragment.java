/*
 * Shows a list of projection images from a web service and lets the user select items, authorize
 * or remove the selection, or add a new image from the camera. onCreateView binds the views,
 * registers two local broadcast receivers and starts the list request, whose answer
 * loadListCallback parses into projections and hands to GalleryAdapter. Selection changes arrive
 * as broadcasts, so selectionReceiver recomputes the selection count, the time estimate and the
 * button states. Authorize and remove build one request per selected item in requests and send
 * them one after another through loadCurrentRequest and stepCallback, which share currentIndex.
 * Adding an image runs crop, compress, an insert request that returns an id, and then a multipart
 * upload in ImageUploadTask.
 */
package app.projection.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.chrisbanes.photoview.PhotoView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.zxy.tiny.Tiny;
import com.zxy.tiny.core.FileCompressEngine;

import app.adapters.GalleryAdapter;
import app.listeners.ResponseCallback;
import app.models.GalleryItem;
import app.xml.parser.ProjectionParser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.popUpWindows.ProgressPopup;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

public class GalleryFragment extends Fragment implements View.OnClickListener {

    /**
     * Read from the Dados preferences in onCreateView and sent with the web service requests; they
     * default to 0, 0 and "=" when the keys are absent.
     */
    private int clienteId;
    private int funcionarioId;
    private String token;

    /**
     * Inflated layout, also handed to ConnectionTokenManager and ProgressPopup and used as the
     * parent when the image dialog is inflated.
     */
    private View rootView;
    private RecyclerView recyclerView;
    private Button selectAllButton;
    private Button authorizeButton;
    private Button removeButton;
    private ProgressBar progressBar;
    private TextView loadingText;
    private TextView selectionTimeText;
    private TextView countdownText;
    private LinearLayout counterLayout;
    private ImageButton cameraButton;

    private SharedPreferences preferences;

    /**
     * Taken from the Tipo argument and 0 when there are no arguments. 1 shows the camera, hides
     * select-all and authorize, and loads a different list; 2 is the only type that accepts pushed
     * projections and restores a saved countdown.
     */
    private int viewType = 0;
    /**
     * Index into requests of the request in flight; reset to 0 before each batch and advanced by
     * stepCallback.
     */
    private int currentIndex = 0;
    /**
     * Filled from the Contagem preference after the list loads and set back to 0 whenever a
     * countdown starts.
     */
    private int savedCount = 0;

    /**
     * Compressed image file set in onActivityResult and read by uploadCallback, so it must be set
     * before the insert request answers.
     */
    private Uri photoUri;
    private GalleryAdapter projectionAdapter;

    /**
     * Shows batch progress while authorize or remove runs; its maximum is the number of requests
     * in the batch.
     */
    private ProgressPopup progressDialog = new ProgressPopup();

    /**
     * Replaced with a new list by loadListCallback, and the adapter is built on that same list, so
     * each add or remove here is followed by the matching notify call.
     */
    private ArrayList<GalleryItem> projections = new ArrayList<>();
    /**
     * Per-item requests built from the current selection; cleared and refilled each time authorize
     * or remove is confirmed.
     */
    private ArrayList<RequestPackage> requests = new ArrayList<>();

    /**
     * Handles selection broadcasts from the list items. With Remover set it drops the item at
     * Posicao; otherwise it stores the Selecionada flag on that item, counts all selected items
     * and updates the estimate text and both buttons from that count.
     */
    private BroadcastReceiver selectionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intentData)
        {
            try
            {
                int tipo = intentData.getIntExtra("Tipo", 0);

                // Only broadcasts whose Tipo equals this fragment's viewType are handled; a
                // missing Tipo reads as 0.
                if (viewType == tipo)
                {
                    if (intentData.getBooleanExtra("Remover", false))
                    {
                        projections.remove(intentData.getIntExtra("Posicao", 0));
                        projectionAdapter.notifyItemRemoved(intentData.getIntExtra("Posicao", 0));
                    } else {

                        // Positions at or past the end of the list are ignored.
                        if (intentData.getIntExtra("Posicao", 0) < projections.size())
                        {
                            projections.get(intentData.getIntExtra("Posicao", 0)).setSelected(intentData.getBooleanExtra("Selecionada", false));

                            // The count is rebuilt from the whole list each time rather than moved
                            // by one, so it always matches the items' flags.
                            int contagem = 0;

                            for (GalleryItem data: projections)
                            {
                                if (data.isSelected())
                                    contagem++;
                            }

                            if (contagem == 0)
                            {
                                selectionTimeText.setVisibility(View.GONE);
                                // The counter row stays visible only while a countdown from
                                // formatTime is still shown in countdownText.
                                counterLayout.setVisibility(countdownText.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

                                authorizeButton.setText(getString(R.string.autorizarNumero, String.valueOf(contagem)));
                                authorizeButton.setTextColor(getActivity().getResources().getColor(R.color.cinzentoClaro));
                                authorizeButton.setClickable(false);
                                authorizeButton.setEnabled(false);

                                removeButton.setText(getString(R.string.removerNumero, String.valueOf(contagem)));
                                removeButton.setTextColor(getActivity().getResources().getColor(R.color.cinzentoClaro));
                                removeButton.setClickable(false);
                                removeButton.setEnabled(false);
                            } else {
                                selectionTimeText.setVisibility(View.VISIBLE);
                                counterLayout.setVisibility(View.VISIBLE);
                                // For example 3 selected items give 45000 ms and show 00:00:45.
                                selectionTimeText.setText(formatTime(contagem, false));
                                authorizeButton.setText(getString(R.string.autorizarNumero, String.valueOf(contagem)));
                                authorizeButton.setTextColor(getActivity().getResources().getColor(R.color.verde));
                                authorizeButton.setClickable(true);
                                authorizeButton.setEnabled(true);

                                removeButton.setText(getString(R.string.removerNumero, String.valueOf(contagem)));
                                removeButton.setTextColor(getActivity().getResources().getColor(R.color.vermelho));
                                removeButton.setClickable(true);
                                removeButton.setEnabled(true);
                            }
                        }
                    }
                }
            }catch(Resources.NotFoundException e){
                Log.e("BroadcastError", AppHelper.getInstance().getStackTraceString(e));
            }
        }
    };

    /**
     * Handles broadcasts carrying a GalleryItem under Projecao: it clears the ProjecoesNovas
     * counter and appends the item only when it is not listed yet.
     */
    private BroadcastReceiver newProjectionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intentData)
        {
            if (intentData.getParcelableExtra("Projecao") != null)
            {
                preferences.edit().putInt("ProjecoesNovas", 0).apply();

                GalleryItem projecao = intentData.getParcelableExtra("Projecao");

                // Duplicates are rejected twice, by equals here and by matching id in the loop
                // below.
                if (projections.contains(projecao))
                    return;

                for (GalleryItem data: projections)
                {
                    if (projecao == null)
                        break;
                    if (projecao.getId() == data.getId())
                        return;
                }

                // Only the viewType 2 list takes pushed items; other types still reset
                // ProjecoesNovas above.
                if (viewType == 2)
                {
                    projections.add(projecao);

                    // The adapter is null until loadListCallback has run.
                    if (projectionAdapter != null)
                        projectionAdapter.notifyItemInserted(projections.size() - 1);

                    // Re-enables select-all, which is disabled while the list is empty.
                    selectAllButton.setClickable(true);
                    selectAllButton.setEnabled(true);
                }
            }
        }
    };

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Both receivers registered in onCreateView are removed here so broadcasts stop reaching
        // this fragment's views.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(selectionReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(newProjectionReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_galeria, container, false);

        // setupViews must run before anything below touches the buttons or text views.
        setupViews();

        // The receivers are registered before the list loads, so broadcasts can arrive while
        // projections is still empty and the adapter still null.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(selectionReceiver, new IntentFilter("pt.tous.tousfuncionarios.Projecoes"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(newProjectionReceiver, new IntentFilter("pt.tous.tousfuncionarios.NovaProjecao"));

        preferences = getActivity().getSharedPreferences("Dados", Context.MODE_PRIVATE);

        funcionarioId = preferences.getInt("Id_Funcionario", 0);
        clienteId = preferences.getInt("Id_Cliente", 0);
        token = preferences.getString("Token", "=");

        // Opening the gallery clears the ProjecoesNovas counter.
        preferences.edit().putInt("ProjecoesNovas", 0).apply();

        Bundle bundle = getArguments();

        if (bundle != null)
            viewType = bundle.getInt("Tipo");

        // Select-all starts disabled while nothing is listed; loadListCallback sets it again from
        // the loaded list.
        if (projections.size() == 0) {
            selectAllButton.setClickable(false);
            selectAllButton.setEnabled(false);
        }

        // viewType 1 keeps the camera and the remove button; every other type hides the camera.
        if (viewType == 1) {
            selectAllButton.setVisibility(View.GONE);
            authorizeButton.setVisibility(View.GONE);
        } else
            cameraButton.setVisibility(View.GONE);

        // Both action buttons start grey and disabled with a count of 0, since nothing is selected
        // yet.
        authorizeButton.setText(getString(R.string.autorizarNumero, String.valueOf(0)));
        authorizeButton.setTextColor(getActivity().getResources().getColor(R.color.cinzentoClaro));
        authorizeButton.setClickable(false);
        authorizeButton.setEnabled(false);

        removeButton.setText(getString(R.string.removerNumero, "0"));
        removeButton.setTextColor(getActivity().getResources().getColor(R.color.cinzentoClaro));
        removeButton.setClickable(false);
        removeButton.setEnabled(false);

        // The loading indicator stays up until loadListCallback hides it.
        progressBar.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.VISIBLE);

        RequestPackage requestPackage = new RequestPackage();
        // viewType 1 calls a different list endpoint from the other types; both get the same three
        // parameters.
        requestPackage.setUrl(viewType == 1 ? "https://staff.ws.example/WebServiceFuncionario.asmx/GetProjecoesCliente" : "https://staff.ws.example/WebServiceFuncionario.asmx/VisualizarImagensProjecoes");
        requestPackage.setParam("Id_Cliente", String.valueOf(clienteId));
        requestPackage.setParam("Id_Funcionario", String.valueOf(funcionarioId));
        requestPackage.setParam("Token", token);

        // The arguments bundle is passed along and handed back to loadListCallback with the
        // answer.
        ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, loadListCallback, bundle, rootView,false);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the crop activity started by the camera button is handled here.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            CropImageView.CropResult result = CropImage.getActivityResult(data);

            // A cancelled or failed crop leaves everything as it was.
            if (resultCode == Activity.RESULT_OK)
            {
                final Uri resultUri = result.getUri();

                Tiny.FileCompressOptions options = new Tiny.FileCompressOptions();
                options.quality = 100;

                // Compression runs asynchronously and calls back with the output file path; on
                // failure nothing is shown.
                FileCompressEngine tiny = Tiny.getInstance().source(resultUri.getPath()).asFile();
                tiny.withOptions(options);

                tiny.compress((isSuccess, outfile, t) -> {

                    if (isSuccess) {

                        // Kept for uploadCallback, which uploads this file once the insert request
                        // returns an id.
                        photoUri = Uri.fromFile(new File(outfile));

                        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        View viewInflated = LayoutInflater.from(getActivity()).inflate(R.layout.alert_projecao, (ViewGroup) rootView, false);

                        // The insert request is built now but sent only if the user confirms.
                        RequestPackage requestPackage = new RequestPackage();
                        requestPackage.setUrl("https://staff.ws.example/WebServiceFuncionario.asmx/InserirFotoParceiroProjecao");
                        requestPackage.setParam("Id_Funcionario", String.valueOf(funcionarioId));
                        requestPackage.setParam("Id_Cliente", String.valueOf(clienteId));
                        requestPackage.setParam("Token", token);

                        alertDialog.setView(viewInflated);
                        alertDialog.setPositiveButton(R.string.sim, (dialog, which) -> {

                            // Confirming starts the chain: the answer goes to uploadCallback,
                            // which starts ImageUploadTask, whose onPostExecute hides the loading
                            // indicator shown below.
                            ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, uploadCallback, null, rootView,false);

                            progressBar.setVisibility(View.VISIBLE);
                            loadingText.setVisibility(View.VISIBLE);
                        });
                        alertDialog.setNegativeButton(R.string.cancelar, (dialog, which) -> dialog.dismiss());
                        alertDialog.create();

                        final AlertDialog dialog = alertDialog.create();
                        // The confirm button is disabled when the dialog shows and enabled only
                        // while the checkbox is ticked, so the upload needs that tick first.
                        dialog.setOnShowListener(dialogInterface -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false));
                        dialog.show();

                        PhotoView pvProjecao = viewInflated.findViewById(R.id.pvAlertProjecao);
                        pvProjecao.setImageURI(photoUri);

                        CheckBox cbProjecao = viewInflated.findViewById(R.id.cbAlertProjecao);
                        cbProjecao.setOnCheckedChangeListener((compoundButton, checked) -> {

                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(compoundButton.isChecked());
                        });
                    }
                });
            }
        }
    }

    /**
     * Estimates 15 seconds per item plus 15 more for each full group of 5, and formats it as
     * HH:mm:ss in UTC so the device zone does not shift the duration. For example 7 items give
     * 105000 + 15000 = 120000 ms, shown as 00:02:00. With timerMode it also shows countdownText
     * and starts a one-second countdown 15 seconds longer than the estimate, so 7 items count down
     * from 00:02:15.
     */
    private String formatTime(int contagem, boolean timerMode) {

        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long time = (long) (contagem * 15000 + Math.floor(((double) contagem) / 5) * 15000);

        if (timerMode) {
            countdownText.setVisibility(View.VISIBLE);
            time += 15000;
            // savedCount is cleared whenever a countdown starts.
            savedCount = 0;
            new CountDownTimer(time, 1000) {
                @Override
                public void onTick(long millisPassed)
                {
                    long millis = (millisPassed / 1000) * 1000; // Drop milliseconds
                    String hms = format.format(new Date(millis));
                    countdownText.setText(hms);
                }

                @Override
                public void onFinish()
                {
                    // When the countdown ends the counter row hides unless a selection estimate is
                    // still shown.
                    countdownText.setVisibility(View.GONE);
                    counterLayout.setVisibility(selectionTimeText.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
                }
            }.start();
        }

        // The estimate is always a multiple of 15000 ms, so the returned text is in whole seconds.
        time = (time / 1000) * 1000; // Drop milliseconds

        return format.format(new Date(time));
    }

    /**
     * Uploads the compressed image as a multipart form on a background thread, with the file part
     * named by projectionId, then on the main thread appends a matching GalleryItem when the
     * server answers with a success code.
     */
    @SuppressLint("StaticFieldLeak")
    private class ImageUploadTask extends AsyncTask<Uri, Void, Response> {

        /**
         * Id returned by the insert request; it names the uploaded file and builds the new item's
         * image URL.
         */
        private int projectionId;

        ImageUploadTask(int id) {
            projectionId = id;
        }

        @Override
        protected final Response doInBackground(Uri... uris)
        {
            try
            {
                String path = uris[0].getPath();

                // A Uri with no path, or any exception while reading or sending, yields null,
                // which onPostExecute reports as an error.
                if(path != null) {

                    File imageFile = new File(path);
                    // The detected MIME type is sent both as the type field and as the file part's
                    // media type.
                    String mimeType = AppHelper.getInstance().getMimeType(imageFile.getPath());

                    OkHttpClient imagesClient = new OkHttpClient();

                    RequestBody fileRequestBody = RequestBody.create(MediaType.parse(mimeType), imageFile);

                    MultipartBody img = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("type", mimeType)
                            .addFormDataPart("uploaded_file", String.valueOf(projectionId), fileRequestBody)
                            .build();

                    Request imagesRequest = new Request.Builder()
                            .url("http://staff.ws.example/Imagens/Projecoes/uploadImagem.php")
                            .post(img)
                            .build();

                    // execute blocks this background thread until the server answers.
                    return imagesClient.newCall(imagesRequest).execute();
                }
            }
            catch (Exception e)
            {
                Log.e("CarregarImagemErro", AppHelper.getInstance().getStackTraceString(e));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Response response)
        {
            try
            {
                super.onPostExecute(response);

                // Null means doInBackground did not get a response.
                if (response == null) {
                    Toast.makeText(getActivity(), R.string.erro, Toast.LENGTH_SHORT).show();
                } else if (response.isSuccessful()) {
                    // The new item is unselected, type 1, dated now in local time as
                    // yyyy-MM-dd'T'HH:mm:ss, and its image URL is the id plus .png under the
                    // server's image folder.
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

                    GalleryItem projecao = new GalleryItem();
                    projecao.setSelected(false);
                    projecao.setId(projectionId);
                    projecao.setType(1);
                    projecao.setDate(format.format(calendar.getTime()));
                    projecao.setImageUrl("http://staff.ws.example/Imagens/Projecoes/" + projectionId + ".png");

                    projections.add(projecao);

                    projectionAdapter.notifyItemInserted(projections.size() - 1);
                } else {
                    Toast.makeText(getActivity(), R.string.erro, Toast.LENGTH_SHORT).show();
                }

                // The loading indicator shown at confirmation is hidden on success and on both
                // error paths.
                progressBar.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
            }catch(Resources.NotFoundException e){
                Log.e("CarregarImagemErro", AppHelper.getInstance().getStackTraceString(e));
            }
        }
    }

    /**
     * Binds every view, routes all four buttons to onClick, and hides the counter row and both
     * timer texts until a selection or countdown shows them.
     */
    private void setupViews()
    {
        recyclerView = rootView.findViewById(R.id.recyclerView);
        progressBar = rootView.findViewById(R.id.progressBar);
        selectAllButton = rootView.findViewById(R.id.btnTodas);
        authorizeButton = rootView.findViewById(R.id.btnAutorizar);
        removeButton = rootView.findViewById(R.id.btnRemover);
        cameraButton = rootView.findViewById(R.id.imgCamera);
        loadingText = rootView.findViewById(R.id.tvCarregamento);
        selectionTimeText = rootView.findViewById(R.id.tvCronometro1);
        countdownText = rootView.findViewById(R.id.tvCronometro2);
        counterLayout = rootView.findViewById(R.id.linearContador);

        selectAllButton.setOnClickListener(this);
        removeButton.setOnClickListener(this);
        authorizeButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);

        counterLayout.setVisibility(View.GONE);
        selectionTimeText.setVisibility(View.GONE);
        countdownText.setVisibility(View.GONE);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
    }

    /**
     * Sends requests[currentIndex]; its answer goes to stepCallback, which calls back here for the
     * next one, so a batch never has more than one request in flight.
     */
    private void loadCurrentRequest()
    {
        RequestPackage requestPackage = requests.get(currentIndex);
        ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, stepCallback, null, rootView, false);
    }

    /**
     * Parses the answer into a new projections list and a new adapter, replacing any earlier list,
     * then enables select-all only if items came back.
     */
    private ResponseCallback loadListCallback = (response, bundle) -> {

        projections = new ProjectionParser().parseProjections(response, getActivity());

        projectionAdapter = new GalleryAdapter(projections, getActivity());
        recyclerView.setAdapter(projectionAdapter);

        if (projections.size() == 0) {
            selectAllButton.setClickable(false);
            selectAllButton.setEnabled(false);
        } else {
            selectAllButton.setClickable(true);
            selectAllButton.setEnabled(true);
        }

        // In viewType 2 a positive Contagem restarts the countdown for that many items; 5 gives
        // 75000 + 15000 + 15000 = 105000 ms, counting down from 00:01:45.
        savedCount = preferences.getInt("Contagem", 0);

        if (viewType == 2 && savedCount > 0) {
            counterLayout.setVisibility(View.VISIBLE);
            formatTime(savedCount, true);
        }

        progressBar.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
    };

    private ResponseCallback uploadCallback = (response, bundle) -> {
        // The new projection id sits between the namespace of the XML answer and its closing tag
        int idProjecao = Integer.parseInt(response.substring(response.indexOf("http://ws.example/") + 20, response.lastIndexOf("</int>")));

        // The task uploads the file kept in photoUri under the parsed id.
        new ImageUploadTask(idProjecao).execute(photoUri);
    };

    /**
     * Runs once per finished request; it advances currentIndex and either moves the progress bar
     * and sends the next request, or, after the last one, closes the batch.
     */
    private ResponseCallback stepCallback = (response, bundle) -> {
        currentIndex++;

        if (currentIndex < requests.size()) {

            progressDialog.setProgress(currentIndex);

            loadCurrentRequest();
        } else {

            progressDialog.dismissWhenReady();
            // The same steps end a removal (ProibirImagensProjecoes), which has no message and no countdown
            boolean authorized = requests.get(0).getUri().endsWith("/AutorizarImagensProjecoes");

            // Walks backwards so removing an item does not shift the indexes still to be checked.
            for (int i = projections.size() - 1; i >= 0; i--) {
                if (projections.get(i).isSelected()) {

                    projections.remove(i);
                    projectionAdapter.notifyItemRemoved(i);
                }
            }

            projectionAdapter.notifyDataSetChanged();

            // Nothing stays selected after the removal, so both buttons go back to 0, grey and
            // disabled.
            authorizeButton.setText(getString(R.string.autorizarNumero, String.valueOf(0)));
            authorizeButton.setTextColor(getActivity().getResources().getColor(R.color.cinzentoClaro));
            authorizeButton.setClickable(false);
            authorizeButton.setEnabled(false);

            removeButton.setText(getString(R.string.removerNumero, "0"));
            removeButton.setTextColor(getActivity().getResources().getColor(R.color.cinzentoClaro));
            removeButton.setClickable(false);
            removeButton.setEnabled(false);

            if (authorized)
                Toast.makeText(getActivity(), R.string.projecoesAutorizadasComSucesso, Toast.LENGTH_SHORT).show();

            progressBar.setVisibility(View.GONE);
            loadingText.setVisibility(View.GONE);
            selectionTimeText.setVisibility(View.GONE);

            // After an authorization the countdown uses the number of requests sent; 10 gives
            // 150000 + 30000 + 15000 = 195000 ms, counting down from 00:03:15. After a removal the
            // counter row stays only while a countdown is already running.
            if (authorized)
                formatTime(requests.size(), true);
            else
                counterLayout.setVisibility(countdownText.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    public void onClick(View view)
    {
        switch(view.getId())
        {
            // Asks for confirmation first; on yes it builds one request per selected item in list
            // order, sets the progress maximum to their number and sends the first.
            case R.id.btnAutorizar:

                if (getActivity() != null)
                {
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle(R.string.aviso);
                    alertDialog.setMessage(R.string.mensagemProjecoes);
                    alertDialog.setPositiveButton(R.string.sim, (dialog, which) -> {

                        // currentIndex and requests are reset before the batch is filled because
                        // stepCallback reads both.
                        currentIndex = 0;
                        requests.clear();

                        for (int i = 0; i < projections.size(); i++) {
                            GalleryItem data = projections.get(i);

                            if (data.isSelected()) {

                                RequestPackage requestPackage = new RequestPackage();
                                requestPackage.setUrl("https://staff.ws.example/WebServiceFuncionario.asmx/AutorizarImagensProjecoes");
                                requestPackage.setParam("Id_Funcionario", String.valueOf(funcionarioId));
                                requestPackage.setParam("Token", token);
                                requestPackage.setParam("Id_Projecao", String.valueOf(data.getId()));
                                requestPackage.setParam("Id_Cliente", String.valueOf(clienteId));

                                requests.add(requestPackage);
                            }
                        }

                        progressDialog.show(getActivity(), rootView, 1, getString(R.string.carregandoDados));
                        progressDialog.setMaxProgress(requests.size());

                        loadCurrentRequest();
                    });
                    alertDialog.setNegativeButton(R.string.nao, (dialog, which) -> dialog.dismiss());
                    alertDialog.create().show();
                }

                break;
            // Removal follows the same batch flow with a different endpoint; its employee id and
            // token are read again from preferences instead of the fields.
            case R.id.btnRemover:

                if (getActivity() != null)
                {
                    final AlertDialog.Builder removeDialog = new AlertDialog.Builder(getActivity());
                    removeDialog.setTitle(R.string.aviso);
                    removeDialog.setMessage(R.string.mensagemEliminar);
                    removeDialog.setPositiveButton(R.string.sim, (dialog, which) -> {
                        currentIndex = 0;
                        requests.clear();

                        for (int i = 0; i < projections.size(); i++) {
                            GalleryItem projection = projections.get(i);

                            if (projection.isSelected()) {

                                RequestPackage requestPackage = new RequestPackage();
                                requestPackage.setUrl("https://staff.ws.example/WebServiceFuncionario.asmx/ProibirImagensProjecoes");
                                requestPackage.setParam("Id_Funcionario", String.valueOf(preferences.getInt("Id_Funcionario", 0)));
                                requestPackage.setParam("Token", preferences.getString("Token", "="));
                                requestPackage.setParam("Id_Projecao", String.valueOf(projection.getId()));

                                requests.add(requestPackage);
                            }
                        }

                        progressDialog.show(getActivity(), rootView, 1, getString(R.string.carregandoDados));
                        progressDialog.setMaxProgress(requests.size());

                        loadCurrentRequest();
                    });
                    removeDialog.setNegativeButton(R.string.nao, (dialog, which) -> dialog.dismiss());
                    removeDialog.create().show();
                }

                break;
            case R.id.btnTodas:

                // Every item is counted, so count ends equal to projections.size().
                int count = 0;

                for (int i = 0; i < projections.size(); i++) {

                    GalleryItem data = projections.get(i);
                    data.setSelected(true);

                    count++;
                }

                // Select-all sets both buttons and the estimate to the list size; 12 items show
                // 00:03:30.
                authorizeButton.setText(getString(R.string.autorizarNumero, String.valueOf(projections.size())));
                authorizeButton.setTextColor(getActivity().getResources().getColor(R.color.verde));
                authorizeButton.setClickable(true);
                authorizeButton.setEnabled(true);

                removeButton.setText(getString(R.string.removerNumero, String.valueOf(projections.size())));
                removeButton.setTextColor(getActivity().getResources().getColor(R.color.vermelho));
                removeButton.setClickable(true);
                removeButton.setEnabled(true);

                // The items were changed directly rather than through selectionReceiver, so the
                // adapter must be told to redraw them.
                projectionAdapter.notifyDataSetChanged();

                selectionTimeText.setVisibility(View.VISIBLE);
                counterLayout.setVisibility(View.VISIBLE);
                selectionTimeText.setText(formatTime(count, false));

                break;
            case R.id.imgCamera:

                // Passing this fragment makes the crop result arrive in onActivityResult with the
                // crop request code.
                CropImage.activity()
                    .start(getContext(), this);

                break;
        }
    }
}
