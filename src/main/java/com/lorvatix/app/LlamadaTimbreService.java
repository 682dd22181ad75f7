/*
 * Rings for an incoming voice or video call as a foreground service. The static iniciar packs the
 * caller data into an Intent and starts the service; onStartCommand then posts a call notification
 * with answer, reject and full-screen intents, plays a bundled tone and arms a safety timer. The
 * tone plays up to MAX_TIMBRES times with a pause between plays. After the last play, or when the
 * timer fires, detenerInterno cancels the notification, releases the player and stops the service.
 * The static flag sonando is shared between the static helpers and the running instance, and every
 * call notification id comes from idEstable(chatId, LLAMADA_NOTIF_BASE), so cancelarNotif and
 * detenerInterno remove exactly the notification that was posted.
 */
package com.lorvatix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Timbre persistente de llamada entrante.
 *
 * Usa el NotificationChannel "lorvatix_llamada_entrante" con IMPORTANCE_HIGH,
 * sin sonido de canal (el tono lo reproduce un MediaPlayer propio) y con
 * vibracion del canal.
 */
public class LlamadaTimbreService extends Service {

    /**
     * Extra keys used to pass the caller data from iniciar to onStartCommand.
     */
    public static final String EXTRA_CHAT_ID = "chatId";
    public static final String EXTRA_DE_UID = "deUid";
    public static final String EXTRA_DE_NOMBRE = "deNombre";
    public static final String EXTRA_DE_FOTO = "deFoto";
    public static final String EXTRA_PARA_UID = "paraUid";
    public static final String EXTRA_TIPO = "tipoLlamada"; // "voz" | "video"

    private static final String CANAL_ID = "lorvatix_llamada_entrante";

    // Veces que suena el tono, con una pausa de 1.2s entre cada una.
    private static final int MAX_TIMBRES = 3;
    // Tope de seguridad: pasado este tiempo el servicio se detiene solo.
    private static final int TIMBRE_MAX_MS = 26_000;

    /**
     * Bound to the main looper, so the replay pauses and the safety timer run on the main thread,
     * where the player is created and released.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Static and volatile so that estaSonando and detener can read and clear it without an
     * instance and from any thread; a running instance sees the change before its next replay.
     */
    private static volatile boolean sonando = false;
    private MediaPlayer reproductor;
    private int timbresCompletados = 0;
    private Runnable topeSeguridad;
    /**
     * The chat that is ringing now; used to spot duplicate starts and to rebuild the notification
     * id when stopping.
     */
    private String chatIdActual = null;
    // "voz" | "video".
    private String tipoActual = "voz";

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Reports the shared flag only, so it turns false as soon as detener is called, even before
     * the service has actually been destroyed.
     */
    public static boolean estaSonando() { return sonando; }

    public static void iniciar(Context ctx, String chatId, String deUid,
                               String deNombre, String deFoto, String paraUid,
                               String tipoLlamada) {
        // Returns without starting anything when there is no context or chat id; the other null
        // strings are sent as empty strings instead.
        if (ctx == null || chatId == null || chatId.isEmpty()) return;
        try {
            Intent i = new Intent(ctx, LlamadaTimbreService.class);
            i.putExtra(EXTRA_CHAT_ID, chatId);
            i.putExtra(EXTRA_DE_UID, deUid != null ? deUid : "");
            i.putExtra(EXTRA_DE_NOMBRE, deNombre != null ? deNombre : "");
            i.putExtra(EXTRA_DE_FOTO, deFoto != null ? deFoto : "");
            i.putExtra(EXTRA_PARA_UID, paraUid != null ? paraUid : "");
            // Any value other than "video" is normalised to "voz", so the service only ever sees
            // these two types.
            i.putExtra(EXTRA_TIPO, "video".equals(tipoLlamada) ? "video" : "voz");
            // A foreground-service start obliges the service to call startForeground promptly,
            // which onStartCommand does before it plays the tone.
            ContextCompat.startForegroundService(ctx, i);
        } catch (Exception e) {
            Log.w("LlamadaTimbreService", "No se pudo iniciar el timbre: " + e.getMessage());
        }
    }

