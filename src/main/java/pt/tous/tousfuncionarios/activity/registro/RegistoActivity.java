/*
 * Runs the new-partner sign-up as two screens in one container: the profile form first, then the
 * schedule. The profile fragment signals that it has saved through the local broadcast
 * MudarHorario. The receiver turns that broadcast into a swap to ScheduleFragment, carrying the
 * client id and, when sent, the client type. The receiver is registered in onCreate and removed in
 * onDestroy.
 */
package pt.tous.tousfuncionarios.activity.registro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.fragments.admin.GerirPerfilFragment;
import pt.tous.tousfuncionarios.fragments.admin.ScheduleFragment;

/**
 * Registo de um novo parceiro (ligação "novo parceiro" do LoginActivity): mostra o perfil do
 * parceiro (GerirPerfilFragment com NovoParceiro=true) e, quando o perfil fica gravado (broadcast
 * MudarHorario), o horário do novo parceiro (ScheduleFragment).
 */
public class RegistoActivity extends AppCompatActivity {

    //Perfil gravado: passar para o horário do novo parceiro
    private BroadcastReceiver mudarHorario = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle arguments = new Bundle();
            arguments.putBoolean("NovoParceiro", true);
            // A broadcast without Id_Cliente gives the schedule 0 as the id.
            arguments.putInt("Id_Cliente", intent.getIntExtra("Id_Cliente", 0));
            // TipoCliente is copied only when present, so the schedule can tell a missing type
            // apart from type 0.
            if (intent.hasExtra("TipoCliente"))
                arguments.putInt("TipoCliente", intent.getIntExtra("TipoCliente", 0));
            Fragment horario = new ScheduleFragment();
            horario.setArguments(arguments);
            // replace without addToBackStack drops the profile fragment, so pressing back leaves
            // the activity instead of returning to the form.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frameMain, horario, ScheduleFragment.class.getName())
                    .commit();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registo);

        LocalBroadcastManager.getInstance(this).registerReceiver(mudarHorario,
                new IntentFilter("pt.tous.tousfuncionarios.MudarHorario"));

        // After recreation the fragment manager restores the shown fragment by itself; adding one
        // here again would stack a second profile form.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putBoolean("NovoParceiro", true);
            Fragment perfil = new GerirPerfilFragment();
            perfil.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frameMain, perfil, GerirPerfilFragment.class.getName())
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mudarHorario);
        super.onDestroy();
    }
}
