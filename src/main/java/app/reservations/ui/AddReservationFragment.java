/*
 * Runs a form for adding a reservation at one table: staff enter party size, contact, name, notes,
 * dietary ideology, intolerance, origin, day and time, and then post them to a web service. Each
 * edit is written at once to the "Dados" shared preferences with "InicioReserva" set to true, so
 * onCreateView can restore a half-filled draft when the screen is opened again. A successful post
 * or the cancel button clears those keys. Typing a contact longer than five characters starts a
 * user search through ConnectionTokenManager. Its results fill a RecyclerView, and picking a row
 * copies that contact into the form, with suppressSearch skipping the search that the resulting
 * text change would start. Ideology, intolerance and origin are integer codes held both in fields
 * and in preferences, and submitReservation checks the form before it sends them with the combined
 * date and time.
 */
package app.reservations.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.google.android.material.snackbar.Snackbar;

import app.adapters.UserAdapter;
import app.listeners.ItemClickListener;
import app.listeners.ResponseCallback;
import app.models.Bar;
import app.models.Contact;
import app.xml.parser.UtilizadorParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

/**
 * Form state lives in fields that mirror the preference keys. bar comes from the "Bar" fragment
 * argument, and onCreateView reads its number and submitReservation its id, so the argument is
 * expected to be supplied.
 */
public class AddReservationFragment extends Fragment {
    private View rootView;
    private TextView ideologyText, intoleranceText;
    private EditText contactInput, nameInput, notesInput, paxInput;
    private ImageView intoleranceImage, phoneImage, emailImage, internetImage, profileImage;
    private Button otherButton, addButton;
    /**
     * submitReservation merges these two Calendars: year, month and day come from date, and hour
     * and minute come from time.
     */
    private Calendar date, time;
    private RecyclerView contactsList;
    private ProgressBar contactsProgress, reservationProgress;
    private AppCompatCheckBox noContactCheckBox;
    private SharedPreferences prefs;
    private Bar bar;
    /**
     * Starts empty, is replaced by each search response in contactsListener, and is emptied after
     * a pick; row positions from the click listener index into this list.
     */
    private ArrayList<Contact> contacts = new ArrayList<>();
    private UserAdapter contactAdapter;
    /**
     * A value of 0 means nothing chosen for ideology, intolerance and origin, and no matched user
     * for userId. submitReservation rejects only origin 0; ideology and intolerance 0 are sent as
     * they are.
     */
    private int ideology = 0, intolerance = 0, origin = 0, userId = 0;
    /**
     * suppressSearch is set by the contact click listener and cleared by the contact watcher;
     * firstTimeSelection lets the spinner's first selection callback pass without a snackbar.
     */
    private boolean suppressSearch = false, firstTimeSelection = true;

    // Fills the form with the chosen contact; the next contact text change must not trigger a new search
    private ItemClickListener contactClickListener = (v, position) -> {
        // Must be set before the setText on the contact input below, because setText calls the
        // contact watcher at once; with the flag set, the watcher clears it instead of searching.
        // For example, a picked nine-character contact would otherwise pass the length check and
        // start a new search.
        suppressSearch = true;
        Contact contact = contacts.get(position);
        // The Glide signature is built from the photo's update timestamp, so a changed update date
        // gives a new cache key and the picture is fetched again instead of being served from the
        // cache.
        if (contact.getProfilePhoto() != null) {
            try {
                Glide.with(getActivity()).load(contact.getProfilePhoto()).apply(new RequestOptions().signature(new MediaStoreSignature("image/png", AppHelper.getInstance().parseTimestamp(contact.getPhotoUpdateDate()), 0))).into(profileImage);
            } catch (Exception e) {
                // A failed load is only logged, so the rest of the form is still filled.
                Log.e("GlideError", AppHelper.getInstance().getStackTraceString(e));
            }
        }
        // Set before the contact text changes; because the search is suppressed, the watcher does
        // not reset it back to 0.
        userId = contact.getUserId();
        contactInput.setText(String.valueOf(contact.getContact()));
        nameInput.setText(contact.getName());
        // Both setters also write their own preference keys and update the labels and icon.
        setIntolerance(contact.getIntolerance());
        setIdeology(contact.getIdeology());
        // Saves the whole pick, including the photo and its update date, so that a draft restored
        // in onCreateView shows the same user, photo and linked user id.
        prefs.edit().putInt("Ideologia", contact.getIdeology()).putInt("Intolerancia", contact.getIntolerance()).putString("ContatoReserva", contact.getContact()).putBoolean("InicioReserva", true).putString("NomeReserva", contact.getName()).putInt("Id_UtilizadorReserva", userId).putString("FotoPerfilReserva", contact.getProfilePhoto()).putString("DataAtualizacaoFotoPerfil", contact.getPhotoUpdateDate()).apply();
        // Emptying the list and notifying the adapter removes the suggestions once a contact has
        // been chosen.
        contacts.clear();
        contactAdapter.notifyDataSetChanged();
    };

