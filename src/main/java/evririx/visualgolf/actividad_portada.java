package evririx.visualgolf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import evririx.visualgolf.services.servicio_gps_posicion;

/**
 * The app's start. Shows the notification that opened it, starts servicio_gps_posicion once the
 * location permission is granted or answered and shows each position that the service broadcasts.
 */
public class actividad_portada extends Activity {

    private TextView texto_asunto;
    private TextView texto_cuerpo;
    private TextView texto_posicion;

    /**
     * LocalBroadcastManager delivers on the main thread, so the view can be set directly. A
     * missing extra shows as "null" in the text.
     */
    private final BroadcastReceiver receptor_posicion = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            texto_posicion.setText(intent.getStringExtra(servicio_gps_posicion.EXTRA_LATITUDE) + ", "
                    + intent.getStringExtra(servicio_gps_posicion.EXTRA_LONGITUDE));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actividad_portada);
        texto_asunto = findViewById(R.id.texto_asunto);
        texto_cuerpo = findViewById(R.id.texto_cuerpo);
        texto_posicion = findViewById(R.id.texto_posicion);
        // This must come after findViewById, because it writes into the views. A launch with no
        // extras sets null, which clears the text.
        mostrarNotificacion(getIntent());
        // This is paired with the unregister in onDestroy, not with start and stop. Positions keep
        // arriving while the activity is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(receptor_posicion,
                new IntentFilter(servicio_gps_posicion.ACTION_LOCATION_BROADCAST));

        // Same rule as servicio_gps_posicion.onConnected: either location permission will do.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is never checked. Any permission result starts the service.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        } else {
            iniciarServicioGps();
        }
    }

    /**
     * The notification's intent is CLEAR_TOP | SINGLE_TOP, so an instance on top gets it here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent() calls then see the notification that arrived last, not the one that
        // created the activity.
        setIntent(intent);
        mostrarNotificacion(intent);
    }

    /**
     * Whatever the answer, the service starts: it tells with its toast when the permission is
     * still missing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        iniciarServicioGps();
    }

    @Override
    protected void onDestroy() {
        // This must match the registration in onCreate, or the receiver would outlive the
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receptor_posicion);
        super.onDestroy();
    }

    private void iniciarServicioGps() {
        // On API 26+ the service must call startForeground soon after this, or the system stops
        // it.
        ContextCompat.startForegroundService(this, new Intent(this, servicio_gps_posicion.class));
    }

    private void mostrarNotificacion(Intent intent) {
        texto_asunto.setText(intent.getStringExtra("notificacion_asunto"));
        texto_cuerpo.setText(intent.getStringExtra("notificacion_cuerpo"));
    }
}
