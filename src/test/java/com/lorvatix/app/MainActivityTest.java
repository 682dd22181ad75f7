/*
 * Robolectric tests that start MainActivity as Android would and then act as the page. Each test
 * first calls the inherited arrancar(), which fills actividad, webView and puente and refuses the
 * startup notification request. The test then calls the WebView's client callbacks or the bridge
 * object directly, and checks the outcome through shadows: started intents, dialogs,
 * notifications, permission requests and the scripts logged by WebViewConRegistro. Posted or
 * delayed work only runs when idle() or esperar() advance the main looper, so assertions that
 * depend on it follow one of those calls.
 */
package com.lorvatix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MainActivityTest extends PruebaApp {

    /**
     * Only the URL varies. The other answers fix the request as a top-level, non-redirect GET
     * started by a tap, so shouldOverrideUrlLoading can be fed any address.
     */
    private static WebResourceRequest pedido(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * Each call pops one intent from the shadow's queue of started activities and returns null
     * when the queue is empty. responderPermisos pops the system permission dialog first, so what
     * remains here was started by the activity itself.
     */
    private Intent siguienteActividad() {
        return shadowOf(actividad).getNextStartedActivity();
    }

    @Test
    public void arrancaConSplashWebYCanales() throws Exception {
        // arrancar has already refused the notification request, but the last request stays
        // readable on the shadow, which the array check below relies on.
        arrancar();
        assertEquals(View.VISIBLE, actividad.findViewById(R.id.splashOverlay).getVisibility());
        assertEquals("https://inicio.example", shadowOf(webView).getLastLoadedUrl());
        NotificationManager nm = actividad.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("lorvatix_notificaciones"));
        assertNotNull(nm.getNotificationChannel("lorvatix_badge"));
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(actividad).getLastRequestedPermission().requestedPermissions);
        // With no stored installed version, starting does not clear the cache;
        // limpiaLaCacheDelWebTrasActualizarLaApp covers the case where it does.
        assertFalse(shadowOf(webView).wasClearCacheCalled());

        // The page loads: the progress bar follows it and goes, so does the splash, and the call layer is ready.
        ProgressBar progreso = actividad.findViewById(R.id.progressBar);
        // A progress of 40 is copied to the bar and keeps it visible; 100 hides it.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, progreso.getProgress());
        assertEquals(View.VISIBLE, progreso.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progreso.getVisibility());
        paginaCargada();
        // The splash is hidden by delayed work after onPageFinished, so the clock is advanced one
        // second before checking it.
        esperar(1000);
        assertEquals(View.GONE, actividad.findViewById(R.id.splashOverlay).getVisibility());
        // After the load, the activity runs a script in the page that calls back into
        // actualizarScrollTop; ajustesDelDispositivo shows that this value gates pull-to-refresh.
        assertTrue(jsContiene("AndroidBridge.actualizarScrollTop"));

        // Turning the phone keeps the activity and its page: no reload, no splash.
        assertSame(actividad, girar(Anfitrion.controlador));
        assertEquals(View.GONE, actividad.findViewById(R.id.splashOverlay).getVisibility());

        // The page's renderer dies: a new WebView takes the dead one's place, on the start page.
        assertTrue(shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null));
        // The replacement WebView is built in posted work, so the looper must run before the view
        // is looked up.
        idle();
        // The lookup goes through the controller, because the field still holds the dead view.
        WebView nuevo = Anfitrion.controlador.get().findViewById(R.id.webView);
        assertNotSame(webView, nuevo);
        assertEquals("https://inicio.example", shadowOf(nuevo).getLastLoadedUrl());
    }

    @Test
    public void limpiaLaCacheDelWebTrasActualizarLaApp() throws Exception {
        // The first start sees 0 stored and leaves the cache alone. The second start is a new
        // activity over the same preferences and sees 7, which it must answer by clearing the
        // cache.
        app.getSharedPreferences("LorvaTixPrefs", Context.MODE_PRIVATE).edit()
                .putInt("version_instalada", 0).commit();
        arrancar();
        assertFalse(shadowOf(webView).wasClearCacheCalled());
        app.getSharedPreferences("LorvaTixPrefs", Context.MODE_PRIVATE).edit()
                .putInt("version_instalada", 7).commit();
        arrancar();
        assertTrue(shadowOf(webView).wasClearCacheCalled());
    }

    @Test
    public void guardaElUltimoCrashYLoLimpia() throws Exception {
        // A known, inert default handler is set before starting. Afterwards the default handler is
        // the one arrancar installed, which is why calling it below reaches the crash record.
        Thread.setDefaultUncaughtExceptionHandler((hilo, error) -> { });
        arrancar();
        assertEquals("", puente.obtenerUltimoCrash());
        // The handler is called directly with a named thread instead of throwing, so no thread
        // dies. The stored report must carry the message and a line naming the thread.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(new Thread("trabajo"), new IllegalStateException("se rompió"));
        assertTrue(puente.obtenerUltimoCrash().contains("se rompió"));
        assertTrue(puente.obtenerUltimoCrash().contains("[hilo] trabajo"));
        // After clearing, the report reads as an empty string, not null.
        puente.limpiarUltimoCrash();
        assertEquals("", puente.obtenerUltimoCrash());

        // A new MainActivity in the same process keeps that one handler.
        Thread.UncaughtExceptionHandler manejador = Thread.getDefaultUncaughtExceptionHandler();
        // recreate builds a new MainActivity in the same process. The same handler afterwards
        // shows the second onCreate does not wrap or replace the first.
        Anfitrion.controlador.recreate();
        assertSame(manejador, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void navegaEnLaAppYDelegaLoDemas() throws Exception {
        arrancar();
        // True means the WebView must not load a tel: link itself. The link leaves as ACTION_VIEW
        // with its URI unchanged.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, pedido("tel:+5215550000")));
        Intent tel = siguienteActividad();
        assertEquals(Intent.ACTION_VIEW, tel.getAction());
        assertEquals("tel:+5215550000", tel.getDataString());

        // A URL on the start page's host stays in the WebView through loadUrl, and nothing is
        // started.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, pedido("https://inicio.example/perfil"));
        assertEquals("https://inicio.example/perfil", shadowOf(webView).getLastLoadedUrl());
        assertNull(siguienteActividad());

        // A URL on another host is handed to another app instead of being loaded.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, pedido("https://otra.example/"));
        assertEquals("https://otra.example/", siguienteActividad().getDataString());

        // A new window (target=_blank) opens in another app.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://mapas.example/x"));
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, null));
        assertEquals("https://mapas.example/x", siguienteActividad().getDataString());

        // The page title becomes the action bar title.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Mis pedidos");
        assertEquals("Mis pedidos", actividad.getSupportActionBar().getTitle());
    }

    @Test
    public void losDialogosJsSonNativos() throws Exception {
        arrancar();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // hecho records whether the JsResult's listener fired.
        boolean[] hecho = new boolean[1];
        JsResult alerta = new JsResult(r -> hecho[0] = true);
        // true means the app shows its own dialog in place of the WebView's default one.
        assertTrue(chrome.onJsAlert(webView, "https://inicio.example", "Pedido enviado", alerta));
        assertTrue(textoDialogo().contains("Pedido enviado"));
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertTrue(hecho[0] && alerta.getResult());

        JsResult confirmacion = new JsResult(r -> { });
        // The negative button cancels the confirm. Its listener is empty, so the cancel is read
        // from the shadow.
        chrome.onJsConfirm(webView, "https://inicio.example", "¿Borrar?", confirmacion);
        pulsar(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(((ShadowJsResult) Shadow.extract(confirmacion)).wasCancelled());

        // The prompt offers the page's default; the page gets what the user typed.
        JsPromptResult pregunta = new JsPromptResult(r -> { });
        chrome.onJsPrompt(webView, "https://inicio.example", "Tu nombre", "Ana", pregunta);
        // The prompt's text field is the first child of the AlertDialog's custom-view frame, and
        // it starts with the page's default value.
        EditText campo = (EditText) ((ViewGroup) dialogo().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("Ana", campo.getText().toString());
        campo.setText("Beatriz");
        pulsar(DialogInterface.BUTTON_POSITIVE);
        // The text the user edited reaches the page, not the default.
        assertEquals("Beatriz", pregunta.getStringResult());
    }

    /** The page asks for these resources; what it is answered goes to respuesta. */
    private void laWebPide(List<String> respuesta, String... recursos) {
        // A granted request is recorded as its resources joined by commas and a refused one as
        // "negado", so the list shows both the order and the kind of every answer.
        shadowOf(webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://inicio.example"); }
            @Override public String[] getResources() { return recursos; }
            @Override public void grant(String[] concedidos) { respuesta.add(String.join(",", concedidos)); }
            @Override public void deny() { respuesta.add("negado"); }
        });
        // The activity may post its Android permission request, so the looper runs before the
        // caller inspects it.
        idle();
    }

    /**
     * The runtime permission request the activity made most recently.
     */
    private String[] pedidoAndroid() {
        return shadowOf(actividad).getLastRequestedPermission().requestedPermissions;
    }

    @Test
    public void losPermisosDeLaWebPasanPorLosDeAndroid() throws Exception {
        arrancar();
        String camara = PermissionRequest.RESOURCE_VIDEO_CAPTURE, microfono = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
        List<String> respuesta = new ArrayList<>();

        // The user refuses: the page is denied.
        laWebPide(respuesta, camara);
        // A camera resource maps to the CAMERA permission, and the page gets no answer until the
        // user answers Android.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, pedidoAndroid());
        assertTrue(respuesta.isEmpty());
        // A refusal denies the page and shows a toast pointing to the app's settings.
        responderPermisos(actividad, false);
        assertEquals(Arrays.asList("negado"), respuesta);
        assertEquals("Concede los permisos en Ajustes > Aplicaciones > TECNI-YA", ShadowToast.getTextOfLatestToast());
        laWebPide(respuesta, microfono);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, pedidoAndroid());
        responderPermisos(actividad, false);
        assertEquals(Arrays.asList("negado", "negado"), respuesta);

        // Camera and microphone are asked for together: refusing either denies the page.
        respuesta.clear();
        laWebPide(respuesta, camara, microfono);
        // Both resources produce one Android request, camera first and microphone second.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, pedidoAndroid());
        // Camera granted and microphone refused still give a single deny.
        responderPermisos(actividad, true, false);
        assertEquals(Arrays.asList("negado"), respuesta);
        // responderPermisos granted CAMERA just now, so it is revoked again to make the next
        // request ask for both.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        laWebPide(respuesta, camara, microfono);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, pedidoAndroid());
        // A single answer applies to every requested permission, so both are granted and the page
        // receives both resources in request order.
        responderPermisos(actividad, true);
        assertEquals(Arrays.asList("negado", camara + "," + microfono), respuesta);

        // Geolocation: with the permission the page gets it at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean[] ubicacion = new boolean[1];
        GeolocationPermissions.Callback cb = (origen, permitir, recordar) -> ubicacion[0] = permitir;
        // With ACCESS_FINE_LOCATION already held, the callback runs right away with allow set to
        // true, and no request is made.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://inicio.example", cb);
        assertTrue(ubicacion[0]);
    }

    @Test
    public void elSelectorDeArchivosDevuelveLaEleccion() throws Exception {
        // CAMERA is granted and one capture activity is registered for both photo and video, so
        // the activity can offer camera intents inside the chooser.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camara = new ResolveInfo();
        camara.activityInfo = new ActivityInfo();
        camara.activityInfo.packageName = "com.camara";
        camara.activityInfo.name = "com.camara.Foto";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camara);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camara);
        arrancar();
        Uri[][] recibido = new Uri[1][];
        Uri foto = Uri.parse("content://media/external/images/1");
        // A single image input opens ACTION_CHOOSER wrapping a gallery intent with that MIME type
        // and no multiple-selection extra.
        ShadowActivity.IntentForResult selector = abrirSelector(uris -> recibido[0] = uris, "image/*", false);
        assertEquals(Intent.ACTION_CHOOSER, selector.intent.getAction());
        Intent galeria = selector.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", galeria.getType());
        assertFalse(galeria.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        // A result carrying a data URI reaches the page as a one-element array.
        shadowOf(actividad).receiveResult(selector.intent, Activity.RESULT_OK, new Intent().setData(foto));
        assertArrayEquals(new Uri[]{foto}, recibido[0]);

        // The camera is offered too; what it captured goes to the page.
        selector = abrirSelector(uris -> recibido[0] = uris, "image/*", false);
        // The first extra intent is the photo capture, and its output points through the app's
        // FileProvider authority.
        Intent captura = (Intent) selector.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri archivo = captura.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.lorvatix.app.fileprovider", archivo.getAuthority());
        // With a null result intent, the page receives the capture output that was prepared in
        // advance.
        shadowOf(actividad).receiveResult(selector.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{archivo}, recibido[0]);

        // An input that takes several lets the gallery pick several, while the camera is offered.
        selector = abrirSelector(uris -> recibido[0] = uris, "*/*", true);
        galeria = selector.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(galeria.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent varias = new Intent();
        varias.setClipData(new ClipData("x", new String[]{"image/*"}, new ClipData.Item(foto)));
        varias.getClipData().addItem(new ClipData.Item(Uri.parse("content://media/external/video/2")));
        shadowOf(actividad).receiveResult(selector.intent, Activity.RESULT_OK, varias);
        assertEquals(2, recibido[0].length);
        assertEquals(foto, recibido[0][0]);

        // Photo and video are offered; the user records a video, and the camera returns no data.
        selector = abrirSelector(uris -> recibido[0] = uris, "*/*", false);
        Intent grabar = (Intent) selector.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[1];
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, grabar.getAction());
        Uri video = grabar.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Only the video output gets bytes written into it. With null result data, the page then
        // receives the video URI, not the photo one.
        try (OutputStream salida = app.getContentResolver().openOutputStream(video)) { salida.write(new byte[]{1, 2}); }
        shadowOf(actividad).receiveResult(selector.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{video}, recibido[0]);

        selector = abrirSelector(uris -> recibido[0] = uris, "image/*", false);
        // A cancel passes null to the callback, which the WebView requires before the file input
        // can open again.
        shadowOf(actividad).receiveResult(selector.intent, Activity.RESULT_CANCELED, null);
        assertNull(recibido[0]);
    }

    @Test
    public void atrasCierraElModalRetrocedeOPreguntaSiSalir() throws Exception {
        arrancar();
        // Back asks the page through evaluateJavascript, and the test answers through that
        // callback with a JSON-quoted string. "handled" means the page closed its own modal, so
        // there is no dialog and no goBack.
        actividad.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"handled\"");
        idle();
        assertNull(dialogo());
        assertEquals(0, shadowOf(webView).getGoBackInvocations());

        // The page answers "no" and history exists, so the WebView goes back once.
        shadowOf(webView).setCanGoBack(true);
        actividad.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"no\"");
        idle();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        // With no history, back asks whether to leave, and the positive button finishes the
        // activity.
        actividad.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"no\"");
        idle();
        assertTrue(textoDialogo().contains("¿Quieres salir de TECNI-YA?"));
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertTrue(actividad.isFinishing());
    }

    @Test
    public void notificacionesBadgeVibracionDesdeLaWeb() throws Exception {
        // POST_NOTIFICATIONS is granted before starting, so the notifications below are actually
        // posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        arrancar();
        NotificationManager nm = actividad.getSystemService(NotificationManager.class);
        puente.mostrarNotificacion("Nuevo pedido", "Mesa 4");
        // A notification is posted with id 1001 and the given title, and it also vibrates.
        assertEquals("Nuevo pedido", shadowOf(nm).getNotification(1001).extras.getString("android.title"));
        assertTrue(shadowOf(actividad.getSystemService(Vibrator.class)).isVibrating());

        // The badge is a separate notification, id 1002, whose number is the count; a count of 0
        // removes it.
        puente.actualizarBadge(3);
        assertEquals(3, shadowOf(nm).getNotification(1002).number);
        puente.actualizarBadge(0);
        assertNull(shadowOf(nm).getNotification(1002));

        puente.cancelarNotificacion();
        assertNull(shadowOf(nm).getNotification(1001));

        // The notification sound plays (cancelarNotificacionChat: PushTest, with a real chat push).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        actividad.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        List<ShadowMediaPlayer> sonidos = new ArrayList<>();
        // The listener collects every player that gets created. The preparation is asynchronous,
        // hence the idle before expecting exactly one started player.
        ShadowMediaPlayer.setCreateListener((reproductor, sombra) -> sonidos.add(sombra));
        puente.reproducirSonido();
        idle();
        assertEquals(1, sonidos.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, sonidos.get(0).getState());
    }

    @Test
    public void grabaAudioNativoYLoDevuelveComoDataUrl() throws Exception {
        arrancar();
        // Without RECORD_AUDIO, starting returns false and requests that permission instead.
        assertFalse(puente.iniciarGrabacionAudio());
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(actividad).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(puente.iniciarGrabacionAudio());
        // A granted start creates exactly one file in the external Music directory.
        File[] grabando = actividad.getExternalFilesDir(android.os.Environment.DIRECTORY_MUSIC).listFiles();
        assertEquals(1, grabando.length);
        try (FileOutputStream out = new FileOutputStream(grabando[0])) { out.write(new byte[]{1, 2, 3}); }
        // The bytes 1,2,3 encode in Base64 as "AQID" (000000 010000 001000 000011), prefixed as an
        // audio/mp4 data URL.
        assertEquals("data:audio/mp4;base64,AQID", puente.detenerGrabacionAudio());

        // A cancelled recording is thrown away.
        assertTrue(puente.iniciarGrabacionAudio());
        File otra = actividad.getExternalFilesDir(android.os.Environment.DIRECTORY_MUSIC).listFiles()[0];
        try (FileOutputStream out = new FileOutputStream(otra)) { out.write(new byte[]{4, 5, 6}); }
        // Cancelling deletes the file, and a later stop with nothing recording returns an empty
        // string.
        puente.cancelarGrabacionAudio();
        assertFalse(otra.exists());
        assertEquals("", puente.detenerGrabacionAudio());
    }

    @Test
    public void ajustesDelDispositivo() throws Exception {
        arrancar();
        // The app starts out not exempt. The request intent targets the app's own package URI, and
        // the shadow flag then flips the answer.
        assertFalse(puente.estaExentoBateria());
        puente.solicitarOptimizacionBateria();
        Intent pedido = siguienteActividad();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pedido.getAction());
        assertEquals("package:com.lorvatix.app", pedido.getDataString());
        shadowOf(actividad.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.lorvatix.app", true);
        assertTrue(puente.estaExentoBateria());

        puente.abrirAjustesBateria();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, siguienteActividad().getAction());
        puente.abrirAjustesAutoarranque();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, siguienteActividad().getAction());

        // These are the test build's versionCode and versionName.
        assertEquals(1, puente.versionCodeApk());
        assertEquals("1.0", puente.versionNombreApk());

        // The coordinate strings are parsed and printed with six decimals, so "19.4326" becomes
        // 19.432600. The intent is pinned to a single maps package.
        puente.abrirUbicacionExterna("19.4326", "-99.1332");
        Intent mapa = siguienteActividad();
        assertEquals("geo:0,0?q=19.432600,-99.133200", mapa.getDataString());
        assertEquals("com.google.android.apps.maps", mapa.getPackage());

        // Pull-to-refresh only at the top of the page.
        SwipeRefreshLayout swipe = actividad.findViewById(R.id.swipeRefresh);
        // Pull-to-refresh is off until the page reports a scroll top of 0, and off again at 120.
        assertFalse(swipe.isEnabled());
        puente.actualizarScrollTop(0);
        assertTrue(swipe.isEnabled());
        puente.actualizarScrollTop(120);
        assertFalse(swipe.isEnabled());

        // The splash hides after a delay once the page says it is ready.
        puente.splashListo();
        esperar(500);
        assertEquals(View.GONE, actividad.findViewById(R.id.splashOverlay).getVisibility());
    }

    @Test
    public void inyectaJsCuandoLaPaginaEstaListaYSabeSiEstaEnPrimerPlano() throws Exception {
        arrancar();
        assertTrue(MainActivity.enPrimerPlano());
        // js() is the log shared by every WebView. Before the page has finished loading, the
        // script is held back and not run.
        MainActivity.inyectarJSEnWeb("window.aviso(1)");
        assertFalse(js().contains("window.aviso(1)"));
        // Finishing the load runs the held script, and later ones run at once.
        paginaCargada();
        assertTrue(js().contains("window.aviso(1)"));
        MainActivity.inyectarJSEnWeb("window.aviso(2)");
        assertTrue(js().contains("window.aviso(2)"));

        // enPrimerPlano is static and turns false once the activity is paused.
        Anfitrion.controlador.pause();
        assertFalse(MainActivity.enPrimerPlano());
    }

    @Test
    public void abreElChatYElFeedNativos() throws Exception {
        arrancar();
        // Opening the chat starts ChatActivity with the given user ids and names. A null photo
        // arrives as an empty string.
        puente.abrirChatNativo("u2", "Beto", null, "u1", "ana@x.example", "Ana");
        Intent chat = siguienteActividad();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("u2", chat.getStringExtra("uid"));
        assertEquals("", chat.getStringExtra("fotoURL"));
        assertEquals("Ana", chat.getStringExtra("miNombre"));

        // Opening the feed starts FeedActivity in "parati" mode with the current user's id.
        puente.abrirFeedNativo("u1", "Ana", null);
        Intent feed = siguienteActividad();
        assertEquals(FeedActivity.class.getName(), feed.getComponent().getClassName());
        assertEquals("parati", feed.getStringExtra("modo"));
        assertEquals("u1", feed.getStringExtra("miUid"));
    }
}
