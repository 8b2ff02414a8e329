/*
 * Receives push messages from Firebase Cloud Messaging and turns each data message into local
 * broadcasts, writes to the local catalog database and, for two message types, system
 * notifications; it also stores and uploads each refreshed registration token. onMessageReceived
 * reads the "ID" entry of the data map and switches on its PRO code. Most cases parse fields from
 * the map into Intent extras or model objects and send them through LocalBroadcastManager to
 * receivers in the same process. Only PRO9 and PRO16 reach showNotification, which in turn calls
 * createChannel. The "Dados" SharedPreferences file is the shared state: Id_Funcionario is read
 * from it, while ProjecoesNovas and FirebaseToken are written to it.
 */
package pt.tous.tousfuncionarios.classes.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import app.models.GalleryItem;
import app.models.Order;

import app.projection.gallery.ProjectionsFragment;

import java.util.Objects;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;

/**
 * The platform creates this service and calls onMessageReceived and onNewToken on it, so every
 * field below is overwritten on each call rather than carried from one message to the next.
 */
public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    /**
     * Assigned at the start of onMessageReceived and of onNewToken; the PRO9 case writes through
     * it, so it must be set before the switch runs.
     */
    private SharedPreferences preferences;
    /**
     * Rebuilt on every message as an android.resource URI pointing at R.raw.notification, then
     * passed to both the builder and the channel.
     */
    private Uri notificationSound;
    /**
     * Holds the tap action of the last PRO9 or PRO16 notification; each of those cases replaces it
     * before calling showNotification.
     */
    private PendingIntent pendingIntent;
    /**
     * Set by PRO15 (tableId, doNotDisturb) and by PRO12 to PRO14 (articleId, relationId), each
     * time just before use in the same case.
     */
    private int tableId, doNotDisturb, articleId, relationId;

    /**
     * Builds, but does not register, a high-importance channel with lights, vibration and the
     * given sound tagged as a notification sound; showNotification registers it. On Android,
     * registering an id that already exists updates only the name and description, so the sound
     * and vibration chosen the first time stay fixed for that id.
     */
    private NotificationChannel createChannel(String channelId, Uri notification_sound) {

        int importance = NotificationManager.IMPORTANCE_HIGH;

        AudioAttributes att = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

        String description = getString(R.string.ChannelNotification);
        String channelName = "StaffNotifications";

        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setDescription(description);
        channel.enableLights(true);

        channel.enableVibration(true);
        channel.setSound(notification_sound, att);

        return channel;

    }

    /**
     * Posts one notification on the fixed channel id. Reusing a Notification_ID replaces the
     * earlier notification with that id instead of adding a second one. The builder's sound,
     * priority, lights and vibration take effect only below Android O; from O onward the channel
     * settings control them.
     */
    public void showNotification(int Notification_ID, int icon, String Titulo, String Texto, PendingIntent pendingIntent, Uri notification_sound) {

        String channelId = "tous.tous.notifications";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);

        int lightColor = Color.GREEN;

        // setAutoCancel removes the notification once it is tapped and its PendingIntent fires.
        // The light blinks 3000 ms on and 3000 ms off. The vibrate array alternates off and on
        // times in ms starting with a delay, so it waits 1 s, vibrates 1 s, waits 1 s, vibrates 1
        // s and waits 1 s.
        builder.setSmallIcon(icon)
                .setContentTitle(Titulo)
                .setContentText(Texto)
                .setAutoCancel(true)
                .setSound(notification_sound)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setLights(lightColor, 3000, 3000)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});

        // NotificationChannel exists only from API 26, so the channel has to be created first on
        // those versions; a notification posted to an unregistered channel is not shown there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            // If the system returns no NotificationManager, nothing is posted and no error is
            // raised.
            if (notificationManager != null) {
                NotificationChannel channel = createChannel(channelId, notification_sound);
                notificationManager.createNotificationChannel(channel);
                notificationManager.notify(Notification_ID, builder.build());
            }
        } else {
            // Below Android O there are no channels, so the compat manager posts the notification
            // directly.
            NotificationManagerCompat.from(this).notify(Notification_ID, builder.build());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Everything inside the try shares one catch. A missing required key (NullPointerException
        // from requireNonNull) or a bad number (NumberFormatException) stops the case where it
        // happens and only logs, so any broadcast or database write made earlier in that case
        // stays in effect.
        super.onMessageReceived(remoteMessage);
        Intent intent;
        LocalBroadcastManager broadcaster;
        try {
            // Id_Funcionario defaults to 0 when no employee is stored; the PRO2 and PRO16 checks
            // then match only messages whose id field is "0".
            preferences = getSharedPreferences("Dados", Context.MODE_PRIVATE);

            int Id_Funcionario = preferences.getInt("Id_Funcionario", 0);

            //Que som deve ser tocado?
            notificationSound= Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.notification);

            // Messages without a data payload are ignored entirely, and so are data messages with
            // no "ID" entry (messageType null) or with a code outside PRO1 to PRO16, since the
            // switch has no default.
            if (remoteMessage.getData().size() > 0) {
                Log.d("DataFirebase", remoteMessage.getData().toString());
                // Base for notification ids: PRO9 posts with 3000 + 16869 = 19869 and PRO16 with
                // 3000 + 195616 = 198616, so the two never replace each other.
                int id = 3000;
                String messageType = remoteMessage.getData().get("ID");
                if (messageType != null) {
                    switch (messageType) {
                        // PRO1, PRO4, PRO5 and PRO6 share the PedidoIniciado action, so receivers
                        // must tell them apart by the two booleans and by which id extra is
                        // present. PRO1 is true/false with Id_Bar, PRO4 is false/false with
                        // Id_Pedido, PRO5 is false/true with Id_Pedido, and PRO6 is false/true
                        // with Id_Cartao.
                        case "PRO1": //Nova mesa
                            intent = new Intent();
                            intent.putExtra("Id_Bar", Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Bar"))));
                            intent.putExtra("Id_Funcionario", Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Funcionario"))));
                            intent.setAction("pt.tous.tousfuncionarios.PedidoIniciado");
                            intent.putExtra("MesaIniciada",true);
                            intent.putExtra("PedidoPronto",false);

                            broadcaster = LocalBroadcastManager.getInstance(this);
                            broadcaster.sendBroadcast(intent);
                            break;
                        case "PRO2": //Novo pedido
                            // Every field except Data goes through requireNonNull, so one absent
                            // key drops the whole order. Numeric fields must be plain integers;
                            // for example "12a" fails parseInt and the order is never broadcast.
                            Order order = new Order();

                            order.setDate(remoteMessage.getData().get("Data"));
                            order.setOrderId(Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Pedido"))));
                            order.setSequentialOrderId(Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Pedido_Sequencial"))));
                            order.setCardId(Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Cartao"))));
                            order.setClientId(Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Cliente"))));
                            order.setArticleId(Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Artigo"))));
                            order.setQuantity(Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Quantidade"))));
                            // Valor may arrive with a decimal comma: "2,50" becomes "2.50" and
                            // then 2.5. UnidadeMedida below has no such replacement, so it must
                            // already use a dot.
                            order.setValue(Double.parseDouble(Objects.requireNonNull(remoteMessage.getData().get("Valor")).replace(",", ".")));
                            order.setBar(Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Bar"))));
                            order.setNotes(Objects.requireNonNull(remoteMessage.getData().get("Observacoes")));
                            order.setEmployeeId(Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Funcionario"))));
                            order.setState(Objects.requireNonNull(remoteMessage.getData().get("Estado")));
                            order.setUserId(Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("IdUtilizadorRecebe"))));
                            order.setTable(Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Mesa"))));
                            order.setArticleName(Objects.requireNonNull(remoteMessage.getData().get("Nome_Artigo")));
                            order.setName(Objects.requireNonNull(remoteMessage.getData().get("Nome")));
                            order.setProfilePhoto(Objects.requireNonNull(remoteMessage.getData().get("FotoPerfil")));
                            order.setUpdateDate(Objects.requireNonNull(remoteMessage.getData().get("DataAtualizacao")));
                            order.setIntolerance(Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Intolerancia"))));
                            order.setIdeology(Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Ideologia"))));
                            order.setEmployeeName(Objects.requireNonNull(remoteMessage.getData().get("NomeFuncionario")));
                            order.setEmployeeProfilePhoto(Objects.requireNonNull(remoteMessage.getData().get("FotoPerfilFuncionario")));
                            order.setEmployeeUpdateDate(Objects.requireNonNull(remoteMessage.getData().get("DataAtualizacaoFuncionario")));
                            order.setUnitOfMeasure(Double.parseDouble(Objects.requireNonNull(remoteMessage.getData().get("UnidadeMedida"))));

                            order.setUnitOfMeasureType(Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("TipoUnidadeMedida"))));

                            // The order is broadcast only on the device whose stored
                            // Id_Funcionario equals Id_Cozinheiro, so other staff devices build
                            // the Order and then discard it. Id_Cozinheiro is checked only after
                            // all the other fields are parsed, so a bad field elsewhere also stops
                            // it here.
                            if (Id_Funcionario == Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Cozinheiro")))) {
                                intent = new Intent();
                                intent.putExtra("Pedido", order);
                                intent.setAction("pt.tous.tousfuncionarios.NovoCozinha");
                                broadcaster = LocalBroadcastManager.getInstance(this);
                                broadcaster.sendBroadcast(intent);
                            }


                            break;
                        // Tells receivers of removerCozinha which Id_Pedido to drop; both ids are
                        // required, and no employee filter is applied on this side.
                        case "PRO3":// Pedido removido

                            intent = new Intent();

                            intent.putExtra("Id_Pedido", Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Pedido"))));
                            intent.putExtra("Id_Funcionario", Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Funcionario"))));
                            intent.setAction("pt.tous.tousfuncionarios.removerCozinha");

                            broadcaster = LocalBroadcastManager.getInstance(this);
                            broadcaster.sendBroadcast(intent);

                            break;
                        case "PRO4":
                            //Pedido iniciado
                            intent = new Intent();
                            intent.putExtra("Id_Pedido", Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Pedido"))));
                            intent.putExtra("Id_Funcionario", Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Funcionario"))));
                            intent.setAction("pt.tous.tousfuncionarios.PedidoIniciado");
                            intent.putExtra("MesaIniciada",false);
                            intent.putExtra("PedidoPronto",false);

                            broadcaster = LocalBroadcastManager.getInstance(this);
                            broadcaster.sendBroadcast(intent);
                            break;
                        case "PRO5":
                            //Pedido Pronto
                            intent = new Intent();
                            intent.putExtra("Id_Pedido", Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Pedido"))));
                            intent.putExtra("Id_Funcionario", Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Funcionario"))));
                            intent.setAction("pt.tous.tousfuncionarios.PedidoIniciado");
                            intent.putExtra("MesaIniciada",false);
                            intent.putExtra("PedidoPronto",true);


                            broadcaster = LocalBroadcastManager.getInstance(this);
                            broadcaster.sendBroadcast(intent);
                            break;
                        case "PRO6":
                            //Pedido Curto Pronto
                            intent = new Intent();

                            intent.putExtra("Id_Cartao", Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Cartao"))));
                            intent.putExtra("Id_Funcionario", Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Funcionario"))));
                            intent.setAction("pt.tous.tousfuncionarios.PedidoIniciado");
                            intent.putExtra("MesaIniciada",false);
                            intent.putExtra("PedidoPronto",true);
                            broadcaster = LocalBroadcastManager.getInstance(this);
                            broadcaster.sendBroadcast(intent);
                            break;

                        // Carries no extras; receivers react to the action alone.
                        case "PRO7": // Mesa terminada
                            intent = new Intent();
                            intent.setAction("pt.tous.tousfuncionarios.MesaTerminada");
                            broadcaster = LocalBroadcastManager.getInstance(this);
                            broadcaster.sendBroadcast(intent);
                            break;

                        case "PRO8": //Novo pedido curto
                            // Short orders read Id_Utilizador and Id_Evento rather than the
                            // IdUtilizadorRecebe and Mesa that PRO2 reads. The text fields are not
                            // wrapped in requireNonNull here, so they can be null while the
                            // numeric ones remain required. Unlike PRO2, the order is broadcast on
                            // every device, with no cook filter.
                            Order order2 = new Order();

                            order2.setOrderId(Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Pedido"))));
                            order2.setSequentialOrderId(Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Pedido_Sequencial"))));
                            order2.setCardId(Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Cartao"))));
                            order2.setArticleId(Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Artigo"))));
                            order2.setQuantity(Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Quantidade"))));
                            order2.setDate(remoteMessage.getData().get("Data"));
                            order2.setValue(Double.parseDouble(Objects.requireNonNull(remoteMessage.getData().get("Valor")).replace(",", ".")));
                            order2.setBar(Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Bar"))));
                            order2.setNotes(remoteMessage.getData().get("Observacoes"));
                            order2.setEmployeeId(Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Funcionario"))));
                            order2.setState(remoteMessage.getData().get("Estado"));
                            order2.setUserId(Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Utilizador"))));
                            order2.setEventId(Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Evento"))));
                            order2.setProfilePhoto(remoteMessage.getData().get("FotoPerfil"));
                            order2.setUpdateDate(remoteMessage.getData().get("DataAtualizacao"));
                            order2.setName(remoteMessage.getData().get("Nome"));
                            order2.setArticleName(remoteMessage.getData().get("Nome_Artigo"));
                            order2.setUnitOfMeasureType(Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("TipoUnidadeMedida"))));
                            // UnidadeMedida is comma-normalised here, unlike in PRO2, so "0,33"
                            // parses to 0.33.
                            order2.setUnitOfMeasure(Double.parseDouble(Objects.requireNonNull(remoteMessage.getData().get("UnidadeMedida")).replace(",", ".")));

                            intent = new Intent();
                            intent.setAction("pt.tous.tousfuncionarios.NovoPedido");
                            intent.putExtra("Pedido", order2);
                            broadcaster = LocalBroadcastManager.getInstance(this);
                            broadcaster.sendBroadcast(intent);
                            break;

                        case "PRO9": // Projeção
                            // Only Id_Projecao is required; the other fields may be null. Type is
                            // fixed at 2 for every pushed projection.
                            GalleryItem item=new GalleryItem();
                            item.setProjectionId(Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Projecao"))));
                            item.setProjection(remoteMessage.getData().get("Projecao"));
                            item.setType(2);
                            item.setDate(remoteMessage.getData().get("Data"));
                            item.setProfilePhoto(remoteMessage.getData().get("FotoPerfil"));
                            item.setName(remoteMessage.getData().get("Nome"));
                            item.setUpdateDate(remoteMessage.getData().get("DataAtualizacao"));

                            Intent i = new Intent();
                            i.setAction("pt.tous.tousfuncionarios.NovaProjecao");
                            i.putExtra("Projecao",item);
                            // The ProjecoesNovas flag is saved before the broadcast and the
                            // notification, so it remains set even if a later step throws.
                            preferences.edit().putInt("ProjecoesNovas",1).apply();
                            LocalBroadcastManager.getInstance(this).sendBroadcast(i);

                            // CLEAR_TOP brings an existing MainActivity forward and removes the
                            // activities above it; the Fragment extra tells it which screen to
                            // open.
                            Intent projectionsIntent = new Intent(this, MainActivity.class);
                            projectionsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            projectionsIntent.putExtra("Fragment","Projecoes");

                            // PRO9 and PRO16 build their MainActivity PendingIntents with request
                            // codes 1 and 2: PendingIntent matching ignores extras, so with one code
                            // FLAG_UPDATE_CURRENT would swap in the extras of whichever came last.
                            pendingIntent=PendingIntent.getActivity(this,1,projectionsIntent,PendingIntent.FLAG_UPDATE_CURRENT);

                            // ProjectionsFragment.visible is a static flag: when the gallery is on
                            // screen the broadcast above is enough, and no system notification is
                            // posted.
                            if (!ProjectionsFragment.visible){


                                showNotification(id + 16869, R.drawable.ic_projecoes_dourado, getString(R.string.novaProjecao), getString(R.string.recebeuNovaProjecao), pendingIntent, notificationSound);

                            }
                            break;
                        // Sends only the Id_Bar of the call to the ChamadaFuncionario receivers;
                        // no system notification and no database write.
                        case "PRO10": // Notificao de Staff e n dará notificação
                            intent = new Intent();
                            intent.putExtra("Id_Bar", Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Bar"))));
                            intent.setAction("pt.tous.tousfuncionarios.ChamadaFuncionario");
                            broadcaster = LocalBroadcastManager.getInstance(this);
                            broadcaster.sendBroadcast(intent);
                            break;

                        case "PRO11": // Notificao de Staff e dará notificação
                            CatalogDatabaseHelper db=new CatalogDatabaseHelper(this);
                            // Horas decides the flag passed to setRelationActive: Horas "0" gives
                            // active 1, and any other number, such as "5", gives 0.
                            int relation=Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Relacao")));
                            int active=Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Horas"))) == 0 ? 1 : 0;
                            db.setRelationActive(relation,active);

                            // The message is stored before the broadcast, so it is kept even when
                            // no receiver is registered; a missing Mensagem is passed on as null
                            // to both.
                            new CatalogDatabaseHelper(this).insertNotification(remoteMessage.getData().get("Mensagem"));

                            intent = new Intent();
                            intent.putExtra("Mensagem",remoteMessage.getData().get("Mensagem"));
                            intent.setAction("pt.tous.tousfuncionarios.NotificacaoFuncionario");
                            broadcaster = LocalBroadcastManager.getInstance(this);
                            broadcaster.sendBroadcast(intent);
                            break;
                        case "PRO12":// Notificação e trata dos dados
                            // All values are parsed before the first database write, so a missing
                            // or malformed numeric field leaves the catalog untouched. Valor and
                            // UnidadeMedida here have no comma replacement and must use a dot.
                            articleId=Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Artigo")));
                            int alcohol=Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Alcool")));

                            String image=remoteMessage.getData().get("imagem");
                            String Nome=remoteMessage.getData().get("Nome");
                            String Descricao=remoteMessage.getData().get("Descricao");
                            String Site=remoteMessage.getData().get("Site");
                            String DataAtualizacaoArtigo=remoteMessage.getData().get("DataAtualizacaoArtigo");

                            relationId=Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("idRelacao")));
                            int clientId=Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Cliente")));
                            double UnidadeMedida=Double.parseDouble(Objects.requireNonNull(remoteMessage.getData().get("UnidadeMedida")));
                            double Valor=Double.parseDouble(Objects.requireNonNull(remoteMessage.getData().get("Valor")));
                            int TipoUnidadeMedida=Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("TipoUnidadeMedida")));
                            String Referencia=remoteMessage.getData().get("Referencia");
                            int relationArticleBrand=Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("idRelacaoArtigoMarca")));
                            int brand=Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Marca")));
                            int IVA=Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("IVA")));

                            // The writes run in this order: notification text, article-brand link,
                            // relation, article. Each uses a new CatalogDatabaseHelper, and a
                            // failure in one leaves the earlier writes in place. If Nome is
                            // absent, Java string concatenation stores the text "Adicionado:
                            // null".
                            new CatalogDatabaseHelper(this).insertNotification("Adicionado: " + Nome);

                            new CatalogDatabaseHelper(this).saveArticleBrand(relationArticleBrand,articleId,brand);

                            new CatalogDatabaseHelper(this).saveRelation(relationId,articleId,clientId,UnidadeMedida,Valor,0,TipoUnidadeMedida,1,Referencia,IVA);

                            new CatalogDatabaseHelper(this).saveArticle(articleId,alcohol,image,Nome,Descricao,0,0,Site,DataAtualizacaoArtigo);

                            intent = new Intent();
                            intent.putExtra("Mensagem", "Adicionado: " + Nome);
                            intent.setAction("pt.tous.tousfuncionarios.NotificacaoFuncionario");

                            broadcaster = LocalBroadcastManager.getInstance(this);
                            broadcaster.sendBroadcast(intent);

                            break;
                        case "PRO13":// Traduções
                            // Stores the translation only: nothing is broadcast and no
                            // notification is shown, so open screens learn of it only when they
                            // reload.
                            int idTraducao=Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("idTraducao")));
                            articleId=Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Artigo")));
                            String Traducao=remoteMessage.getData().get("Traducao");
                            String Linguagem=remoteMessage.getData().get("Linguagem");

                            new CatalogDatabaseHelper(this).saveArticleTranslation(idTraducao,articleId,Linguagem,Traducao);
                           break;
                        case "PRO14":

                            // The relation row is deleted before the "Removido" text is stored and
                            // broadcast; Nome is optional, and if it is missing the text reads
                            // "Removido: null".
                            relationId=Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Relacao")));
                            String name=remoteMessage.getData().get("Nome");
                            new CatalogDatabaseHelper(this).deleteRelation(relationId);

                            new CatalogDatabaseHelper(this).insertNotification("Removido: " + name);

                            intent = new Intent();
                            intent.putExtra("Mensagem", "Removido: " + name);
                            intent.setAction("pt.tous.tousfuncionarios.NotificacaoFuncionario");

                            broadcaster = LocalBroadcastManager.getInstance(this);
                            broadcaster.sendBroadcast(intent);
                            break;
                        case "PRO15":
                            //Não incomodar
                            tableId = Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Mesa")));
                            doNotDisturb = Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("NaoIncomodar")));
                            intent = new Intent();
                            intent.setAction("pt.tous.tousfuncionarios.NaoIncomodar");
                            intent.putExtra("Id_Mesa", tableId);
                            intent.putExtra("NaoIncomodar", doNotDisturb);
                            broadcaster = LocalBroadcastManager.getInstance(this);
                            broadcaster.sendBroadcast(intent);
                            break;
                        case "PRO16": // Reserva Cancelada
                            // Both ids are parsed before anything else, so a malformed id skips
                            // the notification and the list refresh alike.
                            int idReserva=Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Reserva")));
                            int idFuncionario=Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("Id_Funcionario")));

                            Intent reservationsIntent=new Intent(this,MainActivity.class);
                            reservationsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // The PendingIntent is built even when the notification is skipped; it
                            // only replaces the field and has no visible effect.
                            pendingIntent=PendingIntent.getActivity(this,2,reservationsIntent,PendingIntent.FLAG_UPDATE_CURRENT);

                            // Only the employee whose id matches gets the system notification; its
                            // title and text are fixed strings, not string resources.
                            if (Id_Funcionario==idFuncionario){

                                showNotification(id + 195616, R.drawable.ic_reservas_branco, "Reserva cancelada", "Uma reserva foi cancelada", pendingIntent, notificationSound);

                            }
                            // An open reservation list drops the cancelled reservation
                            intent = new Intent();
                            intent.setAction("pt.tous.tousfuncionarios.AtualizarLista");
                            intent.putExtra("Id_Reserva", idReserva);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                            break;
                    }
                }
            }
        }catch (Exception ex){
            // Errors are only logged, with the full stack trace built by AppHelper; the message is
            // not retried or reported anywhere else.
            Log.e("FirebaseError",AppHelper.getInstance().getStackTraceString(ex));
        }
    }

    @Override
    public void onNewToken(String token) {
        // The token is saved before the connectivity check, so it is kept even when the device is
        // offline.
        super.onNewToken(token);

        preferences= getSharedPreferences("Dados",Context.MODE_PRIVATE);
        preferences.edit().putString("FirebaseToken",token).apply();

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // A missing active network (null) counts as offline. "Connected or connecting" counts as
        // online, so the upload can start before the link is usable.
        boolean isOnline = (networkInfo != null && networkInfo.isConnectedOrConnecting());

        // When offline, the new token is not sent from here, and nothing in this class retries
        // later.
        if (isOnline) {
            // Send the new token to the web service
            RequestPackage requestPackage = new RequestPackage();
            requestPackage.setUri("https://staff.backend.example/WebServiceFuncionario.asmx/AtualizarTokenFireBase");

            // If no employee is stored yet, the token is registered against Id_Funcionario "0".
            requestPackage.putParam("Id_Funcionario", String.valueOf(preferences.getInt("Id_Funcionario",0)));
            requestPackage.putParam("FirebaseToken", token);

            HttpRequestSender.sendRequest(requestPackage,this);
        }
    }
}
