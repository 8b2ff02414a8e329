/*
 * Shows the administrator's article list in a RecyclerView and lets the user activate, deactivate,
 * edit, delete, add and search articles. onCreateView reads the employee id, client id and token
 * from the "Dados" preferences and requests the full list. artigosCarregadosCallback parses the
 * reply into the static artigos list and builds a fresh ArtigoAdapter over it. Row clicks reach
 * recyclerViewCallback, which runs the toggle flow (handleToggle, then sendToggleRequest), opens
 * the edit screen or asks to confirm a delete. Server replies come back through ResponseCallback
 * lambdas that find the row by the "Posicao" stored in the request bundle, so artigos and the
 * adapter must keep the same order.
 */
package pt.tous.tousfuncionarios.fragments.admin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ArtigoAdapter;
import app.listeners.ItemClickListener;
import app.listeners.ResponseCallback;
import app.models.Article;
import app.xml.parser.ArticleListParser;
import app.orders.articles.RestaurantMenuFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.popUpWindows.ProgressPopup;
import pt.tous.tousfuncionarios.classes.services.CarregamentoParceiro;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

/**
 * Implements the search view listener, but only a submitted query starts a request. Typed text and
 * expand or collapse of the menu item are accepted without doing anything.
 */
public class GerirArtigosFragment extends Fragment implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {
    /**
     * Static, so the list outlives the fragment and every instance shares it. Each load replaces
     * it with a newly parsed list, and the callbacks below index into it by adapter position.
     */
    public static ArrayList<Article> artigos = new ArrayList<>();
    private int idFuncionario;
    private int idCliente;
    private ArtigoAdapter adapter;
    private String token;
    /**
     * Set from the "Administrador" argument and false when there are no arguments. It controls
     * whether the add button is shown and is also passed to the adapter.
     */
    private boolean administrador = false;
    private View rootView;
    /**
     * Hours chosen in the deactivate dialog. It is reset to 1 each time the dialog opens and
     * decrementHours never takes it below 1.
     */
    private int horas;
    private RecyclerView mRecyclerView;
    /**
     * One popup per fragment, shown in onCreateView and dismissed when the list reply has been
     * handled.
     */
    private ProgressPopup progressPopup=new ProgressPopup();

    // region Callbacks
    //Handler de evento ativar/desativar artigo
    private ResponseCallback ativarDesativarCallback = (response, bundle) -> {
        // Position and new state come back in the same bundle that sendToggleRequest handed to the
        // request, so the row updated is the one the user clicked.
        int posicao = bundle.getInt("Posicao");
        Article artigo = artigos.get(posicao);
        boolean ativo = bundle.getBoolean("Ativo");
        artigo.setAtivo(ativo);
        artigos.get(posicao).setAtivo(ativo);
        // Only that row is redrawn, so its checkbox shows the state that came back with the reply.
        adapter.refreshItem(posicao);
    };

    //Handler evento Eliminar Artigo
    private ResponseCallback eliminarCallback = (response, bundle) -> {
        int posicao = bundle.getInt("Posicao");

        // List and adapter are both updated at the same index so they keep describing the same
        // rows.
        artigos.remove(posicao);
        adapter.removeItem(posicao);
    };

