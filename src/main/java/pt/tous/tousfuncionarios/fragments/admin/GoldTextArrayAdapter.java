/*
 * Spinner adapter over a fixed String array that recolors only the closed spinner's text with
 * gold2us and leaves the dropdown rows in the default style.
 */
package pt.tous.tousfuncionarios.fragments.admin;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import pt.tous.tousfuncionarios.R;

class GoldTextArrayAdapter extends ArrayAdapter<String> {
    final BarManagementFragment fragment;

    GoldTextArrayAdapter(BarManagementFragment barManagementFragment, Context context, int resource, String[] objects) {
        super(context, resource, objects);
        this.fragment = barManagementFragment;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return super.getDropDownView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) super.getView(position, convertView, parent);
        // Resources are read through the fragment's activity on every call, so the fragment must
        // be attached while the spinner draws.
        textView.setTextColor(this.fragment.getActivity().getResources().getColor(R.color.gold2us));
        return textView;
    }
}
