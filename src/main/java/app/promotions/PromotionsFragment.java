/*
 * Lists the customer's promotions and opens the add form. onCreateView reads the employee id,
 * customer id and token from the "Dados" preferences, shows the progress bar and requests
 * ConsultarPromocoes. responseListener parses the reply with PromocaoParser, sets up the
 * RecyclerView with a PromotionAdapter and hides the bar. The floating button swaps this screen in
 * frameMain for AddPromotionFragment, which calls onBackPressed after saving.
 */
package app.promotions;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.PromotionAdapter;
import app.listeners.ResponseCallback;
import app.models.Promocao;
import app.xml.parser.PromocaoParser;

import java.util.ArrayList;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

//----------------------------------------------------------------------------------------- Promocoes -----------------------------------------------------------------------------------------
public class PromotionsFragment extends Fragment {
    /**
     * Gets its layout manager and adapter only inside responseListener.
     */
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * The result is parsed without any check. The layout manager and adapter are attached
     * only when the response arrives, so the list stays empty until then.
     */
    private ResponseCallback responseListener = (result, bundle) -> { //para a resposta
        PromocaoParser promocaoParser = new PromocaoParser(); //Parser das Promocoes
        ArrayList<Promocao> promocoesArrayList = promocaoParser.parsePromotions(result);

        //Configurar RecyclerView
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        // A new adapter is built for each response and replaces any earlier list.
        PromotionAdapter mAdapter = new PromotionAdapter(getActivity(), promocoesArrayList);
        recyclerView.setAdapter(mAdapter);
        progressBar.setVisibility(View.GONE);
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Infla o layout para este fragmento
        View rootView = inflater.inflate(R.layout.fragment_promocoes, container, false);

        progressBar = rootView.findViewById(R.id.progressBar);
        recyclerView = rootView.findViewById(R.id.rvPromocoes);

        View fabAddPromotion = rootView.findViewById(R.id.fabAdicionar);
        // Opens the add form in the activity's frameMain container, not inside this fragment's own
        // view.
        fabAddPromotion.setOnClickListener(v -> {
            AppHelper.getInstance().replaceFragment(getActivity().getSupportFragmentManager(), new AddPromotionFragment(), R.id.frameMain, "AdicionarPromocao", true);
        });

        // Same keys as the add form. Missing values default to 0 and an empty token, and those are
        // still sent.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("Dados", Context.MODE_PRIVATE); //Preferencias
        int employeeId = sharedPreferences.getInt("Id_Funcionario", 0);
        int customerId = sharedPreferences.getInt("Id_Cliente", 0);
        String token = sharedPreferences.getString("Token", "");

        MainActivity.currentFragment = MainActivity.FragmentoVisivel.Promocoes;
        MainActivity.toolbar.setTitle(getString(R.string.gestao_de_promocoes));

        // Shown before the request; only responseListener hides it.
        progressBar.setVisibility(View.VISIBLE);

        //Montar RequestPackage
        RequestPackage requestPackage = new RequestPackage();
        requestPackage.setUri("https://service.example/WebServiceFuncionario.asmx/ConsultarPromocoes");
        requestPackage.putParam("Id_Funcionario", String.valueOf(employeeId));
        requestPackage.putParam("Id_Cliente", String.valueOf(customerId));
        requestPackage.putParam("Token", token);

        // Runs in every onCreateView, so the list is requested again each time this fragment's
        // view is created.
        ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, responseListener, null, rootView, false);
        return rootView;
    }
}