    //Click do cardview
    private ItemClickListener recyclerViewCallback = (view, position) -> {
        // The article is looked up before the switch, so all three actions use the row that sits
        // at this position when it is clicked.
        Article artigo = artigos.get(position);


        switch (view.getId()) {
            //click do checkbox Ativado
            case R.id.cbAtivado:
                CheckBox cb = (CheckBox) view;

                // The box already shows the user's new choice. The article's own flag is not
                // changed until ativarDesativarCallback runs.
                boolean checked = cb.isChecked();

                Bundle dados = new Bundle();
                dados.putInt("Id_Relacao", artigo.getIdRelacao());
                dados.putBoolean("Ativo", checked);
                dados.putInt("Posicao",position);

                // handleToggle sends an activation at once, but asks for a duration before a
                // deactivation is sent.
                handleToggle(view,dados);

                break;
            case R.id.imgEditarArtigo:

               // Editing is blocked while CarregamentoParceiro.running is set, and the user only
               // gets a toast.
               if(CarregamentoParceiro.running) {
                   Toast.makeText(getActivity(), "Dados ainda sendo carregados, por favor aguarde", Toast.LENGTH_LONG).show();
               }
               else {

                   //Adicionar dados ao bundle
                   Bundle bundle = new Bundle();
                   // Every field the edit screen needs travels in its arguments, with "Editar" set
                   // to true.
                   bundle.putInt("Id_Artigo", artigo.getIdArtigo());
                   bundle.putInt("Id_Relacao", artigo.getIdRelacao());
                   bundle.putInt("Id_Marca", artigo.getBrandId());
                   bundle.putBoolean("Editar", true);
                   bundle.putString("Imagem", artigo.getImagem());
                   bundle.putString("NomeArtigo", artigo.getNomeArtigo());
                   bundle.putBoolean("Alcool", artigo.isAlcool());
                   bundle.putString("Descricao", artigo.getDescricao());
                   bundle.putString("Site", artigo.getSite());
                   bundle.putString("Nome", artigo.getBrandName());

                   Fragment fragment = new EditarArtigoFragment();
                   fragment.setArguments(bundle);
                   // MainActivity.currentFragment is updated right after the replace so the
                   // activity records which screen is shown.
                   AppHelper.getInstance().replaceFragment(getActivity().getSupportFragmentManager(), fragment, R.id.frameMain, EditarArtigoFragment.class.getName(), true);
                   MainActivity.currentFragment = MainActivity.FragmentoVisivel.editarArtigo;

               }
                break;
            case R.id.imgApagar:
                // Credentials are read again from preferences here instead of from the fields.
                // Missing values fall back to 0 and an empty token.
                SharedPreferences preferences=getActivity().getSharedPreferences("Dados",Context.MODE_PRIVATE);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.aviso);
                builder.setMessage(R.string.mensagemEliminar);

                // Only the Yes button sends the removal request. The row is dropped later, in
                // eliminarCallback, once the reply arrives.
                builder.setPositiveButton(R.string.sim, (dialog, which) -> {
                    RequestPackage requestPackage = new RequestPackage();
                    requestPackage.setUrl("https://api.example/WebServiceFuncionario.asmx/RemoverArtigoAdmin7");
                    requestPackage.setParam("Id_Funcionario", preferences.getInt("Id_Funcionario",0)+"");
                    requestPackage.setParam("Token", preferences.getString("Token", ""));
                    requestPackage.setParam("Id_Relacao", "" + artigo.getIdRelacao());
                    requestPackage.setParam("Id_Cliente",String.valueOf(preferences.getInt("Id_Cliente",0)));

                    Bundle bundle = new Bundle();
                    bundle.putInt("Posicao", position);

                    // The bundle carries only the position, which is all that eliminarCallback
                    // needs to remove the row.
                    ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, eliminarCallback, bundle,rootView,false);

                });
                builder.setNegativeButton(R.string.nao, (dialog, which) -> {
                    dialog.dismiss();
                    // On No the row is redrawn as it was and nothing is sent.
                    adapter.refreshItem(position);
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                break;
        }
    };

    // Carregar lista de artigos
    private ResponseCallback artigosCarregadosCallback = (response, bundle) -> {
        // The old list is emptied and then replaced by the parsed one, and a new adapter is built
        // each time, so a search reply fully replaces what is on screen.
        artigos.clear();
        artigos = new ArticleListParser().parse(response);
        adapter = new ArtigoAdapter(artigos, getActivity(), administrador, recyclerViewCallback);
        mRecyclerView.setAdapter(adapter);
        // The same callback serves the first load and every search, but the popup is only shown
        // before the first load.
        progressPopup.dismissWhenReady();
    };
    // endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gerir_artigos, container, false);
        MainActivity.toolbar.setTitle(R.string.gestao_de_artigos);

        // Resize mode lets the window shrink above the keyboard while the search field is in use.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Without this, onCreateOptionsMenu is not called and the search view never appears.
        setHasOptionsMenu(true);

        mRecyclerView = rootView.findViewById(R.id.rvGerirArtigos);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setHasFixedSize(true);

        SharedPreferences preferences = getActivity().getSharedPreferences("Dados", Context.MODE_PRIVATE);
        idFuncionario = preferences.getInt("Id_Funcionario", 0);
        idCliente = preferences.getInt("Id_Cliente", 0);
        token = preferences.getString("Token", "=");

        Bundle bundle = getArguments();

        if (bundle != null)
            administrador = bundle.getBoolean("Administrador");

        // The add button is only shown to administrators. For everyone else it is GONE and takes
        // no space.
        rootView.findViewById(R.id.btnAdicionarArtigo).setVisibility(administrador ? View.VISIBLE : View.GONE);