    /**
     * Runs when the reservation post returns. It shows a success message, clears the draft keys
     * and leaves the screen.
     */
    private ResponseCallback reservationListener = (response, bundle) -> {
        Toast.makeText(getActivity(), getString(R.string.reservaAdicionadaSucesso), Toast.LENGTH_LONG).show();
        // Writes the same empty values that the restore code treats as blank (Pax 0, contact "0").
        // It also clears the two photo keys, which the cancel button leaves as they are. With
        // "InicioReserva" false, the next opening skips the restore.
        prefs.edit().putInt("Pax", 0).putInt("Ideologia", 0).putInt("Intolerancia", 0).putString("ContatoReserva", "0").putBoolean("InicioReserva", false).putString("NomeReserva", "").putString("Observacoes", "").putInt("Id_UtilizadorReserva", 0).putInt("Origem", 0).putString("FotoPerfilReserva", "").putString("DataAtualizacaoFotoPerfil", "").apply();
        getActivity().onBackPressed();
        // Reverses the progress and disabled state set in submitReservation before the request.
        reservationProgress.setVisibility(View.GONE);
        addButton.setClickable(true);
        addButton.setEnabled(true);
    };

    /**
     * Parses the search response into a new list and builds a new adapter on it each time. Later
     * responses replace earlier ones in the order they arrive.
     */
    private ResponseCallback contactsListener = (response, bundle) -> {
        contacts = new UtilizadorParser().parseUsers(response);
        contactAdapter = new UserAdapter(getActivity(), contacts, contactClickListener);
        contactsList.setAdapter(contactAdapter);
        contactsProgress.setVisibility(View.GONE);
    };

    /**
     * Stores the ideology code in the field and in preferences and shows its label. Codes 1 to 10
     * match the ones wired in the ideology dialog in onCreateView; for example, 9 shows the vegan
     * label.
     */
    private void setIdeology(int value) {
        ideology = value;
        prefs.edit().putInt("Ideologia", value).putBoolean("InicioReserva", true).apply();
        // The default covers 0, sent by the no-ideology option, and any other stored value, and it
        // clears the label.
        switch (value) {
            case 1:
                ideologyText.setText(R.string.fitness);
                break;
            case 2:
                ideologyText.setText(R.string.kosher);
                break;
            case 3:
                ideologyText.setText(R.string.lowCarb);
                break;
            case 4:
                ideologyText.setText(R.string.macrobiotica);
                break;
            case 5:
                ideologyText.setText(R.string.natural);
                break;
            case 6:
                ideologyText.setText(R.string.paleo);
                break;
            case 7:
                ideologyText.setText(R.string.pescetariana);
                break;
            case 8:
                ideologyText.setText(R.string.semi_vegetariana);
                break;
            case 9:
                ideologyText.setText(R.string.vegan);
                break;
            case 10:
                ideologyText.setText(R.string.vegetariana);
                break;
            default:
                ideologyText.setText("");
        }
    }

