/*
 * Lets the user pick a table from a grid of BarListItem entries in a full-screen popup, with an
 * extra shortcut button for a preselected table when one is given. MesasAdapter fills the grid and
 * reports taps to the caller's ItemClickListener. The shortcut button reports the table's index in
 * dbMesas through the same listener. The number of grid columns follows the screen width.
 */
package pt.tous.tousfuncionarios.classes.popUpWindows;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.MesasAdapter;
import app.listeners.ItemClickListener;
import app.models.Reservation;
import app.models.BarListItem;

import java.util.ArrayList;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.ScreenUtils;

public class TableSelectPopup {

    private PopupWindow popup;
    /**
     * Index in dbMesas of the preselected table; it starts at -1 and is changed only when show
     * finds a matching id.
     */
    private int selectedTable = -1;

    /**
     * Width in dp divided by 64, with the fraction cut off: a 411 dp screen gives 6 columns, and a
     * 320 dp screen gives 5.
     */
    private static int columnCount(Activity activity) {
        return (int) (new ScreenUtils(activity).getWidthDp() / 64f);
    }

    public void dismiss() {
        popup.dismiss();
    }

    public void show(final View view, Context c, ArrayList<BarListItem> dbMesas, ItemClickListener listener,
                     int selectedTableId, ArrayList<Reservation> reservedTables, int reservationPax) {

        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(inflater != null) {
            final View popupView = inflater.inflate(R.layout.popup_escolher_mesa,
                    (ViewGroup) view.getParent(), false);

            popupView.findViewById(R.id.ivClosePopUpPagamento)
                    .setOnClickListener(v -> popup.dismiss());

            // Marcar a mesa selecionada
            if(selectedTableId != 0) {
                // Linear scan over all entries; if several share the id, the last one wins.
                int i = 0;
                for (BarListItem mesa : dbMesas) {
                    if (mesa.getId() == selectedTableId) selectedTable = i;
                    i++;
                }

                TextView otherTable = popupView.findViewById(R.id.tvOutraMesa);

                // When the id is not in dbMesas, only the R.string.mesaOcupada message appears and
                // no shortcut button is shown.
                if(selectedTable == -1) {
                    otherTable.setVisibility(View.VISIBLE);
                    otherTable.setText(c.getString(R.string.mesaOcupada));
                } else {
                    Button selectedTableButton = popupView.findViewById(R.id.btnMesaReserva);
                    selectedTableButton.setVisibility(View.VISIBLE);
                    otherTable.setVisibility(View.VISIBLE);

                    // The button text fills three format arguments: the table number, the
                    // reservation's party size and the table's capacity.
                    selectedTableButton.setText(c.getString(R.string.butaoMesa,
                            String.valueOf(dbMesas.get(selectedTable).getNumber()),
                            String.valueOf(reservationPax),
                            String.valueOf(dbMesas.get(selectedTable).getCapacity())));

                    // Reports the index into dbMesas, not the table id, so the listener must look
                    // the table up in the same list.
                    selectedTableButton.setOnClickListener(v -> listener.onItemClick(v, selectedTable));
                }
            }

            RecyclerView tableRecyclerView = popupView.findViewById(R.id.rvSelecaoMesa);

            // c must be an Activity because of this cast.
            int mNoOfColumns = columnCount((Activity) c);
            tableRecyclerView.setLayoutManager(new GridLayoutManager(c, mNoOfColumns));
            // Tells RecyclerView that its own size does not depend on the adapter's contents, so
            // changes to the items do not force the whole layout to be measured again.
            tableRecyclerView.setHasFixedSize(true);

            MesasAdapter tablesAdapter = new MesasAdapter(listener, c, dbMesas, reservedTables);

            tableRecyclerView.setAdapter(tablesAdapter);

            // create the popup window
            int width = LinearLayout.LayoutParams.MATCH_PARENT;
            int height = LinearLayout.LayoutParams.MATCH_PARENT;
            boolean focusable = true; // lets taps outside the popup also dismiss it
            popup = new PopupWindow(popupView, width, height, focusable);

            popup.setAnimationStyle(android.R.style.Animation_InputMethod);

            // show the popup window
            // which view you pass in doesn't matter, it is only used for the window token
            popup.showAtLocation(view, Gravity.FILL, 0, 0);
        }
    }
}
