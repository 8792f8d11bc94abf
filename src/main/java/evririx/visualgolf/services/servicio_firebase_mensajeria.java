/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a system notification. A
 * message with a data payload is first saved as a notificaciones row through DatabaseHelper, then
 * shown. A message with only a notification part is shown as an interactive "info" notification
 * and is not saved. sendNotification downloads the icon and preview images, builds one of three
 * layouts, attaches a tap action that opens actividad_portada with the message fields as extras
 * when interactiva is "1", makes sure the channel exists, and posts under a random id.
 */
package evririx.visualgolf.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Random;

import evririx.visualgolf.R;
import evririx.visualgolf.actividad_portada;
import evririx.visualgolf.database.DatabaseHelper;
import evririx.visualgolf.database.entidades.Notificacion;

public class servicio_firebase_mensajeria extends FirebaseMessagingService {

    /**
     * Log tag for all messages from this service except the token log.
     */
    private static final String TAG = "Servicio_Mensajeria";
    /**
     * Data-payload keys read by handleData. Only asunto through media are stored; interactiva,
     * icono, tipo and poster affect display only.
     */
    private static final String INTERACTIVA = "interactiva";
    private static final String ICONO = "icono";
    private static final String TIPO = "tipo";
    private static final String ASUNTO = "asunto";
    private static final String CUERPO = "cuerpo";
    private static final String POSTER = "poster";
    private static final String ORIGEN = "origen";
    private static final String DESTINO = "destino";
    private static final String DATO = "dato";
    private static final String ADJUNTO = "adjunto";
    private static final String MEDIA = "media";

