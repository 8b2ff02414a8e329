package pt.tous.tousfuncionarios.classes.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import b.n.a.a_2;

public class NetworkReceiver extends BroadcastReceiver {
  public NetworkReceiver() {
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Any broadcast received is re-sent with NetworkMonitor's action and no extras.
    Intent newIntent = new Intent();
    newIntent.setAction("pt.tous.tousfuncionarios.AlteracoesInternet");
    a_2.a(context).a(newIntent);
  }
}
