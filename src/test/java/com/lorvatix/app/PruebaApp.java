package com.lorvatix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

/** What the tests share: the app started as Android starts it, and the page's side of the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PruebaApp.WebViewConRegistro.class)
public abstract class PruebaApp {

    /** Keeps every script the app runs in the page, in order. */
    @Implements(WebView.class)
    public static class WebViewConRegistro extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();
        /** The scripts of this WebView alone. */
        final List<String> propios = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            propios.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    protected Application app;
    protected MainActivity actividad;
    protected WebView webView;
    protected MainActivity.WebAppInterface puente;

    @Before
    public void limpiarRegistro() {
        app = RuntimeEnvironment.getApplication();
        WebViewConRegistro.scripts.clear();
    }

    protected void arrancar() throws Exception {
        arrancar(null);
    }

    protected void arrancar(Intent extras) throws Exception {
        actividad = (MainActivity) Anfitrion.arrancar(extras);
        webView = actividad.findViewById(R.id.webView);
        puente = (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidBridge");
        // The start asks for the notification permission unless it was granted: the user says no.
        if (shadowOf(actividad).getLastRequestedPermission() != null) responderPermisos(actividad, false);
    }

    /**
     * The user answers the permission request on screen, one answer for all or one for each
     * permission; Android hands the answer to the activity.
     */
    protected void responderPermisos(Activity a, boolean... conceder) throws Exception {
        ShadowActivity.PermissionsRequest pedido = shadowOf(a).getLastRequestedPermission();
        shadowOf(a).getNextStartedActivity();  // the system's permission dialog
        int[] resultados = new int[pedido.requestedPermissions.length];
        for (int i = 0; i < resultados.length; i++) {
            if (conceder[Math.min(i, conceder.length - 1)]) shadowOf(app).grantPermissions(pedido.requestedPermissions[i]);
            else resultados[i] = PackageManager.PERMISSION_DENIED;
        }
        Intent respuesta = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, pedido.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, resultados);
        Method entregar = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
        entregar.setAccessible(true);
        entregar.invoke(a, pedido.requestCode, respuesta);
        idle();
    }

    /** The page finished loading. */
    protected void paginaCargada() {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://inicio.example");
    }

    /** The page's file input (multiple or not) asks for files of that type; the chooser it opens, if any. */
    protected ShadowActivity.IntentForResult abrirSelector(ValueCallback<Uri[]> callback, String tipo, boolean varios) {
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback,
                new WebChromeClient.FileChooserParams() {
                    @Override public int getMode() { return varios ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
                    @Override public String[] getAcceptTypes() { return new String[]{tipo}; }
                    @Override public boolean isCaptureEnabled() { return false; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                    @Override public Intent createIntent() { return null; }
                });
        return shadowOf(actividad).getNextStartedActivityForResult();
    }

    /** The button with that text in the view tree. */
    protected static Button boton(View v, String texto) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(texto)) return (Button) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = boton(((ViewGroup) v).getChildAt(i), texto);
            if (b != null) return b;
        }
        return null;
    }

    protected static List<String> js() {
        return WebViewConRegistro.scripts;
    }

    protected static boolean jsContiene(String parte) {
        for (String s : js()) if (s.contains(parte)) return true;
        return false;
    }

    /** Whether that WebView was given a script with that part. */
    protected static boolean jsContiene(WebView wv, String parte) {
        return ((WebViewConRegistro) shadowOf(wv)).propios.stream().anyMatch(s -> s.contains(parte));
    }

    /** The user turns the phone: Android hands the landscape configuration to the activity on screen. */
    protected static <T extends Activity> T girar(ActivityController<T> c) {
        RuntimeEnvironment.setQualifiers("+land");
        return c.configurationChange().get();
    }

    /** Writes a document to the app's Firestore, as another client of the service would. */
    protected static void sembrar(DocumentReference doc, Object... camposYValores) {
        Map<String, Object> datos = new HashMap<>();
        for (int i = 0; i < camposYValores.length; i += 2) datos.put((String) camposYValores[i], camposYValores[i + 1]);
        FirebaseFirestore.getInstance().runTransaction(t -> t.set(doc, datos));
    }

    protected static DocumentReference documento(String coleccion, String id) {
        return FirebaseFirestore.getInstance().collection(coleccion).document(id);
    }

    protected static void esperar(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog dialogo() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** The title and the message of the dialog on screen. */
    protected static String textoDialogo() {
        AlertDialog d = dialogo();
        if (d == null) return null;
        TextView titulo = d.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView mensaje = d.findViewById(android.R.id.message);
        return (titulo == null ? "" : titulo.getText()) + "\n" + (mensaje == null ? "" : mensaje.getText());
    }

    protected static void pulsar(int boton) {
        dialogo().getButton(boton).performClick();
        idle();
    }
}
