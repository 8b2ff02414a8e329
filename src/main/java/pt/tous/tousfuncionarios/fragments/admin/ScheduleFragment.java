/*
 * Edits a client's weekly opening hours and four time settings, or collects them for a new
 * partner. A new partner gets seven blank days and default times built locally; otherwise the
 * schedule is fetched and the times come from preferences. Saving is a strict chain: one SetTempos
 * request, then one AdicionarHorario request per day, each started from the previous reply's
 * callback, with dayReference as the shared cursor. A local broadcast marks the schedule as edited
 * and swaps the closings button for the save button.
 */
package pt.tous.tousfuncionarios.fragments.admin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ScheduleAdapter;
import app.listeners.ResponseCallback;
import app.models.Schedule;
import app.xml.parser.ScheduleParser;

import java.util.ArrayList;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.activity.registro.LoginActivity;
import pt.tous.tousfuncionarios.classes.popUpWindows.ProgressPopup;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

public class ScheduleFragment extends Fragment {
    /**
     * Static, so when a fragment is created without arguments it keeps the value it last had,
     * across instances.
     */
    public static boolean isNewPartner;

    // Shared preferences
    private View mRootView;
    private SharedPreferences preferences;

    /**
     * counter counts received alteration broadcasts and is never reset in this class. clientId
     * comes from the arguments for a new partner and from preferences otherwise.
     */
    private int clientType, counter = 0, clientId = 0;

    // Identificar o horario
    private int dayReference = 0;

    // Lista de horario
    private ArrayList<Schedule> schedules = new ArrayList<>();

    // Lista de tempos
    private ArrayList<Integer> times = new ArrayList<>();

    // Layout do ecra - ^
    private RecyclerView recyclerView;
    private Button savePartnerButton, closingsButton;

    // Progresso
    private ProgressPopup progress = new ProgressPopup();

    // Ao fechar as alteraes de tempos
    private ResponseCallback timeChangeDoneCallback = (result, data) -> {
        // Update a interface
        progress.setProgress(1);
        // Step 1 of 8 is done. This starts the day chain at dayReference, which the save button
        // reset to 0.
        saveSchedule();
    };

