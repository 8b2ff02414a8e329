/*
 * Shows one of two legal texts on a single screen and sets the toolbar title. The "Termos"
 * argument picks the text: when it is true, one string fills the first view; otherwise, both views
 * are filled with the two-part privacy text.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;

public class TermsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_termos, container, false);

        MainActivity.toolbar.setTitle(R.string.termos);

        TextView tvTermos = view.findViewById(R.id.tvTermos);
        TextView tvTermos2 = view.findViewById(R.id.tvTermos2);

        Bundle args = getArguments();

        // Missing arguments or a false flag both lead to the two-part text. In the true case
        // tvTermos2 keeps whatever the layout gives it.
        if (args != null && args.getBoolean("Termos")) {
            tvTermos.setText(R.string.politica_2us);
        } else {
            tvTermos.setText(R.string.politicaPrivacidade);
            tvTermos2.setText(R.string.politicaPrivacidade2Parte);
        }

        return view;
    }
}
