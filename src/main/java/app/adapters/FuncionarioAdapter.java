/*
 * Lists employees with a photo, name and five role checkboxes, and lets the user delete an
 * employee after confirming. Toggling a checkbox only updates the bound Employee object in memory;
 * nothing is sent from here. A deletion shows a loading popup, posts a removal request with the
 * signed-in employee's id, token and client id read once in the constructor, and the reply
 * callback removes that employee and its row. The list sits in a static field that each
 * constructor call replaces, and each holder also gets a reference to it.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

import de.hdodenhof.circleimageview.CircleImageView;

import app.listeners.ResponseCallback;
import app.models.Employee;

import java.util.ArrayList;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.popUpWindows.ProgressPopup;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

public class FuncionarioAdapter extends RecyclerView.Adapter<FuncionarioAdapter.FuncionarioHolder> {

	/**
	 * One popup serves the whole adapter; each confirmed deletion shows it and each removal reply
	 * dismisses it.
	 */
	private ProgressPopup loadingDialog = new ProgressPopup();
	private Context c;
	/**
	 * Because the field is static, every instance, and each holder it creates afterwards, uses the
	 * list passed to the most recent constructor.
	 */
	public static ArrayList<Employee> funcionarios;
	private int idFuncionario, idCliente;
	private String token;

	public FuncionarioAdapter(Context c, ArrayList<Employee> funcionarios, FragmentManager manager) {
		this.c = c;
		FuncionarioAdapter.funcionarios = funcionarios;
		// Session values are read once here, so later requests keep using them even if the
		// preferences change; missing ids default to 0.
		SharedPreferences preferences = c.getSharedPreferences("Dados", Context.MODE_PRIVATE);
		idFuncionario = preferences.getInt("Id_Funcionario", 0);
		token = preferences.getString("Token", "=");
		idCliente = preferences.getInt("Id_Cliente", 0);
	}

	@Override
	public int getItemCount() {
		return funcionarios.size();
	}

	@Override
	public void onBindViewHolder(@NonNull FuncionarioHolder holder, int position) {
		Employee f = funcionarios.get(position);

		// The signature puts the parsed photo version into Glide's cache key, so a new version
		// loads the photo again.
		Glide.with(c).load(f.getPhoto())
						.apply(new RequestOptions().signature(new MediaStoreSignature("image/png",
								AppHelper.getInstance().parseTimestamp(f.getPhotoVersion()), 0))).into(holder.foto);
		holder.nome.setText(String.valueOf(f.getName()));

		// detach the listeners of a recycled holder so they don't change the previous employee
		holder.caixa.setOnCheckedChangeListener(null);
		holder.porteiro.setOnCheckedChangeListener(null);
		holder.bar.setOnCheckedChangeListener(null);
		holder.projecoes.setOnCheckedChangeListener(null);
		holder.admin.setOnCheckedChangeListener(null);

		// Setting the checked states before the listeners are attached again keeps these calls
		// from writing into the model.
		holder.caixa.setChecked(f.isCaixa());
		holder.porteiro.setChecked(f.isPorteiro());
		holder.bar.setChecked(f.isBar());
		holder.projecoes.setChecked(f.isProjecoes());
		holder.admin.setChecked(f.isAdmin());

		// Each listener closes over this bind's employee f, so a toggle changes only the employee
		// the row currently shows.
		holder.caixa.setOnCheckedChangeListener((compoundButton, b) -> f.setCaixa(holder.caixa.isChecked()));
		holder.porteiro.setOnCheckedChangeListener((compoundButton, b) -> f.setPorteiro(holder.porteiro.isChecked()));
		holder.bar.setOnCheckedChangeListener((compoundButton, b) -> f.setBar(holder.bar.isChecked()));
		holder.projecoes.setOnCheckedChangeListener((compoundButton, b) -> f.setProjecoes(holder.projecoes.isChecked()));
		holder.admin.setOnCheckedChangeListener((compoundButton, b) -> f.setAdmin(holder.admin.isChecked()));
	}

	@NonNull
	@Override
	public FuncionarioHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// Each holder keeps the list reference that is current when it is created.
		return new FuncionarioHolder(LayoutInflater.from(c)
						.inflate(R.layout.single_gerir_funcionarios, parent, false), funcionarios);
	}

	class FuncionarioHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private CircleImageView foto;
		private TextView nome;
		private AppCompatCheckBox caixa, admin, bar, porteiro, projecoes;
		private ImageView botaoApagar;

		private ArrayList<Employee> funcionarios;
		// the employee whose removal was last confirmed in this row
		private Employee apagar;

		FuncionarioHolder(View view, ArrayList<Employee> funcionarios) {
			super(view);

			this.funcionarios = funcionarios;
			this.foto = view.findViewById(R.id.civGerirFuncionario);
			this.botaoApagar = view.findViewById(R.id.ivApagarFuncionario);
			botaoApagar.setOnClickListener(this);
			nome = view.findViewById(R.id.tvNomeFuncionario);
			caixa = view.findViewById(R.id.cbCaixa);
			admin = view.findViewById(R.id.cbAdmin);
			bar = view.findViewById(R.id.cbBar);
			porteiro = view.findViewById(R.id.cbPorteiro);
			projecoes = view.findViewById(R.id.cbProjecoes);
		}

		@Override
		public void onClick(View v) {
			if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
			// Captured before the dialog opens, so confirming deletes the employee shown at click
			// time even if rows shift in the meantime.
			Employee f = funcionarios.get(getAdapterPosition());
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(c);
			alertDialog.setTitle(c.getString(R.string.aviso));
			alertDialog.setMessage(c.getString(R.string.mensagemEliminar));
			alertDialog.setPositiveButton(R.string.sim, (dialogInterface, i) -> {
				loadingDialog.show(c, itemView, 0, c.getString(R.string.carregandoDados));
				// Stored on the holder so confirmListener can find this employee's current
				// position when the reply arrives.
				apagar = f;

				RequestPackage rp = new RequestPackage();
				rp.setUrl("https://api.example/WebServiceFuncionario.asmx/RemoverFuncionario");

				rp.setParam("Id_Funcionario", String.valueOf(idFuncionario));
				rp.setParam("Token", token);
				rp.setParam("FuncionarioRemover", String.valueOf(f.getId()));
				rp.setParam("Id_Cliente", String.valueOf(idCliente));

				// No Bundle is passed, so the callback depends on apagar to know which employee to
				// remove.
				ConnectionTokenManager.getInstance().start(c, rp, confirmListener, null, itemView,
						false);
			});
			alertDialog.setNegativeButton(R.string.nao, (dialogInterface, i) -> dialogInterface.dismiss());
			alertDialog.create().show();
		}

		private ResponseCallback confirmListener = ((response, args) -> {
			// The stored employee is found with equals; if it is no longer in the list, indexOf
			// returns -1 and the only effect is that the popup is dismissed.
			int position = funcionarios.indexOf(apagar);
			if (position >= 0) {
				funcionarios.remove(position);
				FuncionarioAdapter.this.notifyItemRemoved(position);
			}
			// Runs whether or not a row was removed, so the popup never stays open after a reply.
			loadingDialog.dismiss();
		});

	}

}
