/*
 * Checks the storage path of notifications. A data message handed to servicio_firebase_mensajeria
 * must become one stored row with every field, plus a generated id and a timestamp. DatabaseHelper
 * must read rows back by id and list the newest first.
 */
package evririx.visualgolf.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import evririx.visualgolf.database.entidades.Notificacion;
import evririx.visualgolf.services.servicio_firebase_mensajeria;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void unMensajeDeDatosQuedaGuardado() {
        // Ten pairs, the most Map.of accepts. With interactiva "0" and tipo "info", only the
        // storage side is under test here.
        Map<String, String> datos = Map.of("interactiva", "0", "tipo", "info", "asunto", "Reserva", "cuerpo", "Hoyo 1",
                "origen", "club", "destino", "socio", "dato", "42", "adjunto", "a.pdf", "media", "m.png");
        Robolectric.buildService(servicio_firebase_mensajeria.class).create().get()
                .onMessageReceived(new RemoteMessage("remitente", datos, null));

        List<Notificacion> notas = new DatabaseHelper(app).getAllNotes();
        // Exactly one row means the table was empty at the start and the message was stored once.
        assertEquals(1, notas.size());
        Notificacion nota = notas.get(0);
        assertTrue(nota.getId() > 0);
        assertNotNull(nota.getTimestamp());
        // Joining the seven text fields with "|" checks each of them, in column order, in one
        // assertion.
        assertEquals("Reserva|Hoyo 1|club|socio|42|a.pdf|m.png", String.join("|", nota.getAsunto(), nota.getCuerpo(),
                nota.getOrigen(), nota.getDestino(), nota.getDato(), nota.getAdjunto(), nota.getMedia()));
    }

    @Test
    public void leeCadaFilaPorSuIdYLasMasNuevasPrimero() {
        DatabaseHelper db = new DatabaseHelper(app);
        long primera = db.insertNotificacion("primera", null, null, null, null, null, null);
        long segunda = db.insertNotificacion("segunda", null, null, null, null, null, null);
        assertEquals("primera", db.getNotificacion(primera).getAsunto());
        // No row has an id one past the last insert, so null is expected.
        assertNull(db.getNotificacion(segunda + 1));
        // Both rows can share a timestamp; the id tiebreak then puts "segunda" first.
        assertEquals("segunda", db.getAllNotes().get(0).getAsunto());
    }
}
