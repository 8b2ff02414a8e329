/*
 * Runs the waiter's floor screen: it keeps a shared list of employees logged in on the device,
 * shows their open tables grouped by employee, and opens detail, reservation and waiting-list
 * screens. onCreate restores or rebuilds the static employee list from the "ListaFuncionarios"
 * preferences. onCreateView then registers the local broadcast receivers and wires the buttons,
 * and it requests the tables with started orders, which pendingTablesCallback groups into
 * mesas_ordenadas for the table adapter. Network replies come back through the ResponseCallback
 * fields. Push-driven broadcasts update the static marker lists (open orders, calls, busy
 * employees) and refresh both adapters. onDestroyView unregisters the same receivers.
 */
package app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.adapters.StaffAdapter;
import app.adapters.TableGroupAdapter;
import app.orders.articles.TableDetailFragment;
import app.orders.articles.WaitingListFragment;
import app.reservations.ui.ListReservationsFragment;
import app.listeners.ItemClickListener;
import app.listeners.OnEmployeeAddListener;
import app.listeners.ResponseCallback;
import app.models.Bar;
import app.models.BarListItem;
import app.models.Employee;
import app.models.Order;
import app.models.OrderSyncData;
import app.models.Reservation;
import app.models.ReservationsData;
import app.models.TableDiner;
import app.xml.parser.EmployeeParser;
import app.xml.parser.FloorPlanParser;
import app.xml.parser.OrderXmlParser;
import app.xml.parser.ReservationParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.popUpWindows.AddEmployeePopup;
import pt.tous.tousfuncionarios.classes.popUpWindows.PopupCodigoVerificacao;
import pt.tous.tousfuncionarios.classes.popUpWindows.TableSelectPopup;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;
import pt.tous.tousfuncionarios.classes.utils.CatalogDatabaseHelper;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

/**
 * The static fields below outlive any single instance of this fragment, so state set by one screen
 * is still there when the fragment is created again.
 */
public class EmployeeTableFragment extends Fragment {

    /**
     * Set to true once the notification card has been shown, so notificacaoMensagemReceiver knows
     * to hide the old card before sliding a new message in.
     */
    private boolean notificacaoVisivel = false;
    /**
     * Both lists are replaced as a whole by pendingTablesCallback. insertCardCallback also appends
     * a new table to mesas.
     */
    private ArrayList<Order> pedidos = new ArrayList<>();
    private ArrayList<TableDiner> mesas = new ArrayList<>();
    /**
     * Mirrored in the "ListaFuncionarios" preferences as "Quantidade" plus one string per entry
     * under "Funcionario0", "Funcionario1" and so on. The entries stay in list order, so index i
     * in memory matches key i.
     */
    public static ArrayList<Employee> funcionarios = new ArrayList<>();
    /**
     * These fields describe the currently selected employee. refreshTableGroups and
     * onEmployeeClick overwrite them from funcionarios[funcionarioSelecionado], and every request
     * built here is signed with them.
     */
    private int idFuncionario, idCliente;
    private String token, firebaseToken;
    private SharedPreferences prefs;
    private View rootView;
    private RecyclerView rvMesas;
    private ProgressBar progressBar;
    private CardView cardNotificacao;
    private TextView txtNotificacao;
    private StaffAdapter adapterFuncionarios;
    private TableGroupAdapter adapterMesas;
    /**
     * One inner list per employee id, with the selected employee's group first. adapterMesas holds
     * this exact list, so it is only cleared and refilled, never reassigned.
     */
    private ArrayList<ArrayList<TableDiner>> mesas_ordenadas = new ArrayList<>();

    /**
     * Index into funcionarios, not an employee id. refreshTableGroups, insertCardCallback and the
     * fragment launches read it without a bounds check.
     */
    public static int funcionarioSelecionado;
    /**
     * The bar whose detail screen was opened last. The order receivers treat this bar as already
     * marked, so it gets no new open-order marker. It is reset to 0 on each view creation.
     */
    public static int idBarClicado;
    /**
     * Bars with an unseen new or started order. The order receivers add to it, and onTableClick
     * removes a bar when its table is opened.
     */
    public static ArrayList<Integer> idBaresPedidoAberto = new ArrayList<>();
    /**
     * Employees with at least one open-order marker. It is added to together with
     * idBaresPedidoAberto and trimmed in onTableClick when no marked bar still has an order of
     * that employee.
     */
    public static ArrayList<Integer> idFuncionariosOcupados = new ArrayList<>();
    /**
     * Bars that called for an employee. Duplicates are refused on insert, and an entry is removed
     * when its table is opened.
     */
    public static ArrayList<Integer> idBaresChamada = new ArrayList<>();
    /**
     * Verification code of the current employee. askEmployeeCode overwrites it with the tapped
     * employee's code before showing the code popup.
     */
    public static int quickCode;

    /**
     * Filled by tablesCallback and reservationsCallback, then handed to the table picker and the
     * reservation list.
     */
    private ArrayList<Reservation> reservas = new ArrayList<>();
    private ArrayList<BarListItem> mesasAtivas = new ArrayList<>();

