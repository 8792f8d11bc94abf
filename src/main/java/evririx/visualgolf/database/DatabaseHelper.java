/*
 * Wraps SQLite access for the notificaciones table. On the first open the helper creates the table
 * from Notificacion's DDL, and on a version bump it drops and recreates it. It offers insert,
 * lookup by id and a full listing. Each public method opens the database itself and closes it
 * before returning, so no connection is held between calls. Both queries turn rows into
 * Notificacion objects through one shared reader, so columns are mapped the same way everywhere.
 */
package evririx.visualgolf.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import evririx.visualgolf.database.entidades.Notificacion;

/**
 * Opens the app's database, which holds the notificaciones table.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this runs onUpgrade on devices that already have the file, and since that drops the
     * table, every stored notification is lost.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "notificaciones_db";

    /**
     * Nothing is opened here: SQLiteOpenHelper creates or upgrades the file on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet.
        db.execSQL(Notificacion.CREATE_TABLE_NOTIFICACIONES);
    }

    /**
     * Drops the table with its rows and creates it again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + Notificacion.TABLE_NAME);
        onCreate(db);
    }

    /**
     * timestamp is left to its column default. Returns the new row's id.
     */
    public long insertNotificacion(String asunto, String cuerpo, String origen, String destino, String dato, String adjunto, String media) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(Notificacion.COLUMN_ASUNTO, asunto);
        values.put(Notificacion.COLUMN_CUERPO, cuerpo);
        values.put(Notificacion.COLUMN_ORIGEN, origen);
        values.put(Notificacion.COLUMN_DESTINO, destino);
        values.put(Notificacion.COLUMN_DATO, dato);
        values.put(Notificacion.COLUMN_ADJUNTO, adjunto);
        values.put(Notificacion.COLUMN_MEDIA, media);
        // SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be written, so
        // -1 is what the caller gets back as the id.
        long id = db.insert(Notificacion.TABLE_NAME, null, values);
        // Closing drops the helper's open connection; the next method call opens it again.
        db.close();
        return id;
    }

    /**
     * null when no row has that id.
     */
    public Notificacion getNotificacion(long id) {
        SQLiteDatabase db = getReadableDatabase();
        // The id travels as a bound argument for the "=?" placeholder. An id that no row has
        // leaves the cursor empty.
        Cursor cursor = db.query(Notificacion.TABLE_NAME, null, Notificacion.COLUMN_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null);
        // moveToFirst is false on an empty cursor, which is how the null result comes about;
        // otherwise only the first row is read.
        Notificacion notificacion = cursor.moveToFirst() ? leerNotificacion(cursor) : null;
        cursor.close();
        db.close();
        return notificacion;
    }

    /**
     * Every row, newest first.
     */
    public List<Notificacion> getAllNotes() {
        List<Notificacion> notificaciones = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Rows sort by timestamp, and rows with the same timestamp sort by id, both descending.
        // Two rows with equal timestamps and ids 1 and 2 come out as [2, 1].
        Cursor cursor = db.query(Notificacion.TABLE_NAME, null, null, null, null, null,
                Notificacion.COLUMN_TIMESTAMP + " DESC, " + Notificacion.COLUMN_ID + " DESC");
        // The cursor starts before the first row, so moveToNext visits each row once; an empty
        // table yields an empty list, never null.
        while (cursor.moveToNext()) {
            notificaciones.add(leerNotificacion(cursor));
        }
        cursor.close();
        db.close();
        return notificaciones;
    }

    /**
     * Reads the cursor's current row. With a null projection all columns are present, and
     * getColumnIndexOrThrow throws IllegalArgumentException if the table lacks one of these
     * columns.
     */
    private Notificacion leerNotificacion(Cursor cursor) {
        return new Notificacion(
                cursor.getInt(cursor.getColumnIndexOrThrow(Notificacion.COLUMN_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(Notificacion.COLUMN_ASUNTO)),
                cursor.getString(cursor.getColumnIndexOrThrow(Notificacion.COLUMN_CUERPO)),
                cursor.getString(cursor.getColumnIndexOrThrow(Notificacion.COLUMN_ORIGEN)),
                cursor.getString(cursor.getColumnIndexOrThrow(Notificacion.COLUMN_DESTINO)),
                cursor.getString(cursor.getColumnIndexOrThrow(Notificacion.COLUMN_DATO)),
                cursor.getString(cursor.getColumnIndexOrThrow(Notificacion.COLUMN_ADJUNTO)),
                cursor.getString(cursor.getColumnIndexOrThrow(Notificacion.COLUMN_MEDIA)),
                cursor.getString(cursor.getColumnIndexOrThrow(Notificacion.COLUMN_TIMESTAMP)));
    }
}
