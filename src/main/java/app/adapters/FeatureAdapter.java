/*
 * Shows each Comodidade as a row with an icon, a name and a checkbox, and writes every checkbox
 * change straight back into that Comodidade, so the checked state lives in the list items rather
 * than in the views.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import app.models.Comodidade;

import java.util.ArrayList;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;

public class FeatureAdapter extends RecyclerView.Adapter<FeatureAdapter.FeatureHolder> {

	/**
	 * Backing list, used by reference, so the checked flags set here can be read back from the
	 * caller's list.
	 */
	private ArrayList<Comodidade> features;
	private Context context;

	public FeatureAdapter(ArrayList<Comodidade> features, Context context) {
		this.features = features;
		this.context = context;
	}

	@Override
	public int getItemCount() {
		return features.size();
	}

	@Override
	public void onBindViewHolder(FeatureHolder holder, int position) {
		Comodidade comodidade = features.get(position);
		// AppHelper maps the item's icon value to a drawable resource id.
		holder.image.setImageResource(AppHelper.getInstance().getIconResource(comodidade.getIcon()));
		holder.label.setText(comodidade.getName());
		// Detach the recycled holder's listener so setChecked doesn't update the previously bound item
		holder.checkBox.setOnCheckedChangeListener(null);
		holder.checkBox.setChecked(comodidade.isChecked());
		// The lambda captures this position's Comodidade, so each rebind points the recycled
		// checkbox at the newly bound item.
		holder.checkBox.setOnCheckedChangeListener((compoundButton, aBoolean) -> comodidade.setChecked(aBoolean));
	}

	@Override
	public FeatureHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new FeatureHolder(LayoutInflater.from(context).inflate(R.layout.single_comodidade, parent, false));
	}

	class FeatureHolder extends RecyclerView.ViewHolder {

		private ImageView image;
		private TextView label;
		private AppCompatCheckBox checkBox;

		FeatureHolder(View itemView) {
			super(itemView);

			image = itemView.findViewById(R.id.ivComodidade);
			label = itemView.findViewById(R.id.tvComodidade);
			checkBox = itemView.findViewById(R.id.cbComodidade);
		}
	}
}
