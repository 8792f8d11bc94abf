/*
 * Tests servicio_firebase_mensajeria's handling of pushed messages under Robolectric. Data
 * messages post a notification on the default channel. interactiva "1" adds a tap intent into
 * actividad_portada, and "0" leaves none. tipo "imagen" downloads pictures, here from a local HTTP
 * server. An unknown tipo throws and posts nothing. A message with only a notification part is
 * still shown, and a new token is logged. Every check reads the posted notifications from the
 * NotificationManager's shadow.
 */
package evririx.visualgolf.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import evririx.visualgolf.R;
import evririx.visualgolf.actividad_portada;

@RunWith(RobolectricTestRunner.class)
public class servicio_firebase_mensajeriaTest {

    /**
     * JUnit makes a new test instance per method, so each test gets a freshly created service.
     */
    private final servicio_firebase_mensajeria servicio =
            Robolectric.buildService(servicio_firebase_mensajeria.class).create().get();
    private final NotificationManager gestor =
            (NotificationManager) servicio.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Fails the test unless exactly one notification was posted.
     */
    private Notification unicaNotificacion() {
        List<Notification> notificaciones = shadowOf(gestor).getAllNotifications();
        assertEquals(1, notificaciones.size());
        return notificaciones.get(0);
    }

    @Test
    public void mensajeDeDatosInteractivoDeTexto() {
        servicio.onMessageReceived(new RemoteMessage("remitente", Map.of("interactiva", "1", "tipo", "texto",
                "asunto", "Reserva confirmada", "cuerpo", "Hoyo 1 a las 9:00", "dato", "42"), null));

        Notification notificacion = unicaNotificacion();
        String canal = servicio.getString(R.string.default_notification_channel_id);
        assertEquals(canal, notificacion.getChannelId());
        // The service creates the channel and names it "Reservas".
        assertEquals("Reservas", gestor.getNotificationChannel(canal).getName());
        assertEquals("Reserva confirmada", notificacion.extras.getString(Notification.EXTRA_TITLE));
        // For tipo "texto", the body is expected as big text, not only as the short text.
        assertEquals("Hoyo 1 a las 9:00", notificacion.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent toque = shadowOf(notificacion.contentIntent).getSavedIntent();
        assertEquals(actividad_portada.class.getName(), toque.getComponent().getClassName());
        assertEquals("Reserva confirmada", toque.getStringExtra("notificacion_asunto"));
        // The tap intent carries dato forward as "notificacion_dato", along with the subject.
        assertEquals("42", toque.getStringExtra("notificacion_dato"));
    }

    @Test
    public void cadaNotificacionInteractivaAbreSuPropioMensaje() throws PendingIntent.CanceledException {
        servicio.onMessageReceived(new RemoteMessage("remitente", Map.of("interactiva", "1", "tipo", "info",
                "asunto", "Primera"), null));
        servicio.onMessageReceived(new RemoteMessage("remitente", Map.of("interactiva", "1", "tipo", "info",
                "asunto", "Segunda"), null));

        // Each notification is sent in turn and must open with its own subject. If the system had
        // handed both messages the same PendingIntent, the second tap would carry the first
        // subject.
        for (Notification notificacion : shadowOf(gestor).getAllNotifications()) {
            // Each tap intent must be created immutable.
            assertTrue(shadowOf(notificacion.contentIntent).isImmutable());
            notificacion.contentIntent.send();
            assertEquals(notificacion.extras.getString(Notification.EXTRA_TITLE),
                    shadowOf(servicio).getNextStartedActivity().getStringExtra("notificacion_asunto"));
        }
    }

    @Test
    public void sinInteractivaUnoNoHayAccionAlTocar() {
        servicio.onMessageReceived(new RemoteMessage("remitente", Map.of("interactiva", "0", "tipo", "info"), null));
        // With interactiva other than "1", tapping does nothing, because no content intent is set.
        assertNull(unicaNotificacion().contentIntent);
    }

    @Test
    public void tipoImagenTraeLaImagenOElPosterDeUnVideo() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // One 8×8 PNG is served for every path, so any image the service fetches decodes.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        List<String> pedidas = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back two lines below.
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", intercambio -> {
            // Records each requested path in order, which shows what the service fetched and in
            // what sequence.
            pedidas.add(intercambio.getRequestURI().getPath());
            intercambio.sendResponseHeaders(200, png.size());
            intercambio.getResponseBody().write(png.toByteArray());
            intercambio.close();
        });
        servidor.start();
        String url = "http://127.0.0.1:" + servidor.getAddress().getPort();
        try {
            servicio.onMessageReceived(new RemoteMessage("remitente", Map.of("interactiva", "1", "tipo", "imagen",
                    "icono", url + "/icono.png", "media", url + "/foto.png"), null));
            servicio.onMessageReceived(new RemoteMessage("remitente", Map.of("interactiva", "0", "tipo", "imagen",
                    "media", url + "/video.mp4", "poster", url + "/poster.png"), null));
        } finally {
            // Stopping in finally frees the port even when onMessageReceived throws.
            servidor.stop(0);
        }

        // The icon is fetched before the media. For a video media the poster is fetched instead,
        // so "/video.mp4" must never be requested.
        assertEquals(List.of("/icono.png", "/foto.png", "/poster.png"), pedidas);
        // The notification at index 0 of the manager's list must use BigPictureStyle.
        assertEquals("android.app.Notification$BigPictureStyle",
                shadowOf(gestor).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void tipoDesconocidoNoPublicaNada() {
        // "video" is not a known tipo, and the IllegalStateException must escape
        // onMessageReceived.
        assertThrows(IllegalStateException.class, () -> servicio.onMessageReceived(
                new RemoteMessage("remitente", Map.of("interactiva", "1", "tipo", "video"), null)));
        // The throw comes before anything is posted.
        assertEquals(0, shadowOf(gestor).getAllNotifications().size());
    }

    @Test
    public void mensajeDeNotificacionSinDatosSeMuestra() {
        // Empty data with a notification part: its title and body must appear as the
        // notification's title and text.
        servicio.onMessageReceived(new RemoteMessage("remitente", Map.of(),
                new RemoteMessage.Notification("Torneo", "Mañana a las 8:00")));
        Notification notificacion = unicaNotificacion();
        assertEquals("Torneo", notificacion.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Mañana a las 8:00", notificacion.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void nuevoTokenQuedaEnElRegistro() {
        servicio.onNewToken("token-123");
        // The token must be logged under the tag NEW_TOKEN.
        assertEquals("token-123", ShadowLog.getLogsForTag("NEW_TOKEN").get(0).msg);
    }
}
