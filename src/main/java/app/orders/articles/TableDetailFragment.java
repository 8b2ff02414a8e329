/*
 * Shows one table's bill to a waiter: it loads the card holder's details and orders from the web
 * service, lists the orders in a RecyclerView and keeps a running total. onCreateView copies the
 * fragment arguments into fields (several of them static and shared with other classes), registers
 * three local broadcast receivers and sends the first details request, whose reply arrives in
 * loadDetailsCallback, which replaces the order list and builds a new adapter. Row clicks go
 * through itemClickListener, which sends requests carrying the row position in a bundle, so each
 * callback can find and update the same order. Closing a table takes two clicks: the first checks
 * that every order is finished and enters validating mode, the second opens CloseTableFragment.
 * The receivers registered at creation are unregistered in onDestroy.
 */
package app.orders.articles;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.adapters.OrderDetailAdapter;
import app.listeners.ItemClickListener;
import app.listeners.ResponseCallback;
import app.models.Change;
import app.models.Contact;
import app.models.Order;
import app.models.ParsedUserOrders;
import app.xml.parser.ChangeParser;
import app.xml.parser.UserOrdersParser;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.popUpWindows.PopupDescontoFuncionario;
import pt.tous.tousfuncionarios.classes.services.CarregamentoParceiro;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

/**
 * Every change this class makes to orders is followed by an adapter notify call for the same
 * index, so the rows are redrawn for the entry that changed.
 */
public class TableDetailFragment extends Fragment {

    //parameters
    private int barId = 0;
    /**
     * Card, user and table ids come from the fragment arguments and are sent as request
     * parameters; they stay 0 when no arguments were given.
     */
    private int cardId = 0;
    private int userId = 0;
    private int tableNumber = 0;
    /**
     * These static fields are shared by all instances and reachable from other classes;
     * onCreateView overwrites them from the arguments, and when arguments are missing they keep
     * whatever the previous screen set.
     */
    public static int employeeId;
    public static int clientId;
    /**
     * Set once the first close-table click succeeds; onCreateView resets it to false so a new
     * screen always starts outside validation mode.
     */
    public static boolean validating;
    public static String token;
    public static boolean doNotDisturb;
    /**
     * Sum of the listed order values: rebuilt from scratch in loadDetailsCallback and
     * cancelCallback, and raised by orderReceiver. For example, orders of 12.50 and 3.00 give
     * 15.5, shown as "15.50".
     */
    private double total = 0;

    //views
    private ProgressBar progressBar;
    private ImageButton deleteButton, infoButton;
    private TextView totalValueView, userNameView, intoleranceView, ideologyView, cardView, tableCodeView;
    private ImageView userAvatar, ideologyIcon, intoleranceIcon, singleTableIcon, doNotDisturbIcon;
    private RecyclerView orderList;
    private View rootView;

