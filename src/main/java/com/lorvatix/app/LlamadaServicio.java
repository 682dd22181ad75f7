/*
 * Runs a foreground service with an ongoing call-category notification while a call is active.
 * iniciar and detener are the static entry points for other code. Each start request rebuilds and
 * reposts the notification under the same id, so calling iniciar again with a new estado updates
 * the text in place. esVideo is a process-wide flag set through setEsVideo and read only when the
 * notification is built, so it must be set before iniciar.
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
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Servicio en primer plano de la llamada en curso: una notificación fija con el contacto y el
 * estado ("Llamando", "En llamada") que, al tocarla, vuelve a la app.
 */
public class LlamadaServicio extends Service {

    private static final String TAG = "LlamadaServicio";
    private static final String CANAL_ID = "lorvatix_llamada_en_curso";
    private static final int NOTIF_ID = 7100;
    private static final String EXTRA_NOMBRE = "nombre";
    private static final String EXTRA_ESTADO = "estado";

    /**
     * volatile so a value written on any thread is seen by onStartCommand; it is never reset here,
     * so it keeps the last call's kind until set again.
     */
    private static volatile boolean esVideo = false;

    public static void setEsVideo(boolean video) { esVideo = video; }

    public static void iniciar(Context ctx, String nombre, String estado) {
        if (ctx == null) return;
        try {
            Intent i = new Intent(ctx, LlamadaServicio.class);
            i.putExtra(EXTRA_NOMBRE, nombre);
            i.putExtra(EXTRA_ESTADO, estado);
            // startForegroundService requires the service to call startForeground shortly after,
            // which onStartCommand does on every start; failures, such as a disallowed background
            // start, are only logged.
            ContextCompat.startForegroundService(ctx, i);
        } catch (Exception e) {
            Log.w(TAG, "No se pudo iniciar el servicio de llamada: " + e.getMessage());
        }
    }

    public static void detener(Context ctx) {
        if (ctx == null) return;
        try {
            ctx.stopService(new Intent(ctx, LlamadaServicio.class));
        } catch (Exception e) {
            Log.w(TAG, "No se pudo detener el servicio de llamada: " + e.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String nombre = intent == null ? null : intent.getStringExtra(EXTRA_NOMBRE);
        String estado = intent == null ? null : intent.getStringExtra(EXTRA_ESTADO);
        // Missing extras fall back to Contacto and En llamada, so the notification always has a
        // title and text.
        if (nombre == null || nombre.isEmpty()) nombre = "Contacto";
        if (estado == null) estado = "En llamada";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not duplicate it, so repeating this on
            // each start is harmless; IMPORTANCE_LOW keeps the notification silent.
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CANAL_ID, "Llamada en curso", NotificationManager.IMPORTANCE_LOW));
        }
        // FLAG_IMMUTABLE is required for PendingIntents from API 31; SINGLE_TOP reuses a
        // MainActivity already on top instead of opening another.
        PendingIntent volver = PendingIntent.getActivity(this, 705,
                new Intent(this, MainActivity.class).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(this, CANAL_ID)
                .setSmallIcon(esVideo ? android.R.drawable.ic_menu_camera : android.R.drawable.ic_menu_call)
                .setContentTitle((esVideo ? "Videollamada" : "Llamada de voz") + " · " + nombre)
                .setContentText(estado)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setContentIntent(volver)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 the microphone type is declared so microphone access can continue while
            // the app is in the background.
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(NOTIF_ID, n);
        }
        // If the process is killed, the system does not recreate the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // STOP_FOREGROUND_REMOVE also takes the ongoing notification down.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
