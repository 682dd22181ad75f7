package com.lorvatix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The part of Android's host that Robolectric lacks: a new process starts the content providers
 * that the manifest declares (FirebaseInitProvider among them), the launcher activity is the one
 * the manifest names, and started services are created and run.
 */
final class Anfitrion {

    private static final Map<String, ServiceController<? extends Service>> servicios = new HashMap<>();
    /** The launcher activity's lifecycle, for what the user does to it (leave, come back). */
    static ActivityController<? extends Activity> controlador;

    private Anfitrion() {}

    /** The app's static state as its classes load in a new process. */
    private static final Object[][] ESTATICOS = {
            {MainActivity.class, "appEnPrimerPlano", false}, {MainActivity.class, "instanciaActiva", null},
            {MainActivity.class, "manejadorCrashInstalado", false},
            {LlamadaTimbreService.class, "sonando", false}, {LlamadaServicio.class, "esVideo", false},
            {LlamadasZego.class, "appRef", null}, {LlamadasZego.class, "engine", null},
            {LlamadasZego.class, "webView", null}, {LlamadasZego.class, "enLlamada", false},
            {LlamadasZego.class, "modoVideo", false}, {LlamadasZego.class, "camaraActiva", true},
            {LlamadasZego.class, "usarFrontal", true}, {LlamadasZego.class, "roomActual", null},
            {LlamadasZego.class, "streamActual", null}, {LlamadasZego.class, "nombreContacto", ""},
            {LlamadasZego.class, "canvasLocal", null}, {LlamadasZego.class, "canvasRemoto", null},
            {LlamadasZego.class, "estadoListener", null}, {LlamadasZego.class, "audioRemotoActivo", false}};

    /**
     * As at a process start: Robolectric keeps the classes loaded between tests, so their static
     * state and FirebaseApp start over here; then every provider of the manifest starts.
     */
    @SuppressWarnings("unchecked")
    static void iniciarProveedores() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Object[] e : ESTATICOS) {
            Field campo = ((Class<?>) e[0]).getDeclaredField((String) e[1]);
            campo.setAccessible(true);
            campo.set(null, e[2]);
        }
        FirebaseApp.clearInstancesForTest();
        servicios.clear();
        ProviderInfo[] proveedores = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo p : proveedores) {
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(p.name)).create(p);
        }
    }

    /** Starts the process and its launcher activity, created, started, resumed and visible. */
    static Activity arrancar() throws Exception {
        return arrancar(null);
    }

    @SuppressWarnings("unchecked")
    static Activity arrancar(Intent extras) throws Exception {
        iniciarProveedores();
        Application app = RuntimeEnvironment.getApplication();
        Intent inicio = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) inicio.putExtras(extras);
        Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(inicio.getComponent().getClassName());
        controlador = Robolectric.buildActivity(clase, inicio).setup();
        return controlador.get();
    }

    /** Runs the services that were started or stopped since the last call, in order. */
    @SuppressWarnings("unchecked")
    static void ejecutarServicios() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String clase = i.getComponent().getClassName();
            ServiceController<? extends Service> c = servicios.get(clase);
            if (c == null) {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(clase), i).create();
                servicios.put(clase, c);
            }
            c.withIntent(i).startCommand(0, 1);
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> c = servicios.remove(i.getComponent().getClassName());
            if (c != null) c.destroy();
        }
    }
}
