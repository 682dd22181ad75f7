/*
 * Holds one chat contact's profile and conversation summary, and builds it from a Firestore field
 * map. fromMap copies only the keys that are present, so missing keys keep Java defaults: null for
 * text and dates, false for online, and 0 for the unread count. fromMap never sets the last
 * message, last update or unread count.
 */
package com.lorvatix.app;

import com.google.firebase.Timestamp;

import java.util.Date;
import java.util.Map;

public class UsuarioChat {

    private String uid;
    private String email;
    private String nombre;
    private String fotoURL;
    private boolean online;
    private Date ultimaConexion;
    private String ultimoMensaje;
    private Date ultimaActualizacion;
    private int mensajesNoLeidos;

    /**
     * Firestore's object mapping needs a public no-argument constructor and getter/setter pairs
     * like these.
     */
    public UsuarioChat() {}

    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getNombre() { return nombre; }
    public void setNombre(String nombre) { this.nombre = nombre; }

    public String getFotoURL() { return fotoURL; }
    public void setFotoURL(String fotoURL) { this.fotoURL = fotoURL; }

    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }

    public Date getUltimaConexion() { return ultimaConexion; }
    public void setUltimaConexion(Date ultimaConexion) { this.ultimaConexion = ultimaConexion; }

    public String getUltimoMensaje() { return ultimoMensaje; }
    public void setUltimoMensaje(String ultimoMensaje) { this.ultimoMensaje = ultimoMensaje; }

    public Date getUltimaActualizacion() { return ultimaActualizacion; }
    public void setUltimaActualizacion(Date ultimaActualizacion) {
        this.ultimaActualizacion = ultimaActualizacion;
    }

    public int getMensajesNoLeidos() { return mensajesNoLeidos; }
    public void setMensajesNoLeidos(int mensajesNoLeidos) {
        this.mensajesNoLeidos = mensajesNoLeidos;
    }

    /**
     * Construye un UsuarioChat desde un Map de Firestore.
     * Soporta los campos email, nombre (o nombres + apellidos), fotoURL,
     * online y ultimaConexion (Date o Timestamp).
     */
    public static UsuarioChat fromMap(String uid, Map<String, Object> data) {
        UsuarioChat user = new UsuarioChat();
        user.setUid(uid);

        // containsKey tests only whether a key is present. A value of another type makes the cast
        // throw ClassCastException.
        if (data.containsKey("email")) {
            user.setEmail((String) data.get("email"));
        }
        if (data.containsKey("nombre")) {
            user.setNombre((String) data.get("nombre"));
        }
        // When both nombres and apellidos exist, their joined form replaces any nombre read above;
        // for example, nombres "X" and apellidos "Y" give "X Y".
        if (data.containsKey("nombres") && data.containsKey("apellidos")) {
            user.setNombre(data.get("nombres") + " " + data.get("apellidos"));
        }
        if (data.containsKey("fotoURL")) {
            user.setFotoURL((String) data.get("fotoURL"));
        }
        if (data.containsKey("online")) {
            user.setOnline((Boolean) data.get("online"));
        }
        // A stored connection time may arrive as a Date or a Firestore Timestamp, and both become
        // a Date. A null or any other type leaves the field null.
        if (data.containsKey("ultimaConexion") && data.get("ultimaConexion") != null) {
            if (data.get("ultimaConexion") instanceof Date) {
                user.setUltimaConexion((Date) data.get("ultimaConexion"));
            } else if (data.get("ultimaConexion") instanceof Timestamp) {
                user.setUltimaConexion(((Timestamp) data.get("ultimaConexion")).toDate());
            }
        }

        return user;
    }
}