    @Override
    public void onDestroyView() {
        // Mirrors the seven registrations in onCreateView. Because registration happens on every
        // view creation, skipping an unregister here would leave a receiver registered twice and
        // touching views that no longer exist.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pedidoIniciadoReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(chamadaFuncionarioReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(atualizarTokenReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(notificacaoMensagemReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(notificacaoFuncionarioReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(novoPedidoReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(naoIncomodarReceiver);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_empregado_mesa, container, false);
        // MainActivity.toolbar is a static field, so this assumes the host activity has already
        // created it.
        MainActivity.toolbar.setTitle(R.string.sala);

        final FloatingActionButton fabAdicionarMesa = rootView.findViewById(R.id.fabAdicionarEmpregadoMesa);
        final RecyclerView rvFuncionarios = rootView.findViewById(R.id.rvEmpregadosMesa);
        rvMesas = rootView.findViewById(R.id.rvMesasEmpregadoMesa);
        progressBar = rootView.findViewById(R.id.pbEmpregadoMesa);
        final ImageView imgAdicionarFuncionario = rootView.findViewById(R.id.ivAdicionarEmpregadoMesa);
        cardNotificacao = rootView.findViewById(R.id.cardNotificacao);
        txtNotificacao = rootView.findViewById(R.id.tvNotificacao);
        SharedPreferences dados = getActivity().getSharedPreferences("Dados", Context.MODE_PRIVATE);
        // Sent with the add-employee request so the server can link the new employee's session to
        // this device's push token.
        firebaseToken = dados.getString("FirebaseToken", "");
        // No bar detail is open when the floor screen is (re)built, so no bar should be exempt
        // from new-order markers.
        idBarClicado = 0;
        // Read here, after onCreate, so employees built in onCreate receive whatever static
        // quickCode value was already set at that moment.
        quickCode = dados.getInt("CodigoRapido", 0);

        // Every receiver listens on the activity's LocalBroadcastManager, so only broadcasts sent
        // inside this app process reach them.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pedidoIniciadoReceiver, new IntentFilter("pt.tous.tousfuncionarios.PedidoIniciado"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chamadaFuncionarioReceiver, new IntentFilter("pt.tous.tousfuncionarios.ChamadaFuncionario"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(atualizarTokenReceiver, new IntentFilter("pt.tous.tousfuncionarios.AtualizarToken"));
        // notificacaoMensagemReceiver and notificacaoFuncionarioReceiver use the same action, so
        // each such broadcast both shows the message card and checks the quick code.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(notificacaoMensagemReceiver, new IntentFilter("pt.tous.tousfuncionarios.NotificacaoFuncionario"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(notificacaoFuncionarioReceiver, new IntentFilter("pt.tous.tousfuncionarios.NotificacaoFuncionario"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(novoPedidoReceiver, new IntentFilter("pt.tous.tousfuncionarios.NovoPedido"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(naoIncomodarReceiver, new IntentFilter("pt.tous.tousfuncionarios.NaoIncomodar"));


        // Shows the progress bar and fetches this employee's reservations. reservationsCallback
        // hides the bar and opens the reservation list.
        rootView.findViewById(R.id.viewListaReservas).setOnClickListener(v -> {
            progressBar.setVisibility(View.VISIBLE);
            RequestPackage requestReservas = new RequestPackage();
            requestReservas.setUrl("https://api.example/WebServiceFuncionario.asmx/ListaReservasEmpregadoMesa");
            requestReservas.addParam("Id_Funcionario", String.valueOf(idFuncionario));
            requestReservas.addParam("Token", token);
            requestReservas.addParam("Id_Cliente", String.valueOf(idCliente));
            ConnectionTokenManager.getInstance().start(getActivity(), requestReservas, reservationsCallback, null, rootView, false);
        });

        // Opens the waiting list on the back stack. MainActivity.currentFragment is updated so the
        // activity knows which screen is visible.
        rootView.findViewById(R.id.viewListaEspera).setOnClickListener(v -> {

            FragmentActivity activity = Objects.requireNonNull(getActivity());
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
            transaction.addToBackStack(null);
            transaction.replace(R.id.frameMain, new WaitingListFragment(), "");
            transaction.commit();
            MainActivity.currentFragment = MainActivity.FragmentoVisivel.FragmentoBar;
        });

        // The popup receives the employee list and calls addEmployeeListener with the entered
        // credentials.
        imgAdicionarFuncionario.setOnClickListener(v -> new AddEmployeePopup().show(rootView, getActivity(), addEmployeeListener, funcionarios));

        rvFuncionarios.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        rvFuncionarios.setHasFixedSize(true);
        // The adapter shares the static funcionarios list by reference, so any add or edit must be
        // followed by a notify call. Tapping an employee goes through askEmployeeCode, which asks
        // for the verification code before switching.
        adapterFuncionarios = new StaffAdapter(getActivity(), funcionarios, askEmployeeCode);
        rvFuncionarios.setAdapter(adapterFuncionarios);
        // With a single employee, that employee is always selected. Otherwise
        // funcionarioSelecionado keeps whatever index a previous instance left.
        if (funcionarios.size() == 1)
            funcionarioSelecionado = 0;

        // Created now but attached to rvMesas only in pendingTablesCallback, so the table list
        // stays empty until the first reply arrives.
        adapterMesas = new TableGroupAdapter(getActivity(), mesas_ordenadas, onTableClick);

        CatalogDatabaseHelper catalogDbHelper = new CatalogDatabaseHelper(getActivity());
        // Column 1 of the most recent stored notification holds its text. The cursor is read
        // inside the runnable 750 ms later, so it must still be valid at that point.
        Cursor cursor = catalogDbHelper.getRecentNotification();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            Transition slideRight = new Slide(Gravity.START);
            slideRight.setDuration(1000);
            TransitionManager.beginDelayedTransition(cardNotificacao, slideRight);
            new Handler().postDelayed(() -> {
                txtNotificacao.setText(cursor.getString(1));
                cardNotificacao.setVisibility(View.VISIBLE);
                notificacaoVisivel = true;
            }, 750);
        }

