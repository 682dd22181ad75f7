package com.lorvatix.app;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import im.zego.zegoexpress.ZegoExpressEngine;
import im.zego.zegoexpress.callback.IZegoEventHandler;
import im.zego.zegoexpress.callback.IZegoRoomLoginCallback;
import im.zego.zegoexpress.constants.ZegoRoomState;
import im.zego.zegoexpress.constants.ZegoScenario;
import im.zego.zegoexpress.constants.ZegoUpdateType;
import im.zego.zegoexpress.entity.ZegoCanvas;
import im.zego.zegoexpress.entity.ZegoEngineProfile;
import im.zego.zegoexpress.entity.ZegoRoomConfig;
import im.zego.zegoexpress.entity.ZegoStream;
import im.zego.zegoexpress.entity.ZegoUser;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Gestor de llamadas de voz y vídeo con el SDK de ZEGO Express (ZegoExpressEngine).
 *
 * Cada llamada entra en una sala (roomID) y publica su propio stream. Cuando el
 * otro participante deja de publicar (streamUpdate DELETE) o la sala se
 * desconecta -> cuelgo nativo.
 *
 * Los eventos se notifican a la web mediante window.__zegoEvento(...).
 */
public class LlamadasZego {

    private static final String TAG = "LlamadasZego";

    private static final long APP_ID = 0L;
    private static final String APP_SIGN =
        "YOUR_ZEGO_APP_SIGN";

    private static Application appRef;

