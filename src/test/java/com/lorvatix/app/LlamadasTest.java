/*
 * Checks calls that the page starts through the bridge's zego methods. It covers voice calls,
 * restoring the call state into a reloaded page or a new MainActivity, the permission request
 * before a video call, and the controls of LlamadaVideoActivity. The other party is a second
 * ZegoExpressEngine in the same room, and its login, publishing and logout drive the call's
 * events. Results are read from the JavaScript sent to the page, from the ongoing notification
 * with id 7100, and from LlamadasZego's static getters.
 */
package com.lorvatix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import im.zego.zegoexpress.ZegoExpressEngine;
import im.zego.zegoexpress.callback.IZegoEventHandler;
import im.zego.zegoexpress.entity.ZegoEngineProfile;
import im.zego.zegoexpress.entity.ZegoRoomConfig;
import im.zego.zegoexpress.entity.ZegoUser;

/** Jobs 12 and 21: calls from the page through LlamadasZego, and the video call screen. */
public class LlamadasTest extends PruebaApp {

    /** The other party: another engine that joins the room and publishes. */
    private static ZegoExpressEngine otraParte(String sala) {
        // The handler ignores every event. This engine only joins as u2 "Beto" and publishes
        // "s_u2", which the first party sees as a stream being added.
        ZegoExpressEngine otro = ZegoExpressEngine.createEngine(new ZegoEngineProfile(), new IZegoEventHandler() { });
        otro.loginRoom(sala, new ZegoUser("u2", "Beto"), new ZegoRoomConfig(), (error, datos) -> { });
        otro.startPublishingStream("s_u2");
        idle();
        return otro;
    }

    /** The text of the call's ongoing notification, or null when there is none. */
    private String notificacionDeLlamada() throws Exception {
        // Runs the services that were started or stopped since the last check first, so the
        // notification reflects the call service's latest command. It returns the EXTRA_TEXT of
        // notification 7100.
        Anfitrion.ejecutarServicios();
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7100);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static int contar(String parte) {
        // Counts the JavaScript strings sent so far that contain parte, which lets a test tell one
        // login from two.
        return (int) js().stream().filter(s -> s.contains(parte)).count();
    }

    private void llamarPorVoz(String sala) throws Exception {
        // RECORD_AUDIO is granted up front, so the voice call starts with no permission answer.
        // The page is loaded first because the call's events go to it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        arrancar();
        paginaCargada();
        puente.zegoIniciarVoz(sala, "u1", "Beto");
        idle();
    }

    @Test
    public void llamadaDeVozDeLaWebHastaQueElOtroCuelga() throws Exception {
        llamarPorVoz("sala-voz");
        assertTrue(jsContiene("window.__zegoEvento({evento:'login',error:0})"));
        assertTrue(jsContiene("{evento:'publicando',stream:'s_u1'}"));
        assertEquals("Llamando", notificacionDeLlamada());
        assertTrue(puente.zegoEnLlamada());

        ZegoExpressEngine otro = otraParte("sala-voz");
        // Once the other party publishes, the notification goes from "Llamando" to "En llamada"
        // and the page gets one added stream.
        assertEquals("En llamada", notificacionDeLlamada());
        assertTrue(jsContiene("{evento:'streams',tipo:'add',n:1}"));

        // A second call while one is in progress is refused.
        puente.zegoIniciarVoz("otra-sala", "u1", "Carla");
        idle();
        // The refused call sends no second login, so the count stays at one.
        assertEquals(1, contar("evento:'login'"));

        // The other party's logout ends the call: the page gets colgado, no call is active and the
        // notification is gone.
        otro.logoutRoom("sala-voz");
        idle();
        assertTrue(jsContiene("{evento:'colgado'}"));
        assertFalse(puente.zegoEnLlamada());
        assertNull(notificacionDeLlamada());
    }

    @Test
    public void atrasCuelgaYLaWebRecargadaRestauraLaLlamada() throws Exception {
        llamarPorVoz("sala-restaurar");
        // Reloading the page and sending a new intent to the same activity each send restaurar,
        // which makes two. The state is 'conectando' because nobody else has joined.
        paginaCargada();
        idle();
        assertTrue(jsContiene("{evento:'restaurar',nombre:'Beto',estado:'conectando'}"));
        Anfitrion.controlador.newIntent(new Intent(actividad, MainActivity.class));
        idle();
        assertEquals(2, contar("evento:'restaurar'"));

        // Back hangs up the call and is not passed on to the page, since __retrocesoApp is never
        // sent.
        actividad.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(jsContiene("{evento:'colgado'}"));
        assertFalse(puente.zegoEnLlamada());
        assertFalse(jsContiene("__retrocesoApp"));
    }

