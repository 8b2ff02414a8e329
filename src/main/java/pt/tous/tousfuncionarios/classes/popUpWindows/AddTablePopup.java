/*
 * Shows a full-screen form for a table, either empty for a new one or filled in edit mode. The
 * floor spinner is backed by floorNames, whose first entry is a placeholder. Saving checks the
 * floor and two positive numbers, dismisses the popup, and then passes the values to
 * OnTableSavedListener; nothing is stored here. dismiss lets the caller close the popup from
 * outside.
 */
package pt.tous.tousfuncionarios.classes.popUpWindows;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import pt.tous.tousfuncionarios.R;

/**
 * Popup para adicionar uma mesa ou editar uma mesa existente: piso, número da mesa e número
 * máximo de pessoas. Ao guardar entrega os valores ao listener.
 */
public class AddTablePopup {

    /**
     * Recebe os dados da mesa ao guardar. floorIndex é a posição do piso em floorNames (a posição
     * 0 é o texto "escolha um espaço", por isso o primeiro piso é 1).
     */
    public interface OnTableSavedListener {
        void onTableSaved(View view, int floorIndex, int tableNumber, int maxSeats);
    }

    private PopupWindow popup;

    /**
     * Only valid after show has created the window; before that, popup is null.
     */
    public void dismiss() {
        popup.dismiss();
    }

    public void show(final View view, Activity activity, String[] floorNames, OnTableSavedListener listener,
                     boolean editMode, String floorName, int tableNumber, int maximum) {

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            final View popupView = inflater.inflate(R.layout.popup_adicionar_mesa,
                    (ViewGroup) view.getParent(), false);

            TextView titleText = popupView.findViewById(R.id.tvTituloAdicionarMesa);
            Spinner floorsSpinner = popupView.findViewById(R.id.spnPisoAdicionarMesa);
            EditText numberInput = popupView.findViewById(R.id.etNumeroMesa);
            EditText maximumInput = popupView.findViewById(R.id.etMaximoMesa);

            popupView.findViewById(R.id.ivFecharAdicionarMesa).setOnClickListener(v -> popup.dismiss());

            ArrayAdapter<String> floorsAdapter = new ArrayAdapter<>(activity,
                    android.R.layout.simple_spinner_dropdown_item, floorNames);
            floorsSpinner.setAdapter(floorsAdapter);

            // Edição: preencher com os dados da mesa
            if (editMode) {
                titleText.setText(R.string.editarMesa);
                // The search starts at 1 so the placeholder is never matched. If floorName is not
                // found, the spinner stays on the placeholder and saving asks for a floor.
                for (int i = 1; i < floorNames.length; i++) {
                    if (floorNames[i].equals(floorName)) {
                        floorsSpinner.setSelection(i);
                        break;
                    }
                }
                // The current values are written back as text, so saving unchanged values still
                // goes through the same checks.
                numberInput.setText(String.valueOf(tableNumber));
                maximumInput.setText(String.valueOf(maximum));
            } else {
                titleText.setText(R.string.novaMesa);
            }

            popupView.findViewById(R.id.btnGuardarMesa).setOnClickListener(v -> {
                int floorIndex = floorsSpinner.getSelectedItemPosition();
                String number = numberInput.getText().toString().trim();
                String seats = maximumInput.getText().toString().trim();

                // Position 0 is the placeholder, so any index below 1 means no floor was chosen.
                if (floorIndex < 1) {
                    Toast.makeText(activity, R.string.temSelecionarEspaco, Toast.LENGTH_LONG).show();
                } else if (number.isEmpty() || Integer.parseInt(number) < 1) {
                    numberInput.setError(activity.getString(R.string.numeroMesaMalPreenchido));
                } else if (seats.isEmpty() || Integer.parseInt(seats) < 1) {
                    maximumInput.setError(activity.getString(R.string.maximoPessoasMalPreenchido));
                } else {
                    // The popup closes before the listener runs. floorIndex is passed as the
                    // spinner position, so the first real floor arrives as 1.
                    popup.dismiss();
                    listener.onTableSaved(v, floorIndex, Integer.parseInt(number), Integer.parseInt(seats));
                }
            });

            // create the popup window
            int width = LinearLayout.LayoutParams.MATCH_PARENT;
            int height = LinearLayout.LayoutParams.MATCH_PARENT;
            boolean focusable = true; // the inputs need the keyboard
            // Focusable so the inputs get the keyboard; MATCH_PARENT with Gravity.FILL covers the
            // whole window.
            popup = new PopupWindow(popupView, width, height, focusable);

            popup.setAnimationStyle(android.R.style.Animation_InputMethod);

            popup.showAtLocation(view, Gravity.FILL, 0, 0);
        }
    }
}