    @Override
    public void onNewToken(@NonNull String token) {
        // The new token is only written to the log here; it is not stored or sent anywhere.
        super.onNewToken(token);
        Log.e("NEW_TOKEN",token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // If the data map is non-empty, only the data is used and the notification part is
        // ignored. The notification part is read only when data is empty.
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
             handleData(remoteMessage.getData());
            }
        else if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
             handleNotification(remoteMessage.getNotification());
        }
    }

    /**
     * Turns a notification-only message into the same call a data message makes, with interactiva
     * "1" and tipo "info" fixed. Tapping it therefore opens actividad_portada, with every extra
     * except asunto and cuerpo null. Nothing is written to the database.
     */
    private void handleNotification(RemoteMessage.Notification data){
        Log.d(TAG, "handleNotification");
        String body = data.getBody();
        String title = data.getTitle();
        sendNotification("1", null, "info", title, body, null, null, null, null, null, null);
    }

    /**
     * A key missing from the map comes back as null from Map.get. The row is inserted before
     * sendNotification runs, so if sendNotification throws on an unknown tipo, the message is
     * still saved but never shown.
     */
    private void handleData(Map<String, String> data){
        Log.d(TAG, "handleData");
        String interactiva = data.get(INTERACTIVA);
        String icono = data.get(ICONO);
        String tipo = data.get(TIPO);
        String asunto = data.get(ASUNTO);
        String cuerpo=data.get(CUERPO);
        String poster=data.get(POSTER);
        String origen=data.get(ORIGEN);
        String destino=data.get(DESTINO);
        String dato=data.get(DATO);
        String adjunto=data.get(ADJUNTO);
        String media=data.get(MEDIA);
        Log.d(TAG,"interactiva:"+interactiva);
        createNote(asunto, cuerpo, origen, destino, dato, adjunto, media);
        sendNotification(interactiva, icono, tipo, asunto,cuerpo ,poster,origen, destino,dato, adjunto,media);
    }

    /**
     * Opens an HTTP connection, decodes the response body into a Bitmap, then closes the stream
     * and disconnects. Any IOException, such as a malformed address, is caught, and the method
     * returns null. In that case the builder simply gets no large icon or big picture. This is a
     * blocking network call made once for each image.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parameters mirror the payload keys. interactiva chooses whether the notification has a tap
     * action, and tipo chooses between the plain, big-picture and big-text layouts.
     */
    private void sendNotification(String interactiva, String icono, String tipo, String asunto,String cuerpo,String poster, String origen, String destino, String dato, String adjunto, String media ) {
        NotificationCompat.Builder builder=null;
        Bitmap largeIcon=null;
        Bitmap bigPicture=null;


        //Convertimos los textos URL en imágenes para la notificación.
        largeIcon = getBitmapFromURL(icono);
        // The channel id comes from a string resource. The same id is used by the builder and by
        // the channel created further down, so they must match.
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The id falls in 0..1000, so separate messages usually show as separate notifications.
        // Two messages that draw the same id replace each other, tap action included.
        int notificationId = new Random().nextInt(1001);


        // Only the exact string "1" gives the tap-to-open behaviour. Any other value falls through
        // to the simple branch.
        if (interactiva.equals("1")) {
            //Notificación Interactiva
            //Intent Interactivo al pulsar la misma
            Intent intent = new Intent(this, actividad_portada.class);
            // With CLEAR_TOP and SINGLE_TOP, an actividad_portada already in the task is reused
            // and gets these extras as a new intent, and any activities above it are closed.
            // Without these flags a new copy would be stacked on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("notificacion_asunto", asunto);
            intent.putExtra("notificacion_cuerpo", cuerpo);
            intent.putExtra("notificacion_poster", poster);
            intent.putExtra("notificacion_origen", origen);
            intent.putExtra("notificacion_destino", destino);
            intent.putExtra("notificacion_dato", dato);
            intent.putExtra("notificacion_adjunto", adjunto);
            intent.putExtra("notificacion_media", media);

            // The notification id is the request code, so each notification keeps its own extras.
            // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Only "info", "imagen" and "texto" are accepted. All three share visibility,
            // auto-cancel, sound, small icon, large icon, title and text; they differ only in
            // their style.
            switch(tipo){
                case "info":
                    Log.d(TAG,"Notificación Interactiva - Tipo:INFO");
                    builder = new NotificationCompat.Builder(this, channelId)
                            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setSmallIcon(R.drawable.ic_icono_notificacion)
                            .setLargeIcon(largeIcon)
                            .setContentTitle(asunto)
                            .setContentText(cuerpo)
                            .setContentIntent(pendingIntent);
                    break;

                case "imagen":
                    Log.d(TAG,"Notificación Interactiva - Tipo:IMAGEN");

                    // When media points to a video (for example "clip.mp4"), the poster URL is
                    // downloaded as the still preview. Otherwise media is treated as the image URL
                    // itself.
                    if (media.contains(".mp4"))
                    {
                        bigPicture=getBitmapFromURL(poster);
                    }else {
                        bigPicture=getBitmapFromURL(media);
                    }

                    builder = new NotificationCompat.Builder(this, channelId)
                            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setSmallIcon(R.drawable.ic_icono_notificacion)
                            .setLargeIcon(largeIcon)
                            .setContentTitle(asunto)
                            .setContentText(cuerpo)
                            .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigPicture))
                            .setContentIntent(pendingIntent);
                    break;

                case "texto":
                    Log.d(TAG,"Notificación Interactiva - Tipo:TEXTO");
                    builder = new NotificationCompat.Builder(this, channelId)
                            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setSmallIcon(R.drawable.ic_icono_notificacion)
                            .setLargeIcon(largeIcon)
                            .setContentTitle(asunto)
                            .setContentText(cuerpo)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(cuerpo))
                            .setContentIntent(pendingIntent);
                    break;
                default:
                    // Throwing here stops the method before notify, so no notification is posted
                    // for an unrecognised tipo.
                    throw new IllegalStateException("Unexpected value: " + tipo);
            }
        }else{ //Notificación Simple NO Interactiva

            // Same three layouts as the interactive branch, but with no setContentIntent, so
            // tapping the notification does not open the app.
            switch(tipo){
                case "info":
                    Log.d(TAG,"Notificación Simple - Tipo:INFO");
                    builder = new NotificationCompat.Builder(this, channelId)
                            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setSmallIcon(R.drawable.ic_icono_notificacion)
                            .setLargeIcon(largeIcon)
                            .setContentTitle(asunto)
                            .setContentText(cuerpo);

                    break;

                case "imagen":
                    Log.d(TAG,"Notificación Simple - Tipo:IMAGEN");

                    // Same preview choice as the interactive branch: a .mp4 media value uses the
                    // poster, and anything else uses media directly.
                    if (media.contains(".mp4"))
                    {
                        bigPicture=getBitmapFromURL(poster);
                    }else {
                        bigPicture=getBitmapFromURL(media);
                    }

                    builder = new NotificationCompat.Builder(this, channelId)
                            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setSmallIcon(R.drawable.ic_icono_notificacion)
                            .setLargeIcon(largeIcon)
                            .setContentTitle(asunto)
                            .setContentText(cuerpo)
                            .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigPicture));
                    break;

                case "texto":
                    Log.d(TAG,"Notificación Simple - Tipo:TEXTO");
                    builder = new NotificationCompat.Builder(this, channelId)
                            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setSmallIcon(R.drawable.ic_icono_notificacion)
                            .setLargeIcon(largeIcon)
                            .setContentTitle(asunto)
                            .setContentText(cuerpo)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(cuerpo));
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + tipo);
            }
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //Versiones Oreo o superiores necesitan canales de Notificación
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later a notification posted to a channel that does not exist is not
            // shown, so the channel is created first. Creating it again with the same id on each
            // message is allowed by the platform and does not duplicate it.
            NotificationChannel channel = new NotificationChannel(channelId, "Reservas", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // Posts under the random id chosen earlier, the same number used as the PendingIntent
        // request code.
        notificationManager.notify(notificationId /* ID of notification */, builder.build());
    }



    /**
     * Opens a DatabaseHelper, inserts the seven stored fields and reads the row back by the
     * returned id. The read-back is used only to log success, and the result of getAllNotes is
     * discarded.
     */
    private void createNote(String asunto,String cuerpo, String origen, String destino, String dato, String adjunto, String media) {

        DatabaseHelper db= new DatabaseHelper(this);

        // inserting note in db and getting
        // newly inserted note id
        long id = db.insertNotificacion(asunto,cuerpo,origen, destino,dato, adjunto,media );

        // get the newly inserted note from db
        Notificacion n = db.getNotificacion(id);

        // The success line is logged only when the read-back found a row for the new id.
        if (n != null) {
            Log.d("Database","INSERTED - ID "+ id);

        }
        //DEBUG
        db.getAllNotes();
    }

}
