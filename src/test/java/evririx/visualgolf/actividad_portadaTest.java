/*
 * Checks actividad_portada under Robolectric. It starts from the launcher and shows the
 * notification subject and body from the intent extras, and it shows them again for a new intent.
 * It starts servicio_gps_posicion at once when a location permission is held, or after the
 * permission answer even if that is a denial. A position the service broadcasts ends up in
 * texto_posicion. Activities go through their whole start-up with setup(), and service starts are
 * read from the application's shadow queue.
 */
package evririx.visualgolf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import evririx.visualgolf.services.servicio_gps_posicion;

@RunWith(RobolectricTestRunner.class)
public class actividad_portadaTest {

    /**
     * One Application holds the granted permissions and the queue of started services, both of
     * which the activity and the assertions share.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static String texto(actividad_portada actividad, int id) {
        return ((TextView) actividad.findViewById(id)).getText().toString();
    }

    @Test
    public void arrancaDesdeElLanzadorYMuestraCadaNotificacion() {
        // Resolves the launcher entry from the manifest, so the first assertion checks that
        // actividad_portada is the app's start.
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(actividad_portada.class.getName(), lanzador.getComponent().getClassName());
        lanzador.putExtra("notificacion_asunto", "Reserva confirmada").putExtra("notificacion_cuerpo", "Hoyo 1 a las 9:00");
        ActivityController<actividad_portada> controlador = Robolectric.buildActivity(actividad_portada.class, lanzador).setup();
        assertEquals("Reserva confirmada", texto(controlador.get(), R.id.texto_asunto));
        assertEquals("Hoyo 1 a las 9:00", texto(controlador.get(), R.id.texto_cuerpo));

        // newIntent hands the intent to onNewIntent on the same instance, so the texts must be
        // replaced without a new activity being created.
        controlador.newIntent(new Intent(app, actividad_portada.class)
                .putExtra("notificacion_asunto", "Reserva anulada").putExtra("notificacion_cuerpo", "Lluvia"));
        assertEquals("Reserva anulada", texto(controlador.get(), R.id.texto_asunto));
        assertEquals("Lluvia", texto(controlador.get(), R.id.texto_cuerpo));
    }

    @Test
    public void conPermisoIniciaElServicioGps() {
        // Coarse alone is enough, because the activity asks for permission only when both fine and
        // coarse are denied.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildActivity(actividad_portada.class).setup();
        assertEquals(servicio_gps_posicion.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void sinPermisoLoPideYTrasLaRespuestaIniciaElServicioGps() {
        actividad_portada actividad = Robolectric.buildActivity(actividad_portada.class).setup().get();
        // With no permission, the service must not start before the request is answered.
        assertNull(shadowOf(app).getNextStartedService());
        ShadowActivity.PermissionsRequest peticion = shadowOf(actividad).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                peticion.requestedPermissions);

        // Both permissions denied, yet the next assertion still expects the service start.
        actividad.onRequestPermissionsResult(peticion.requestCode, peticion.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(servicio_gps_posicion.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void muestraCadaPosicionQueEmiteElServicio() {
        actividad_portada actividad = Robolectric.buildActivity(actividad_portada.class).setup().get();
        Location posicion = new Location("fused");
        posicion.setLatitude(40.5);
        posicion.setLongitude(-3.75);
        // LocalBroadcastManager is shared per application, so a broadcast from this separately
        // built service reaches the activity's receiver.
        Robolectric.buildService(servicio_gps_posicion.class).create().get().onLocationChanged(posicion);
        // LocalBroadcastManager delivers through a main-looper handler, so the looper must run
        // before the text changes.
        shadowOf(Looper.getMainLooper()).idle();
        // The doubles 40.5 and -3.75 become "40.5" and "-3.75", joined with ", ".
        assertEquals("40.5, -3.75", texto(actividad, R.id.texto_posicion));
    }
}
