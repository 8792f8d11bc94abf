/*
 * A started service that follows the device position and passes each fix to the rest of the app
 * through a local broadcast. onCreate builds a Google Play services location client, asks it to
 * connect and starts a repeating handler task that only logs every 10 seconds. onStartCommand puts
 * the service in the foreground with an ongoing notification on Android O and later. Location
 * updates begin in onConnected, only after a permission check, and arrive in onLocationChanged,
 * which rebroadcasts latitude and longitude as strings under ACTION_LOCATION_BROADCAST.
 */
package evririx.visualgolf.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import evririx.visualgolf.R;
import evririx.visualgolf.actividad_portada;

public class servicio_gps_posicion extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Created in Recibir_Posicion during onCreate and disconnected in onDestroy.
     */
    GoogleApiClient mLocationClient;
    /**
     * Configured in Recibir_Posicion before connect, then passed to requestLocationUpdates in
     * onConnected.
     */
    LocationRequest mLocationRequest = new LocationRequest();
    /**
     * Built from the class name plus a suffix; a receiver must register for exactly this string to
     * get the position updates.
     */
    public static final String ACTION_LOCATION_BROADCAST = servicio_gps_posicion.class.getName() + "LocationBroadcast";
    public static final String EXTRA_LATITUDE = "extra_latitude";
    public static final String EXTRA_LONGITUDE = "extra_longitude";
    public String TAG = "Servicio_Partido";

    /**
     * Repeat period of the logging task in ejecutarTarea: 10000 ms, that is 10 seconds.
     */
    private final int TIEMPO=10000; // intervalo en milisegundos en el que se repetirá la tarea

    /**
     * A no-argument Handler binds to the looper of the thread that creates the service, which for
     * a Service is the main thread.
     */
    Handler handler = new Handler();


    @Override
    public IBinder onBind(Intent arg0)
    {
        // Returning null means clients cannot bind; the service is used only by starting it.
        return null;
    }

    /**
     * connect is asynchronous: the result arrives later in onConnected or onConnectionFailed, with
     * this service as both listeners. Because the interval and the fastest interval are both 15000
     * ms, updates come no more often than every 15 seconds.
     */
    private void Recibir_Posicion() {
        mLocationClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        mLocationRequest.setInterval(15000);
        mLocationRequest.setFastestInterval(15000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationClient.connect();
        Log.d(TAG, "Recibiendo posición");
    }

    @Override
    public void onCreate()
    {
        Recibir_Posicion();
        ejecutarTarea();
        Log.d(TAG, "Servicio creado");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on every start request. Below Android O notificationBuilder does nothing, so the
        // service runs without a foreground notification.
        notificationBuilder();
        Log.d(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, which is harmless because it is not read.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Disconnecting the client ends the location updates requested in onConnected.
        mLocationClient.disconnect();
        Log.d(TAG, "Servicio destruido");
    }

    private void notificationBuilder()
    {
        Log.d(TAG, "notificationBuilder");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            // This channel is separate from the one used for push messages. IMPORTANCE_LOW keeps
            // the ongoing notification silent.
            String CHANNEL_ID = "my_channel_01";
            CharSequence name = "Marshall View";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);

            Intent intent =new Intent(this, actividad_portada.class);
            PendingIntent pendingIntent =PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_IMMUTABLE);

            Bitmap icon = BitmapFactory.decodeResource(getResources(),R.drawable.notificacion_largeicon);

            Notification notification =new NotificationCompat.Builder(this,CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_icono_notificacion)
                    .setLargeIcon(icon)
                    .setContentIntent(pendingIntent)
                    .setContentTitle("Partida en curso")
                    .setContentText("Toca para volver a la app").build();
            // The foreground notification uses the fixed id 1, so a repeated onStartCommand
            // replaces it rather than adding another.
            startForeground(1,notification);
            Log.d(TAG, "Notificacion Creada");

        }
    }

    @Override
    public void onConnected(Bundle dataBundle) { //La gestión de permisos se debe realizar antes
        int permissionCheck = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCheck_Coarse = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Execution stops only when both fine and coarse location are denied; if either one is
        // granted, the code goes on. After a stop nothing asks again, so no updates are requested
        // until the client connects again.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED && permissionCheck_Coarse != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getApplicationContext(), "Localización GPS necesaria", Toast.LENGTH_SHORT).show();
            Log.d(TAG, "== Error On onConnected() Permission not granted");
            //Permission not granted by user so cancel the further execution.
            return;
        }
        // From here on, fixes are delivered to onLocationChanged with the 15-second settings in
        // mLocationRequest.
        LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);
        Log.d(TAG, "Connected to Google API");
    }

    /*
     * Called by Location Services if the connection to the
     * location client is suspended.
     */
    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "Connection suspended");
    }

    @Override
    public void onLocationChanged(Location location) {
        // Report to the UI that the location was updated
        if (location!=null)
        {
            // Coordinates are sent as text, for example a latitude of 40.4168 becomes "40.4168",
            // so a receiver has to parse them back into numbers.
            sendMessageToUI(String.valueOf(location.getLatitude()),String.valueOf(location.getLongitude()));
        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d(TAG, "Failed to connect to Google API");
    }

    /**
     * The first run happens 10 seconds after the call, and each run posts itself again for another
     * 10 seconds later. Its only effect is a log line.
     */
    public void ejecutarTarea()
    {
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                Log.d(TAG, "ejecutarTarea");

                handler.postDelayed(this, TIEMPO);
            }
        }, TIEMPO);
    }

    /**
     * A LocalBroadcastManager broadcast is delivered only to receivers registered inside this app
     * process.
     */
    private void sendMessageToUI(String lat, String lng) {
        Log.d(TAG, "sendMessageToUI: " + lat + "," + lng);
        Intent intent = new Intent(ACTION_LOCATION_BROADCAST);
        intent.putExtra(EXTRA_LATITUDE, lat);
        intent.putExtra(EXTRA_LONGITUDE, lng);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