    public static void detener(Context ctx) {
        // Cleared before stopService so that a replay already waiting in the handler sees false
        // and does not restart the tone, even when ctx is null.
        sonando = false;
        if (ctx == null) return;
        try {
            ctx.stopService(new Intent(ctx, LlamadaTimbreService.class));
        } catch (Exception e) {
            Log.w("LlamadaTimbreService", "No se pudo detener el timbre: " + e.getMessage());
        }
    }

    /**
     * Cancela SOLO la notificacion de una llamada, sin tocar el tono.
     */
    public static void cancelarNotif(Context ctx, String chatId) {
        // Leaves the flag, the player and the timer as they are; a null chat id makes this a
        // no-op.
        if (ctx == null || chatId == null) return;
        try {
            NotificationManager nm =
                    ctx.getSystemService(NotificationManager.class);
            if (nm != null) {
                // Mismo id que usa onStartCommand() (startForeground).
                nm.cancel(LorvaTixMessagingService.idEstable(chatId, LLAMADA_NOTIF_BASE));
            }
        } catch (Exception ignored) {}
    }

    // Base del id de la notificacion de llamada (ver idEstable).
    private static final int LLAMADA_NOTIF_BASE = 7000;

    @Override
    public void onCreate() {
        super.onCreate();
        crearCanal();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what the system delivers when it recreates a START_STICKY service after
        // killing it; with no caller data the service stops instead of ringing.
        if (intent == null) {
            detenerInterno();
            return START_NOT_STICKY;
        }
        final String chatId = intent.getStringExtra(EXTRA_CHAT_ID);
        if (chatId == null || chatId.isEmpty()) { detenerInterno(); return START_NOT_STICKY; }
        // A duplicate needs both an active ring and the same chat id. A different chat id falls
        // through and replaces the current call: the player is recreated, the timer restarted and
        // a notification is posted under the new chat's id.
        if (sonando && chatIdActual != null && chatIdActual.equals(chatId)) {
            // ya estamos sonando por este chat (repost duplicado)
            return START_NOT_STICKY;
        }
        sonando = true;
        chatIdActual = chatId;

        String deUid = intent.getStringExtra(EXTRA_DE_UID);
        String deNombre = intent.getStringExtra(EXTRA_DE_NOMBRE);
        String deFoto = intent.getStringExtra(EXTRA_DE_FOTO);
        String paraUid = intent.getStringExtra(EXTRA_PARA_UID);
        String tipoLlamada = intent.getStringExtra(EXTRA_TIPO);
        // Must be set before construirNotificacion, which reads tipoActual rather than taking the
        // type as a parameter.
        tipoActual = "video".equals(tipoLlamada) ? "video" : "voz";

        Notification n = construirNotificacion(chatId, deUid, deNombre, deFoto, paraUid);
        try {
            // The overload that takes a foreground-service type exists from API 29; older versions
            // use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(LorvaTixMessagingService.idEstable(chatId, LLAMADA_NOTIF_BASE), n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(LorvaTixMessagingService.idEstable(chatId, LLAMADA_NOTIF_BASE), n);
            }
        } catch (Exception e) {
            // Red de seguridad: notificacion normal con el mismo id + tono propio.
            Log.w("LlamadaTimbreService", "startForeground falló: " + e.getMessage());
            try {
                NotificationManager nm =
                        getSystemService(NotificationManager.class);
                // Posting under the same id keeps cancelarNotif and detenerInterno able to remove
                // it; the tone below still plays.
                if (nm != null) nm.notify(LorvaTixMessagingService.idEstable(chatId, LLAMADA_NOTIF_BASE), n);
            } catch (Exception ignored) {}
        }

        reproducirTono();

        // Tope: apaga solo para que no suene para siempre.
        // The timer starts from each accepted call, so a call stops at most 26s after it arrives;
        // the timer of the call it replaces is removed first.
        if (topeSeguridad != null) handler.removeCallbacks(topeSeguridad);
        // Kept in a field so that a later call or detenerInterno can remove this exact runnable
        // from the handler.
        topeSeguridad = this::detenerInterno;
        handler.postDelayed(topeSeguridad, TIMBRE_MAX_MS);