        // Adding a table is a three-step chain: this request, then tablesCallback shows a picker
        // of free tables, then a pick posts InserirCartaoMesa, and insertCardCallback adds the
        // table to the grouped list.
        fabAdicionarMesa.setOnClickListener(v -> {
            progressBar.setVisibility(View.VISIBLE);
            RequestPackage requestMesas = new RequestPackage();
            requestMesas.setUrl("https://api.example/WebServiceFuncionario.asmx/ObterMesasDisponiveis");
            requestMesas.addParam("Id_Funcionario", String.valueOf(idFuncionario));
            requestMesas.addParam("Token", token);
            requestMesas.addParam("Id_Cliente", String.valueOf(idCliente));
            ConnectionTokenManager.getInstance().start(getActivity(), requestMesas, tablesCallback, null, rootView, false);
        });

        // Initial load of the tables that already have started orders. The reply fills mesas and
        // pedidos in pendingTablesCallback.
        progressBar.setVisibility(View.VISIBLE);
        RequestPackage requestMesasIniciadas = new RequestPackage();
        requestMesasIniciadas.setUrl("https://api.example/WebServiceFuncionario.asmx/ObterMesasPedidosInciados");
        requestMesasIniciadas.addParam("Id_Cliente", String.valueOf(idCliente));
        requestMesasIniciadas.addParam("Id_Funcionario", String.valueOf(idFuncionario));
        requestMesasIniciadas.addParam("Token", token);
        ConnectionTokenManager.getInstance().start(getActivity(), requestMesasIniciadas, pendingTablesCallback, null, rootView, false);

