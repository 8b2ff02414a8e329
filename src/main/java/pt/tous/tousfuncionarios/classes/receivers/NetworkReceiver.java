/*
 * Relays any broadcast it receives as the same extra-free local "AlteracoesInternet" intent that
 * NetworkMonitor sends, dropping the incoming action and extras, so listeners handle both sources
 * alike.
 */
package pt.tous.tousfuncionarios.classes.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class NetworkReceiver extends BroadcastReceiver {
  public NetworkReceiver() {
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Intent newIntent = new Intent();
    newIntent.setAction("pt.tous.tousfuncionarios.AlteracoesInternet");
    LocalBroadcastManager.getInstance(context).sendBroadcast(newIntent);
  }
}