    // Quando termina de alterar o dia
    private ResponseCallback dayChangeDoneCallback = (result, data) -> {
        // Existem mais dias a alterar
        if (dayReference < 6) {
            // After a day's reply, progress becomes 2 + dayReference: day 0 gives 2 and day 5
            // gives 7. dayReference is bumped before the next send, so the reply for day 6 reaches
            // the else branch and sets 8, matching one time request plus seven days.
            progress.setProgress(2 + dayReference);
            dayReference++;
            // Recall
            saveSchedule();
        } else {
            progress.setProgress(8);
            progress.dismissWhenReady();
            // Se terminar de criar o registro
            if (isNewPartner) {
                // New partner: registration is finished, so the app opens LoginActivity and closes
                // this task.
                Toast.makeText(getActivity(),
                        getString(R.string.registoSucessoAguardeContato),
                        Toast.LENGTH_LONG).show();
                // Mudar de activity
                startActivity(new Intent(getActivity(), LoginActivity.class));
                // finishAffinity exists only from API 16; on older versions only the current
                // activity is finished.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getActivity().finishAffinity();
                }
                // Fechar o menu
                getActivity().finish();
            } else {
                // Feedback
                Toast.makeText(getActivity(),
                        getString(R.string.dadosAtualizadosComSucesso),
                        Toast.LENGTH_LONG).show();
                // Atualizar visibilidade
                savePartnerButton.setVisibility(View.GONE);
                // Existing client: a completed save clears the edited state, hiding save and
                // showing closings again.
                closingsButton.setVisibility(View.VISIBLE);
            }
        }
    };

    // Verificar quando receber uma alteracao de horario
    private BroadcastReceiver alterationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Client types other than 3 show save on the first broadcast. Type 3 shows it only
            // once counter exceeds 3, which happens from the fifth broadcast on, because counter
            // is checked before it is incremented.
            if (clientType != 3 || counter > 3) {
                savePartnerButton.setVisibility(View.VISIBLE);
                closingsButton.setVisibility(View.GONE);
            }

            counter++;
        }
    };

    // Atualizar horario do cliente
    private void saveSchedule() {
        // Buscar um registro de tempo
        Schedule time = schedules.get(dayReference);

        // Sends the entry at dayReference, so schedules must hold at least seven entries, as the
        // chain reads indexes 0 through 6. The booleans go as the literal strings true and false.
        RequestPackage request = new RequestPackage();
        request.setUri("https://staff.example/WebServiceFuncionario.asmx/AdicionarHorario");
        request.putParam("Id_Cliente", String.valueOf(clientId));
        request.putParam("Id_Dia_Semana", String.valueOf(time.getWeekdayId()));
        request.putParam("Pausa", time.hasBreak() ? "true" : "false");
        request.putParam("Fechado", time.isClosed() ? "true" : "false");
        request.putParam("HoraAbertura", time.getOpeningTime());
        request.putParam("HoraFecho", time.getClosingTime());
        request.putParam("InicioPausa", time.getBreakStart());
        request.putParam("FimPausa", time.getBreakEnd());

        ConnectionTokenManager.getInstance().start(getActivity(), request, dayChangeDoneCallback, null, mRootView, false);
    }

    // Horario carregado
    private ResponseCallback scheduleObtainedCallback = (result, data) -> {
        // Converter a resposta
        schedules = new ScheduleParser().parseSchedule(result, getActivity());
        // Obter os tempos
        times.add(preferences.getInt("ReservaAlmoco", 0));
        // Together with the line above, these appends give the adapter the four values in the same
        // order that SetTempos later sends from spinnerSelections indexes 0 to 3, with 0 for a
        // missing preference. times is appended to, not replaced.
        times.add(preferences.getInt("ReservaJantar", 0));
        times.add(preferences.getInt("OcupacaoAlmoco", 0));
        times.add(preferences.getInt("OcupacaoJantar", 0));
        // Exibir na lista
        recyclerView.setAdapter(new ScheduleAdapter(schedules, getActivity(), times, clientType));

        progress.dismissWhenReady();
    };

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so the receiver does not outlive the
        // buttons it changes.
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(alterationReceiver);
        super.onDestroyView();
    }

    // Inicializar o layout
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_horario, container, false);

        if (MainActivity.toolbar != null) {
            MainActivity.toolbar.setTitle(R.string.gestaoHorario);
        }

        // Registered on each view creation; onDestroyView removes it.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(alterationReceiver, new IntentFilter("pt.tous.tousfuncionarios.AlteracaoHorario"));

        recyclerView = mRootView.findViewById(R.id.rvHorario);
        savePartnerButton = mRootView.findViewById(R.id.btnTerminarParceiro);
        closingsButton = mRootView.findViewById(R.id.btnEncerramento);
        // Save starts hidden and appears only through the new-partner branch or the receiver.
        savePartnerButton.setVisibility(View.GONE);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);

        // Buscar as preferences
        preferences = getActivity().getSharedPreferences("Dados", Context.MODE_PRIVATE);
        // Buscar o tipo de cliente
        clientType = preferences.getInt("TipoCliente", 0);
        int employeeId = preferences.getInt("Id_Funcionario", 0);
        String token = preferences.getString("Token", "=");

        // Geral
        Bundle bundle = this.getArguments();
        // Without arguments, isNewPartner keeps its previous static value and clientId stays 0
        // until the preference branch reads it.
        if (bundle != null) {
            isNewPartner = bundle.getBoolean("NovoParceiro", false);
            // Buscar informacoes
            clientId = bundle.getInt("Id_Cliente", 0);
            // The preference type wins; the arguments supply it only when the preference is
            // missing or 0.
            if (clientType == 0) {
                clientType = bundle.getInt("TipoCliente");
            }
        }

        // Dias da semana
        String days[] = {
                "Domingo", "Segunda-feira", "Terça-feira", "Quarta-feira", "Quinta-feira", "Sexta-feira", "Sabado"
        };

        if (isNewPartner) {
            // Builds seven days with weekday ids 1 to 7, starting from days[0], all open with
            // 00:00 times and no break.
            for (int i = 0; i < 7; i++) {
                Schedule time = new Schedule();
                time.setWeekdayId(i + 1);
                time.setDayName(days[i]);
                time.setHasBreak(false);
                time.setClosed(false);
                time.setOpeningTime("00:00");
                time.setClosingTime("00:00");
                time.setBreakStart("00:00");
                time.setBreakEnd("00:00");
                // Adicionar
                schedules.add(time);
            }
            // Adicionar os tempos
            times.add(1);
            // A new partner's default times are 1, 1, 1 and 2, in the same order as the preference
            // values.
            times.add(1);
            times.add(1);
            times.add(2);
            // Exibir o novo adapter
            recyclerView.setAdapter(new ScheduleAdapter(schedules, getActivity(), times, clientType));

            closingsButton.setVisibility(View.GONE);
            savePartnerButton.setVisibility(View.VISIBLE);
        } else {
            // Existing client: the adapter is set only when scheduleObtainedCallback runs.
            progress.show(getActivity(), mRootView, 0, "Carregando dados");
            // Obter o identificador do cliente
            clientId = preferences.getInt("Id_Cliente", 0);
            // Enviar pedido
            RequestPackage request = new RequestPackage();
            request.setUri("https://staff.example/WebServiceFuncionario.asmx/ObterHorarioCliente");
            request.putParam("Id_Cliente", String.valueOf(clientId));
            request.putParam("Token", token);
            request.putParam("Id_Funcionario", String.valueOf(employeeId));
            // Procurar horario
            ConnectionTokenManager.getInstance().start(getActivity(), request, scheduleObtainedCallback, null, mRootView, false);
        }

        savePartnerButton.setOnClickListener(view -> {
            // Comprovar se todos os tempos foram preenchidos
            if (clientType == 3) {
                // Client type 3 must have a nonzero choice in every spinner; a single 0 aborts
                // before anything is sent.
                for (Integer test : ScheduleAdapter.spinnerSelections) {
                    if (test == 0) {
                        Toast.makeText(getActivity(), "Falta preencher um dos tempos",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }

            // each save starts again at the first day
            dayReference = 0;
            // Atualizar os horarios
            progress.show(getActivity(), mRootView, 1,
                    getString(R.string.carregandoDados));
            // 8 steps in all: SetTempos counts as 1, and each of the seven days adds one more.
            progress.setMaxProgress(8);

            RequestPackage request = new RequestPackage();
            request.setUri("https://staff.example/WebServiceFuncionario.asmx/SetTempos");
            request.putParam("Id_Cliente", String.valueOf(clientId));
            request.putParam("ReservaAlmoco", String.valueOf(ScheduleAdapter.spinnerSelections.get(0)));
            request.putParam("ReservaJantar", String.valueOf(ScheduleAdapter.spinnerSelections.get(1)));
            request.putParam("OcupacaoAlmoco", String.valueOf(ScheduleAdapter.spinnerSelections.get(2)));
            request.putParam("OcupacaoJantar", String.valueOf(ScheduleAdapter.spinnerSelections.get(3)));

            // Only the time settings are sent here; the reply's callback starts the day chain.
            ConnectionTokenManager.getInstance().start(getActivity(), request, timeChangeDoneCallback, null, mRootView, false);
        });

        closingsButton.setOnClickListener(view -> {
            // Visible
            MainActivity.currentFragment = MainActivity.FragmentoVisivel.Encerramento;
            // Transiar ao fragmento
            ClosingsFragment fragment = new ClosingsFragment();
            // Replaces the main frame and adds the change to the back stack, so pressing back
            // returns to this schedule.
            FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
            t.replace(R.id.frameMain, fragment, "findThisFragment");
            t.addToBackStack(null);
            t.commit();
        });

        return mRootView;
    }
}
