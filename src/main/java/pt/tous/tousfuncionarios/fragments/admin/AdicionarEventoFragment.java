/*
 * Form for creating or editing an event with a title, message, dress code, start and end
 * date-times, a guest-list flag and a photo. When the arguments carry an Evento, its fields
 * prefill the form and its id turns the save into an update; otherwise eventoId stays 0. Clicks
 * drive the flow: each date picker chains into a time picker that fills dataInicio or dataFim, and
 * the image opens a crop screen whose result is compressed in onActivityResult. The save button
 * validates the form and posts it to the web service. onSaveCallback then reads the event id back
 * and, only if a photo was picked, uploads it before onPhotoUploadedCallback returns to the
 * previous screen.
 */
package pt.tous.tousfuncionarios.fragments.admin;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.zxy.tiny.Tiny;
import com.zxy.tiny.core.FileCompressEngine;

import app.listeners.ResponseCallback;
import app.models.Evento;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;
import pt.tous.tousfuncionarios.classes.utils.FileUploadTask;

/**
 * Classe que implementa a funcionalidade de adicionar um evento
 */
public class AdicionarEventoFragment extends Fragment implements View.OnClickListener {
    private View rootView;
    private TextInputEditText tituloInput;
    private TextInputEditText mensagemInput;
    private TextInputEditText dressCodeInput;
    private TextInputLayout tituloLayout;
    private TextInputLayout mensagemLayout;
    private TextInputLayout dressCodeLayout;
    private TextView tituloDataFimView;
    private TextView dataInicioView;
    private TextView dataFimView;
    private CheckBox guestListCheckBox;
    private ImageView fotoImageView;
    private Button guardarButton;

