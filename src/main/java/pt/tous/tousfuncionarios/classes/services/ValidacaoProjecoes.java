/*
 * Validates a list of projections one request at a time, as a foreground service with a progress
 * notification. onHandleIntent loads preferences, reads the projection list and URL from the
 * intent, and starts the first request. Each response reaches responseCallback, which moves
 * currentIndex forward, updates the progress bar and asks for the next projection, so requests
 * never overlap. The service stops once the index passes the last projection.
 */
package pt.tous.tousfuncionarios.classes.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.listeners.ResponseCallback;
import app.models.GalleryItem;

import java.util.ArrayList;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

public class ValidacaoProjecoes extends IntentService {

  public static boolean running = false;

  private SharedPreferences preferences;
  private NotificationCompat.Builder notificationBuilder;

  private int currentIndex = 0;
  private int total = 0;
  private String url = "";
  private ArrayList<GalleryItem> projections = new ArrayList<>();

  public ValidacaoProjecoes() {
    super("ValidacaoProjecoes");
  }

  private void createChannel() {
    // On API 26 and up, notifications need a channel; IMPORTANCE_NONE keeps this one silent.
    NotificationChannel chan = new NotificationChannel(
        "pt.tousfuncionario.promanager",
        "My Background Service",
        NotificationManager.IMPORTANCE_NONE
    );
    chan.setLightColor(Color.BLUE);
    chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    manager.createNotificationChannel(chan);
  }

  @Override
  protected void onHandleIntent(@androidx.annotation.Nullable Intent intent) {
    try {
      preferences = getSharedPreferences("Dados", Context.MODE_PRIVATE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        createChannel();
      }
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "pt.tousfuncionario.promanager");
      builder.setSmallIcon(R.drawable.logoapp);
      builder.setContentTitle("Validando projecoes");
      builder.setProgress(0, 0, true);
      builder.setVibrate(new long[]{0});
      this.notificationBuilder = builder;
      startForeground(19865678, notificationBuilder.build());

      // If this extra is absent, the size() call below throws and the catch only logs it. With an
      // empty list, get(0) in requestProjection throws the same way, so no request is sent.
      projections = intent.getParcelableArrayListExtra("Projecoes");
      url = intent.getStringExtra("URL");
      total = projections.size();

      requestProjection();
    } catch (Exception ex) {
      Log.e("Erro", AppHelper.getInstance().getStackTraceString(ex));
    }
  }

  // Valida a projecao seguinte ou termina quando nao houver mais
  private ResponseCallback responseCallback = (result, bundle) -> {
    // The callback runs once per response and ignores result and bundle, so a failed reply also
    // advances. With 3 projections, the bar shows 1/3 and then 2/3; after the third reply the
    // index is 3, which is not below 3, so the service stops.
    currentIndex++;

    if (currentIndex < projections.size()) {
      notificationBuilder.setProgress(total, currentIndex, false);
      startForeground(19865678, notificationBuilder.build());
      requestProjection();
    } else
      stopSelf();
  };

  private void requestProjection() {
    GalleryItem projection = projections.get(currentIndex);

    RequestPackage requestPackage = new RequestPackage();
    requestPackage.setUrl(url);
    // If a stored value is missing, the request uses 0 or "=" instead.
    requestPackage.setParam("Id_Funcionario", String.valueOf(preferences.getInt("Id_Funcionario", 0)));
    requestPackage.setParam("Token", preferences.getString("Token", "="));
    requestPackage.setParam("Id_Projecao", String.valueOf(projection.getId()));
    requestPackage.setParam("Id_Cliente", String.valueOf(preferences.getInt("Id_Cliente", 0)));

    // The callback passed here is the only path to the next projection.
    ConnectionTokenManager.getInstance().start(this, requestPackage, this.responseCallback, null, null, false);
  }
}