        // Sticky restarts arrive with a null intent and are stopped by the check at the top.
        return START_STICKY;
    }

    private void reproducirTono() {
        try {
            // Releases the player of a previous call that this one replaces before creating a new
            // one.
            if (reproductor != null) {
                try { reproductor.release(); } catch (Exception ignored) {}
                reproductor = null;
            }
            // create returns null when the resource cannot be prepared; in that case nothing rings
            // and only the safety timer stops the service.
            reproductor = MediaPlayer.create(this, R.raw.tono_llamada);
            if (reproductor == null) return;
            timbresCompletados = 0;
            // Looping is off so that the completion listener fires after each play and can count
            // them.
            reproductor.setLooping(false);
            reproductor.setOnCompletionListener(mp -> {
                // With MAX_TIMBRES at 3: after play 1 the count is 1 and after play 2 it is 2, so
                // both schedule a replay; after play 3 the count is 3, which is not below 3, so
                // the service stops. That gives three plays with two 1.2 s pauses.
                timbresCompletados++;
                if (sonando && timbresCompletados < MAX_TIMBRES) {
                    // Pausa entre timbres y de nuevo, via 'handler' (no se
                    // re-entra al reproductor desde su callback).
                    handler.postDelayed(() -> {
                        try {
                            // Rechecked after the 1200 ms pause because detener or detenerInterno
                            // may have run meanwhile, clearing the flag or releasing the player.
                            if (sonando && reproductor != null) {
                                // Rewinds a player that has finished so the same instance can
                                // start again without being prepared again.
                                reproductor.seekTo(0);
                                reproductor.start();
                            }
                        } catch (Exception ignored) {}
                    }, 1200);
                } else {
                    detenerInterno();
                }
            });
            reproductor.start();
        } catch (Exception e) {
            Log.w("LlamadaTimbreService", "No se pudo reproducir el tono: " + e.getMessage());
        }
    }

    private Notification construirNotificacion(String chatId, String deUid,
                                               String deNombre, String deFoto,
                                               String paraUid) {
        // Falls back to "Contacto" when the caller name is null or empty.
        String nombre = (deNombre != null && !deNombre.isEmpty()) ? deNombre : "Contacto";
        boolean esVideo = "video".equals(tipoActual);
        String titulo = esVideo ? "Videollamada entrante" : "Llamada de voz entrante";
        String cuerpo = (esVideo ? "Videollamando de " : "Llamando de ") + nombre + "…";
        String textoLargo = (esVideo ? "Videollamada de " : "Llamada de ") + nombre;

        // Tap: abrir la app en primer plano.
        PendingIntent contentPi = PendingIntent.getActivity(this, 703,
                new Intent(this, MainActivity.class).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The priority and category affect versions before Android O; from O onwards the channel's
        // IMPORTANCE_HIGH governs how the notification is shown.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CANAL_ID)
                .setSmallIcon(esVideo ? android.R.drawable.ic_menu_camera
                                      : android.R.drawable.ic_menu_call)
                .setColor(Color.rgb(16, 185, 129)) // emerald
                .setContentTitle(titulo)
                .setContentText(cuerpo)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(textoLargo))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(contentPi)
                // Contestar / Rechazar como acciones explicitas: el usuario
                // puede rechazar sin abrir la app. El extra "llamadaAccion"
                // indica a MainActivity que hacer.
                .addAction(0, "Contestar", PendingIntent.getActivity(this, 701,
                        new Intent(this, MainActivity.class).setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                .putExtra("llamadaAccion", "contestar")
                                .putExtra("llamadaChatId", chatId)
                                .putExtra("llamadaDeUid", deUid)
                                .putExtra("llamadaDeNombre", deNombre)
                                .putExtra("llamadaParaUid", paraUid)
                                .putExtra("llamadaTipo", tipoActual),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .addAction(0, "Rechazar", PendingIntent.getActivity(this, 702,
                        new Intent(this, MainActivity.class).setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                .putExtra("llamadaAccion", "rechazar")
                                .putExtra("llamadaChatId", chatId)
                                .putExtra("llamadaDeUid", deUid)
                                .putExtra("llamadaParaUid", paraUid)
                                .putExtra("llamadaTipo", tipoActual),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // Full-screen intent -> LlamadaEntranteActivity (pantalla de llamada).
        Intent fsI = new Intent(this, LlamadaEntranteActivity.class);
        // Only the full-screen intent carries the caller photo; the reject action carries no
        // caller name.
        fsI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        fsI.putExtra("llamadaChatId", chatId);
        fsI.putExtra("llamadaDeUid", deUid);
        fsI.putExtra("llamadaDeNombre", deNombre);
        fsI.putExtra("llamadaDeFoto", deFoto);
        fsI.putExtra("llamadaParaUid", paraUid);
        fsI.putExtra("llamadaTipo", tipoActual);
        // The second argument marks the full-screen intent as high priority so that it can open
        // the call screen directly.
        b.setFullScreenIntent(PendingIntent.getActivity(this, 704, fsI,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), true);

        return b.build();
    }

    private void crearCanal() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O; earlier versions rely on the builder settings.
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm == null) return;
            // Se borra y se vuelve a crear el canal para aplicar su configuracion.
            try { nm.deleteNotificationChannel(CANAL_ID); } catch (Exception ignored) {}

            // Importance and sound are fixed once a channel exists, which is why the channel is
            // deleted first.
            NotificationChannel c = new NotificationChannel(CANAL_ID, "Llamadas entrantes",
                    NotificationManager.IMPORTANCE_HIGH);
            c.setDescription("Timbre de llamadas de voz entrantes");
            // Sonido null en el canal: el tono va solo en el MediaPlayer (asi no
            // suena doble). La vibracion si es del canal.
            c.setSound(null, new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
            c.enableVibration(true);
            // Pattern in milliseconds: no initial delay, vibrate 600, pause 300, vibrate 600.
            c.setVibrationPattern(new long[]{0, 600, 300, 600});
            c.enableLights(true);
            c.setLightColor(Color.parseColor("#10B981"));
            nm.createNotificationChannel(c);
        }
    }

    private void detenerInterno() {
        // Cleared first so that a pending replay or a late completion callback does not restart
        // the tone while cleanup runs.
        sonando = false;
        // Quitar la notificacion de la llamada para que no quede un cartel
        // "Llamada de voz entrante" huerfano.
        if (chatIdActual != null) {
            try {
                NotificationManager nm =
                        getSystemService(NotificationManager.class);
                if (nm != null) {
                    nm.cancel(LorvaTixMessagingService.idEstable(
                            chatIdActual, LLAMADA_NOTIF_BASE));
                }
            } catch (Exception ignored) {}
            chatIdActual = null;
        }
        // Also runs when the timer itself called this method; removing an already-run callback
        // does nothing.
        if (topeSeguridad != null) {
            try { handler.removeCallbacks(topeSeguridad); } catch (Exception ignored) {}
            topeSeguridad = null;
        }
        if (reproductor != null) {
            try { if (reproductor.isPlaying()) reproductor.stop(); } catch (Exception ignored) {}
            try { reproductor.release(); } catch (Exception ignored) {}
            reproductor = null;
        }
        // Drops foreground state and its notification together, covering the case where the
        // notification was posted by startForeground.
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Exception ignored) {}
        // Triggers onDestroy, which repeats the timer and player cleanup; both fields are already
        // null by then, so nothing is released twice.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also reached through detener's stopService, which bypasses detenerInterno, so the timer
        // and player are released here as well.
        sonando = false;
        if (topeSeguridad != null) {
            try { handler.removeCallbacks(topeSeguridad); } catch (Exception ignored) {}
            topeSeguridad = null;
        }
        if (reproductor != null) {
            try { if (reproductor.isPlaying()) reproductor.stop(); } catch (Exception ignored) {}
            try { reproductor.release(); } catch (Exception ignored) {}
            reproductor = null;
        }
    }
}
