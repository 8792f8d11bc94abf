/*
 * Defines the model for one stored notification and the SQLite schema of the notificaciones table
 * that holds it. The column-name constants feed both the CREATE TABLE string and, by name, any
 * code that reads or writes the table. Instances are plain holders: the constructors and setters
 * only copy values and check nothing.
 */
package evririx.visualgolf.database.entidades;

/**
 * One row of notificaciones. Each String field matches the TEXT column of the same name, and id
 * matches the autoincrement key.
 */
public class Notificacion {
    /**
     * Table name used in the CREATE TABLE string below. Renaming it changes the schema as well as
     * any lookup that uses this constant.
     */
    public static final String TABLE_NAME = "notificaciones";

    /**
     * The schema string is built from these constants, so a rename here also renames the column in
     * newly created tables.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_ASUNTO = "asunto";
    public static final String COLUMN_CUERPO = "cuerpo";
    public static final String COLUMN_ORIGEN = "origen";
    public static final String COLUMN_DESTINO = "destino";
    public static final String COLUMN_DATO = "dato";
    public static final String COLUMN_ADJUNTO = "adjunto";
    public static final String COLUMN_MEDIA = "media";
    /**
     * In the schema this column defaults to CURRENT_TIMESTAMP, so an insert that leaves it out
     * gets the insert time filled in by the database.
     */
    public static final String COLUMN_TIMESTAMP = "timestamp";

    /**
     * Holds the database-assigned key. It stays 0 until set, because an int field starts at 0.
     */
    private int id;
    private String asunto;
    private String cuerpo;
    private String origen;
    private String destino;
    private String dato;
    private String adjunto;
    private String media;
    /**
     * Kept as a String rather than a date type, so any parsing is up to the caller.
     */
    private String timestamp;

    // Create table SQL query
    public static final String CREATE_TABLE_NOTIFICACIONES=
            "CREATE TABLE " + TABLE_NAME + "("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + COLUMN_ASUNTO + " TEXT,"
                    + COLUMN_CUERPO + " TEXT,"
                    + COLUMN_ORIGEN + " TEXT,"
                    + COLUMN_DESTINO + " TEXT,"
                    + COLUMN_DATO + " TEXT,"
                    + COLUMN_ADJUNTO + " TEXT,"
                    + COLUMN_MEDIA + " TEXT,"
                    + COLUMN_TIMESTAMP + " DATETIME DEFAULT CURRENT_TIMESTAMP"
                    + ")";

    /**
     * Leaves id at 0 and every text field null, for callers that fill the object through the
     * setters.
     */
    public Notificacion() {
    }

     /**
      * The parameter order follows the table's column order: id first, timestamp last.
      */
     public Notificacion(int id, String asunto, String cuerpo, String origen, String destino, String dato, String adjunto, String media, String timestamp)
    {
            this.id=id;
            this.asunto=asunto;
            this.cuerpo=cuerpo;
            this.origen=origen;
            this.destino=destino;
            this.dato=dato;
            this.adjunto=adjunto;
            this.media=media;
            this.timestamp=timestamp;
    }
    public int getId() {
        return id;
    }

    public String getAsunto() {
        return asunto;
    }

    public String getCuerpo() {
        return cuerpo;
    }

    public String getOrigen() {
        return origen;
    }

    public String getDestino() {
        return destino;
    }

    public String getDato() {
        return dato;
    }

    public String getAdjunto() {
        return adjunto;
    }

    public String getMedia() {
        return media;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setAsunto(String asunto) {
        this.asunto = asunto;
    }

    public void setCuerpo(String cuerpo) {
        this.cuerpo = cuerpo;
    }

    public void setOrigen(String origen) {
        this.origen = origen;
    }

    public void setDestino(String destino) {
        this.destino = destino;
    }

    public void setDato(String dato) {
        this.dato = dato;
    }

    public void setAdjunto(String adjunto) {
        this.adjunto = adjunto;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