    /**
     * Holds the cropped image first, then is replaced by the compressed file once compression
     * succeeds; the upload in onSaveCallback sends whatever it holds.
     */
    private Uri fotoUri;
    /**
     * Starts at the current moment and gives the initial values and the lower date bound for both
     * pickers; it moves to each start the user picks.
     */
    private Calendar calendarInicio = Calendar.getInstance();
    /**
     * Reset to the chosen start whenever a new start is picked, then overwritten by the end
     * picker.
     */
    private Calendar calendarFim = Calendar.getInstance();
    /**
     * Set to true only in the compression callback; it decides whether onSaveCallback uploads a
     * photo and whether a new event may be saved at all.
     */
    private boolean fotoSelecionada = false;
    /**
     * An empty string means no start was chosen, and the save check relies on that; the picker
     * writes yyyy-MM-dd HH:mm:ss, while a prefilled event writes the shorter yyyy-MM-dd HH:mm.
     */
    private String dataInicio = "";
    /**
     * Same empty-means-unset rule as dataInicio; it is cleared again every time a new start is
     * picked.
     */
    private String dataFim = "";
    /**
     * 0 means a new event; it is sent as Id_Evento and overwritten by the id parsed from the save
     * reply.
     */
    private int eventoId = 0;
    // Formato no qual vamos guardar as datas
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_eventos, container, false);

        tituloInput = rootView.findViewById(R.id.tietTitulo);
        mensagemInput = rootView.findViewById(R.id.tietMensagem);
        dressCodeInput = rootView.findViewById(R.id.tietDressCode);
        tituloLayout = rootView.findViewById(R.id.tilTitulo);
        mensagemLayout = rootView.findViewById(R.id.tilMensagem);
        dressCodeLayout = rootView.findViewById(R.id.tilDressCode);
        guestListCheckBox = rootView.findViewById(R.id.cbGuestList);
        fotoImageView = rootView.findViewById(R.id.ivFotoEvento);
        tituloDataFimView = rootView.findViewById(R.id.tvTituloDataFim);
        dataInicioView = rootView.findViewById(R.id.tvDataInicio);
        dataFimView = rootView.findViewById(R.id.tvDataFim);
        guardarButton = rootView.findViewById(R.id.btnGuardarEvento);

        dataInicioView.setOnClickListener(this);
        dataFimView.setOnClickListener(this);
        guardarButton.setOnClickListener(this);
        fotoImageView.setOnClickListener(this);

        // With no arguments or no Evento, the form stays blank and eventoId stays 0.
        Bundle args = getArguments();
        if (args != null) {
            Evento evento = args.getParcelable("Evento");
            if (evento != null) {
                tituloInput.setText(evento.getTitulo());
                mensagemInput.setText(evento.getMensagem());
                dressCodeInput.setText(evento.getDressCode());

                // Glide failures are only logged, so a bad image reference leaves the image view
                // as it was and the rest of the form still fills in.
                try {
                    Glide.with(getActivity()).load(evento.getImagem()).into(fotoImageView);
                }catch (Exception error) {
                    Log.e("GlideError", AppHelper.getInstance().getStackTraceString(error));
                }

                // Replacing T and keeping 16 characters turns a value shaped yyyy-MM-ddTHH:mm:ss
                // into yyyy-MM-dd HH:mm; a value shorter than 16 characters makes substring throw.
                dataInicioView.setText(evento.getDataEvento().replace("T", " ").substring(0, 16));
                dataFimView.setText(evento.getDataFim().replace("T", " ").substring(0, 16));
                // The end-date title is shown because an end date is already present, just as
                // after picking a start.
                tituloDataFimView.setVisibility(View.VISIBLE);

                // A nonzero id lets the save proceed without picking a new photo and is sent so
                // the existing event is targeted.
                eventoId = evento.getIdEvento();
                // Filling dataInicio and dataFim here means the save check treats the prefilled
                // dates as already chosen.
                dataInicio = evento.getDataEvento().replace("T", " ").substring(0, 16);
                dataFim = evento.getDataFim().replace("T", " ").substring(0, 16);
            }
        }

        // Each of the three watchers clears its layout's error as soon as the user types, undoing
        // the marks the save validation sets.
        tituloInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                tituloLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        mensagemInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                mensagemLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        dressCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                dressCodeLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 203: pedido de recorte de imagem; 204: erro no recorte
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                fotoUri = result.getUri();

                // Tiny receives a target size of 612 by 344 for the compressed copy.
                Tiny.FileCompressOptions options = new Tiny.FileCompressOptions();
                options.width =  612;
                options.height = 344;

                FileCompressEngine tinyTask = Tiny.getInstance().source(fotoUri).asFile();
                tinyTask.withOptions(options);
                // The callback may run after this method returns; on failure nothing changes, so
                // fotoSelecionada keeps its previous value and fotoUri still holds the
                // uncompressed crop.
                tinyTask.compress((isSuccess, outfile, t) -> {
                    if (isSuccess) {
                        fotoUri = Uri.fromFile(new File(outfile));
                        fotoImageView.setImageURI(fotoUri);
                        fotoSelecionada = true;
                    }
                });

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
            }
        }
    }

    /**
     * Callback para quando a foto do evento termina o upload. Indica ao utilizador que os dados
     * foram atualizados e faz onBackPressed().
     */
    private ResponseCallback onPhotoUploadedCallback = (result, bundle) -> {
        // Last step after a photo upload: confirm to the user and leave the form.
        Toast.makeText(getActivity(), R.string.dadosAtualizadosComSucesso, Toast.LENGTH_LONG).show();
        getActivity().onBackPressed();
    };

    /**
     * Callback para a resposta da inserção/atualização do evento.
     * Lê o id do evento da resposta e, se foi selecionada uma foto, faz o upload da mesma.
     * Caso contrário, indica ao utilizador que os dados foram atualizados e faz onBackPressed().
     */
    private ResponseCallback onSaveCallback = (result, bundle) -> {
        // O id do evento vem na resposta XML entre o namespace e "</int>"
        eventoId = Integer.parseInt(result.substring(result.indexOf("http://ws.example/") + 20, result.lastIndexOf("</int>")));

        // At this point eventoId holds the id parsed from the reply, read from 20 characters past
        // where the namespace text starts up to the last closing int tag; for a new event this is
        // the id the photo is uploaded under.
        if (fotoSelecionada) {
            // The upload sends the compressed file with the event id as text, and its completion
            // goes to onPhotoUploadedCallback.
            FileUploadTask uploadTask = new FileUploadTask(getActivity(), rootView, String.valueOf(eventoId), "https://ws.example/Imagens/Eventos/uploadImagem.php", onPhotoUploadedCallback);
            uploadTask.execute(fotoUri);
        } else {
            // Without a photo, the save finishes here with the same confirmation and back
            // navigation.
            Toast.makeText(getActivity(), R.string.dadosAtualizadosComSucesso, Toast.LENGTH_LONG).show();
            getActivity().onBackPressed();
        }
    };

    @Override
    public void onClick(View view) {
        DatePickerDialog datePicker;

        switch (view.getId()) {
            case R.id.tvDataInicio:
                // The date dialog's callback opens a time dialog, so a start is only stored once
                // both a date and a time are chosen; both dialogs open on calendarInicio's values.
                datePicker = new DatePickerDialog(
                        getActivity(),
                        (datePicker1, year, month, dayOfMonth) -> new TimePickerDialog(getActivity(), (timePicker, hourOfDay, minute) -> {
                            calendarInicio.set(year, month, dayOfMonth, hourOfDay, minute);
                            dataInicio = dateFormat.format(calendarInicio.getTime());
                            // Copying the start into calendarFim and clearing dataFim discards any
                            // end chosen for an earlier start, so the user must choose the end
                            // again.
                            calendarFim.setTime(calendarInicio.getTime());

                            dataInicioView.setText(dataInicio);
                            dataFimView.setText(R.string.selecioneData);
                            dataFim = "";
                            tituloDataFimView.setVisibility(View.VISIBLE);
                        }, calendarInicio.get(Calendar.HOUR_OF_DAY), calendarInicio.get(Calendar.MINUTE), true).show(),
                        calendarInicio.get(Calendar.YEAR),
                        calendarInicio.get(Calendar.MONTH),
                        calendarInicio.get(Calendar.DATE)
                );

                // The bound is calendarInicio minus one second, and calendarInicio moves to each
                // picked start, so a later start pick cannot go to a day before the last chosen
                // start (or today before any pick).
                datePicker.getDatePicker().setMinDate(calendarInicio.getTimeInMillis() - 1000);
                datePicker.show();
                break;
            case R.id.tvDataFim:
                // The end dialogs open on the start's date and time, not on calendarFim.
                datePicker = new DatePickerDialog(
                        getActivity(),
                        (datePicker1, year, month, dayOfMonth) -> new TimePickerDialog(getActivity(), (timePicker, hourOfDay, minute) -> {
                            // Only the date dialog is bounded, so the end day cannot fall before
                            // the start day, but the end time is not checked against the start
                            // time.
                            calendarFim.set(year, month, dayOfMonth, hourOfDay, minute);
                            dataFim = dateFormat.format(calendarFim.getTime());

                            dataFimView.setText(dataFim);
                        }, calendarInicio.get(Calendar.HOUR_OF_DAY), calendarInicio.get(Calendar.MINUTE), true).show(),
                        calendarInicio.get(Calendar.YEAR),
                        calendarInicio.get(Calendar.MONTH),
                        calendarInicio.get(Calendar.DATE)
                );

                // Uses the same bound as the start picker: no day earlier than the chosen start's
                // day.
                datePicker.getDatePicker().setMinDate(calendarInicio.getTimeInMillis() - 1000);
                datePicker.show();
                break;
            case R.id.btnGuardarEvento:
                // A new event (eventoId 0) cannot be saved without a compressed photo, while an
                // existing event can be saved without a new one.
                if (fotoSelecionada || eventoId != 0){
                    // The checks run in order and stop at the first failure, so only one missing
                    // field is reported per tap.
                    if (tituloInput.getText().toString().isEmpty()) {
                        tituloLayout.setErrorEnabled(true);
                        tituloLayout.setError(getString(R.string.preenchaTitulo));
                        tituloInput.setError(getString(R.string.preenchaTitulo));
                    } else if (mensagemInput.getText().toString().isEmpty()) {
                        mensagemLayout.setErrorEnabled(true);
                        mensagemLayout.setError(getString(R.string.preenchaMensagem));
                        mensagemInput.setError(getString(R.string.preenchaMensagem));
                    } else if (dressCodeInput.getText().toString().isEmpty()) {
                        dressCodeLayout.setErrorEnabled(true);
                        dressCodeLayout.setError(getString(R.string.preenchaDressCode));
                        dressCodeInput.setError(getString(R.string.preenchaDressCode));
                    } else if (dataInicio.equals(""))
                        Toast.makeText(getActivity(), getString(R.string.selecioneDataInicio), Toast.LENGTH_LONG).show();
                    else if (dataFim.equals(""))
                        Toast.makeText(getActivity(), getString(R.string.selecioneDataFim), Toast.LENGTH_LONG).show();
                    else {
                        // The button is disabled before the request is sent, so further taps
                        // cannot send it again while it is in flight.
                        guardarButton.setEnabled(false);
                        guardarButton.setClickable(false);

                        // Chamada ao WebService para inserir/atualizar os dados do evento
                        SharedPreferences preferences = getActivity().getSharedPreferences("Dados", Context.MODE_PRIVATE);
                        RequestPackage requestPackage = new RequestPackage();
                        requestPackage.setUrl("https://funcionario.ws.example/WebServiceFuncionario.asmx/InserirAtualizarEvento");
                        // The credentials come from the Dados preferences; a missing key is sent
                        // as 0 or as an empty token.
                        requestPackage.setParam("Id_Funcionario", String.valueOf(preferences.getInt("Id_Funcionario", 0)));
                        requestPackage.setParam("Token", preferences.getString("Token", ""));
                        requestPackage.setParam("Id_Cliente", String.valueOf(preferences.getInt("Id_Cliente", 0)));
                        requestPackage.setParam("Titulo", tituloInput.getText().toString());
                        requestPackage.setParam("DataEvento", dataInicio);
                        requestPackage.setParam("Mensagem", mensagemInput.getText().toString());
                        requestPackage.setParam("DressCode", dressCodeInput.getText().toString());
                        requestPackage.setParam("DataFim", dataFim);
                        // 0 for a new event, or the id of the prefilled event.
                        requestPackage.setParam("Id_Evento", String.valueOf(eventoId));
                        // The checkbox is sent as the text 1 or 0.
                        requestPackage.setParam("GuestList", guestListCheckBox.isChecked() ? "1" : "0");

                        // The reply goes to onSaveCallback, which parses the id and decides
                        // whether to upload the photo.
                        ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, onSaveCallback, null, rootView, false);
                    }

                } else Toast.makeText(getActivity(), R.string.selecioneFoto, Toast.LENGTH_LONG).show();
                break;
            case R.id.ivFotoEvento:
                // Passing this fragment as the target sends the crop result to this fragment's
                // onActivityResult.
                CropImage.activity()
                        .start(getContext(), this);
                break;
        }
    }
}
