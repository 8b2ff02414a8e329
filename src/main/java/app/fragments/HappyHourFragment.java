package app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.zxy.tiny.Tiny;
import com.zxy.tiny.core.FileCompressEngine;

import app.listeners.ResponseCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.popUpWindows.ProgressPopup;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.FileUploadTask;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

//Esta classe permite criar uma happy hour com foto, título e duração, mostrando uma pré visualização antes de a enviar
public class HappyHourFragment extends Fragment implements View.OnClickListener{

    private View rootView;
    private TextInputEditText tietTitulo;
    private TextInputEditText tietMinutos;
    private TextInputLayout tilTitulo;
    private TextInputLayout tilMinutos;
    private TextView tvDataInicio;
    private TextView tvDataFim;
    private TextView tvTituloCard;
    private TextView tvMensagem;
    private ImageView foto;
    private ImageView ivHappyHourEvento;
    private Button btnGuardar;
    private Button btnConfirmar;
    private boolean FotoSelecionou = false;//Variável que indica se o utilizador selecionou uma foto para o evento
    private CardView cardVerificacao;
    /**
     * Stays 0 until the id request answers, then holds the server id, or -1 when the request is
     * refused.
     */
    private int Id_Happy_Hour = 0;
    /**
     * Written by the minutes TextWatcher and read by the timer and by both requests.
     */
    private int minutos = 0;
    private SharedPreferences sharedPreferences;
    private Uri mImageUri;
    private Timer timer;

    private ProgressPopup progressPopup = new ProgressPopup();