        // prefs is kept in the field, and the add-employee and token receivers write through it
        // later.
        prefs = getActivity().getSharedPreferences("ListaFuncionarios", Context.MODE_PRIVATE);
        // The loop runs whenever the saved count is not one less than the list size. For example,
        // 2 saved and 2 in memory gives 2 != 1, so it runs. Only a saved entry 0 that belongs to
        // the current employee, with a quick code different from the one just read, updates the
        // in-memory employees. The preferences are not rewritten here.
        if (prefs.getInt("Quantidade", 0) != (funcionarios.size() - 1)) {
            for (int i = 0; i < prefs.getInt("Quantidade", 0); i++) {
                String dadosFuncionario = prefs.getString("Funcionario" + i, "");
                if (dadosFuncionario != null && !dadosFuncionario.equals("nulo")) {
                    Employee funcionario = new Employee().fromString(dadosFuncionario);
                    if (funcionario.getEmployeeId() == idFuncionario && i == 0 && funcionario.getQuickCode() != quickCode)
                        for (Employee f : funcionarios)
                            if (f.getEmployeeId() == idFuncionario)
                                f.setQuickCode(quickCode);
                }
            }
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences dados = getActivity().getSharedPreferences("Dados", Context.MODE_PRIVATE);
        // Ids fall back to 0 and strings to fixed defaults when nothing was stored, and the
        // requests below send those values unchanged.
        idFuncionario = dados.getInt("Id_Funcionario", 0);
        idCliente = dados.getInt("Id_Cliente", 0);
        token = dados.getString("Token", "=");
        String foto_perfil = dados.getString("FotoPerfil", "");
        String nome_perfil = dados.getString("Nome", "");
        String email_perfil = dados.getString("Email", "");
        String data_ultima_atualizacao_foto = dados.getString("DataAtualizacaoFotoFuncionario", "");

        // Restores the saved employee list after a recent login, otherwise starts a new list with the current employee
        if (EmployeeTableFragment.funcionarios.size() == 0) {
            prefs = getActivity().getSharedPreferences("ListaFuncionarios", Context.MODE_PRIVATE);
            // When no login time is stored, the fixed default string is parsed instead, so the
            // date checks below still get a value.
            String checkDate = prefs.getString("DataLogin", "2017-01-01 12:00");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            Calendar ultimoLogin = Calendar.getInstance();
            Calendar agora = Calendar.getInstance();
            Calendar ontem = Calendar.getInstance();
            // Used to accept a login from the previous calendar day, such as a night shift that
            // crosses midnight.
            ontem.add(Calendar.DAY_OF_MONTH, -1);

            try {
                ultimoLogin.setTime(sdf.parse(checkDate));
                // Exactly one saved employee: the list is rebuilt only from the current profile in
                // "Dados" and saved back as entry 0, with the login time set to now.
                if (prefs.getInt("Quantidade", 0) == 1) {
                    Employee funcionario = new Employee(idFuncionario, nome_perfil, foto_perfil, 0, email_perfil, token, data_ultima_atualizacao_foto, quickCode);
                    funcionarios.add(funcionario);
                    prefs.edit().putInt("Quantidade", funcionarios.size()).putString("Funcionario0", funcionario.toString()).putString("DataLogin", sdf.format(agora.getTime())).apply();

                } else if ((agora.get(Calendar.DAY_OF_MONTH) == ultimoLogin.get(Calendar.DAY_OF_MONTH) && agora.get(Calendar.MONTH) == ultimoLogin.get(Calendar.MONTH)) || (ontem.get(Calendar.DAY_OF_MONTH) == ultimoLogin.get(Calendar.DAY_OF_MONTH) && ontem.get(Calendar.MONTH) == ultimoLogin.get(Calendar.MONTH))) {

                    // Java binds && tighter than ||, so this reads: now after 16h, or (now before
                    // 4h and last login after 16h), or last login before 4h. For example, now 10h
                    // with last login 10h fails all three, and the next test (10 < 16) still loads
                    // the saved list.
                    if (agora.get(Calendar.HOUR_OF_DAY) > 16 || (agora.get(Calendar.HOUR_OF_DAY) < 4 && ultimoLogin.get(Calendar.HOUR_OF_DAY) > 16 || ultimoLogin.get(Calendar.HOUR_OF_DAY) < 4))
                        loadEmployees(prefs);
                    else if (ultimoLogin.get(Calendar.HOUR_OF_DAY) < 16 || (ultimoLogin.get(Calendar.HOUR_OF_DAY) > 4))
                        loadEmployees(prefs);
                    else {
                        Employee funcionario = new Employee(idFuncionario, nome_perfil, foto_perfil, 0, email_perfil, token, data_ultima_atualizacao_foto, quickCode);
                        funcionarios.add(funcionario);
                        prefs.edit().putInt("Quantidade", funcionarios.size()).putString("Funcionario0", funcionario.toString()).putString("DataLogin", sdf.format(agora.getTime())).apply();
                    }
                } else {
                    Employee funcionario = new Employee(idFuncionario, nome_perfil, foto_perfil, 0, email_perfil, token, data_ultima_atualizacao_foto, quickCode);
                    funcionarios.add(funcionario);
                    prefs.edit().putInt("Quantidade", funcionarios.size()).putString("Funcionario0", funcionario.toString()).putString("DataLogin", sdf.format(agora.getTime())).apply();
                }
            } catch (ParseException e) {
                // If the stored date cannot be parsed, no branch runs and funcionarios stays
                // empty.
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends without clearing, so it is only called while funcionarios is empty. Entries saved as
     * "nulo" are skipped. The current employee's saved token is replaced by the token from
     * "Dados", which may be newer.
     */
    private void loadEmployees(SharedPreferences prefs) {
        for (int i = 0; i < prefs.getInt("Quantidade", 0); i++) {
            String dadosFuncionario = prefs.getString("Funcionario" + i, "");
            if (dadosFuncionario != null && !dadosFuncionario.equals("nulo")) {
                Employee funcionario = new Employee().fromString(dadosFuncionario);
                if (funcionario.getEmployeeId() == idFuncionario)
                    funcionario.setToken(token);
                funcionarios.add(funcionario);
            }
        }
    }

    /**
     * Called by the verification popup after a correct code. It switches the request identity to
     * the chosen employee and regroups the tables so that employee's group comes first.
     */
    private ItemClickListener onEmployeeClick = (view, position) -> {
        idFuncionario = funcionarios.get(position).getEmployeeId();
        token = funcionarios.get(position).getToken();
        quickCode = funcionarios.get(position).getQuickCode();
        funcionarioSelecionado = position;
        refreshTableGroups();
        adapterFuncionarios.notifyDataSetChanged();
    };

    // Groups the tables by employee, with the selected employee's group first
    private void refreshTableGroups() {
        // Needs funcionarios to hold an entry at funcionarioSelecionado. An empty list throws
        // here, before the mesas check.
        idFuncionario = funcionarios.get(funcionarioSelecionado).getEmployeeId();
        token = funcionarios.get(funcionarioSelecionado).getToken();
        quickCode = funcionarios.get(funcionarioSelecionado).getQuickCode();

        // With no tables, mesas_ordenadas and the adapter keep their previous contents.
        if (mesas.size() > 0) {
            mesas_ordenadas.clear();

            ArrayList<ArrayList<TableDiner>> group_mesas = new ArrayList<>();
            boolean added;
            int position_employee_firt = 0;
            int count_emp = 0;

            for (TableDiner mesa : mesas) {
                added = false;
                // Each group is keyed by the employee id of its first table. The scan over all
                // groups makes the grouping cost tables × groups.
                for (int i = 0; i < group_mesas.size(); i++) {
                    if (group_mesas.get(i).get(0).getEmployeeId() == (mesa.getEmployeeId())) {
                        group_mesas.get(i).add(mesa);
                        added = true;
                    }
                }

                if (!added) {
                    ArrayList<TableDiner> group = new ArrayList<>();
                    group.add(mesa);
                    group_mesas.add(group);
                    // Records where the selected employee's group sits in creation order. Example:
                    // tables of employees 7, 3, 7, 5 with 5 selected give groups [7,7], [3], [5]
                    // and index 2, so the result is [5], [7,7], [3]. If the selected employee has
                    // no tables, the index stays 0 and the first group created leads.
                    if (mesa.getEmployeeId() == idFuncionario) {
                        position_employee_firt = count_emp;
                    }
                    count_emp++;
                }
            }

            mesas_ordenadas.add(group_mesas.get(position_employee_firt));

            for (int i = 0; i < group_mesas.size(); i++) {
                if (i != position_employee_firt) {
                    mesas_ordenadas.add(group_mesas.get(i));
                }
            }
            adapterMesas.notifyDataSetChanged();
        }
    }

    private ResponseCallback addEmployeeCallback = (response, bundle) -> {
        // When the parser returns null, nothing is added or saved, but the progress bar is still
        // hidden.
        Employee novo_funcionario = new EmployeeParser().parse(getActivity(), response);
        if (novo_funcionario != null) {
            funcionarios.add(novo_funcionario);
            adapterFuncionarios.notifyItemInserted(funcionarios.size() - 1);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            Calendar agora = Calendar.getInstance();
            // The new employee is saved at the next index, and "Quantidade" is updated to match.
            // Resetting "DataLogin" to now makes the next onCreate fall into the same-day branch
            // and restore the whole list.
            prefs.edit().putInt("Quantidade", funcionarios.size()).putString("Funcionario" + (funcionarios.size() - 1), novo_funcionario.toString()).putString("DataLogin", sdf.format(agora.getTime())).apply();
        }
        progressBar.setVisibility(View.GONE);
    };

    /**
     * Invoked by AddEmployeePopup with the typed email and password. The request is signed with
     * the currently selected employee's token, and "Id_Bar" is always "0" here.
     */
    private OnEmployeeAddListener addEmployeeListener = (popupWindow, user, password) -> {

        RequestPackage requestAddFuncionario = new RequestPackage();
        requestAddFuncionario.setUrl("https://api.example/WebServiceFuncionario.asmx/AdicionarFuncionario");
        requestAddFuncionario.addParam("Token", token);
        requestAddFuncionario.addParam("Id_Funcionario", String.valueOf(idFuncionario));
        requestAddFuncionario.addParam("Id_Cliente", String.valueOf(idCliente));
        requestAddFuncionario.addParam("Email", user);
        requestAddFuncionario.addParam("FirebaseToken", firebaseToken);
        requestAddFuncionario.addParam("Password", password);
        requestAddFuncionario.addParam("Id_Bar", "0");
        ConnectionTokenManager.getInstance().start(getActivity(), requestAddFuncionario, addEmployeeCallback, null, rootView, false);
    };

    /**
     * The second argument is the Bundle built in tablesCallback's picker listener, carrying
     * "Id_Bar" and "NumeroMesa". The reply carries only the new card id, and a reply without a
     * number between the markers makes parseInt throw.
     */
    private ResponseCallback insertCardCallback = ((response, mesa) -> {
        // skips the namespace and the closing "\">" before the number
        int idCartaoMesa = Integer.parseInt(response.substring((response.indexOf("http://ns.example/") + 20), (response.lastIndexOf("</int>"))));

        TableDiner mesa_adicionada = new TableDiner();
        mesa_adicionada.setCardId(idCartaoMesa);
        mesa_adicionada.setBarId(mesa.getInt("Id_Bar"));
        mesa_adicionada.setTableNumber(mesa.getInt("NumeroMesa"));
        // The new table always belongs to the currently selected employee, whose name is copied
        // from funcionarios.
        mesa_adicionada.setEmployeeId(idFuncionario);
        mesa_adicionada.setDoNotDisturb(false);
        mesa_adicionada.setEmployeeName(funcionarios.get(funcionarioSelecionado).getName());

        mesas.add(mesa_adicionada);
        // Same grouping as refreshTableGroups, run without its empty check because mesas has just
        // received a table.
        mesas_ordenadas.clear();

        ArrayList<ArrayList<TableDiner>> group_mesas = new ArrayList<>();
        boolean added;
        int position_employee_firt = 0;
        int count_emp = 0;

        for (TableDiner m : mesas) {
            added = false;
            for (int i = 0; i < group_mesas.size(); i++) {
                if (group_mesas.get(i).get(0).getEmployeeId() == (m.getEmployeeId())) {
                    group_mesas.get(i).add(m);
                    added = true;
                }
            }

            if (!added) {
                ArrayList<TableDiner> group = new ArrayList<>();
                group.add(m);
                group_mesas.add(group);
                if (m.getEmployeeId() == idFuncionario) {
                    position_employee_firt = count_emp;
                }
                count_emp++;
            }
        }

        mesas_ordenadas.add(group_mesas.get(position_employee_firt));

        for (int i = 0; i < group_mesas.size(); i++) {
            if (i != position_employee_firt) {
                mesas_ordenadas.add(group_mesas.get(i));
            }
        }
        adapterMesas.notifyDataSetChanged();

        progressBar.setVisibility(View.GONE);
    });

    private ResponseCallback tablesCallback = ((response, extras) -> {
        // The parser returns both the reservations and the free bars. Each bar is turned into a
        // list item for the picker, and a non-numeric bar number makes parseInt throw.
        ReservationsData reservationData = new FloorPlanParser().parse(response);

        reservas.clear();
        mesasAtivas.clear();
        // The cleared list is discarded, and reservas now points to the parser's own list.
        reservas = reservationData.getReservations();

        for (Bar mesa_ativa : reservationData.getBars()) {
            BarListItem mesa_disponivel = new BarListItem();
            mesa_disponivel.setDescription(mesa_ativa.getDescription());
            mesa_disponivel.setNumber(Integer.parseInt(mesa_ativa.getNumber()));
            mesa_disponivel.setZone(mesa_ativa.getZone());
            mesa_disponivel.setCapacity(mesa_ativa.getCapacity());
            mesa_disponivel.setBarId(mesa_ativa.getBarId());
            mesasAtivas.add(mesa_disponivel);
        }
        TableSelectPopup tableSelectPopup = new TableSelectPopup();
        // The picker position indexes mesasAtivas. Bar id and table number travel in the Bundle
        // because insertCardCallback cannot recover them from the server reply.
        ItemClickListener ClicarMesa = (viewMesa, position) -> {
            final BarListItem mesa = mesasAtivas.get(position);

            RequestPackage requestBar = new RequestPackage();
            requestBar.setUrl("https://api.example/WebServiceFuncionario.asmx/InserirCartaoMesa");
            requestBar.addParam("Id_Funcionario", String.valueOf(idFuncionario));
            requestBar.addParam("Id_Cliente", String.valueOf(idCliente));
            requestBar.addParam("Token", token);
            requestBar.addParam("Id_Bar", String.valueOf(mesa.getBarId()));
            requestBar.addParam("Id_Utilizador", "0");
            requestBar.addParam("Id_Reserva", "0");

            Bundle bundle = new Bundle();
            bundle.putInt("Id_Bar", mesa.getBarId());
            bundle.putInt("NumeroMesa", mesa.getNumber());

            ConnectionTokenManager.getInstance().start(getActivity(), requestBar, insertCardCallback, bundle, rootView, false);
            // The picker closes as soon as the request is started, before the reply arrives.
            tableSelectPopup.dismiss();
        };
        tableSelectPopup.show(rootView, getActivity(), mesasAtivas, ClicarMesa, 0, reservas, 0);
        progressBar.setVisibility(View.GONE);
    });

    private ResponseCallback pendingTablesCallback = ((response, bundle) -> {

        // Both lists are then replaced by the parser's lists. Grouping and display read the new
        // lists through the fields.
        mesas.clear();
        pedidos.clear();

        OrderSyncData orderData = new OrderXmlParser().parse(response);
        mesas = orderData.getTables();
        pedidos = orderData.getOrders();

        // The adapter is attached only here, so the table list appears on the first reply and is
        // reattached on later ones.
        rvMesas.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvMesas.setHasFixedSize(true);
        rvMesas.setAdapter(adapterMesas);
        refreshTableGroups();
        progressBar.setVisibility(View.GONE);
    });

    private ResponseCallback reservationsCallback = ((response, bundle) -> {
        reservas = new ReservationParser().parseReservations(response);
        // The incoming bundle is ignored and replaced with the arguments ListReservationsFragment
        // reads: an employee-mode flag, the parsed reservations, and the selected employee's id
        // and token.
        bundle = new Bundle();
        bundle.putBoolean("Empregado", true);
        bundle.putParcelableArrayList("Reservas", reservas);
        bundle.putInt("Id_Funcionario", funcionarios.get(funcionarioSelecionado).getEmployeeId());
        bundle.putString("Token", funcionarios.get(funcionarioSelecionado).getToken());

        Fragment reservationListFragment = new ListReservationsFragment();
        reservationListFragment.setArguments(bundle);
        FragmentActivity activity = Objects.requireNonNull(getActivity());
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
        transaction.addToBackStack(null);
        transaction.replace(R.id.frameMain, reservationListFragment, "");
        transaction.commit();
        MainActivity.currentFragment = MainActivity.FragmentoVisivel.FragmentoBar;
        progressBar.setVisibility(View.GONE);

    });

    /**
     * The second argument is compared with card ids, not used as a list position. If no card
     * matches, mesa stays a new TableDiner with default values, and that bar and card are what get
     * forwarded.
     */
    private ItemClickListener onTableClick = (view, idCartao) -> {
        TableDiner mesa = new TableDiner();
        for (ArrayList<TableDiner> lista_por_funcionario : mesas_ordenadas)
            for (int m = 0; m < lista_por_funcionario.size(); m++) {
                if (lista_por_funcionario.get(m).getCardId() == idCartao){
                    mesa = lista_por_funcionario.get(m);
                }
            }

        // Collects every order of the selected employee, whatever its bar, and passes them to the
        // detail screen.
        ArrayList<Order> pedidos_mesa = new ArrayList<>();

        for (Order pedido : pedidos)
            if (pedido.getEmployeeId() == idFuncionario)
                pedidos_mesa.add(pedido);

        boolean manter_mesa_pedido=false;
        // indexOf followed by remove(int) deletes by position. Calling remove with the bar id
        // directly would pick the remove(int index) overload and delete the wrong element.
        int indice = idBaresPedidoAberto.indexOf(mesa.getBarId());
        if (indice != -1) idBaresPedidoAberto.remove(indice);

        // The employee stays marked busy if any other bar still marked as having an open order has
        // an order by that same employee.
        for(int m : idBaresPedidoAberto)
            for (Order p : pedidos)
                if (p.getBarId() == m && p.getEmployeeId() == mesa.getEmployeeId()) {
                    manter_mesa_pedido = true;
                }

        if (idBaresChamada.contains(mesa.getBarId()))
            idBaresChamada.remove(idBaresChamada.indexOf(mesa.getBarId()));

        if(!manter_mesa_pedido){
            int indice_empregado = idFuncionariosOcupados.indexOf(mesa.getEmployeeId());
            if (indice_empregado != -1)
                idFuncionariosOcupados.remove(indice_empregado);
            adapterFuncionarios.notifyDataSetChanged();
        }

        // Opening the table exempts its bar from new-order markers until another table is opened
        // or the view is recreated.
        idBarClicado = mesa.getBarId();
        Bundle bundle = new Bundle();
        bundle.putInt("NumeroMesa", mesa.getTableNumber());
        bundle.putParcelableArrayList("Pedidos", pedidos_mesa);
        bundle.putInt("Id_Bar", mesa.getBarId());
        bundle.putInt("Id_Cartao", mesa.getCardId());
        bundle.putInt("Id_Utilizador", mesa.getUserId());
        bundle.putBoolean("NaoIncomodar", mesa.isDoNotDisturb());
        bundle.putInt("Id_Funcionario", funcionarios.get(funcionarioSelecionado).getEmployeeId());
        bundle.putString("Token", funcionarios.get(funcionarioSelecionado).getToken());
        Fragment fragmentoDetalhesMesa = new TableDetailFragment();
        fragmentoDetalhesMesa.setArguments(bundle);

        MainActivity.currentFragment = MainActivity.FragmentoVisivel.FragmentoBar;
        final FragmentActivity activity = Objects.requireNonNull(getActivity());
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The detail screen replaces this fragment under the tag "findThisFragment" and returns
        // here on back.
        transaction.replace(R.id.frameMain, fragmentoDetalhesMesa, "findThisFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    };

    /**
     * Click handler handed to StaffAdapter. It loads the tapped employee's code and lets
     * PopupCodigoVerificacao compare it, and onEmployeeClick receives the same position on
     * success.
     */
    private ItemClickListener askEmployeeCode = (view, position) -> {
        quickCode = funcionarios.get(position).getQuickCode();
        Log.d("Teste",position+ " : "+funcionarios.get(position).getEmployeeId());
        PopupCodigoVerificacao popupCodigoVerificacao = new PopupCodigoVerificacao();
        popupCodigoVerificacao.show(view, getActivity(), onEmployeeClick, position, quickCode);
    };

    private BroadcastReceiver naoIncomodarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The bar id arrives under "Id_Mesa". A value of 1 turns do-not-disturb on, and any
            // other value, including a missing extra, turns it off.
            int id_bar = intent.getIntExtra("Id_Mesa", 0);
            int modo_nao_incomodar = intent.getIntExtra("NaoIncomodar", 0);
            for (TableDiner mesa : mesas) {
                if (mesa.getBarId() == id_bar) {
                    mesa.setDoNotDisturb(modo_nao_incomodar == 1);
                    adapterMesas.notifyDataSetChanged();
                }
            }
        }
    };

    private BroadcastReceiver novoPedidoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects an Order parcelable under "Pedido", and a missing extra throws on the next
            // line. The local idFuncionario shadows the field and refers to the order's employee.
            Order pedido = intent.getParcelableExtra("Pedido");
            int idFuncionario = pedido.getEmployeeId();
            int idBar = pedido.getBarId();

            boolean presente = false;
            boolean presente_fc = false;
            for (int i : idBaresPedidoAberto) {
                if (i == idBar)
                    presente = true;
            }

            // The bar currently open in the detail screen counts as already present, so it is not
            // marked again.
            if(idBarClicado == idBar)
                presente = true;

            for (int f : idFuncionariosOcupados) {
                if (f == idFuncionario) {
                    presente_fc = true;
                }
            }

            // Bar 0 never gets an open-order marker.
            if (!presente && idBar != 0)
                idBaresPedidoAberto.add(idBar);

            adapterMesas.notifyDataSetChanged();

            // The employee is marked busy only when this order created a new bar marker and the
            // employee was not marked already.
            if (!presente && !presente_fc)
                idFuncionariosOcupados.add(idFuncionario);
            adapterFuncionarios.notifyDataSetChanged();

            AppHelper.notifyUser(Objects.requireNonNull(getActivity()));
        }
    };

    private BroadcastReceiver chamadaFuncionarioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int id_bar_chamada = intent.getIntExtra("Id_Bar", 0);
            // A bar already in the call list is ignored, so repeated calls neither refresh the
            // adapter nor call notifyUser again.
            if (!idBaresChamada.contains(id_bar_chamada)) {
                idBaresChamada.add(id_bar_chamada);
                adapterMesas.notifyDataSetChanged();
                AppHelper.notifyUser(Objects.requireNonNull(getActivity()));
            }
        }
    };

    private BroadcastReceiver pedidoIniciadoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int idBar = intent.getIntExtra("Id_Bar", 0);
            int idFuncionario = intent.getIntExtra("Id_Funcionario", 0);

            // When the broadcast has no bar id, the bar is looked up from the known orders by
            // order id or card id, and the last matching order wins. && binds tighter than ||, so
            // each id is tested only when non-zero.
            if (idBar == 0) {
                int id_Pedido = intent.getIntExtra("Id_Pedido", 0);
                int id_cartao = intent.getIntExtra("Id_Cartao", 0);
                for (Order pedido : pedidos)
                    if (id_Pedido != 0 && pedido.getOrderId() == id_Pedido
                            || id_cartao != 0 && pedido.getCardId() == id_cartao)
                        idBar = pedido.getBarId();
            }

            boolean presente = false;
            boolean presente_fc = false;
            for (int i : idBaresPedidoAberto) {
                if (i == idBar)
                    presente = true;
            }

            if(idBarClicado == idBar)
                presente = true;

            for (int f : idFuncionariosOcupados) {
                if (f == idFuncionario) {
                    presente_fc = true;
                }
            }

            if (!presente && idBar != 0)
                idBaresPedidoAberto.add(idBar);

            adapterMesas.notifyDataSetChanged();

            if (!presente && !presente_fc)
                idFuncionariosOcupados.add(idFuncionario);
            adapterFuncionarios.notifyDataSetChanged();

            // notifyUser runs only when "MesaIniciada" is explicitly false. A missing extra
            // defaults to true and stays silent.
            if (!intent.getBooleanExtra("MesaIniciada", true))
                AppHelper.notifyUser(Objects.requireNonNull(getActivity()));
        }
    };

    private BroadcastReceiver notificacaoFuncionarioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The pushed code is compared with the saved entry of the currently selected employee
            // (the idFuncionario field). On a difference, only the in-memory copies are updated,
            // and the preferences keep the old code.
            int funcionario_code = intent.getIntExtra("Codigo", 0);

            prefs = getActivity().getSharedPreferences("ListaFuncionarios", Context.MODE_PRIVATE);

            for (int i = 0; i < prefs.getInt("Quantidade", 0); i++) {
                String dadosFuncionario = prefs.getString("Funcionario" + i, "");
                if (dadosFuncionario != null && !dadosFuncionario.equals("nulo")) {
                    Employee funcionario = new Employee().fromString(dadosFuncionario);
                    if (funcionario.getEmployeeId() == idFuncionario && funcionario.getQuickCode() != funcionario_code)
                        for (Employee f : funcionarios)
                            if (f.getEmployeeId() == idFuncionario)
                                f.setQuickCode(funcionario_code);
                }
            }
        }
    };

    private BroadcastReceiver notificacaoMensagemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Transition slideRight = new Slide(Gravity.START);
            slideRight.setDuration(1000);
            TransitionManager.beginDelayedTransition(cardNotificacao, slideRight);

            // Hides any card already shown. The new text slides in 1500 ms later, while notifyUser
            // runs right away.
            if (notificacaoVisivel) cardNotificacao.setVisibility(View.GONE);

            new Handler().postDelayed(() -> {
                TransitionManager.beginDelayedTransition(cardNotificacao, slideRight);
                txtNotificacao.setText(intent.getStringExtra("Mensagem"));
                cardNotificacao.setVisibility(View.VISIBLE);
                notificacaoVisivel = true;
            }, 1500);
            AppHelper.notifyUser(Objects.requireNonNull(getActivity()));
        }
    };

    private BroadcastReceiver atualizarTokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // prefs is reassigned here, so later writes through the field also go to
            // "ListaFuncionarios".
            prefs = getActivity().getSharedPreferences("ListaFuncionarios", Context.MODE_PRIVATE);
            int indice = 0;
            // Every employee is rewritten at its own index, not just the one whose token changed,
            // so the saved entries keep matching list order. The token field of this fragment is
            // not touched, and the new token is used after the next refreshTableGroups or
            // onEmployeeClick.
            for (Employee funcionario_atualizado : funcionarios) {
                if (funcionario_atualizado.getEmployeeId() == intent.getIntExtra("Id_Funcionario", 0)) {
                    funcionario_atualizado.setToken(intent.getStringExtra("Token"));
                }
                if (prefs != null)
                    prefs.edit().putString("Funcionario" + indice, funcionario_atualizado.toString()).apply();
                indice++;
            }
            // "Quantidade" is written last so it matches the entries rewritten above.
            if (prefs != null)
                prefs.edit().putInt("Quantidade", funcionarios.size()).apply();
        }
    };
}
