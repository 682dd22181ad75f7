/*
 * Robolectric tests of how the app reacts to Firebase Cloud Messaging pushes. Each push is built
 * from key/value data and passed straight to a newly created LorvaTixMessagingService; the test
 * then runs Anfitrion.ejecutarServicios and idle before it asserts anything. Call pushes are
 * checked for the ringer's timing, for the incoming-call notification with its answer and reject
 * actions and its full-screen screen, and for how the answer reaches the web page as a
 * __zegoRespuestaPush call. Chat pushes are checked for their notification and for being skipped
 * while the app is in front.
 */
package com.lorvatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Jobs 13 and 20: pushes as Firebase hands them to the app, the ringer and the answer. */
public class PushTest extends PruebaApp {

    /**
     * Built with the same idEstable helper the chat test uses, so notificacion(ID_LLAMADA) finds
     * exactly chat c1's call notification.
     */
    private static final int ID_LLAMADA = LorvaTixMessagingService.idEstable("c1", 7000);

    @Before
    public void tonoDeUnSegundo() {
        // Every MediaPlayer source reports a 1000 ms duration with no preparation delay, so one
        // ring lasts 1 s. The ring timings below are counted from this, and the 26-second test
        // overrides it.
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Firebase starts the messaging service and hands it the push. */
    private void push(String... datos) throws Exception {
        RemoteMessage.Builder b = new RemoteMessage.Builder("000000000000@fcm.googleapis.com");
        // datos alternates key and value. Keys that a push leaves out, such as tipoLlamada in the
        // c2 call, are simply absent from the message.
        for (int i = 0; i < datos.length; i += 2) b.addData(datos[i], datos[i + 1]);
        entregar(b.build());
    }

    private void entregar(RemoteMessage mensaje) throws Exception {
        // create() runs the service's onCreate. The push is then handed to onMessageReceived
        // directly, as Firebase would hand it.
        Robolectric.buildService(LorvaTixMessagingService.class).create().get().onMessageReceived(mensaje);
        Anfitrion.ejecutarServicios();
        idle();
    }

    private void pushDeLlamada() throws Exception {
        push("tipo", "llamada", "chatId", "c1", "deUid", "u2", "deNombre", "Beto", "deFoto", "",
                "paraUid", "u1", "tipoLlamada", "voz");
    }

    private Notification notificacion(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    @Test
    public void unaLlamadaSuenaTresVecesConContestarRechazarYPantallaCompleta() throws Exception {
        Anfitrion.iniciarProveedores();
        pushDeLlamada();
        assertTrue(LlamadaTimbreService.estaSonando());
        Notification n = notificacion(ID_LLAMADA);
        assertEquals("Llamada de voz entrante", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Contestar", n.actions[0].title.toString());
        assertEquals("Rechazar", n.actions[1].title.toString());
        Intent pantalla = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(LlamadaEntranteActivity.class.getName(), pantalla.getComponent().getClassName());
        assertEquals("Beto", pantalla.getStringExtra("llamadaDeNombre"));
        LlamadaEntranteActivity entrante = Robolectric.buildActivity(LlamadaEntranteActivity.class, pantalla).setup().get();

        // A repeated push for the same chat does not start the tone again.
        esperar(1500);
        pushDeLlamada();
        // Three rings of 1 s with two pauses of 1.2 s, from the first push.
        esperar(3800);
        assertTrue(LlamadaTimbreService.estaSonando());
        assertFalse(entrante.isFinishing());
        esperar(200);
        Anfitrion.ejecutarServicios();
        assertFalse(LlamadaTimbreService.estaSonando());
        assertNull(notificacion(ID_LLAMADA));
        // The missed call's full-screen screen closes.
        esperar(500);
        // At 6.0 s the unanswered incoming-call screen is finishing.
        assertTrue(entrante.isFinishing());
    }

    @Test
    public void sinFinDelTonoElTimbreParaALos26Segundos() throws Exception {
        // A 60 s tone never ends within this test, so only the 26 s cap stops the ringer: it still
        // rings at 25.9 s and has stopped at 26.1 s.
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        Anfitrion.iniciarProveedores();
        pushDeLlamada();
        esperar(25_900);
        assertTrue(LlamadaTimbreService.estaSonando());
        esperar(200);
        assertFalse(LlamadaTimbreService.estaSonando());
        assertNull(notificacion(ID_LLAMADA));

        // Another chat's call while the first rings: it rings its own 26 seconds.
        pushDeLlamada();
        esperar(10_000);
        // c2's call arrives 10 s after c1's. At 26.1 s c1's cap has passed, but c2 is only 16.1 s
        // in and still rings; at 36.1 s it is 26.1 s in and has stopped.
        push("tipo", "llamada", "chatId", "c2", "deUid", "u3", "deNombre", "Caro", "paraUid", "u1");
        esperar(16_100);
        assertTrue(LlamadaTimbreService.estaSonando());
        esperar(10_000);
        assertFalse(LlamadaTimbreService.estaSonando());
    }

    @Test
    public void contestarDesdeLaNotificacionLlegaALaWebCuandoCarga() throws Exception {
        Anfitrion.iniciarProveedores();
        pushDeLlamada();
        // The answer action's Intent starts the app and stops the ringer. Nothing is sent before
        // the page loads; after that the page gets action, chat, caller uid, caller name and call
        // type, in that order.
        Intent contestar = shadowOf(notificacion(ID_LLAMADA).actions[0].actionIntent).getSavedIntent();
        arrancar(contestar);
        assertEquals(LlamadaTimbreService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(notificacion(ID_LLAMADA));
        assertFalse(jsContiene("__zegoRespuestaPush('contestar'"));
        paginaCargada();
        assertTrue(js().contains("window.__zegoRespuestaPush && window.__zegoRespuestaPush('contestar','c1','u2','Beto','voz');"));
    }

    @Test
    public void contestarEnLaPantallaCompletaConLaAppAbierta() throws Exception {
        arrancar();
        paginaCargada();
        pushDeLlamada();
        Intent pantalla = shadowOf(notificacion(ID_LLAMADA).fullScreenIntent).getSavedIntent();
        LlamadaEntranteActivity entrante = Robolectric.buildActivity(LlamadaEntranteActivity.class, pantalla).setup().get();
        // Answering on the full-screen screen finishes it and starts MainActivity. That Intent is
        // then delivered as a new intent to the already running MainActivity.
        boton(entrante.findViewById(android.R.id.content), "Contestar").performClick();
        assertTrue(entrante.isFinishing());
        Intent respuesta = shadowOf(entrante).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), respuesta.getComponent().getClassName());
        Anfitrion.controlador.newIntent(respuesta);
        Anfitrion.ejecutarServicios();
        idle();
        assertFalse(LlamadaTimbreService.estaSonando());
        assertNull(notificacion(ID_LLAMADA));
        assertTrue(jsContiene("window.__zegoRespuestaPush('contestar','c1','u2','Beto','voz')"));
    }

    @Test
    public void rechazarDevuelveLaAppAlFondoCuandoLaWebLoProcesa() throws Exception {
        Anfitrion.iniciarProveedores();
        pushDeLlamada();
        // The task moves to the back only after the page reports, through
        // notificarRespuestaLlamadaProcesada, that it handled the rejection.
        arrancar(shadowOf(notificacion(ID_LLAMADA).actions[1].actionIntent).getSavedIntent());
        paginaCargada();
        assertTrue(jsContiene("__zegoRespuestaPush('rechazar','c1','u2'"));
        assertFalse(shadowOf(actividad).isTaskMovedToBack());
        puente.notificarRespuestaLlamadaProcesada();
        assertTrue(shadowOf(actividad).isTaskMovedToBack());

        // An app the user opened stays in front.
        arrancar();
        puente.notificarRespuestaLlamadaProcesada();
        idle();
        assertFalse(shadowOf(actividad).isTaskMovedToBack());
    }

    @Test
    public void unPushDeChatNotificaSalvoConLaAppDelante() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Different chats need different ids, or one chat's notification would replace another's.
        assertNotEquals(LorvaTixMessagingService.idEstable("c9", 0), LorvaTixMessagingService.idEstable("c8", 0));
        Anfitrion.iniciarProveedores();
        push("chatId", "c9", "titulo", "Ana", "cuerpo", "¿Vienes?");
        Notification n = notificacion(LorvaTixMessagingService.idEstable("c9", 0));
        assertEquals("Ana", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("¿Vienes?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("lorvatix_notificaciones", n.getChannelId());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Without titulo and cuerpo, the push's notification part is used.
        Bundle b = new Bundle();
        b.putString("chatId", "c7");
        // Together with the gcm.notification keys, this flag gives the message a notification
        // part, and that part supplies the title when titulo is missing.
        b.putString("gcm.n.e", "1");
        b.putString("gcm.notification.title", "Carla");
        b.putString("gcm.notification.body", "Listo");
        entregar(new RemoteMessage(b));
        assertEquals("Carla", notificacion(LorvaTixMessagingService.idEstable("c7", 0)).extras.getString(Notification.EXTRA_TITLE));

        arrancar();
        puente.cancelarNotificacionChat("c9");
        assertNull(notificacion(LorvaTixMessagingService.idEstable("c9", 0)));

        // With the app in front the page shows the message itself.
        push("chatId", "c5", "titulo", "Dani", "cuerpo", "Hola");
        assertNull(notificacion(LorvaTixMessagingService.idEstable("c5", 0)));
    }
}