    /**
     * Stops the per-second timer created in onCreateView before delegating to the superclass;
     * otherwise its task would keep being scheduled.
     */
    @Override
    public void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_happy_hour,container,false);
        tietTitulo = rootView.findViewById(R.id.tietTitulo);
        tietMinutos = rootView.findViewById(R.id.tietMinutos);
        tilTitulo = rootView.findViewById(R.id.tilTitulo);
        tilMinutos = rootView.findViewById(R.id.tilMinutos);
        tvDataInicio = rootView.findViewById(R.id.tvDataInicio);
        tvDataFim = rootView.findViewById(R.id.tvDataFim);
        tvTituloCard = rootView.findViewById(R.id.tvTituloCard);
        tvMensagem = rootView.findViewById(R.id.tvMensagem);
        foto = rootView.findViewById(R.id.ivFotoEvento);
        ivHappyHourEvento = rootView.findViewById(R.id.ivHappyHour);
        btnGuardar = rootView.findViewById(R.id.btnGuardarEvento);
        btnConfirmar = rootView.findViewById(R.id.btnConfirmar);
        cardVerificacao = rootView.findViewById(R.id.cardVerificacao);
        btnGuardar.setOnClickListener(this);
        foto.setOnClickListener(this);
        btnConfirmar.setOnClickListener(this);
        tietMinutos.addTextChangedListener(new TextWatcher() {//Remover a mensagem de erro quando alteramos os minutos da happy hour
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the validation error as soon as the user edits the field.
                tilMinutos.setErrorEnabled(false);
                // Keeps minutos in step with the field on every change. An empty field gives 0,
                // which the timer reads.
                minutos = tietMinutos.getText() != null && tietMinutos.getText().toString().length() > 0 ? Integer.parseInt(tietMinutos.getText().toString()) : 0;//Atualizar minutos
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        tietTitulo.addTextChangedListener(new TextWatcher() {//Remover a mensagem de erro quando alteramos o título da happy hour
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tilTitulo.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        sharedPreferences = getActivity().getSharedPreferences("Dados",Context.MODE_PRIVATE);
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());//Definir formato do dia/hora de início
        timer = new Timer();
        // With a delay of 0 and a period of 1000 ms, the first tick fills the fields at once and
        // then repeats every second. run() is on the timer thread, so view updates go through
        // runOnUiThread. The shared SimpleDateFormat is only used inside those posted lambdas, so
        // it is only ever used from one thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                final Activity activity = getActivity();// the same activity for the posted updates, which run after a possible detach
                if (activity != null) {//Atualizar data e hora em formato string a cada 1 segundo
                    final Calendar inicio = Calendar.getInstance();
                    activity.runOnUiThread(() -> tvDataInicio.setText(dateFormat.format(inicio.getTime())));
                    // A minutos of 0 covers both an empty field and a typed 0, and shows the
                    // prompt text instead of an end time.
                    if (minutos != 0) {
                        final Calendar fim = Calendar.getInstance();
                        // Example: at 20:00:00 with minutos 90, the end shows 21:30:00. The end is
                        // recomputed on every tick, so it moves forward with the clock.
                        fim.add(Calendar.MINUTE, minutos);//Adicionar o tempo do evento à data inicial
                        // getActivity() is checked again because it can become null after the first check
                        // while this runs off the UI thread.
                        if (getActivity() != null) {//Atualizar data/hora final
                            activity.runOnUiThread(() -> tvDataFim.setText(dateFormat.format(fim.getTime())));
                        }
                    } else {
                        activity.runOnUiThread(() -> tvDataFim.setText(activity.getString(R.string.indiqueTempoHappyHour)));
                    }
                }
            }
        },0,1000);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // The cropped image URI is kept first. On successful compression it is replaced by
                // the compressed file's URI and the photo counts as selected. If compression
                // fails, FotoSelecionou stays as it was and the preview is not updated.
                mImageUri = result.getUri();
                final Tiny.FileCompressOptions options_compress = new Tiny.FileCompressOptions();
                FileCompressEngine compressor = Tiny.getInstance().source(mImageUri).asFile();
                compressor.withOptions(options_compress);
                compressor.compress((isSuccess, compressedUrl, throwable) -> {//Comprimir a foto recortada antes de a mostrar
                    if(isSuccess){
                        mImageUri = Uri.fromFile(new File(compressedUrl));
                        foto.setImageURI(mImageUri);
                        FotoSelecionou = true;
                    }
                });
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // Crop errors are only logged; the selected photo state does not change.
                Log.e("Erro", result.getError().toString());
            }
        }
    }

    /**
     * Last step of the Confirm chain: dismisses the progress popup shown for the insert request
     * and leaves the screen.
     */
    private ResponseCallback InserirHappyHourCallback = (response, extras) -> {
        progressPopup.dismiss();
        Toast.makeText(getActivity(),R.string.happyHourInseridaComSucesso,Toast.LENGTH_LONG).show();//Mensagem de feedback
        getActivity().onBackPressed();//Voltar atrás
    };
    //Depois do upload da foto, inserir a happy hour
    private ResponseCallback InserirFotoHappyHourCallback = (response, extras) -> {
        // Runs when the upload finishes. Id_Happy_Hour still holds the id from the previous step
        // and is sent with the same title and minutes used to request it.
        if(getActivity() != null){progressPopup.show(getActivity(), rootView,0,getString(R.string.carregandoDados));}//Progress popup a indicar que o evento está a ser criado
        RequestPackage EnviarInformacoesPedido = new RequestPackage();//Preparar o request para o WebService
        EnviarInformacoesPedido.setUri("https://funcionario.staffapp.example/WebServiceFuncionario.asmx/InserirHappyHour");
        EnviarInformacoesPedido.putParam("Id_Funcionario",String.valueOf(sharedPreferences.getInt("Id_Funcionario",0)));
        EnviarInformacoesPedido.putParam("Token",sharedPreferences.getString("Token",""));
        EnviarInformacoesPedido.putParam("Id_Cliente",String.valueOf(sharedPreferences.getInt("Id_Cliente",0)));
        EnviarInformacoesPedido.putParam("Titulo", tietTitulo.getText().toString());
        EnviarInformacoesPedido.putParam("minutos", String.valueOf(minutos));
        EnviarInformacoesPedido.putParam("Id_Happy_Hour", String.valueOf(Id_Happy_Hour));
        Bundle extrasInserir = new Bundle();
        extrasInserir.putBoolean("FotoSelecionada",FotoSelecionou);
        ConnectionTokenManager.getInstance().start(getActivity(),EnviarInformacoesPedido,InserirHappyHourCallback,extrasInserir,rootView,false);
    };
    private ResponseCallback ObterIdHappyHourCallback = (response, extras) -> {
        String namespace = "http://staffapp.example/";//Namespace da tag do XML de resposta que contém o id do evento
        int indiceInicio = response.indexOf(namespace) + namespace.length() + 2;//Saltar o namespace e os caracteres que fecham a tag
        String sufixo = "</int>";//Sufixo da tag do XML de resposta que contém o id do evento
        int indiceFim = response.lastIndexOf(sufixo);
        Id_Happy_Hour = Integer.parseInt(response.substring(indiceInicio, indiceFim));
        progressPopup.dismiss();
        // The server answers -1 instead of an id when another item is still active. The Confirm
        // button is re-enabled here so the user can try again after dismissing the warning.
        if(Id_Happy_Hour == -1){
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.aviso)
                    .setMessage("Já existe uma notificação ou notícia ativa, tem de aguardar que ela termine para poder enviar outra")
                    .setPositiveButton(R.string.ok, (arg0, arg1) -> arg0.dismiss()).create().show();
            btnConfirmar.setEnabled(true);
            btnConfirmar.setClickable(true);
        }
        else{
            // The flag comes from the Bundle built when Confirm was pressed, not from the current
            // field. With a photo, the chain is: id request, then an upload keyed by the id, then
            // the insert request. Without a photo the flow ends here and no insert request is
            // sent.
            if(extras.getBoolean("FotoSelecionada")){//Se o utilizador tiver selecionado a foto para o evento, começar o upload da foto em background
                new FileUploadTask(getActivity(), rootView, String.valueOf(Id_Happy_Hour),"https://staffapp.example/Imagens/HappyHour/uploadImagem.php",InserirFotoHappyHourCallback).execute(mImageUri);
            }else{
                Toast.makeText(getActivity(),R.string.happyHourInseridaComSucesso,Toast.LENGTH_LONG).show();//Mensagem de feedback
                getActivity().onBackPressed();//Voltar atrás
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Checks run in this order: photo, title, minutes. Only the first failure is reported.
            // The preview and the Confirm button appear only when all checks pass. The minutes
            // check is skipped when getActivity() returns null.
            case R.id.btnGuardarEvento:
                //Validar a informação do formulário
                if(!FotoSelecionou){
                    Toast.makeText(getActivity(),R.string.selecioneFoto,Toast.LENGTH_LONG).show();
                }
                else if(tietTitulo.getText() != null && tietTitulo.getText().toString().isEmpty()){
                    tilTitulo.setErrorEnabled(true);
                    tilTitulo.setError(getString(R.string.preenchaTitulo));
                    tietTitulo.setError(getString(R.string.preenchaTitulo));
                }
                else if(getActivity() != null && tietMinutos.getText() != null && tietMinutos.getText().toString().isEmpty()){
                    tilMinutos.setErrorEnabled(true);
                    tilMinutos.setError(getActivity().getString(R.string.insiraTempoHappyHour));
                    tietMinutos.setError(getActivity().getString(R.string.insiraTempoHappyHour));
                }
                else{
                    //Definir a foto na pré visualização
                    ivHappyHourEvento.setImageURI(mImageUri);
                    //Definir as informações na pré visualização
                    tvTituloCard.setText(sharedPreferences.getString("NomeParceiro","").toUpperCase());
                    // The preview card's title is the stored partner name in upper case, and its
                    // message is the typed title.
                    tvMensagem.setText(tietTitulo.getText().toString());
                    //Mostrar a pré visualização
                    cardVerificacao.setVisibility(View.VISIBLE);
                    btnConfirmar.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.ivFotoEvento:
                //Abrir o ecrã para escolher e recortar a foto do evento
                CropImage.ActivityBuilder builder = CropImage.activity();
                builder.setFixAspectRatio(true);
                builder.start(getContext(), this);
                break;
            case R.id.btnConfirmar:
                //Desactivar este botão para impedir que o utilizador inicie dois processos ao mesmo tempo
                btnConfirmar.setEnabled(false);
                btnConfirmar.setClickable(false);
                if(getActivity() != null){progressPopup.show(getActivity(), rootView,0,getString(R.string.carregandoDados));}//Progress popup a indicar que o evento está a ser criado
                //Pedir ao WebService o id da happy hour
                RequestPackage ObterId_Happy_Hour = new RequestPackage();//Preparar o request para o WebService
                ObterId_Happy_Hour.setUri("https://funcionario.staffapp.example/WebServiceFuncionario.asmx/ObterIdHappyHour");
                ObterId_Happy_Hour.putParam("Id_Funcionario",String.valueOf(sharedPreferences.getInt("Id_Funcionario",0)));
                ObterId_Happy_Hour.putParam("Token",sharedPreferences.getString("Token",""));
                ObterId_Happy_Hour.putParam("Id_Cliente",String.valueOf(sharedPreferences.getInt("Id_Cliente",0)));
                ObterId_Happy_Hour.putParam("Titulo", tietTitulo.getText().toString());
                ObterId_Happy_Hour.putParam("minutos", String.valueOf(minutos));
                // The photo flag travels in extras so the response callback acts on the value
                // captured when the request was sent.
                Bundle extras = new Bundle();
                extras.putBoolean("FotoSelecionada",FotoSelecionou);
                ConnectionTokenManager.getInstance().start(getActivity(),ObterId_Happy_Hour,ObterIdHappyHourCallback,extras,rootView,false);
        }
    }
}
