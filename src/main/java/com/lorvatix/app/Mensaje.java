/*
 * Holds one chat message as read from Firestore. fromMap fills instances, copying each known field
 * from the document map and tolerating missing or differently typed numbers and dates. Most fields
 * have only getters, so after construction only url, lat, lng and nombreArchivo can be changed.
 */
package com.lorvatix.app;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Un mensaje de chats/{chatId}/mensajes: texto, imagen, audio, video, ubicación o archivo.
 */
public class Mensaje {

    private String id;
    private String de;
    private String para;
    private String texto;
    private String tipo;
    private Date timestamp;
    private boolean leido;
    private String url;
    private double lat;
    private double lng;
    private String nombreArchivo;
    private long tamanoArchivo;
    /**
     * Starts as an empty list, so a message without this field still returns a non-null list.
     */
    private List<String> eliminadoPara = new ArrayList<>();

    /**
     * Leaves id, timestamp and the remaining fields at their defaults: null, false or 0.
     */
    public Mensaje(String de, String para, String texto, String tipo) {
        this.de = de;
        this.para = para;
        this.texto = texto;
        this.tipo = tipo;
    }

    public String getId() { return id; }
    public String getDe() { return de; }
    public String getPara() { return para; }
    public String getTexto() { return texto; }
    public String getTipo() { return tipo; }
    public Date getTimestamp() { return timestamp; }
    public boolean isLeido() { return leido; }
    public long getTamanoArchivo() { return tamanoArchivo; }
    public List<String> getEliminadoPara() { return eliminadoPara; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public double getLat() { return lat; }
    public void setLat(double lat) { this.lat = lat; }

    public double getLng() { return lng; }
    public void setLng(double lng) { this.lng = lng; }

    public String getNombreArchivo() { return nombreArchivo; }
    public void setNombreArchivo(String nombreArchivo) { this.nombreArchivo = nombreArchivo; }

    /**
     * Construye un Mensaje desde un Map de Firestore. timestamp llega como Date o Timestamp y
     * los números como cualquier Number; un campo que falta deja el valor por defecto. Un mensaje
     * eliminado para todos se muestra como su texto, sea del tipo que sea.
     */
    @SuppressWarnings("unchecked")
    public static Mensaje fromMap(String id, Map<String, Object> data) {
        // The String casts throw ClassCastException if a field holds another type; a missing field
        // just gives null.
        Mensaje m = new Mensaje((String) data.get("de"), (String) data.get("para"), (String) data.get("texto"),
                Boolean.TRUE.equals(data.get("eliminado")) ? "texto" : (String) data.get("tipo"));
        m.id = id;
        Object ts = data.get("timestamp");
        // Any other timestamp type, or none, leaves timestamp null.
        if (ts instanceof Date) m.timestamp = (Date) ts;
        else if (ts instanceof Timestamp) m.timestamp = ((Timestamp) ts).toDate();
        // Only a real Boolean true counts as read; a missing field or the string "true" stays
        // false.
        m.leido = Boolean.TRUE.equals(data.get("leido"));
        m.url = (String) data.get("url");
        if (data.get("lat") instanceof Number) m.lat = ((Number) data.get("lat")).doubleValue();
        if (data.get("lng") instanceof Number) m.lng = ((Number) data.get("lng")).doubleValue();
        m.nombreArchivo = (String) data.get("nombreArchivo");
        if (data.get("tamanoArchivo") instanceof Number) {
            // longValue truncates a fractional size, e.g. 1536.9 becomes 1536.
            m.tamanoArchivo = ((Number) data.get("tamanoArchivo")).longValue();
        }
        // The stored list is assigned as is, without a copy and without checking that its elements
        // are Strings; this unchecked cast is why the method suppresses warnings.
        if (data.get("eliminadoPara") instanceof List) m.eliminadoPara = (List<String>) data.get("eliminadoPara");
        return m;
    }
}
