/*
 * Exercises the in-app update flow and the native sign-in bridge through the helpers of PruebaApp.
 * Tests seed a landingPage/contenido document and trigger a check, either by page load or by
 * puente.verificarActualizacion. They then run the main looper with idle or esperar, and read and
 * press whatever dialog is showing. The update tests cover the delayed automatic prompt, the
 * up-to-date and offline replies, a mandatory version, a store-installed build, and the install
 * permission and download path. The session test signs in with a locally built token, rejects a
 * malformed one, signs out and reads the stored FCM token.
 */
package com.lorvatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

/** Jobs 7 (update from landingPage/contenido) and 10 (native session and FCM token). */
public class ActualizacionYSesionTest extends PruebaApp {

    /**
     * Tests pass 1 when they expect the up-to-date reply, and 2 or 3 when they expect an update
     * offer.
     */
    private void publicarVersion(int codigo, boolean obligatoria) {
        sembrar(documento("landingPage", "contenido"), "apkCodigo", (long) codigo, "apkVersion", "1.1",
                "apkUrl", "https://descargas.example/apk/v2.apk", "apkNotas", "Pagos con tarjeta",
                "apkObligatoria", obligatoria);
    }

    private static boolean logContiene(String parte) {
        // Only logs under the LorvaTix tag are searched, and any substring match passes.
        return ShadowLog.getLogsForTag("LorvaTix").stream().anyMatch(l -> l.msg.contains(parte));
    }

    @Test
    public void avisaDeUnaVersionNuevaTrasCargarLaPagina() throws Exception {
        arrancar();
        publicarVersion(2, false);
        paginaCargada();
        // The prompt must appear between 4 and 5.5 seconds after page load: no dialog after 4000
        // ms, a dialog after another 1500.
        esperar(4000);
        assertNull(dialogo());
        esperar(1500);
        String texto = textoDialogo();
        assertTrue(texto, texto.contains("Versión nueva disponible"));
        assertTrue(texto.contains("Nueva versión: 1.1 (2)"));
        assertTrue(texto.contains("Pagos con tarjeta"));
        assertEquals("Más tarde", dialogo().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        pulsar(DialogInterface.BUTTON_NEGATIVE);
        assertNull(dialogo());
    }

    @Test
    public void laComprobacionManualDiceAlDiaOSinConexion() throws Exception {
        arrancar();
        puente.verificarActualizacion();
        idle();
        // With nothing seeded yet, the check replies Sin conexión, so a missing document is
        // reported like a lack of connection.
        assertTrue(textoDialogo().contains("Sin conexión"));
        pulsar(DialogInterface.BUTTON_POSITIVE);

        publicarVersion(1, false);
        puente.verificarActualizacion();
        idle();
        assertTrue(textoDialogo().contains("Estás al día"));
    }

    @Test
    public void unaVersionObligatoriaNoSeDescartaYSalir() throws Exception {
        arrancar();
        publicarVersion(3, true);
        puente.verificarActualizacion();
        idle();
        assertTrue(textoDialogo().contains("Actualización obligatoria"));
        // Non-cancelable means Back or a tap outside cannot dismiss it; the neutral Salir button
        // is the way out, and it finishes the activity.
        assertFalse(shadowOf(dialogo()).isCancelable());
        assertEquals("Salir", dialogo().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        pulsar(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(actividad.isFinishing());
    }

    @Test
    public void instaladaDesdePlaySeActualizaEnPlay() throws Exception {
        // Setting the installer to the store package makes accepting the update point to the store
        // listing instead of downloading.
        shadowOf(app.getPackageManager()).setInstallSourceInfo("com.lorvatix.app", null, "com.android.vending");
        arrancar();
        publicarVersion(2, false);
        puente.verificarActualizacion();
        idle();
        // The first positive press accepts the update; the second follows the store prompt, which
        // must open the market URI.
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertTrue(textoDialogo().contains("Actualiza desde Google Play"));
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.lorvatix.app", shadowOf(actividad).getNextStartedActivity().getDataString());
    }

    @Test
    public void actualizarPideElPermisoDescargaYDescartaLoQueNoEsUnApk() throws Exception {
        arrancar();
        publicarVersion(2, false);
        puente.verificarActualizacion();
        idle();
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertTrue(textoDialogo().contains("Falta un permiso"));
        pulsar(DialogInterface.BUTTON_POSITIVE);
        // Without install permission, the flow first sends the user to the unknown-sources
        // settings screen.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(actividad).getNextStartedActivity().getAction());

        // The user allows it in the settings and comes back: the download starts by itself.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming the controller stands for the return from settings; the download
        // must start on resume without another tap.
        Anfitrion.controlador.pause().resume();
        esperar(1000);
        DownloadManager dm = actividad.getSystemService(DownloadManager.class);
        ShadowDownloadManager sdm = shadowOf(dm);
        assertEquals(1, sdm.getRequestCount());
        long id = 0;
        while (id < 10 && sdm.getRequest(id) == null) id++;
        DownloadManager.Request pedido = sdm.getRequest(id);
        assertEquals("https://descargas.example/apk/v2.apk", shadowOf(pedido).getUri().toString());

        // The download ends with something that is not an APK.
        File apk = new File(actividad.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "TECNI-YA-1.1.apk");
        // Writes non-APK bytes at the path the download targets, named with apkVersion 1.1, so the
        // completion handler finds an invalid file.
        try (FileOutputStream out = new FileOutputStream(apk)) { out.write("<html>error</html>".getBytes()); }
        shadowOf(pedido).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The broadcast carries the found id so the app can match it to its own download; the test
        // then expects the rejection dialog and the file deleted.
        actividad.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        assertTrue(textoDialogo().contains("no es un APK válido"));
        assertFalse(apk.exists());
    }

    private static String jwt(String payload) {
        // Builds three dot-separated parts in base64url with no padding or wrapping; the last part
        // is the plain text firma, so only the header and payload are encoded.
        int f = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        return Base64.encodeToString("{\"alg\":\"RS256\"}".getBytes(), f) + "."
                + Base64.encodeToString(payload.getBytes(), f) + ".firma";
    }

    @Test
    public void sesionNativaYTokenFcm() throws Exception {
        arrancar();
        // The payload's uid is what the test then expects as the current user.
        puente.autenticarNativoFB(jwt("{\"uid\":\"u-123\",\"claims\":{}}"));
        idle();
        assertEquals("u-123", FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertTrue(logContiene("Sesion nativa Firebase iniciada uid=u-123"));

        // A bad token leaves the session as it was.
        puente.autenticarNativoFB("no-es-un-token");
        idle();
        assertEquals("u-123", FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertTrue(logContiene("No se pudo iniciar sesion nativa"));

        puente.cerrarSesionNativaFB();
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // Without Google's servers the token request of the start fails cleanly.
        for (int i = 0; i < 100 && !logContiene("No se pudo obtener token FCM nativo"); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(logContiene("No se pudo obtener token FCM nativo"));
        // Before any token is stored the bridge returns an empty string; once fcm_token is written
        // to LorvaTixPrefs it returns that value.
        assertEquals("", puente.obtenerTokenNativo());
        app.getSharedPreferences("LorvaTixPrefs", Context.MODE_PRIVATE).edit().putString("fcm_token", "tok-9").commit();
        assertEquals("tok-9", puente.obtenerTokenNativo());
    }
}
