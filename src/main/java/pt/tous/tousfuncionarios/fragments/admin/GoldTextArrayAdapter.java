package pt.tous.tousfuncionarios.fragments.admin;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import pt.tous.tousfuncionarios.R;

class GoldTextArrayAdapter extends ArrayAdapter<String> {
    final BarManagementFragment fragment;

    GoldTextArrayAdapter(BarManagementFragment barManagementFragment, Context context, int i, String[] strArr) {
        super(context, i, strArr);
        this.fragment = barManagementFragment;
    }

    @Override
    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        return super.getDropDownView(i, view, viewGroup);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        TextView textView = (TextView) super.getView(i, view, viewGroup);
        textView.setTextColor(this.fragment.getActivity().getResources().getColor(R.color.gold2us));
        return textView;
    }
}
