package pt.tous.tousfuncionarios.classes.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.xml.parser.CatalogXmlParser;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;
import pt.tous.tousfuncionarios.classes.utils.CatalogDatabaseHelper;
import pt.tous.tousfuncionarios.classes.utils.HttpRequestSender;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

public class CarregamentoParceiro extends IntentService {

  /**
   * Set true once the foreground notification is up; reset when progressReceiver sees the final
   * step, or when the request or the parse fails.
   */
  public static boolean running = false;

  private NotificationCompat.Builder notificationBuilder;

  public CarregamentoParceiro() {
    super("CarregamentoParceiro");
  }

  private void createChannel() {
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
      // Notification channels exist only from API 26, so older versions skip creating one.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        createChannel();
      }
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "pt.tousfuncionario.promanager");
      builder.setSmallIcon(R.drawable.logoapp);
      builder.setContentTitle("Carregando dados do espa\u00e7o");
      builder.setProgress(0, 0, true);
      builder.setVibrate(new long[]{0});
      notificationBuilder = builder;
      // The service goes to foreground before the request and parsing, which run on this worker
      // thread.
      startForeground(198612324, notificationBuilder.build());

      running = true;
      CatalogDatabaseHelper database = new CatalogDatabaseHelper(this);
      // Registered before the request and parse, so broadcasts on this action sent meanwhile are
      // caught.
      LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, new IntentFilter("pt.tous.tousfuncionarios.Carregamento"));

      database.clearAllTables();
      // Obter os dados do espaco e processa-los
      RequestPackage requestPackage = new RequestPackage();
      requestPackage.setUrl("https://api.example/WebServiceFuncionario.asmx/DadosAppParceiro");
      // A missing Id_Cliente extra is sent as 0.
      requestPackage.setParam("Id_Cliente", String.valueOf(intent.getIntExtra("Id_Cliente", 0)));

      String response = HttpRequestSender.sendRequest(requestPackage, this);

      CatalogXmlParser parser = new CatalogXmlParser();
      parser.parse(response, this);
      // Queued after every step the parse sent: when none was the final one (no reply, an
      // unreadable one, or fewer records than announced), this one, with no extras, ends the loading
      LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("pt.tous.tousfuncionarios.Carregamento"));
    } catch (Exception ex) {
      Log.e("Erro", AppHelper.getInstance().getStackTraceString(ex));
      // No final progress will come: the loading ends here
      LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
      running = false;
    }
  }

  // Atualiza o progresso da notificacao e termina o servico quando o carregamento acaba
  private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      int max = intent.getIntExtra("Maximo", 0);
      int progresso = intent.getIntExtra("Progresso", 0);

      notificationBuilder.setProgress(max, progresso, false);
      startForeground(19861234, notificationBuilder.build());

      // Completion is detected only when Progresso equals Maximo, so two missing extras (0 and 0)
      // also count as done.
      if (max == progresso) {
        // Unregistering here means broadcasts arriving after the service stops are not handled.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(progressReceiver);
        stopSelf();
        running = false;
      }
    }
  };
}
