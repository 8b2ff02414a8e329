/*
 * Shows a bar's orders in two lists, the horizontal "to open" list and the vertical list of
 * started orders, plus a row of staff entries. onCreateView reads the session values from
 * SharedPreferences and requests Pedidos. Its reply, ordersResponseListener, splits the orders by
 * status and records their dates in BarLabels.labels. It then binds the open-orders adapter and
 * chains a ValoresPedidos request, whose reply binds the started-orders adapter. Tapping an open
 * order sends IniciarPedido, and orderAddedListener moves that order across. While the view
 * exists, local broadcasts append new orders to the open list; the receiver is registered in
 * onCreateView and unregistered in onDestroyView.
 */
package app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.KitchenOrderAdapter;
import app.adapters.OrderAdapter;
import app.adapters.StaffAdapter;
import app.orders.articles.PaymentQrFragment;

import app.xml.parser.OrderParser;

import app.listeners.ItemClickListener;
import app.listeners.ResponseCallback;
import app.models.Employee;
import app.models.Order;

import java.util.ArrayList;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

public class BarFragment extends Fragment {

    //------------------------------------------------------------variables-START----------------------------------------------------
    private int clientId;
    /**
     * Starts as the saved employee id and is replaced when a staff entry is tapped; every request
     * built here sends the current value.
     */
    private int employeeId;
    /**
     * Paired with employeeId: both come from SharedPreferences first and from the tapped Employee
     * later.
     */
    private String token;
    private View rootView;
    /**
     * Read once from SharedPreferences and passed unchanged into both staff entries.
     */
    private int quickCode;
    private RecyclerView ordersList;
    private RecyclerView openOrdersList;
    /**
     * Stays null until ordersLoadedListener runs, which is why orderAddedListener checks it before
     * notifying.
     */
    private OrderAdapter ordersAdapter;
    private ProgressBar progressBar;
    private ArrayList<Employee> employees = new ArrayList<>();
    /**
     * Stays null until ordersResponseListener binds it, so orderReceiver checks it before
     * notifying.
     */
    private KitchenOrderAdapter openOrdersAdapter;
    /**
     * Replaced by each Pedidos reply; it keeps every parsed order, whatever its status.
     */
    private ArrayList<Order> orders = new ArrayList<>();
    /**
     * The same list instance is handed to OrderAdapter, so it is cleared and refilled in place,
     * never reassigned.
     */
    private ArrayList<Order> ongoingOrders = new ArrayList<>();
    /**
     * Click positions from KitchenOrderAdapter index into this list, so every add or remove must
     * be matched by an adapter notification.
     */
    private ArrayList<Order> openOrders = new ArrayList<>();
    //------------------------------------------------------------variables-END----------------------------------------------------

    //------------------------------------------------------------listeners-START----------------------------------------------------
    private BroadcastReceiver orderReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Order order = intent.getParcelableExtra("Pedido");
            // SparseArray.put replaces any earlier date for the same order id, so a repeated
            // broadcast keeps only the latest date.
            if (order.getDate() != null)
                BarLabels.labels.put(order.getOrderId(), order.getDate());
            // Appended at the end, so the adapter gets the new size; with 3 open orders it
            // receives 4.
            openOrders.add(order);