    /**
     * Stores the intolerance code and shows its icon and label. Codes 1 to 17 match the grid
     * buttons in showIntoleranceDialog.
     */
    private void setIntolerance(int value) {
        // Padding is reset first so that only code 17 keeps its 10-pixel inset; otherwise,
        // switching from 17 to another code would keep the smaller icon.
        intoleranceImage.setPadding(0, 0, 0, 0);
        intolerance = value;
        prefs.edit().putInt("Intolerancia", value).putBoolean("InicioReserva", true).apply();
        switch (value) {
            case 1:
                intoleranceImage.setImageResource(R.drawable.ic_intolerancia_aipo);
                intoleranceText.setText(R.string.aipo);
                break;
            case 2:
                intoleranceImage.setImageResource(R.drawable.ic_intolerancia_amendoins_preto);
                intoleranceText.setText(R.string.amendoins);
                break;
            case 3:
                intoleranceImage.setImageResource(R.drawable.ic_intolerancia_cogumelos_preto);
                intoleranceText.setText(R.string.cogumelos);
                break;
            case 4:
                intoleranceImage.setImageResource(R.drawable.ic_intolerancia_crustaceo_preto);
                intoleranceText.setText(R.string.crustaceo);
                break;
            case 5:
                intoleranceImage.setImageResource(R.drawable.ic_intolerancia_gluten_preto);
                intoleranceText.setText(R.string.gluten);
                break;
            case 6:
                intoleranceImage.setImageResource(R.drawable.ic_intolerancia_leite_preto);
                intoleranceText.setText(R.string.leite);
                break;
            case 7:
                intoleranceImage.setImageResource(R.drawable.ic_intolerancia_milho_preto);
                intoleranceText.setText(R.string.milho);
                break;
            case 8:
                intoleranceImage.setImageResource(R.drawable.ic_intolerancia_moluscos_preto);
                intoleranceText.setText(R.string.moluscos);
                break;
            case 9:
                intoleranceImage.setImageResource(R.drawable.ic_intolerancia_mostarda_preto);
                intoleranceText.setText(R.string.mostarda);
                break;
            case 10:
                intoleranceImage.setImageResource(R.drawable.ic_intolerancia_nozes_preto);
                intoleranceText.setText(R.string.nozes);
                break;
            case 11:
                intoleranceImage.setImageResource(R.drawable.ic_intolerancia_ovo_preto);
                intoleranceText.setText(R.string.ovo);
                break;
            case 12:
                intoleranceImage.setImageResource(R.drawable.ic_intolerancia_peixe);
                intoleranceText.setText(R.string.peixe);
                break;
            case 13:
                intoleranceImage.setImageResource(R.drawable.ic_intolerancia_soja_preto);
                intoleranceText.setText(R.string.soja);
                break;
            case 14:
                intoleranceImage.setImageResource(R.drawable.ic_intolerancia_sulfito_preto);
                intoleranceText.setText(R.string.sulfito);
                break;
            case 15:
                intoleranceImage.setImageResource(R.drawable.ic_intolerancia_sesamo_preto);
                intoleranceText.setText(R.string.sesamo);
                break;
            case 16:
                intoleranceImage.setImageResource(R.drawable.ic_intolerancia_tremocos_preto);
                intoleranceText.setText(R.string.tremocos);
                break;
            case 17:
                intoleranceImage.setImageResource(R.drawable.ic_ponto_exclamacao_preto);
                intoleranceText.setText(R.string.outro);
                // The exclamation icon alone gets a 10-pixel inset on each side.
                intoleranceImage.setPadding(10, 10, 10, 10);
                break;
            default:
                // Code 0, set by the no-intolerance button, and unknown codes show the plus icon
                // with no text.
                intoleranceImage.setImageResource(R.drawable.ic_mais_branco);
                intoleranceText.setText("");
        }
    }

    // Highlights the selected origin (2 phone, 3 e-mail, 4 website, 5 other)
    private void setOrigin(int value) {
        // Codes outside 2 to 5, such as the 0 restored from an empty draft, update only the field
        // and the preference; the icons and button keep their current look.
        origin = value;
        prefs.edit().putInt("Origem", value).putBoolean("InicioReserva", true).apply();
        switch (value) {
            case 2:
                phoneImage.setImageResource(R.drawable.ic_telefone_dourado);
                emailImage.setImageResource(R.drawable.ic_email_branco);
                internetImage.setImageResource(R.drawable.ic_site_preto);
                // In cases 2 to 4 the other button is drawn in the inactive color; only case 5
                // paints it gold.
                otherButton.setBackgroundColor(getResources().getColor(R.color.inativo));
                otherButton.setTextColor(getResources().getColor(R.color.black2us));
                break;
            case 3:
                phoneImage.setImageResource(R.drawable.ic_telefone_branco);
                emailImage.setImageResource(R.drawable.ic_email_dourado);
                internetImage.setImageResource(R.drawable.ic_site_preto);
                otherButton.setBackgroundColor(getResources().getColor(R.color.inativo));
                otherButton.setTextColor(getResources().getColor(R.color.black2us));
                break;
            case 4:
                phoneImage.setImageResource(R.drawable.ic_telefone_branco);
                emailImage.setImageResource(R.drawable.ic_email_branco);
                internetImage.setImageResource(R.drawable.ic_site_dourado);
                otherButton.setBackgroundColor(getResources().getColor(R.color.inativo));
                otherButton.setTextColor(getResources().getColor(R.color.black2us));
                break;
            case 5:
                phoneImage.setImageResource(R.drawable.ic_telefone_branco);
                emailImage.setImageResource(R.drawable.ic_email_branco);
                internetImage.setImageResource(R.drawable.ic_site_preto);
                otherButton.setBackgroundColor(getResources().getColor(R.color.gold2us));
                otherButton.setTextColor(getResources().getColor(R.color.black2us));
                break;
        }
    }