    /**
     * Created only in loadDetailsCallback, so it exists once the first details reply has been
     * handled.
     */
    private OrderDetailAdapter adapter;
    /**
     * Replaced wholesale by the parser's list in loadDetailsCallback; the row position passed to
     * callbacks indexes into this list.
     */
    private ArrayList<Order> orders = new ArrayList<>();
    /**
     * Server change records handed to the adapter; the kitchen and delivery callbacks append to
     * it.
     */
    private ArrayList<Change> changes = new ArrayList<>();
    /**
     * Kept so a second tap on the single-table icon can dismiss the tooltip the first tap opened.
     */
    private ui.tooltip.Tooltip tooltip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_detalhes_mesa, container, false);
        MainActivity.toolbar.setTitle(R.string.detalhesMesa);

        //initialise variables
        deleteButton = rootView.findViewById(R.id.imgApagar);
        infoButton = rootView.findViewById(R.id.ibInfo);
        progressBar = rootView.findViewById(R.id.pbMesa);
        userAvatar = rootView.findViewById(R.id.civUtilizadorDetalheMesa);
        ideologyIcon = rootView.findViewById(R.id.ivIdeologia);
        intoleranceIcon = rootView.findViewById(R.id.ivIntolerancia);
        singleTableIcon = rootView.findViewById(R.id.ivSingleMesa);
        doNotDisturbIcon = rootView.findViewById(R.id.ivNaoIncomodar);
        TextView tableNumberView = rootView.findViewById(R.id.tvNumeroMesa);
        totalValueView = rootView.findViewById(R.id.tvValorTotalMesa);
        userNameView = rootView.findViewById(R.id.tvNomeUtilizadorDetalheMesa);
        intoleranceView = rootView.findViewById(R.id.tvIntolerancia);
        ideologyView = rootView.findViewById(R.id.tvIdeologia);
        cardView = rootView.findViewById(R.id.tvCracha);
        tableCodeView = rootView.findViewById(R.id.tvCodigoMesa);
        FloatingActionButton addArticleButton = rootView.findViewById(R.id.fabAdicionarArtigoMesa);
        Button closeTableButton = rootView.findViewById(R.id.btnTerminarMesa);
        orderList = rootView.findViewById(R.id.rvDetalheMesa);

        //hide alert views until intolerance data gets populated
        ideologyIcon.setVisibility(View.GONE);
        intoleranceIcon.setVisibility(View.GONE);

        //register receivers and filters
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(tableDetailsReceiver, new IntentFilter("pt.tous.tousfuncionarios.DetalhesMesa"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(orderStartedReceiver, new IntentFilter("pt.tous.tousfuncionarios.PedidoIniciado"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(orderReceiver, new IntentFilter("pt.tous.tousfuncionarios.NovoPedido"));

        //shared preferences
        SharedPreferences settings = getActivity().getSharedPreferences("Dados", Context.MODE_PRIVATE);
        clientId = settings.getInt("Id_Cliente", 0);
        // Clears the total and orders left from an earlier view of this fragment before the new
        // details reply fills them.
        total = 0;
        orders.clear();
        validating = false;

        //read the fragment arguments
        Bundle args = getArguments();
        // Without arguments, the instance ids stay 0 and the static ones keep their earlier
        // values.
        if (args != null) {
            tableNumber = args.getInt("NumeroMesa");
            barId = args.getInt("Id_Bar");
            cardId = args.getInt("Id_Cartao");
            userId = args.getInt("Id_Utilizador");
            doNotDisturb = args.getBoolean("NaoIncomodar");
            employeeId = args.getInt("Id_Funcionario");
            token = args.getString("Token");
        }

        //populate UI
        tableNumberView.setText(String.valueOf(tableNumber));
        // Only made visible here; its starting visibility comes from the layout.
        if (doNotDisturb)
            doNotDisturbIcon.setVisibility(View.VISIBLE);

        //layout order data list
        orderList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Tells the RecyclerView that its own size does not change with the adapter's content, so
        // item changes don't trigger a relayout of the list.
        orderList.setHasFixedSize(true);

        // Tapping the icon toggles the tooltip; tapping the tooltip itself toggles the
        // do-not-disturb state.
        singleTableIcon.setOnClickListener(v -> {
            if (tooltip != null && tooltip.isShowing()) {   //tooltip is showing, close it
                tooltip.dismiss();
            } else {    //tooltip is not showing, show it
                ui.tooltip.Tooltip.Builder tooltipBuilder = new ui.tooltip.Tooltip.Builder(singleTableIcon);
                tooltipBuilder.setDismissOnOutsideTouch(true);
                tooltipBuilder.setColor(getActivity().getResources().getColor(R.color.vermelho));
                tooltipBuilder.setTextColor(getActivity().getResources().getColor(R.color.branco));
                tooltipBuilder.setDismissOnInsideTouch(true);
                tooltipBuilder.setText("Não incomodar (clique aqui)");
                tooltipBuilder.setOnClickListener(v1 -> {
                    // The flag is flipped before the request is built, so the server gets the new
                    // value: false becomes true and "1" is sent.
                    doNotDisturb = !doNotDisturb;

                    //send the new state to the server
                    RequestPackage requestPackage = new RequestPackage();
                    requestPackage.setUrl("https://api.service.example/WebServiceFuncionario.asmx/GerirNaoIncomodar");
                    requestPackage.addParam("Id_Funcionario", String.valueOf(employeeId));
                    requestPackage.addParam("Token", token);
                    requestPackage.addParam("Id_Cartao", String.valueOf(cardId));
                    requestPackage.addParam("NaoIncomodar", doNotDisturb ? "1" : "0");
                    // The reply goes to doNotDisturbCallback, which does nothing, and no bundle is
                    // passed.
                    ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, doNotDisturbCallback, null, rootView, false);

                    // The icon follows the local flag straight away instead of waiting for the
                    // server's reply.
                    doNotDisturbIcon.setVisibility(doNotDisturb ? View.VISIBLE : View.GONE);
                });
                tooltip = tooltipBuilder.show();
            }
        });

        //listener for close table button
        closeTableButton.setOnClickListener(v -> {
            // Second click: validation already started, so the table's card, number and total go
            // to the close screen.
            if (validating) { //already validating, open close table fragment
                Bundle closeArgs = new Bundle();
                closeArgs.putInt("Id_Cartao", cardId);
                closeArgs.putInt("NumeroMesa", tableNumber);
                // String.valueOf gives the raw double, for example 15.5 becomes "15.5", not the
                // two-decimal text shown on screen.
                closeArgs.putString("Valor", String.valueOf(total));

                Fragment terminarMesaFragment = new CloseTableFragment();
                terminarMesaFragment.setArguments(closeArgs);
                FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.frameMain, terminarMesaFragment, "findThisFragment");
                trans.addToBackStack(null);
                trans.commit();
                // MainActivity keeps track of which screen is visible, so this is set alongside
                // the transaction.
                MainActivity.currentFragment = MainActivity.FragmentoVisivel.TerminarMesa;
            } else { //start validating receipts and offer discount
                //check if table is valid to close (all orders are delivered)
                boolean canClose = true;

                // Closing needs every order in status "Terminado"; with no orders at all the loop
                // never runs and canClose stays true.
                for (Order order : orders) {
                    //check if any order has not yet been delivered
                    if (!order.getStatus().equals("Terminado"))
                        canClose = false;
                }

                //if is all delivered then ask if apply discount
                if (canClose) {
                    // The negative button carries the "yes" label and the positive one the "no"
                    // label; both enter validation mode, only "yes" also opens the discount popup,
                    // and the neutral button cancels without changes.
                    androidx.appcompat.app.AlertDialog.Builder discountAlert = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                    discountAlert.setTitle(R.string.aviso);
                    discountAlert.setMessage(R.string.adicionarDesconto);
                    discountAlert.setNegativeButton(R.string.sim, (dialog2, which) -> {
                        PopupDescontoFuncionario discountWindow = new PopupDescontoFuncionario();
                        discountWindow.show(rootView, getActivity(), barId, userId, cardId, getActivity().getSupportFragmentManager());

                        // Entering validation redraws every row, locks the drawer closed, marks a
                        // blocking popup as active, disables adding articles and relabels the
                        // close button as the validate action.
                        validating = true;
                        adapter.notifyDataSetChanged();
                        MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        MainActivity.blockingPopupActive = true;
                        addArticleButton.setEnabled(false);
                        addArticleButton.setClickable(false);
                        closeTableButton.setText(getString(R.string.validar));
                        closeTableButton.setTextColor(getActivity().getResources().getColor(R.color.verde));
                    });

                    // Same state change as the "yes" branch, just without the discount popup.
                    discountAlert.setPositiveButton(R.string.nao, (dialog2, which) -> {
                        dialog2.dismiss();

                        validating = true;
                        adapter.notifyDataSetChanged();
                        MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        MainActivity.blockingPopupActive = true;
                        addArticleButton.setEnabled(false);
                        addArticleButton.setClickable(false);
                        closeTableButton.setText(getString(R.string.validar));
                        closeTableButton.setTextColor(getActivity().getResources().getColor(R.color.verde));
                    });

                    discountAlert.setNeutralButton(R.string.cancelar, (dialog2, which) -> dialog2.dismiss());

                    final androidx.appcompat.app.AlertDialog discountDialog = discountAlert.create();
                    discountDialog.show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.validePedidos), Toast.LENGTH_LONG).show();
                }
            }
        });

        //listener for add article button
        addArticleButton.setOnClickListener(v -> {
            // Opening the menu is blocked while CarregamentoParceiro reports it is still running.
            if (CarregamentoParceiro.running)
                Toast.makeText(getActivity(), "Dados ainda sendo carregados, por favor aguarde", Toast.LENGTH_LONG).show();
            else {
                Bundle menuArgs = new Bundle();
                menuArgs.putBoolean("AdicionarArtigoAdmin", false);
                // The ids are stored in preferences for the next screens to read; apply writes
                // them asynchronously.
                settings.edit().putInt("Id_Cartao", cardId).putInt("Id_Bar", barId).putInt("Id_Utilizador", userId).apply();
                Fragment menuRestauranteFrag = new RestaurantMenuFragment();

                // The menu fragment receives this fragment's own arguments bundle.
                menuRestauranteFrag.setArguments(args);
                MainActivity.currentFragment = MainActivity.FragmentoVisivel.AdicionarArtigoEmpregadoMesa;

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frameMain, menuRestauranteFrag, "MenuRestaurante");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        //listener for delete table button
        deleteButton.setOnClickListener(v -> {
            // This button is visible only when the table has no orders, as set in
            // loadDetailsCallback.
            androidx.appcompat.app.AlertDialog.Builder deleteTableAlert = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            deleteTableAlert.setTitle(R.string.aviso);
            deleteTableAlert.setMessage(R.string.mensagemEliminar);
            deleteTableAlert.setPositiveButton(R.string.sim, (dialog, which) -> {
                //show progress bar
                progressBar.setVisibility(View.VISIBLE);

                //send data to server
                RequestPackage requestPackage = new RequestPackage();
                requestPackage.setUrl("https://api.service.example/WebServiceFuncionario.asmx/RemoverCartaoMesa");
                requestPackage.addParam("Id_Funcionario", String.valueOf(employeeId));
                requestPackage.addParam("Token", token);
                requestPackage.addParam("Id_Cartao", String.valueOf(cardId));
                ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, removeTableCallback, null, rootView, false);
            });
            deleteTableAlert.setNegativeButton(R.string.nao, (dialog, which) -> dialog.dismiss());
            deleteTableAlert.create().show();
        });

        //load the table details from the server
        progressBar.setVisibility(View.VISIBLE);

        // Initial details load; tableDetailsReceiver sends the same request later to refresh, and
        // both replies go to loadDetailsCallback.
        RequestPackage requestPackage = new RequestPackage();
        requestPackage.setUrl("https://api.service.example/WebServiceFuncionario.asmx/DadosUtilizador");
        requestPackage.addParam("Id_Funcionario", String.valueOf(employeeId));
        requestPackage.addParam("Token", token);
        requestPackage.addParam("Id_Utilizador", String.valueOf(userId));
        requestPackage.addParam("Id_Cartao", String.valueOf(cardId));
        requestPackage.addParam("Id_Cliente", String.valueOf(clientId));
        ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, loadDetailsCallback, null, rootView, false);

        return rootView;
    }

    //broadcast receiver for when a client places a new order
    private BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Order order = intent.getParcelableExtra("Pedido");
            if (order.getBarId() == barId) { //validate if new order is of the same bar as we are in
                orders.add(order);
                adapter.notifyItemInserted(orders.size() - 1);
                // the new order joins the table's bill
                total += order.getValue();
                // The "#.00" pattern with US symbols always gives two decimals and a dot separator
                // and drops the leading zero below one, so 0.5 is shown as ".50".
                totalValueView.setText(getActivity().getString(R.string.valorTotal, new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(total)));
            }
        }
    };
    //broadcast receiver that reloads the details of this table
    private BroadcastReceiver tableDetailsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                //start loading data
                progressBar.setVisibility(View.VISIBLE);

                //start comunication with web server
                RequestPackage request = new RequestPackage();
                request.setUrl("https://api.service.example/WebServiceFuncionario.asmx/DadosUtilizador");
                request.addParam("Id_Funcionario", String.valueOf(employeeId));
                request.addParam("Token", token);
                request.addParam("Id_Utilizador", String.valueOf(userId));
                request.addParam("Id_Cartao", String.valueOf(cardId));
                request.addParam("Id_Cliente", String.valueOf(clientId));
                ConnectionTokenManager.getInstance().start(getActivity(), request, loadDetailsCallback, null, rootView, false);
            } catch (Exception e) {
                Log.e("BroadcastError", AppHelper.getInstance().getStackTraceString(e));
            }
        }
    };
    //broadcast receiver for when order was started from kitchen
    private BroadcastReceiver orderStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                boolean ready = intent.getBooleanExtra("PedidoPronto", false);
                int orderId = intent.getIntExtra("Id_Pedido", 0);

                if (ready) {    //order is ready for delivery, update view status
                    // This local cardId hides the field; a non-zero value means the whole card is
                    // ready, so every "Iniciado" order becomes "Pronto".
                    int cardId = intent.getIntExtra("Id_Cartao", 0);
                    if (cardId != 0) {  //whole card: mark every started order as ready
                        for (int i = 0; i < orders.size(); i++) {
                            Order order = orders.get(i);
                            if (order.getStatus().equals("Iniciado")) {
                                order.setStatus("Pronto");
                                adapter.notifyItemChanged(i);
                            }
                        }
                    } else {
                        // With no card id, only the order with the given id is updated; an id of 0
                        // updates nothing.
                        if (orderId != 0) {
                            for (int i = 0; i < orders.size(); i++) {
                                Order order = orders.get(i);
                                if (order.getId() == orderId) {
                                    // Only "Iniciado" moves to "Pronto", but the matching row is
                                    // redrawn in either case.
                                    if (order.getStatus().equals("Iniciado"))
                                        order.setStatus("Pronto");

                                    adapter.notifyItemChanged(i);
                                }
                            }
                        }
                    }
                } else {    //order is starting preparation, update view status
                    // This local barId hides the field and is compared with the first listed
                    // order's bar.
                    int barId = intent.getIntExtra("Id_Bar", 0);
                    // When the bars match, every "Pedido" order becomes "Iniciado", other statuses
                    // stay, and every row is redrawn.
                    if (barId != 0 && orders.get(0).getBarId() == barId) { //server sent the bar id, so set all the receipt to prepared mode
                        for (int i = 0; i < orders.size(); i++) {
                            Order order = orders.get(i);
                            if (order.getStatus().equals("Pedido")) //only move items from ordered to in progress
                                order.setStatus("Iniciado");

                            adapter.notifyItemChanged(i);
                        }
                    } else {    //update only the order that triggered the event
                        // Otherwise the single order with the given id is set to "Iniciado"
                        // whatever its current status.
                        if (orderId != 0) {
                            for (int i = 0; i < orders.size(); i++) {
                                Order order = orders.get(i);
                                if (order.getId() == orderId) {
                                    order.setStatus("Iniciado");
                                    adapter.notifyItemChanged(i);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure in either mode, including indexing an empty list, is only logged.
                Log.e("BroadcastError", AppHelper.getInstance().getStackTraceString(e));
            }
        }
    };

    //unregister the broadcast receivers
    @Override
    public void onDestroy() {
        // Matches the three registrations made in onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(tableDetailsReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(orderStartedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(orderReceiver);
        super.onDestroy();
    }

    //interface for receiving click events coming from adapter inside this fragment
    private ItemClickListener itemClickListener = (view, position) -> {
        Bundle args = new Bundle();
        args.putInt("Posicao", position);
        Order order = orders.get(position);

        switch (view.getId()) {
            // Cancelling asks for a reason; the confirm button starts disabled and is enabled once
            // a reason is chosen.
            case R.id.viewCancelar: //user wants to cancel the selected order
                SharedPreferences settings = getActivity().getSharedPreferences("Dados", Context.MODE_PRIVATE);

                //create custom view for popup
                LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                View detailsView = layoutInflater.inflate(R.layout.alert_cancelamento_pedido, (ViewGroup) rootView, false);
                RadioButton rbMistakeClient = detailsView.findViewById(R.id.rbEnganoCliente);
                RadioButton rbMistakeEmpregado = detailsView.findViewById(R.id.rbEnganoFuncionario);
                RadioButton rbOutro = detailsView.findViewById(R.id.rbOutro);
                EditText etOutro = detailsView.findViewById(R.id.etOutro);

                //create popup
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.aviso);
                builder.setView(detailsView);
                builder.setCancelable(false);
                // The radio buttons and text field are read only when confirm is pressed, so the
                // reason reflects the final choice.
                builder.setPositiveButton(R.string.sim, (dialog, which) -> cancelOrder(rbMistakeEmpregado, rbOutro, etOutro, settings, order, args, view));
                builder.setNegativeButton(R.string.nao, (dialog, which) -> {
                    dialog.dismiss();
                    // Dismissing redraws the row at this position.
                    adapter.notifyItemChanged(position);
                });

                final androidx.appcompat.app.AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // The dialog's buttons exist only after show(), so disabling confirm must come
                // after it.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false); //disable okay button

                etOutro.addTextChangedListener(new OtherReasonWatcher(this, rbOutro));


                //click listeners for radio button
                rbMistakeClient.setOnCheckedChangeListener((buttonView, isChecked) -> alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true));
                rbMistakeEmpregado.setOnCheckedChangeListener((buttonView, isChecked) -> alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true));
                // Choosing "other" enables confirm only if some text has already been typed; later
                // typing is handled by OtherReasonWatcher.
                rbOutro.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (etOutro.getText().toString().length() > 0)
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                });
                break;

            case R.id.btnPeso:  //user wants to input weight to the order

                //create dialog to enter the weight
                final EditText input = new EditText(getActivity());
                input.setHint("Peso do artigo");
                // Number input with decimals allowed; the prompt shows comma decimals, which
                // weightCallback turns into dots when parsing the reply.
                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                //create popup
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.aviso).setMessage("Coloque o peso do artigo em quilos:\nExemplo:\n1,250 kg\n0,450 kg")
                        .setView(input)
                        .setPositiveButton(R.string.terminar, (dialog, whichButton) -> {
                            //send the weight to the server
                            RequestPackage request = new RequestPackage();
                            request.setUrl("https://api.service.example/WebServiceFuncionario.asmx/InserirPeso");
                            request.addParam("Id_Pedido", String.valueOf(order.getId()));
                            request.addParam("Id_Funcionario", String.valueOf(employeeId));
                            request.addParam("Token", token);
                            request.addParam("Peso", input.getText().toString());
                            // The typed weight also goes into the bundle so weightCallback can put
                            // it in the order's note.
                            args.putString("Peso", input.getText().toString());
                            ConnectionTokenManager.getInstance().start(getActivity(), request, this.weightCallback, args, view, false);
                        }).setNegativeButton(R.string.cancelar, (dialog, whichButton) -> {
                            dialog.dismiss();
                            adapter.notifyItemChanged(position);
                        }).create().show();
                break;

            case R.id.imgConfirmarPedido:
                // A "Pendente" order is sent to the kitchen; any other status means the order is
                // being delivered.
                if (order.getStatus().equals("Pendente")) { //order was just placed by client, send to kitchen monitor
                    RequestPackage request = new RequestPackage();
                    request.setUrl("https://api.service.example/WebServiceFuncionario.asmx/EnviarPedidoParaCozinha");
                    request.addParam("Id_Funcionario", String.valueOf(employeeId));
                    request.addParam("Token", token);
                    request.addParam("Id_Pedido", String.valueOf(order.getId()));
                    request.addParam("Id_Cliente", String.valueOf(clientId));
                    ConnectionTokenManager.getInstance().start(getActivity(), request, this.sentToKitchenCallback, args, view, false);
                } else { //order is being delivered to client, send confirmation to server to set as delivered
                    RequestPackage request = new RequestPackage();
                    request.setUrl("https://api.service.example/WebServiceFuncionario.asmx/EntregarPedido");
                    request.addParam("Id_Funcionario", String.valueOf(employeeId));
                    request.addParam("Token", token);
                    request.addParam("Id_Pedido", String.valueOf(order.getId()));
                    ConnectionTokenManager.getInstance().start(getActivity(), request, this.deliveredCallback, args, view, false);
                }
                break;
        }
    };

    //build the cancellation reason and send it to the server
    public void cancelOrder(RadioButton rbMistakeEmployee, RadioButton rbOther, EditText etOutro, SharedPreferences settings, Order order, Bundle args, View view) {
        // The reason is "Engano Funcionário" if that option is checked, the typed text if "other"
        // is checked, and "Engano cliente" otherwise.
        String cancelMessage = rbMistakeEmployee.isChecked() ? "Engano Funcionário" : rbOther.isChecked() ? etOutro.getText().toString() : "Engano cliente";

        //send new status to server so that it stays in sync with database
        RequestPackage request = new RequestPackage();
        request.setUrl("https://api.service.example/WebServiceFuncionario.asmx/RemoverPedidoMesa");
        // Employee id and token come from preferences here rather than from the static fields; the
        // token falls back to "=" when the key is missing.
        request.addParam("Id_Funcionario", String.valueOf(settings.getInt("Id_Funcionario", 0)));
        request.addParam("Token", settings.getString("Token", "="));
        request.addParam("Id_Pedido", String.valueOf(order.getId()));
        request.addParam("Motivo", cancelMessage);
        ConnectionTokenManager.getInstance().start(getActivity(), request, cancelCallback, args, view, false);
    }

    //called when the do not disturb request completes, nothing to update
    private ResponseCallback doNotDisturbCallback = (xml, bundle) -> {
    };

    //when an order is removed this callback will be executed
    private ResponseCallback cancelCallback = (xml, bundle) -> {
        //position of the order
        int pos = bundle.getInt("Posicao");

        //remove from the list
        orders.remove(pos);

        //remove UI
        adapter.notifyItemRemoved(pos);

        //update total value from order
        total = 0;
        for (Order order : orders) {
            total += order.getValue();
        }
        totalValueView.setText(getActivity().getString(R.string.valorTotal, new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(total)));
    };
    //when order is sent to kitchen this callback will be executed
    private ResponseCallback sentToKitchenCallback = (xml, bundle) -> {
        //parse the change returned by the server
        ChangeParser parser = new ChangeParser();
        // The server's change record is parsed and appended to the list shared with the adapter.
        changes.add(parser.parse(xml));

        //position of the order
        int pos = bundle.getInt("Posicao");

        //update the order status and its row
        orders.get(pos).setStatus("Pedido");
        adapter.notifyItemChanged(pos);
    };
    //when order is delivered this callback will be executed
    private ResponseCallback deliveredCallback = (xml, bundle) -> {
        //parse the change returned by the server
        ChangeParser parser = new ChangeParser();
        changes.add(parser.parse(xml));

        //position of the order
        int pos = bundle.getInt("Posicao");

        //update the order status and its row
        Order order = orders.get(pos);
        // Delivered orders become "Terminado", the status the close-table check requires.
        order.setStatus("Terminado");
        adapter.notifyItemChanged(pos);
    };
    //this callback will be executed when the weight xml has arrived
    private ResponseCallback weightCallback = (xml, bundle) -> {
        // The weight is read from the reply text between a fixed offset past the namespace and the
        // last closing string tag; commas become dots before parsing, so "1,250" becomes 1.25.
        int posicao = bundle.getInt("Posicao");   //position of the order

        Order order = orders.get(posicao);
        //skip the namespace and the end of the opening tag
        String subString = xml.substring(xml.indexOf("http://service.example/") + 25, xml.lastIndexOf("</string>"));
        double weight = Double.parseDouble(subString.replace(",", "."));
        order.setWeight(weight);
        // A weight note is written only when the order has no notes: with null notes and "0,450"
        // typed, the note becomes " Peso: 0,450 kg".
        order.setNotes(order.getNotes() != null ? order.getNotes() : " Peso: " + bundle.getString("Peso") + " kg");
        adapter.notifyItemChanged(posicao);
    };

    //called when the table details arrive from the server
    private ResponseCallback loadDetailsCallback = (xml, bundle) -> {
        Contact user;
        total = 0;

        UserOrdersParser parser = new UserOrdersParser();
        ParsedUserOrders result = parser.parseUserOrders(xml);
        user = result.getContact();
        orders.clear();
        // The list object is replaced by the parser's list, so clear() above only empties the old
        // one.
        orders = result.getOrders();
        changes = result.getChanges();

        //populate header data

        tableCodeView.setText(getString(R.string.codigoMesa, String.valueOf(user.getTableCode())));

        // The info popup shows the user's discount categories and notes; it captures this reply's
        // user, so a later reply installs a new listener.
        infoButton.setOnClickListener(view1 -> {
            //create custom view for popup
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View detailsView = layoutInflater.inflate(R.layout.alert_detalhes_reserva, (ViewGroup) rootView, false);
            TextView tvDiscountTitle = detailsView.findViewById(R.id.tvTitulo);
            TextView tvDiscountCategory = detailsView.findViewById(R.id.tvCategoria);
            TextView tvNotes = detailsView.findViewById(R.id.tvObservacoes);

            //alter popup message for notes area in case there's a discount
            if (user.getDiscount() != 0) {
                // %d%% prints the percentage sign, so a discount of 10 gives "Desconto de 10%
                // sobre: ".
                tvDiscountTitle.setText(String.format(Locale.getDefault(), "Desconto de %d%% sobre: ", user.getDiscount()));
                StringBuilder builder = new StringBuilder();

                //include all the discount categories applied
                if (user.isDiscountAlaCarte())
                    builder.append("ALaCarte").append("\n");
                if (user.isDiscountWineList())
                    builder.append("Carta de vinhos").append("\n");
                if (user.isDiscountOtherDrinks())
                    builder.append("Outras bebidas").append("\n");
                if (user.isDiscountDessert())
                    builder.append("Sobremesa").append("\n");
                if (user.isDiscountCoffee())
                    builder.append("Cafe").append("\n");
                if (user.isDiscountMenu())
                    builder.append("Menu").append("\n");

                tvDiscountCategory.setText(builder.toString());
            }

            tvNotes.setText(user.getNotes());

            Context context = getActivity();
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
            builder.setView(detailsView);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
            builder.create().show();
        });

        //remove canceled items from list
        for (int i = orders.size() - 1; i > -1; i--) {
            if (orders.get(i).getStatus().contains("Cancelado"))
                orders.remove(i);
        }

        //sum USER's total bill value
        for (Order order : orders)
            total += order.getValue();

        totalValueView.setText(getActivity().getString(R.string.valorTotal, new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(total)));

        //determine if table can be deleted
        if (orders.size() != 0)
            deleteButton.setVisibility(View.GONE);
        else
            deleteButton.setVisibility(View.VISIBLE);

        //link adapter
        adapter = new OrderDetailAdapter(getActivity(), itemClickListener, orders, changes);
        orderList.setAdapter(adapter);

        // A user id of 0 leaves the name, avatar and info views untouched.
        if (user.getUserId() != 0) {
            userNameView.setVisibility(View.VISIBLE);
            userAvatar.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.VISIBLE);
            cardView.setText(String.valueOf(user.getBadge()));
            userNameView.setText(user.getUserName());

            //load the user avatar
            try {
                // The signature is built from the avatar's parsed modification time, so Glide's
                // cached image is replaced when that time changes.
                Glide.with(getActivity()).load(user.getAvatarUrl()).apply(new RequestOptions().signature(new MediaStoreSignature("image/png", AppHelper.getInstance().parseTimestamp(user.getAvatarModified()), 0))).into(userAvatar);
            } catch (Exception e) {
                Log.e("GlideError", AppHelper.getInstance().getStackTraceString(e));
            }
        }

        //display alert icons
        if (user.getIntolerance() != 0) {
            intoleranceIcon.setVisibility(View.VISIBLE);
            showIntolerance(user.getIntolerance(), intoleranceIcon, intoleranceView);
        }
        if (user.getDiet() != 0) {
            ideologyIcon.setVisibility(View.VISIBLE);
            showDiet(user.getDiet(), ideologyView);
        }

        //hide downloading bar
        progressBar.setVisibility(View.GONE);
    };

    //populate intolerance data in UI for user
    private void showIntolerance(int intolerance, ImageView icon, TextView tvIntolerance) {
        // Padding is cleared first because only code 17 adds it and the same icon is reused on
        // every reply.
        icon.setPadding(0, 0, 0, 0);

        int textoIntolerancia;
        // Codes 1 to 16 set a specific icon and text, 17 uses a generic icon with the "other"
        // text, and any other code shows dashes and keeps the icon's current image.
        switch (intolerance) {
            case 1:
                icon.setImageResource(R.drawable.ic_intolerancia_aipo);
                textoIntolerancia = R.string.aipo;
                break;
            case 2:
                icon.setImageResource(R.drawable.ic_intolerancia_amendoins_preto);
                textoIntolerancia = R.string.amendoins;
                break;
            case 3:
                icon.setImageResource(R.drawable.ic_intolerancia_cogumelos_preto);
                textoIntolerancia = R.string.cogumelos;
                break;
            case 4:
                icon.setImageResource(R.drawable.ic_intolerancia_crustaceo_preto);
                textoIntolerancia = R.string.crustaceo;
                break;
            case 5:
                icon.setImageResource(R.drawable.ic_intolerancia_gluten_preto);
                textoIntolerancia = R.string.gluten;
                break;
            case 6:
                icon.setImageResource(R.drawable.ic_intolerancia_leite_preto);
                textoIntolerancia = R.string.leite;
                break;
            case 7:
                icon.setImageResource(R.drawable.ic_intolerancia_milho_preto);
                textoIntolerancia = R.string.milho;
                break;
            case 8:
                icon.setImageResource(R.drawable.ic_intolerancia_moluscos_preto);
                textoIntolerancia = R.string.moluscos;
                break;
            case 9:
                icon.setImageResource(R.drawable.ic_intolerancia_mostarda_preto);
                textoIntolerancia = R.string.mostarda;
                break;
            case 10:
                icon.setImageResource(R.drawable.ic_intolerancia_nozes_preto);
                textoIntolerancia = R.string.nozes;
                break;
            case 11:
                icon.setImageResource(R.drawable.ic_intolerancia_ovo_preto);
                textoIntolerancia = R.string.ovo;
                break;
            case 12:
                icon.setImageResource(R.drawable.ic_intolerancia_peixe);
                textoIntolerancia = R.string.peixe;
                break;
            case 13:
                icon.setImageResource(R.drawable.ic_intolerancia_soja_preto);
                textoIntolerancia = R.string.soja;
                break;
            case 14:
                icon.setImageResource(R.drawable.ic_intolerancia_sulfito_preto);
                textoIntolerancia = R.string.sulfito;
                break;
            case 15:
                icon.setImageResource(R.drawable.ic_intolerancia_sesamo_preto);
                textoIntolerancia = R.string.sesamo;
                break;
            case 16:
                icon.setImageResource(R.drawable.ic_intolerancia_tremocos_preto);
                textoIntolerancia = R.string.tremocos;
                break;
            case 17:
                icon.setImageResource(R.drawable.ic_ponto_exclamacao_preto);
                tvIntolerance.setText(R.string.outro);
                icon.setPadding(10, 10, 10, 10);
                return;
            default:
                tvIntolerance.setText("----------");
                return;
        }

        tvIntolerance.setText(textoIntolerancia);
    }
    /**
     * Diet codes 1 to 10 set only the text; the ideology icon's image is never changed here, and
     * unknown codes show dashes.
     */
    private void showDiet(int diet, TextView tvDiet) {
        int textoAlimentacao;

        switch (diet) {
            case 1:
                textoAlimentacao = R.string.fitness;
                break;
            case 2:
                textoAlimentacao = R.string.kosher;
                break;
            case 3:
                textoAlimentacao = R.string.lowCarb;
                break;
            case 4:
                textoAlimentacao = R.string.macrobiotica;
                break;
            case 5:
                textoAlimentacao = R.string.natural;
                break;
            case 6:
                textoAlimentacao = R.string.paleo;
                break;
            case 7:
                textoAlimentacao = R.string.pescetariana;
                break;
            case 8:
                textoAlimentacao = R.string.semi_vegetariana;
                break;
            case 9:
                textoAlimentacao = R.string.vegan;
                break;
            case 10:
                textoAlimentacao = R.string.vegetariana;
                break;
            default:
                tvDiet.setText("----------");
                return;
        }

        tvDiet.setText(textoAlimentacao);
    }

    //when a table is removed this callback will be executed
    private ResponseCallback removeTableCallback = (xml, bundle) -> {
        getActivity().onBackPressed();  //return to the previous screen
        progressBar.setVisibility(View.GONE);
    };
}
