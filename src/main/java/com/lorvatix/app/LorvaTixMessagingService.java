package com.lorvatix.app;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Pushes de FCM: una llamada (tipo "llamada") hace sonar LlamadaTimbreService; cualquier otro
 * push con chatId muestra la notificación de ese chat, salvo con la app en primer plano (la web
 * ya muestra sus mensajes).
 */
public class LorvaTixMessagingService extends FirebaseMessagingService {

    private static final String CHANNEL_ID = "lorvatix_notificaciones";

    /** Mismo id para el mismo chat y la misma base (0 chat, 7000 llamada), distinto entre chats. */
    public static int idEstable(String chatId, int base) {
        return base + (chatId.hashCode() & 0x0FFFFFFF);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage mensaje) {
        Map<String, String> data = mensaje.getData();
        String chatId = data.get("chatId");
        if ("llamada".equals(data.get("tipo"))) {
            LlamadaTimbreService.iniciar(this, chatId, data.get("deUid"), data.get("deNombre"),
                    data.get("deFoto"), data.get("paraUid"), data.get("tipoLlamada"));
            return;
        }
        if (chatId == null || chatId.isEmpty() || MainActivity.enPrimerPlano()) return;

        RemoteMessage.Notification notif = mensaje.getNotification();
        String titulo = data.get("titulo") != null ? data.get("titulo") : notif != null ? notif.getTitle() : null;
        String cuerpo = data.get("cuerpo") != null ? data.get("cuerpo") : notif != null ? notif.getBody() : null;
        PendingIntent abrir = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManagerCompat.from(this).notify(idEstable(chatId, 0),
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.stat_notify_chat)
                        .setContentTitle(titulo != null ? titulo : "TECNI-YA")
                        .setContentText(cuerpo)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true)
                        .setContentIntent(abrir)
                        .build());
    }
}