    /**
     * Opens a grid dialog where each icon sets one intolerance code and closes the dialog. Adding
     * an intolerance means adding a button here and a matching case in setIntolerance.
     */
    private void showIntoleranceDialog(View view) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        // Passing the root view with attachToRoot false lets the inflater resolve layout
        // parameters without adding the grid to the fragment's hierarchy; the dialog becomes its
        // parent.
        View intoleranceView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_grelha_intolerancias, (ViewGroup) view, false);
        dialogBuilder.setView(intoleranceView);
        // The dialog is created before the listeners are set so that each lambda can capture it
        // and dismiss it.
        AlertDialog alertDialog = dialogBuilder.create();
        intoleranceView.findViewById(R.id.ivAipo).setOnClickListener(v -> {
            setIntolerance(1);
            alertDialog.dismiss();
        });
        intoleranceView.findViewById(R.id.ivAmendoin).setOnClickListener(v -> {
            setIntolerance(2);
            alertDialog.dismiss();
        });
        intoleranceView.findViewById(R.id.ivCogumelos).setOnClickListener(v -> {
            setIntolerance(3);
            alertDialog.dismiss();
        });
        intoleranceView.findViewById(R.id.ivCrustacio).setOnClickListener(v -> {
            setIntolerance(4);
            alertDialog.dismiss();
        });
        intoleranceView.findViewById(R.id.ivGluten).setOnClickListener(v -> {
            setIntolerance(5);
            alertDialog.dismiss();
        });
        intoleranceView.findViewById(R.id.ivLeite).setOnClickListener(v -> {
            setIntolerance(6);
            alertDialog.dismiss();
        });
        intoleranceView.findViewById(R.id.ivMilho).setOnClickListener(v -> {
            setIntolerance(7);
            alertDialog.dismiss();
        });
        intoleranceView.findViewById(R.id.ivMolusco).setOnClickListener(v -> {
            setIntolerance(8);
            alertDialog.dismiss();
        });
        intoleranceView.findViewById(R.id.ivMostarda).setOnClickListener(v -> {
            setIntolerance(9);
            alertDialog.dismiss();
        });
        intoleranceView.findViewById(R.id.ivNozes).setOnClickListener(v -> {
            setIntolerance(10);
            alertDialog.dismiss();
        });
        intoleranceView.findViewById(R.id.ivOvo).setOnClickListener(v -> {
            setIntolerance(11);
            alertDialog.dismiss();
        });
        intoleranceView.findViewById(R.id.ivPeixe).setOnClickListener(v -> {
            setIntolerance(12);
            alertDialog.dismiss();
        });
        intoleranceView.findViewById(R.id.ivSoja).setOnClickListener(v -> {
            setIntolerance(13);
            alertDialog.dismiss();
        });
        intoleranceView.findViewById(R.id.ivSulfito).setOnClickListener(v -> {
            setIntolerance(14);
            alertDialog.dismiss();
        });
        intoleranceView.findViewById(R.id.ivSesamo).setOnClickListener(v -> {
            setIntolerance(15);
            alertDialog.dismiss();
        });
        intoleranceView.findViewById(R.id.ivTremocos).setOnClickListener(v -> {
            setIntolerance(16);
            alertDialog.dismiss();
        });
        intoleranceView.findViewById(R.id.ivOutro).setOnClickListener(v -> {
            setIntolerance(17);
            alertDialog.dismiss();
        });
        // Clears the intolerance back to code 0.
        intoleranceView.findViewById(R.id.btnSemIntolerancia).setOnClickListener(v -> {
            setIntolerance(0);
            alertDialog.dismiss();
        });
        alertDialog.show();
    }

    /**
     * Checks the form in a fixed order (party size, contact, name, origin), shows a message for
     * the first failure and sends nothing. When every check passes, it posts the reservation. For
     * example, pax "4", an empty contact with the no-contact box ticked, a non-blank name and
     * origin 2 passes every check and is sent with contact "-1".
     */
    private void submitReservation() {
        // Only the contact is trimmed on reading; the party size, name and notes are sent exactly
        // as typed.
        String pax = paxInput.getText().toString(), contact = contactInput.getText().toString().trim(), name = nameInput.getText().toString(), notes = notesInput.getText().toString();
        if (pax.trim().isEmpty()) Toast.makeText(getActivity(), getString(R.string.paxMalPreenchido), Toast.LENGTH_LONG).show();
        else if (contact.trim().isEmpty() && !noContactCheckBox.isChecked())
            Toast.makeText(getActivity(), getString(R.string.contatoMalPreenchido), Toast.LENGTH_LONG).show();
        else if (name.trim().isEmpty())
            Toast.makeText(getActivity(), getString(R.string.nomeMalPreenchido), Toast.LENGTH_LONG).show();
        else if (origin == 0)
            Toast.makeText(getActivity(), getString(R.string.origemMalPreenchida), Toast.LENGTH_LONG).show();
        else {
            // The add button stays disabled while the request runs, which blocks a second submit;
            // reservationListener enables it again.
            reservationProgress.setVisibility(View.VISIBLE);
            addButton.setClickable(false);
            addButton.setEnabled(false);
            // A reservation without contact is sent as "-1"
            if (contact.trim().isEmpty()) contact = "-1";
            // Builds the reservation moment from the picked day and the spinner's hour and minute.
            // Seconds keep the current clock value, but the format below drops them; a 20:30 slot
            // gives a string ending in " 20:30".
            Calendar time_reservation = Calendar.getInstance();
            time_reservation.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            RequestPackage p = new RequestPackage();
            p.setUrl("https://funcionario.example/WebServiceFuncionario.asmx/InserirReservaFuncionario");
            // Employee id, token and client id are read from the same "Dados" file, which is
            // written elsewhere. The defaults 0 and "=" are sent if those keys are absent.
            p.setParam("Id_Funcionario", String.valueOf(prefs.getInt("Id_Funcionario", 0)));
            p.setParam("Token", prefs.getString("Token", "="));
            p.setParam("Id_Cliente", String.valueOf(prefs.getInt("Id_Cliente", 0)));
            p.setParam("DataReserva", simpleDateFormat.format(time_reservation.getTime()));
            p.setParam("Pax", pax);
            p.setParam("Id_Bar", String.valueOf(bar.getId()));
            // Stays 0 unless a contact was picked from the search or restored from a draft.
            p.setParam("Id_Utilizador", String.valueOf(userId));
            p.setParam("Contato", contact);
            p.setParam("Ideologia", String.valueOf(ideology));
            p.setParam("Intolerancia", String.valueOf(intolerance));
            p.setParam("Nome", name);
            p.setParam("Origem", String.valueOf(origin));
            p.setParam("Observacoes", notes);
            // Sends the request; reservationListener receives the response.
            ConnectionTokenManager.getInstance().start(getActivity(), p, reservationListener, null, rootView, false);
        }
    }

    /**
     * Finds the views, restores any draft and then attaches the listeners. Because the watchers
     * are added only after the restored text is set, restoring a long contact neither starts a
     * search nor resets userId.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_adicionar_reserva, container, false);
        // Sets the title on the activity's static toolbar.
        MainActivity.toolbar.setTitle(R.string.adicionar_reserva);
        TextView tableNumberText = rootView.findViewById(R.id.tvNumeroMesa), dateText = rootView.findViewById(R.id.tvDiaReserva), nameCounterText = rootView.findViewById(R.id.tvContadorNome), notesCounterText = rootView.findViewById(R.id.tvContadorObservacoes);
        ideologyText = rootView.findViewById(R.id.tvIdeologia);
        intoleranceText = rootView.findViewById(R.id.tvIntolerancia);
        contactInput = rootView.findViewById(R.id.etContato);
        nameInput = rootView.findViewById(R.id.etNomeFuncionario);
        notesInput = rootView.findViewById(R.id.etObs);
        paxInput = rootView.findViewById(R.id.etPax);
        intoleranceImage = rootView.findViewById(R.id.ivIntolerancia);
        phoneImage = rootView.findViewById(R.id.ivTelefone);
        emailImage = rootView.findViewById(R.id.ivEmail);
        internetImage = rootView.findViewById(R.id.ivInternet);
        otherButton = rootView.findViewById(R.id.btnOutro);
        contactsList = rootView.findViewById(R.id.rvListaContatos);
        contactsProgress = rootView.findViewById(R.id.pbContatos);
        reservationProgress = rootView.findViewById(R.id.pbReserva);
        profileImage = rootView.findViewById(R.id.civPerfilFuncionario);
        addButton = rootView.findViewById(R.id.btnAdicionarReserva);
        Button cancelButton = rootView.findViewById(R.id.btnCancelar);
        Spinner timeSpinner = rootView.findViewById(R.id.spnHoraReserva);
        noContactCheckBox = rootView.findViewById(R.id.cbSemContato);
        // This changes the soft-input mode of the whole activity window, so the window resizes
        // when the keyboard opens, and the mode stays in effect after this fragment is gone.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        contactsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Lets the RecyclerView skip re-measuring itself when the adapter's content changes.
        contactsList.setHasFixedSize(true);
        Bundle bundle = getArguments();
        if (bundle != null) bar = bundle.getParcelable("Bar");
        // Day label format, for example an abbreviated weekday followed by day-month-year; the
        // date picker callback reuses it.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("E, dd-MM-yyyy", Locale.getDefault());
        // Must be assigned before the restore block, because the setters called there write to it.
        prefs = getActivity().getSharedPreferences("Dados", Context.MODE_PRIVATE);
        // Restores a reservation that was being filled in before
        if (prefs.getBoolean("InicioReserva", false)) {
            // A Pax of 0 and a contact of "0" are the empty values written by the reset code, so
            // both are shown as blank fields.
            int tempPax = prefs.getInt("Pax", 0);
            String tempContact = prefs.getString("ContatoReserva", "0");
            paxInput.setText(tempPax == 0 ? "" : String.valueOf(tempPax));
            contactInput.setText(tempContact != null && tempContact.equals("0") ? "" : String.valueOf(tempContact));
            // The setters write the same values back and set "InicioReserva" again, which leaves
            // the stored draft unchanged.
            setIdeology(prefs.getInt("Ideologia", 0));
            setIntolerance(prefs.getInt("Intolerancia", 0));
            nameInput.setText(prefs.getString("NomeReserva", ""));
            notesInput.setText(prefs.getString("Observacoes", ""));
            setOrigin(prefs.getInt("Origem", 0));
            // Restoring the linked user keeps a resumed reservation tied to the contact picked
            // earlier.
            userId = prefs.getInt("Id_UtilizadorReserva", 0);
            String photoValue = prefs.getString("FotoPerfilReserva", "");
            String photoUpdateValue = prefs.getString("DataAtualizacaoFotoPerfil", "");
            try {
                // Uses the stored update date as the cache signature, as in the contact click
                // listener.
                Glide.with(getActivity()).load(photoValue).apply(new RequestOptions().signature(new MediaStoreSignature("image/png", AppHelper.getInstance().parseTimestamp(photoUpdateValue), 0))).into(profileImage);
            } catch (Exception e) {
                Log.e("GlideError", AppHelper.getInstance().getStackTraceString(e));
            }
        }
        // Both start at ReservationsFragment.calendar. date supplies the day, and time
        // supplies the hour and minute, which the spinner then overwrites.
        date = Calendar.getInstance();
        time = Calendar.getInstance();
        // Each Calendar copies the shared one's time through setTime, so later edits to date and
        // time here do not change ReservationsFragment.calendar.
        date.setTime(ReservationsFragment.calendar.getTime());
        time.setTime(ReservationsFragment.calendar.getTime());
        // Counters start from the restored text because the name and notes watchers are not
        // attached yet; 20 and 140 are the maxima shown.
        nameCounterText.setText(getString(R.string.contador, String.valueOf(nameInput.getText().toString().length()), "20"));
        notesCounterText.setText(getString(R.string.contador, String.valueOf(notesInput.getText().toString().length()), "140"));
        dateText.setText(simpleDateFormat.format(date.getTime()));
        // Shows the table number of the bar passed in the arguments.
        tableNumberText.setText(String.valueOf(bar.getNumber()));
        // The closed spinner shows the chosen slot in gold; the drop-down rows keep the default
        // look, since getDropDownView only delegates.
        timeSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, ReservationsFragment.timeSlots) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view).setTextColor(getResources().getColor(R.color.gold2us));
                return view;
            }
        });
        // Selects the slot chosen on the reservations screen. The spinner still reports this first
        // selection to the listener, which firstTimeSelection absorbs.
        timeSpinner.setSelection(ReservationsFragment.selectedTimeSlot);
        timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each slot must be written as a two-digit hour, one separator character and then
                // minutes: "20:30" gives hour 20 and minute 30.
                String value = timeSpinner.getSelectedItem().toString();
                time.set(Calendar.HOUR_OF_DAY, Integer.parseInt(value.substring(0, 2)));
                time.set(Calendar.MINUTE, Integer.parseInt(value.substring(3)));
                // The first call comes from the initial selection, only later changes are announced
                if (firstTimeSelection)
                    firstTimeSelection = false;
                else
                    Snackbar.make(view, R.string.mensagemAlterarHora, Snackbar.LENGTH_INDEFINITE).setDuration(7000).show();
            }

            @Override
            public void onNothingSelected(AdapterView<?> view) {
            }
        });
        // Saves the party size on each change. Emptying the field leaves the last stored number in
        // preferences.
        paxInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence seq, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence seq, int start, int before, int count) {
                if (!paxInput.getText().toString().trim().isEmpty())
                    prefs.edit().putInt("Pax", Integer.parseInt(paxInput.getText().toString())).putBoolean("InicioReserva", true).apply();
            }

            @Override
            public void afterTextChanged(Editable e) {
            }
        });
        contactInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence seq, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence seq, int start, int before, int count) {
                // As with the party size, clearing the field keeps the last stored contact.
                if (!contactInput.getText().toString().trim().isEmpty())
                    prefs.edit().putString("ContatoReserva", contactInput.getText().toString()).putBoolean("InicioReserva", true).apply();
                // Searches users by contact once it is longer than five characters, unless it was just filled from a picked contact
                if (contactInput.getText().toString().length() > 5 && !suppressSearch) {
                    // A newly typed contact no longer refers to the previously picked user, nor
                    // does the draft restored on the next visit.
                    userId = 0;
                    prefs.edit().putInt("Id_UtilizadorReserva", 0).apply();
                    // A request is sent for every change once the text is six or more characters
                    // long, so typing three more characters sends three searches, each replacing
                    // the list when it returns.
                    contactsProgress.setVisibility(View.VISIBLE);
                    RequestPackage p = new RequestPackage();
                    p.setUrl("https://funcionario.example/WebServiceFuncionario.asmx/PesquisarUtilizadoresContato");
                    p.setParam("Id_Funcionario", String.valueOf(prefs.getInt("Id_Funcionario", 0)));
                    p.setParam("Token", prefs.getString("Token", "="));
                    p.setParam("Contato", contactInput.getText().toString());
                    ConnectionTokenManager.getInstance().start(getActivity(), p, contactsListener, null, rootView, false);
                } else if (suppressSearch)
                    suppressSearch = false;
            }

            @Override
            public void afterTextChanged(Editable e) {
            }
        });
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a non-blank name is stored; the counter updates on every change.
                if (!nameInput.getText().toString().trim().isEmpty())
                    prefs.edit().putString("NomeReserva", nameInput.getText().toString()).putBoolean("InicioReserva", true).apply();
                int length = nameInput.getText().toString().length();
                // The counter turns red above 14 characters; for example, 15 characters shows red
                // text with a 20-character maximum.
                nameCounterText.setTextColor(length > 14 ? getResources().getColor(R.color.vermelho) : getResources().getColor(R.color.branco));
                nameCounterText.setText(getString(R.string.contador, String.valueOf(length), "20"));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        notesInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!notesInput.getText().toString().trim().isEmpty())
                    prefs.edit().putString("Observacoes", notesInput.getText().toString()).putBoolean("InicioReserva", true).apply();
                int length = notesInput.getText().toString().length();
                // The notes counter turns red above 99 characters, below its 140 maximum.
                notesCounterText.setTextColor(length > 99 ? getResources().getColor(R.color.vermelho) : getResources().getColor(R.color.branco));
                notesCounterText.setText(getString(R.string.contador, String.valueOf(length), "140"));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Validation and sending both happen in submitReservation.
        addButton.setOnClickListener(v -> submitReservation());
        cancelButton.setOnClickListener(v -> {
            // Clears the draft the same way as a successful post, except for the two photo keys;
            // with "InicioReserva" false, those are never read on the next opening.
            prefs.edit().putInt("Pax", 0).putInt("Ideologia", 0).putInt("Intolerancia", 0).putString("ContatoReserva", "0").putBoolean("InicioReserva", false).putString("NomeReserva", "").putString("Observacoes", "").putInt("Id_UtilizadorReserva", 0).putInt("Origem", 0).apply();
            getActivity().onBackPressed();
        });
        // Going back through the table icon keeps the draft, so it is restored on the next visit.
        rootView.findViewById(R.id.ivMesa).setOnClickListener(v -> getActivity().onBackPressed());
        // Origin codes: 2 phone, 3 e-mail, 4 website, 5 other; submitReservation requires one of
        // them.
        phoneImage.setOnClickListener(v -> setOrigin(2));
        emailImage.setOnClickListener(v -> setOrigin(3));
        internetImage.setOnClickListener(v -> setOrigin(4));
        otherButton.setOnClickListener(v -> setOrigin(5));
        // The intolerance icon and its label both open the same dialog.
        intoleranceImage.setOnClickListener(v -> showIntoleranceDialog(rootView));
        intoleranceText.setOnClickListener(v -> showIntoleranceDialog(rootView));
        // The picker starts on the current day. Its callback builds a new Calendar from now and
        // sets only the year, month and day, which are the only date fields submitReservation
        // reads; the month is zero-based in both the picker and Calendar.
        dateText.setOnClickListener(v -> new DatePickerDialog(getActivity(), (v1, year, month, dayOfMonth) -> {
            date = Calendar.getInstance();
            date.set(year, month, dayOfMonth);
            dateText.setText(simpleDateFormat.format(date.getTime()));
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show());
        // Ideology dialog: each option sets one code from 1 to 10, matching setIdeology's switch,
        // and the no-ideology option sets 0.
        rootView.findViewById(R.id.ivIdeologia).setOnClickListener(v -> {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            View ideologyView = LayoutInflater.from(getActivity()).inflate(R.layout.alert_ideologia_alimentar, (ViewGroup) rootView, false);
            dialogBuilder.setView(ideologyView);
            AlertDialog alertDialog = dialogBuilder.create();
            ideologyView.findViewById(R.id.tvFitness).setOnClickListener(v1 -> {
                setIdeology(1);
                alertDialog.dismiss();
            });
            ideologyView.findViewById(R.id.tvKosher).setOnClickListener(v1 -> {
                setIdeology(2);
                alertDialog.dismiss();
            });
            ideologyView.findViewById(R.id.tvLowCarb).setOnClickListener(v1 -> {
                setIdeology(3);
                alertDialog.dismiss();
            });
            ideologyView.findViewById(R.id.tvMacrobiotica).setOnClickListener(v1 -> {
                setIdeology(4);
                alertDialog.dismiss();
            });
            ideologyView.findViewById(R.id.tvNatural).setOnClickListener(v1 -> {
                setIdeology(5);
                alertDialog.dismiss();
            });
            ideologyView.findViewById(R.id.tvPaleo).setOnClickListener(v1 -> {
                setIdeology(6);
                alertDialog.dismiss();
            });
            ideologyView.findViewById(R.id.tvPescetariana).setOnClickListener(v1 -> {
                setIdeology(7);
                alertDialog.dismiss();
            });
            ideologyView.findViewById(R.id.tvSemiVegetariana).setOnClickListener(v1 -> {
                setIdeology(8);
                alertDialog.dismiss();
            });
            ideologyView.findViewById(R.id.tvVegan).setOnClickListener(v1 -> {
                setIdeology(9);
                alertDialog.dismiss();
            });
            ideologyView.findViewById(R.id.tvVegetariana).setOnClickListener(v1 -> {
                setIdeology(10);
                alertDialog.dismiss();
            });
            ideologyView.findViewById(R.id.tvSemIdeologia).setOnClickListener(v1 -> {
                setIdeology(0);
                alertDialog.dismiss();
            });
            alertDialog.show();
        });
        // The inflated root is kept in rootView, which also serves as the parent view handed to
        // ConnectionTokenManager for both requests.
        return rootView;
    }
}