    @Test
    public void unaMainActivityNuevaRecibeLosEventosDeLaLlamadaEnCurso() throws Exception {
        llamarPorVoz("sala-nueva");
        ZegoExpressEngine otro = otraParte("sala-nueva");
        // The system destroys the activity; the user comes back to a new one.
        Anfitrion.controlador.pause().stop().destroy();
        MainActivity nueva = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        WebView pagina = nueva.findViewById(R.id.webView);
        shadowOf(pagina).getWebViewClient().onPageFinished(pagina, "https://inicio.example");
        idle();
        assertTrue(jsContiene(pagina, "{evento:'restaurar',nombre:'Beto',estado:'activa'}"));
        otro.logoutRoom("sala-nueva");
        idle();
        assertTrue(jsContiene(pagina, "{evento:'colgado'}"));
    }

    @Test
    public void videollamadaPideCamaraYMicrofonoAntesDeAbrirse() throws Exception {
        arrancar();
        puente.zegoIniciarVideo("sala-video", "u1", "Beto");
        // CAMERA and RECORD_AUDIO are requested in that order. A denial gives the toast and starts
        // nothing. A grant starts LlamadaVideoActivity with roomId, uid and nombre.
        ShadowActivity.PermissionsRequest pedido = shadowOf(actividad).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                pedido.requestedPermissions);
        responderPermisos(actividad, false);
        assertEquals("Para videollamar se necesita cámara y micrófono", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(actividad).getNextStartedActivity());

        puente.zegoIniciarVideo("sala-video", "u1", "Beto");
        responderPermisos(actividad, true);
        Intent video = shadowOf(actividad).getNextStartedActivity();
        assertEquals(LlamadaVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("sala-video", video.getStringExtra("roomId"));
        assertEquals("u1", video.getStringExtra("uid"));
        assertEquals("Beto", video.getStringExtra("nombre"));
    }

    /**
     * Kept so that girar can rotate the same video screen later in the test.
     */
    private ActivityController<LlamadaVideoActivity> pantallaDeVideo;

    private LlamadaVideoActivity abrirVideollamada(String sala) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        arrancar();
        paginaCargada();
        puente.zegoIniciarVideo(sala, "u1", "Beto");
        // Both permissions are granted first, so the main activity starts the video screen at
        // once, and the test builds it from that intent.
        pantallaDeVideo = Robolectric.buildActivity(LlamadaVideoActivity.class,
                shadowOf(actividad).getNextStartedActivity()).setup();
        idle();
        return pantallaDeVideo.get();
    }

    @Test
    public void laPantallaDeVideoActuaSobreLaLlamadaYSeCierraAlTerminar() throws Exception {
        LlamadaVideoActivity v = abrirVideollamada("sala-pantalla");
        View raiz = v.findViewById(android.R.id.content);
        assertTrue(jsContiene("{evento:'login',error:0,video:true}"));
        assertTrue(jsContiene("{evento:'publicando',stream:'s_u1',video:true}"));

        // Each button's label follows its state: after "Apagar cámara" a button reads "Encender
        // cámara", and after "Silenciar" one reads "Activar micrófono".
        boton(raiz, "Apagar cámara").performClick();
        assertFalse(LlamadasZego.camaraActivaVideo());
        boton(raiz, "Encender cámara").performClick();
        assertTrue(LlamadasZego.camaraActivaVideo());
        boton(raiz, "Girar cámara").performClick();
        assertFalse(LlamadasZego.esFrontal());
        boton(raiz, "Silenciar").performClick();
        assertTrue(boton(raiz, "Activar micrófono") != null);

        otraParte("sala-pantalla");
        assertTrue(textos(raiz).contains("En llamada"));
        assertEquals("En llamada", notificacionDeLlamada());

        // Turning the phone keeps the screen and its state.
        assertSame(v, girar(pantallaDeVideo));
        assertTrue(textos(raiz).contains("En llamada"));
        assertTrue(boton(raiz, "Activar micrófono") != null);

        // Hanging up finishes the screen, sends colgado and removes the notification.
        boton(raiz, "Colgar").performClick();
        idle();
        assertTrue(v.isFinishing());
        assertTrue(jsContiene("{evento:'colgado'}"));
        assertNull(notificacionDeLlamada());
    }

    @Test
    public void atrasEnLaVideollamadaCuelga() throws Exception {
        LlamadaVideoActivity v = abrirVideollamada("sala-atras");
        // Back on the video screen ends the call and finishes the activity.
        v.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertFalse(LlamadasZego.enLlamada());
        assertTrue(v.isFinishing());
    }

    /**
     * Joins the text of every TextView in the tree, one per line and in child order. Buttons are
     * TextViews, so their labels appear too. Unlike Arranque.imprimir, it does not skip hidden
     * views.
     */
    private static String textos(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(textos(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }
}
