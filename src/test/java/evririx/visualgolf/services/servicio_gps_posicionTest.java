/*
 * Tests servicio_gps_posicion under Robolectric. It covers the foreground notification posted on
 * start, and the Google API client that connects on create and disconnects on destroy. Without a
 * location permission the service shows a toast and skips updates. Each non-null position goes out
 * as a local broadcast, and the service runs a task every ten seconds on the main looper. Several
 * checks count messages the service logs under the tag Servicio_Partido.
 */
package evririx.visualgolf.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import evririx.visualgolf.actividad_portada;

@RunWith(RobolectricTestRunner.class)
public class servicio_gps_posicionTest {

    /**
     * Counts only exact matches under that tag, so 0, 1 and 2 in the tests are precise counts.
     */
    private static long registros(String mensaje) {
        return ShadowLog.getLogsForTag("Servicio_Partido").stream().filter(l -> l.msg.equals(mensaje)).count();
    }

    @Test
    public void alIniciarPublicaLaNotificacionDePrimerPlano() {
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1, which must post the
        // foreground notification.
        servicio_gps_posicion servicio = Robolectric.buildService(servicio_gps_posicion.class).create().startCommand(0, 1).get();
        // The foreground notification must use id 1.
        assertEquals(1, shadowOf(servicio).getLastForegroundNotificationId());
        Notification notificacion = shadowOf(servicio).getLastForegroundNotification();
        assertEquals("my_channel_01", notificacion.getChannelId());
        assertEquals("Partida en curso", notificacion.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Toca para volver a la app", notificacion.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(actividad_portada.class.getName(),
                shadowOf(notificacion.contentIntent).getSavedIntent().getComponent().getClassName());
        // Its tap intent must be immutable.
        assertTrue(shadowOf(notificacion.contentIntent).isImmutable());
    }

    /**
     * Google Play services is absent under Robolectric, so the connection ends in onConnectionFailed.
     */
    @Test
    public void creaYConectaElClienteYAlDestruirseLoDesconecta() throws InterruptedException {
        ServiceController<servicio_gps_posicion> controlador = Robolectric.buildService(servicio_gps_posicion.class).create();
        // The connection failure arrives asynchronously. This polls at most 50 rounds of 100 ms,
        // about five seconds, running the main looper each round until the failure is logged.
        for (int i = 0; i < 50 && registros("Failed to connect to Google API") == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Exactly one failure log means the service did not retry within the wait.
        assertEquals(1, registros("Failed to connect to Google API"));

        GoogleApiClient cliente = mock(GoogleApiClient.class);
        // mLocationClient is visible to this package, so a mock takes its place and destroy's
        // disconnect call can be verified.
        controlador.get().mLocationClient = cliente;
        controlador.destroy();
        verify(cliente).disconnect();
    }

    @Test
    public void sinPermisoAvisaYNoPideActualizaciones() {
        servicio_gps_posicion servicio = Robolectric.buildService(servicio_gps_posicion.class).create().get();
        // Called directly with a null bundle and no permission granted.
        servicio.onConnected(null);
        assertEquals("Localización GPS necesaria", ShadowToast.getTextOfLatestToast());
        // "Connected to Google API" is never logged, which shows the service returned early
        // without requesting updates.
        assertEquals(0, registros("Connected to Google API"));
    }

    @Test
    public void cadaPosicionSaleComoDifusionLocal() {
        Context app = RuntimeEnvironment.getApplication();
        List<Intent> recibidas = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                recibidas.add(intent);
            }
        }, new IntentFilter(servicio_gps_posicion.ACTION_LOCATION_BROADCAST));
        servicio_gps_posicion servicio = Robolectric.buildService(servicio_gps_posicion.class).create().get();
        Location posicion = new Location("fused");
        posicion.setLatitude(43.25);
        posicion.setLongitude(-2.5);
        servicio.onLocationChanged(posicion);
        // A null position must be skipped, which is why only one broadcast arrives.
        servicio.onLocationChanged(null);
        // Local broadcasts are queued on the main looper and delivered only when it runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, recibidas.size());
        // The doubles are sent as text: 43.25 becomes "43.25" and -2.5 becomes "-2.5".
        assertEquals("43.25", recibidas.get(0).getStringExtra(servicio_gps_posicion.EXTRA_LATITUDE));
        assertEquals("-2.5", recibidas.get(0).getStringExtra(servicio_gps_posicion.EXTRA_LONGITUDE));
    }

    @Test
    public void laTareaSeRepiteCadaDiezSegundos() {
        Robolectric.buildService(servicio_gps_posicion.class).create();
        // At 9999 ms after create nothing has run. The first run comes at 10000 ms and the next at
        // 20000 ms, giving counts of 0, 1 and 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
        assertEquals(0, registros("ejecutarTarea"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, registros("ejecutarTarea"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, registros("ejecutarTarea"));
    }
}
