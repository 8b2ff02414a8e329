/*
 * Turns system connectivity callbacks for networks with Wi-Fi or cellular transport into one local
 * broadcast, action "pt.tous.tousfuncionarios.AlteracoesInternet", with no extras. A network
 * becoming available, being lost or being unavailable all send the same intent, so listeners learn
 * only that something changed and must check the connection state themselves. register must run
 * before any callback, because it stores the context the callbacks use to reach
 * LocalBroadcastManager.
 */
package pt.tous.tousfuncionarios.classes.receivers;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

// Difunde localmente as alteracoes de ligacao a internet
public class NetworkMonitor extends ConnectivityManager.NetworkCallback {

  private final NetworkRequest request;
  private Context context;

  public NetworkMonitor() {
    // When a request has several transport types, a network with any one of them matches it.
    request = new NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .build();
  }

  public void register(Context context) {
    // This is kept for the callbacks, which the system calls later.
    this.context = context;
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    manager.registerNetworkCallback(request, this);
  }

  @Override
  public void onAvailable(Network network) {
    Intent intent = new Intent();
    intent.setAction("pt.tous.tousfuncionarios.AlteracoesInternet");
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  @Override
  public void onLost(Network network) {
    super.onLost(network);
    Intent intent = new Intent();
    intent.setAction("pt.tous.tousfuncionarios.AlteracoesInternet");
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  @Override
  public void onUnavailable() {
    super.onUnavailable();
    Intent intent = new Intent();
    intent.setAction("pt.tous.tousfuncionarios.AlteracoesInternet");
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }
}
