/*
 * Spinner adapter for ReservationsFragment that styles the closed spinner's text with a gold color
 * and a custom font taken from the owner fragment, while drop-down rows keep the default look.
 * Because it reads resources and the activity through the owner, getView needs the fragment to be
 * attached.
 */
package app.reservations.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import java.util.List;

import pt.tous.tousfuncionarios.R;

class StyledSpinnerAdapter extends ArrayAdapter<String> {
    final ReservationsFragment owner;

    /**
     * The list is raw; its entries are shown as strings.
     */
    StyledSpinnerAdapter(ReservationsFragment owner, Context context, int res, List list) {
        super(context, res, list);
        this.owner = owner;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return super.getDropDownView(position, convertView, parent);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // Both calls run on every getView, so the font is loaded again each time a view is drawn.
        view.setTextColor(this.owner.getResources().getColor(R.color.gold2us));
        view.setTypeface(ResourcesCompat.getFont(this.owner.getActivity(), R.font.agency_fb));
        return view;
    }
}