            // while the orders are still loading the list has no adapter; their reply lists this order
            if (openOrdersAdapter != null)
                openOrdersAdapter.notifyOrderReceived(openOrders.size());
        }
    };

    /**
     * Runs after IniciarPedido answers; args is the Bundle built in openOrderClickListener,
     * carrying the order that was tapped.
     */
    private ResponseCallback orderAddedListener = (data, args) -> {

        Order order = args.getParcelable("Pedido");

        ongoingOrders.add(order);
        // the started order leaves the "to open" list, so it can't be started twice
        int openIndex = openOrders.indexOf(order);
        // indexOf compares with equals, so this depends on how Order defines equality; -1 means
        // the order is no longer listed and nothing is removed.
        if (openIndex >= 0) {
            openOrders.remove(openIndex);
            // Notified with the index the order had before removal; removing index 1 of 3 moves
            // the last item up to index 1.
            openOrdersAdapter.notifyItemRemoved(openIndex);
        }

        // before ValoresPedidos answers the list has no adapter yet; it then shows this order too
        if (ordersAdapter != null)
            ordersAdapter.notifyOrderAdded(ongoingOrders.size());
        // Hides the spinner that openOrderClickListener showed.
        progressBar.setVisibility(View.GONE);
    };

    /**
     * Reply to ValoresPedidos, whose data is not read. It runs only after ordersResponseListener,
     * which sends that request, so ongoingOrders is already filled.
     */
    private ResponseCallback ordersLoadedListener = (data, params) -> {

        ordersAdapter = new OrderAdapter(getActivity(), ongoingOrders);
        ordersList.setAdapter(ordersAdapter);

        // Hides the spinner shown in onCreateView, and only once both chained requests have
        // answered.
        progressBar.setVisibility(View.GONE);
    };

    private ItemClickListener openOrderClickListener = (v, position) -> {

        progressBar.setVisibility(View.VISIBLE);
        // position comes from KitchenOrderAdapter, which was built over openOrders, so the two
        // indexes match.
        Order order = openOrders.get(position);

        RequestPackage requestPackage = new RequestPackage();
        requestPackage.setUrl("https://api.example/WebServiceFuncionario.asmx/IniciarPedido");
        requestPackage.addParam("Id_Pedido", String.valueOf(order.getOrderId()));
        // Uses whichever employee id and token employeeClickListener last set.
        requestPackage.addParam("Id_Funcionario", String.valueOf(employeeId));
        requestPackage.addParam("Token", token);

        Bundle args = new Bundle();
        // The order rides in the Bundle so orderAddedListener knows which order the reply belongs
        // to.
        args.putParcelable("Pedido", order);

        ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, orderAddedListener, args, rootView, false);
    };

    private ResponseCallback ordersResponseListener = (data, params) -> {

        // Each reply replaces the whole order list.
        orders = new OrderParser().parseOrders(data).getOrders();
        // Both lists are cleared in place so a repeated reply doesn't duplicate entries and the
        // adapters keep the same list instances.
        ongoingOrders.clear();
        openOrders.clear();

        // Only the exact status "Iniciado" counts as started; every other status, or a different
        // spelling, goes to the open list.
        for (Order order : orders)
            if (order.getStatus().equals("Iniciado"))
                ongoingOrders.add(order);
            else
                openOrders.add(order);

        // each order's waiting time counts from when it was placed (KitchenOrderAdapter)
        for (Order order : orders)
            if (order.getDate() != null)
                BarLabels.labels.put(order.getOrderId(), order.getDate());

        // A new adapter is bound on every reply, which replaces any earlier one.
        openOrdersAdapter = new KitchenOrderAdapter(getActivity(), openOrderClickListener, openOrders);
        openOrdersList.setAdapter(openOrdersAdapter);

        // ValoresPedidos is requested only here, so ordersLoadedListener always runs after the
        // lists have been split.
        RequestPackage requestPackage = new RequestPackage();
        requestPackage.setUrl("https://api.example/WebServiceFuncionario.asmx/ValoresPedidos");
        requestPackage.addParam("Id_Cliente", String.valueOf(clientId));
        requestPackage.addParam("Id_Funcionario", String.valueOf(employeeId));
        requestPackage.addParam("Token", token);

        ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, ordersLoadedListener, null, rootView, false);
    };

    /**
     * Tapping a staff entry sends no request; it only switches the id and token used by later
     * requests such as IniciarPedido.
     */
    private ItemClickListener employeeClickListener = (v, position) -> {

        Employee employee = employees.get(position);

        employeeId = employee.getEmployeeId();
        token = employee.getToken();
    };
    //------------------------------------------------------------listeners-END----------------------------------------------------

    //------------------------------------------------------------lifecycle--START----------------------------------------------------

    @Override
    public void onDestroyView() {

        // Unregistered before the view is torn down so that later broadcasts can't add to the
        // lists or reach adapters of a destroyed view; this balances the registration in
        // onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(orderReceiver);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {

        // Kept in a field because every ConnectionTokenManager call is given rootView.
        rootView = inflater.inflate(R.layout.fragment_bar, container, false);

        RecyclerView employeesRecycler = rootView.findViewById(R.id.rvFuncionariosBar);
        ordersList = rootView.findViewById(R.id.rvPedidosBar);
        openOrdersList = rootView.findViewById(R.id.rvPedidosPorAbrir);
        progressBar = rootView.findViewById(R.id.progressBar);

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("Dados", Context.MODE_PRIVATE);

        // Missing keys give 0 for the ids and codes and "=" for the token.
        employeeId = sharedPreferences.getInt("Id_Funcionario", 0);
        clientId = sharedPreferences.getInt("Id_Cliente", 0);
        token = sharedPreferences.getString("Token", "=");
        quickCode = sharedPreferences.getInt("CodigoRapido", 0);
        int barId = sharedPreferences.getInt("Id_Bar", 0);

        String profilePhoto = sharedPreferences.getString("FotoPerfil", "");
        String employeeName = sharedPreferences.getString("Nome", "");
        String employeeContact = sharedPreferences.getString("Email", "");
        String photoUpdateDate = sharedPreferences.getString("DataAtualizacaoFotoFuncionario", "");

        // onCreateView runs again when this fragment comes back from the back stack, and employees
        // is a field; without clearing, both entries would be added a second time.
        employees.clear();
        // The first entry is built with id -1 and "Balcao" in the photo slot; the second is the
        // logged-in employee from the saved values.
        employees.add(new Employee(-1, getString(R.string.pedidosBalcao), "Balcao", 0, "", token, photoUpdateDate, quickCode));
        employees.add(new Employee(employeeId, employeeName, profilePhoto, 0, employeeContact, token, photoUpdateDate, quickCode));

        employeesRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        employeesRecycler.setHasFixedSize(true);

        openOrdersList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        openOrdersList.setHasFixedSize(true);

        ordersList.setLayoutManager(new LinearLayoutManager(getActivity()));
        ordersList.setHasFixedSize(true);

        employeesRecycler.setAdapter(new StaffAdapter(getActivity(), employees, employeeClickListener));

        rootView.findViewById(R.id.imgQrCode).setOnClickListener(view -> {

            MainActivity.currentFragment = MainActivity.FragmentoVisivel.QrCode;
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
            // Putting the transaction on the back stack lets Back return here, which rebuilds this
            // view and reloads the orders.
            transaction.addToBackStack(null);
            transaction.replace(R.id.frameMain, new PaymentQrFragment(), "");
            transaction.commit();
        });

        // Stays visible until ordersLoadedListener, at the end of the Pedidos then ValoresPedidos
        // chain.
        progressBar.setVisibility(View.VISIBLE);

        RequestPackage requestPackage = new RequestPackage();
        requestPackage.setUrl("https://api.example/WebServiceFuncionario.asmx/Pedidos");
        requestPackage.addParam("Id_Funcionario", String.valueOf(employeeId));
        requestPackage.addParam("Id_Bar", String.valueOf(barId));
        requestPackage.addParam("Token", token);

        ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, ordersResponseListener, null, rootView, false);

        // new orders for this barman, from the push service
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(orderReceiver, new IntentFilter("pt.tous.tousfuncionarios.NovoCozinha"));

        return rootView;
    }
    //------------------------------------------------------------lifecycle--END----------------------------------------------------
}