        // Uses the same loading guard as editing, then opens RestaurantMenuFragment with
        // "AdicionarArtigoAdmin" set and records FragmentoBar as the current screen.
        rootView.findViewById(R.id.btnAdicionarArtigo).setOnClickListener((view)->{
            if(CarregamentoParceiro.running)
            {
                Toast.makeText(getActivity(), "Dados ainda sendo carregados, por favor aguarde", Toast.LENGTH_LONG).show();
            }
            else
            {
                Bundle arguments=new Bundle();
                arguments.putBoolean("AdicionarArtigoAdmin",true);

                Fragment fragment=new RestaurantMenuFragment();
                fragment.setArguments(arguments);
                MainActivity.currentFragment=MainActivity.FragmentoVisivel.FragmentoBar;

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frameMain, fragment,"findThisFragment"); // give your fragment container id in first parameter
                transaction.addToBackStack(null);  // if written, this transaction will be added to backstack
                transaction.commit();
            }


        });

      // The popup stays up until artigosCarregadosCallback dismisses it.
      progressPopup.show(getActivity(),rootView,0,getString(R.string.loading));

        RequestPackage requestPackage = new RequestPackage();
        requestPackage.setUrl("https://api.example/WebServiceFuncionario.asmx/ObterArtigosAdmin");
        requestPackage.setParam("Id_Funcionario", String.valueOf(idFuncionario));
        requestPackage.setParam("Id_Cliente", String.valueOf(idCliente));
        requestPackage.setParam("Token", token);

        // No bundle is passed because the callback replaces the whole list and needs no position.
        ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, artigosCarregadosCallback, null,rootView,false);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        // Only the SearchView of the pesquisa item is wired to this fragment's query listener.
        SearchView searchView = (SearchView) menu.findItem(R.id.pesquisa).getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.categoriaOuArtigo));
        super.onCreateOptionsMenu(menu, inflater);
    }

    //Método para enviar o pedido e adicionar o evento do dialog
    private void handleToggle(final View view,final Bundle dados) {
        // Activation sends Horas 0 straight away, with no dialog.
        if (dados.getBoolean("Ativo")) {
            dados.putInt("Horas",0);
           sendToggleRequest(view,dados);
        }
        else {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // rootView is given as parent only for layout params, and false keeps the view
            // unattached until the dialog uses it.
            View dialogView = inflater.inflate(R.layout.alert_desativar_bar, (ViewGroup) rootView, false);
            // The counter and the calendar below both start one hour ahead, so the hour label and
            // the end time agree.
            horas = 1;

         final TextView tvHoras = dialogView.findViewById(R.id.tvHorasAlertDesativarBar);
         final TextView tvDesativar=dialogView.findViewById(R.id.tvDesativar);
            final TextView tvHorario = dialogView.findViewById(R.id.tvHorarioAlertDesativarBar);
           final RadioButton rbDesativar=dialogView.findViewById(R.id.rbDesativarBar);
           final RadioButton rbEliminar=dialogView.findViewById(R.id.rbEliminarBar);

            final ImageView ivMenos = dialogView.findViewById(R.id.ivMenosHorasAlertDesativar);
            ImageView ivMais = dialogView.findViewById(R.id.ivMaisHorasAlertDesativar);

           tvDesativar.setText(getString(R.string.DesativarArtigo));

            // Holds the end time of the deactivation, which is now plus horas hours. For example,
            // at 14:20 it shows 15:20, and two taps on plus make horas 3 and the time 17:20.
            final Calendar calendar = Calendar.getInstance(); //horario final

            calendar.add(Calendar.HOUR, 1);
            Locale loc = Locale.getDefault();
            final SimpleDateFormat formatador = new SimpleDateFormat("HH:mm", loc);

            // The two radio buttons are not kept exclusive by a group here, so each listener
            // unchecks the other one.
            rbDesativar.setOnCheckedChangeListener((compoundButton, b) -> {
                if(rbDesativar.isChecked())
                {
                    rbEliminar.setChecked(false);
                    rbDesativar.setChecked(true);
                }
            });

           rbEliminar.setOnCheckedChangeListener((compoundButton, b) -> {
               if(rbEliminar.isChecked())
               {
                   rbEliminar.setChecked(true);
                   rbDesativar.setChecked(false);
               }
           });

            // horas por defeito
            tvHoras.setText(getString(R.string.alertHora));
            //horario por defeito
            tvHorario.setText(formatador.format(calendar.getTime()));

            //click menos
            ivMenos.setOnClickListener(view1 -> decrementHours(calendar, tvHoras, tvHorario, formatador, view1));

            //click mais
            ivMais.setOnClickListener((view1)->
            {
                // There is no upper limit. Each tap adds one hour to both the counter and the end
                // time.
                horas++;

                calendar.add(Calendar.HOUR, 1);
                tvHoras.setText(getString(R.string.alertHoras, horas));
                tvHorario.setText(formatador.format(calendar.getTime()));
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The dialog cannot be cancelled by tapping outside it, so the user must pick Confirm
            // or Cancel, and Cancel is what redraws the row.
            builder.setCancelable(false);
            builder.setView(dialogView);

            //confirmar
            builder.setPositiveButton(R.string.confirmar, (dialog, which) -> {
                // Horas is the chosen count when Desativar is checked, and -1 otherwise, which
                // covers Eliminar being checked or neither button being checked.
                int h=(rbDesativar.isChecked()?horas:-1);
                dados.putInt("Horas", h);
                sendToggleRequest(view,dados);
            });
            //cancelar
            builder.setNegativeButton(R.string.cancelar, (dialog, which) ->{
                dialog.dismiss();
                int position=dados.getInt("Posicao");
               // The checkbox was already flipped by the click. Redrawing the row restores it from
               // the article, whose flag has not changed.
               adapter.refreshItem(position);
            } );



            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Sends Ativo as "1" or "0" and Horas as prepared by handleToggle. The whole dados bundle goes
     * along with the request so that ativarDesativarCallback gets back the position and the new
     * state.
     */
    private void sendToggleRequest(View view,Bundle dados)
    {
        SharedPreferences preferences = getActivity().getSharedPreferences("Dados", Context.MODE_PRIVATE);

        RequestPackage requestPackage = new RequestPackage();
        requestPackage.setUrl("https://api.example/WebServiceFuncionario.asmx/AtivarDesativarArtigo");
        requestPackage.setParam("Id_Funcionario", String.valueOf(preferences.getInt("Id_Funcionario", 0)));
        requestPackage.setParam("Id_Cliente", String.valueOf(preferences.getInt("Id_Cliente", 0)));
        requestPackage.setParam("Token", preferences.getString("Token",""));
        requestPackage.setParam("Id_Relacao", String.valueOf(dados.getInt("Id_Relacao")));
        requestPackage.setParam("Ativo", (dados.getBoolean("Ativo") ? "1" : "0"));
        requestPackage.setParam("Horas",String.valueOf(dados.getInt("Horas")));

        // The clicked checkbox is passed here as the view, where the list requests pass rootView.
        ConnectionTokenManager.getInstance().start(getActivity(),requestPackage,ativarDesativarCallback,dados,view,false);

    }

    /**
     * Works like the plus handler but with a floor of 1. At horas 1 nothing changes, so the end
     * time never drops below now plus one hour. At horas 2 it drops to 1 and the label switches to
     * the singular alertHora string.
     */
    public void decrementHours(Calendar calendar, TextView tvHoras, TextView tvHorario, SimpleDateFormat formatador, View view) {
        if (horas != 1) {
            horas--;
            calendar.add(Calendar.HOUR, -1);
            tvHoras.setText(horas == 1 ? getString(R.string.alertHora) : getString(R.string.alertHoras, horas));
            tvHorario.setText(formatador.format(calendar.getTime()));
        }

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // A blank or whitespace-only query reloads the full list with the same request as
        // onCreateView. Any other query goes to the search service as "Pesquisa", untrimmed.
        if (query.trim().isEmpty()) {
            RequestPackage requestPackage = new RequestPackage();
            requestPackage.setUrl("https://api.example/WebServiceFuncionario.asmx/ObterArtigosAdmin");
            requestPackage.setParam("Id_Funcionario", String.valueOf(idFuncionario));
            requestPackage.setParam("Id_Cliente", String.valueOf(idCliente));
            requestPackage.setParam("Token", token);

            ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, artigosCarregadosCallback, null,rootView,false);

        }
        else
             {
            RequestPackage requestPackage = new RequestPackage();
            requestPackage.setUrl("https://api.example/WebServiceFuncionario.asmx/ObterArtigosAdminPesquisa");
            requestPackage.setParam("Id_Funcionario", String.valueOf(idFuncionario));
            requestPackage.setParam("Id_Cliente", String.valueOf(idCliente));
            requestPackage.setParam("Token", token);
            requestPackage.setParam("Pesquisa", query);

            ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, artigosCarregadosCallback, null,rootView,false);
        }

        // Returning false leaves the SearchView to carry on with its default handling of the
        // submit.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing alone never filters anything; the list only changes on submit.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Returning true lets the search item collapse normally.
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Returning true lets the search item expand normally.
        return true;
    }
}