    private static final Handler hiloUI = new Handler(Looper.getMainLooper());
    private static void enUI(Runnable r) {
        if (r == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else hiloUI.post(r);
    }

    private static ZegoExpressEngine engine = null;

    private static WebView webView = null;

    // Estado de la llamada activa
    private static boolean enLlamada = false;
    private static boolean modoVideo = false;
    private static boolean camaraActiva = true;     // video encendido por defecto
    private static boolean usarFrontal = true;      // cámara frontal por defecto
    private static String roomActual = null;
    private static String streamActual = null;
    private static String nombreContacto = "";     // nombre mostrado en la notificación

    private static ZegoCanvas canvasLocal = null;
    private static ZegoCanvas canvasRemoto = null;

    /** Listener opcional para refrescar la UI nativa del panel de video. */
    public interface ZegoEstadoListener { void onEstado(String evento); }
    private static ZegoEstadoListener estadoListener = null;

    public static void setCanvases(ZegoCanvas local, ZegoCanvas remoto) {
        canvasLocal = local;
        canvasRemoto = remoto;
    }

    public static void setEstadoListener(ZegoEstadoListener l) { estadoListener = l; }

    private static void notificarEstado(String evento) {
        if (estadoListener == null) return;
        try { estadoListener.onEstado(evento); } catch (Exception e) {
            Log.w(TAG, "Error en listener de estado: " + e.getMessage());
        }
    }

    private static void publicarAudio() {
        if (engine == null || streamActual == null) return;
        engine.muteMicrophone(false);
        engine.setAudioRouteToSpeaker(true);
        engine.startPublishingStream(streamActual);
        reportar("{evento:'publicando',stream:'" + streamActual + "'}");
    }

    private static void publicarVideo() {
        if (engine == null || streamActual == null) return;
        engine.enableCamera(camaraActiva);
        engine.useFrontCamera(usarFrontal);
        engine.muteMicrophone(false);
        engine.setAudioRouteToSpeaker(true);
        if (canvasLocal != null) {
            engine.startPreview(canvasLocal);
        }
        engine.startPublishingStream(streamActual);
        reportar("{evento:'publicando',stream:'" + streamActual + "',video:true}");
    }

    /** Asegura que el motor esté creado (idempotente); sus eventos van a la última WebView dada. */
    public static synchronized void crearSiNecesario(Application app, WebView wv) {
        if (app != null) appRef = app;
        if (wv != null) webView = wv;
        if (engine != null) return;

        ZegoEngineProfile profile = new ZegoEngineProfile();
        profile.appID = APP_ID;
        profile.appSign = APP_SIGN;
        profile.scenario = ZegoScenario.GENERAL;
        profile.application = app;

        engine = ZegoExpressEngine.createEngine(profile, new IZegoEventHandler() {

            @Override
            public void onRoomStateUpdate(String roomID, ZegoRoomState state,
                                          int errorCode, JSONObject extendedData) {
                String estadoStr = state == ZegoRoomState.CONNECTING ? "conectando"
                    : state == ZegoRoomState.CONNECTED    ? "conectado"
                    : "desconectado";
                Log.d(TAG, "onRoomStateUpdate room=" + roomID + " estado=" + estadoStr
                        + " error=" + errorCode);
                reportar("{evento:'roomState',room:'" + roomID + "',estado:'" + estadoStr
                        + "',error:" + errorCode + "}");
                // Sala conectada OK -> empezar a publicar (mic o cámara).
                if (state == ZegoRoomState.CONNECTED && errorCode == 0 && enLlamada) {
                    if (modoVideo) {
                        enUI(() -> publicarVideo());
                    } else {
                        enUI(() -> publicarAudio());
                    }
                }
                // Sala cerrada estando en llamada -> cuelgo nativo.
                if (state == ZegoRoomState.DISCONNECTED && enLlamada) {
                    Log.d(TAG, "Sala desconectada estando en llamada -> cuelgo");
                    colgar();
                }
            }

            @Override
            public void onRoomStreamUpdate(String roomID, ZegoUpdateType updateType,
                                           ArrayList<ZegoStream> streamList, JSONObject extendedData) {
                if (streamList != null) {
                    for (ZegoStream s : streamList) {
                        if (s == null || s.streamID == null) continue;
                        if (updateType == ZegoUpdateType.ADD) {
                            // Otro usuario en la sala empieza a publicar -> lo oigo.
                            Log.d(TAG, "Reproduciendo stream remoto: " + s.streamID);
                            enUI(() -> {
                                if (modoVideo && canvasRemoto != null) {
                                    engine.startPlayingStream(s.streamID, canvasRemoto);
                                } else {
                                    engine.startPlayingStream(s.streamID);
                                }
                            });
                        } else {
                            // Otro usuario deja de publicar (dejó la llamada).
                            engine.stopPlayingStream(s.streamID);
                        }
                    }
                    reportar("{evento:'streams',tipo:'" + (updateType == ZegoUpdateType.ADD ? "add" : "del")
                            + "',n:" + streamList.size() + "}");
                    // Si se va el otro participante (DELETE) -> cuelgo. Si llega su
                    // stream (ADD) -> la llamada pasa a estar activa.
                    if (enLlamada) {
                        if (updateType == ZegoUpdateType.ADD) {
                            // El otro empezó a publicar -> hay audio remoto
                            // -> aquí empieza de verdad la conversación.
                            audioRemotoActivo = true;
                            mostrarServicioLlamada("En llamada");
                            notificarEstado("activa");
                        } else {
                            Log.d(TAG, "El otro usuario dejó de publicar -> cuelgo");
                            colgar();
                        }
                    }
                }
            }
        });

        Log.d(TAG, "Motor ZEGO creado (AppID " + APP_ID + ")");
    }

    /** ¿ya hay audio remoto (la otra persona publica su stream)? */
    private static boolean audioRemotoActivo = false;

    /** Inicia una llamada de voz: entra en la sala y publica el audio. */
    public static synchronized void iniciarVoz(String roomId, String userId, String callerName) {
        if (engine == null) {
            reportar("{evento:'error',mensaje:'motor no creado'}");
            return;
        }
        if (enLlamada) return;

        nombreContacto = (callerName == null) ? "" : callerName;

        roomActual = roomId;
        streamActual = "s_" + userId;
        enLlamada = true;

        ZegoUser user = new ZegoUser(userId, callerName == null ? userId : callerName);
        ZegoRoomConfig cfg = new ZegoRoomConfig();
        cfg.token = "";

        Log.d(TAG, "loginRoom room=" + roomId + " user=" + userId);
        engine.loginRoom(roomId, user, cfg, new IZegoRoomLoginCallback() {
            @Override
            public void onRoomLoginResult(int errorCode, JSONObject extendedData) {
                Log.d(TAG, "loginRoom result error=" + errorCode);
                reportar("{evento:'login',error:" + errorCode + "}");
                if (errorCode == 0) {
                    publicarAudio();
                    // Notificación "Llamando": se queda así hasta que llegue el
                    // audio remoto (streamUpdate ADD) -> "En llamada".
                    mostrarServicioLlamada("Llamando");
                } else {
                    enLlamada = false;
                    roomActual = null;
                    streamActual = null;
                }
            }
        });
    }

    /** Inicia una videollamada (cámara + micro). */
    public static synchronized void iniciarVideo(String roomId, String userId, String callerName) {
        if (engine == null) {
            reportar("{evento:'error',mensaje:'motor no creado'}");
            return;
        }
        if (enLlamada) return;

        nombreContacto = (callerName == null) ? "" : callerName;

        modoVideo = true;
        camaraActiva = true;
        usarFrontal = true;
        roomActual = roomId;
        streamActual = "s_" + userId;
        enLlamada = true;

        ZegoUser user = new ZegoUser(userId, callerName == null ? userId : callerName);
        ZegoRoomConfig cfg = new ZegoRoomConfig();
        cfg.token = "";

        Log.d(TAG, "loginRoom video room=" + roomId + " user=" + userId);
        engine.loginRoom(roomId, user, cfg, new IZegoRoomLoginCallback() {
            @Override
            public void onRoomLoginResult(int errorCode, JSONObject extendedData) {
                Log.d(TAG, "loginRoom video result error=" + errorCode);
                reportar("{evento:'login',error:" + errorCode + ",video:true}");
                if (errorCode == 0) {
                    // Preview local + publicación del vídeo.
                    enUI(() -> publicarVideo());
                    notificarEstado("conectando");
                    // Notificación nativa del llamador solo si no es videollamada.
                    if (!modoVideo) mostrarServicioLlamada("Llamando");
                } else {
                    enLlamada = false;
                    modoVideo = false;
                    roomActual = null;
                    streamActual = null;
                    notificarEstado("terminada");
                }
            }
        });
    }

    /** Muestra la notificación de llamada activa (servicio en primer plano).
     *  Así, aunque la app vaya al segundo plano, la llamada sigue y se ve en el tray.
     *  Solo se muestra si el permiso de micrófono está concedido; si no, no se hace nada. */
    private static void mostrarServicioLlamada(String estado) {
        if (appRef == null) return;
        if (ContextCompat.checkSelfPermission(appRef, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Sin permiso de micrófono: no se muestra la notificación de llamada");
            return;
        }
        // Le decimos al servicio si la llamada es de VÍDEO ANTES de crear la notificación.
        LlamadaServicio.setEsVideo(modoVideo);
        LlamadaServicio.iniciar(appRef, nombreContacto, estado);
    }

    /** Cuelga: deja de publicar, sale de la sala y limpia las vistas de vídeo. */
    public static synchronized void colgar() {
        if (!enLlamada) {
            LlamadaServicio.detener(appRef);
            return;
        }
        enLlamada = false;
        audioRemotoActivo = false;
        boolean eraVideo = modoVideo; // capturar antes de limpiar
        try {
            if (engine != null) {
                if (streamActual != null) {
                    engine.stopPublishingStream();
                    streamActual = null;
                }
                if (roomActual != null) {
                    engine.logoutRoom(roomActual);
                    roomActual = null;
                }
                if (eraVideo) {
                    engine.stopPreview();
                    engine.enableCamera(false);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Error al colgar: " + e.getMessage());
        }
        modoVideo = false;
        camaraActiva = true;
        usarFrontal = true;
        canvasLocal = null;
        canvasRemoto = null;
        LlamadaServicio.detener(appRef);
        LlamadaServicio.setEsVideo(false);
        notificarEstado("terminada");
        reportar("{evento:'colgado'}");
    }

    // ---- Control de audio en llamada (altavoz / silencio) ----

    /** Silencia o reactiva el micrófono local. */
    public static void silenciar(boolean mute) {
        if (engine == null) return;
        engine.muteMicrophone(mute);
    }

    /** Activa o desactiva el altavoz (manos libres). */
    public static void altavoz(boolean on) {
        if (engine == null) return;
        engine.setAudioRouteToSpeaker(on);
    }

    // ---- Control cámara/vídeo en videollamada ----

    /** Enciende o apaga la cámara durante una videollamada. */
    public static void setCamaraVideo(boolean on) {
        camaraActiva = on;
        if (engine == null) return;
        engine.enableCamera(on);
    }

    /** Si la cámara está encendida en la llamada actual. */
    public static boolean camaraActivaVideo() { return camaraActiva; }

    /** Alterna entre cámara frontal y trasera durante una videollamada. */
    public static void alternarCamaraFrontal() {
        usarFrontal = !usarFrontal;
        if (engine == null) return;
        engine.useFrontCamera(usarFrontal);
    }

    /** Si la cámara activa es la frontal. */
    public static boolean esFrontal() { return usarFrontal; }

    /** Si la llamada activa es de vídeo (videollamada). */
    public static boolean esModoVideo() { return modoVideo; }

    public static boolean enLlamada() { return enLlamada; }

    /** Avisa a la web de que hay una llamada en curso para que restaure su vista.
     *  Estado "conectando" = hay llamada pero sin audio remoto todavía;
     *  "activa" = con audio remoto. */
    public static void notificarRestauracion() {
        if (!enLlamada) return;
        String nombre = (nombreContacto == null) ? "" : nombreContacto;
        nombre = nombre.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ");
        String estado = audioRemotoActivo ? "activa" : "conectando";
        Log.d(TAG, "Restaurando vista de llamada en la web (estado=" + estado + ")");
        reportar("{evento:'restaurar',nombre:'" + nombre + "',estado:'" + estado + "'}");
    }

    /** Notifica un evento a la web llamando a window.__zegoEvento en el hilo del WebView. */
    private static void reportar(final String json) {
        Log.d(TAG, "Evento -> web: " + json);
        if (webView == null) return;
        webView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    webView.evaluateJavascript(
                        "window.__zegoEvento && window.__zegoEvento(" + json + ");", null);
                } catch (Exception ex) {
                    Log.w(TAG, "No se pudo reportar a la web: " + ex.getMessage());
                }
            }
        });
    }
}
