package com.lorvatix.app;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private WebView webView;
    // URL fija de la web que carga la app.

    private static final String URL_INICIO =
            "https://inicio.example";

    private static final String URL_APK_RESPALDO =
            "https://descargas.example/apk/app.apk";

    private static final String PREFS_NAME = "LorvaTixPrefs";

    private static final String KEY_FCM_TOKEN = "fcm_token";
    private static final String KEY_SESSION_PERSIST = "session_persist";
    private static final String TAG = "LorvaTix";

    private static final String KEY_FULLSCREEN_AVISOS = "fullscreen_avisos";

    private static final String KEY_VERSION_INSTALADA = "version_instalada";

    private static final String KEY_ULTIMO_CRASH = "ultimo_crash";

    private static final String CHANNEL_ID = "lorvatix_notificaciones";
    private static final String CHANNEL_BADGE_ID = "lorvatix_badge";
    private static final int NOTIFICATION_ID = 1001;

    private static final int PERMISSION_NOTIFICATION_REQUEST_CODE = 123;

    // ============================================================
    // Códigos de solicitud para permisos
    // ============================================================
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 124;

    private static final int PERMISSION_AUDIO_REQUEST_CODE = 125;

    private static final int PERMISSION_LOCATION_REQUEST_CODE = 126;

    private static final int PERMISSION_STORAGE_REQUEST_CODE = 127;

    private static final int PERMISSION_VIDEO_CALL_REQUEST_CODE = 129;

    private static final int BADGE_NOTIFICATION_ID = 1002;  // ID para notificación silenciosa de badge
    // Variables para el manejo de archivos en carga y selección de archivos
    private ValueCallback<Uri[]> filePathCallback;
    private volatile boolean editorReelPendiente = false;  // se activa con prepararEditorReel desde la web

    private static final int FILE_CHOOSER_REQUEST_CODE = 128;
    private Uri cameraImageUri;
    // Referencia al archivo temporal para la foto
    private File cameraImageFile;
    // Archivo temporal y URI para el video de la cámara
    private File videoFile;
    private Uri videoUri;
    private ProgressBar progressBar;
    private Vibrator vibrator;
    private NotificationManager notificationManager;

    // Llamadas de voz (ZEGO): para no inyectar JS antes de que la página cargue
    // (de lo contrario, el evento se pierde y la llamada no se muestra)
    private volatile boolean paginaLista = false;

    // Estado de primer plano, consultable desde fuera con enPrimerPlano()
    private static volatile boolean appEnPrimerPlano = false;
    private static MainActivity instanciaActiva = null;
    private static boolean manejadorCrashInstalado = false;
    private boolean isInForeground = false;
    // JS de respuesta a una llamada que llegó antes de que la web terminara de cargar:
    // se inyecta apenas cargue (onPageFinished).
    private String pushLlamadaPendiente = null;

    // Videollamada pedida mientras faltaban permisos: se abre al concederlos
    private boolean pendienteIniciarVideo = false;
    private String pendVideoRoom = "", pendVideoUid = "", pendVideoNombre = "";

    private SwipeRefreshLayout swipeRefresh;

    private View splashOverlay;

    // Control del estado de scroll para habilitar/deshabilitar SwipeRefresh
    private boolean isAtTop = false;

    // Tipos aceptados por el selector de archivos en curso
    private boolean chooserAceptaImagenes = false;

    private boolean chooserAceptaVideo = false;

    // El input de la página admite varios archivos (<input multiple>)
    private boolean chooserMultiple = false;

    /**
     * Código de solicitud del editor de reels NATIVO.
     */
    private static final int VIDEO_EDITOR_REQUEST_CODE = 130;

    /**
     * Variables para manejo de permisos de audio y video en la Web
     */
    private PermissionRequest pendingPermissionRequest = null;

    private boolean pendingCamara = false;
    private boolean pendingAudio = false;

    // ============================================================
    // Variables globales para grabación de audio nativa
    // ============================================================
    private MediaRecorder nativeMediaRecorder = null;
    private File nativeAudioFile = null;

    // Actualización de la app por descarga directa (sin Google Play).
    // La app comprueba en Firestore si hay un APK nuevo. Si lo hay y el usuario acepta,
    // se descarga el APK y se abre el instalador oficial de Android (el usuario confirma
    // con "Instalar"). En Android 8+ hace falta el permiso de "instalar apps desconocidas";
    // si falta, la descarga sigue sola al volver del ajuste.
    private long idDescarga = -1;

    private boolean receptorDescargaRegistrado = false;

    private BroadcastReceiver receptorDescarga = null;  // Detector de "descarga terminada"
    private File archivoDescargado = null;  // Archivo descargado en el móvil
    private int codigoVersionNueva = 0;  // Versión a validar tras descargar (0 = no validar)

    private String descargaPendienteUrl = null;    // ── Estado de una descarga esperando el permiso "instalar apps" ──
    private int descargaPendienteCodigo = 0;

    private String descargaPendienteVersion = "";
    private boolean chequeoAutomaticoHecho = false;
    // Aviso de versión nueva ya mostrado en esta sesión (para no repetirlo)
    private boolean dialogoActualizacionMostrado = false;

    public static boolean enPrimerPlano() {
        return appEnPrimerPlano;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "🧭 onCreate (Activity " + (savedInstanceState != null ? "RECREADA" : "nueva") + ")");
        EdgeToEdge.enable(this);
        // 🛡️ Red de seguridad: si ALGÚN hilo cae por una excepción no controlada, guardamos
        // la traza en SharedPreferences para poder verla desde la web (obtenerUltimoCrash).
        // Se instala una sola vez por proceso y con el contexto de la app, sin retener Activities.
        final Context contextoApp = getApplicationContext();
        final Thread.UncaughtExceptionHandler anterior = Thread.getDefaultUncaughtExceptionHandler();
        if (!manejadorCrashInstalado) Thread.setDefaultUncaughtExceptionHandler((hilo, error) -> {
            try {
                String traza = Log.getStackTraceString(error);
                if (traza == null) traza = "";
                if (traza.length() > 6000) traza = traza.substring(0, 6000);
                contextoApp.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                        .putString(KEY_ULTIMO_CRASH, traza + "\n[hilo] " + (hilo == null ? "?" : hilo.getName()))
                        .apply();
            } catch (Exception ignored) {}
            // Que Android cierre la app como siempre (el manejador que había antes).
            if (anterior != null) anterior.uncaughtException(hilo, error);
            else android.os.Process.killProcess(android.os.Process.myPid());
        });
        manejadorCrashInstalado = true;
        setContentView(R.layout.activity_main);
        instanciaActiva = this;
        paginaLista = false;

        // Inicializar vistas
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        splashOverlay = findViewById(R.id.splashOverlay);

        // Respaldo: si la web no oculta el splash por cualquier motivo,
        // el splash se quita solo a los 12 s para no tapar la app.
        new Handler(Looper.getMainLooper()).postDelayed(this::ocultarSplashNativo, 12000);

        // Obtener servicios del sistema
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Crear canal de notificaciones (Android 8.0+)
        crearCanalNotificaciones();

        // Solicitar permiso de notificaciones (Android 13+)
        solicitarPermisosNotificacion();

        // Android 14+: sugerir el permiso "notificaciones a pantalla completa" para que una
        // llamada entrante se vea a pantalla completa también con la app cerrada.
        // Se pregunta con un diálogo propio tras un par de segundos (hasta 2 veces en total).
        new Handler(Looper.getMainLooper()).postDelayed(this::sugerirPermisoPantallaCompleta, 2000);

        // Configurar WebView
        configurarWebView();
        // Configurar SwipeRefresh (actualizar/recargar)
        swipeRefresh.setOnRefreshListener(() -> webView.reload());
        // Deshabilitar SwipeRefresh inicialmente (hasta que el detector de scroll confirme que está arriba)
        swipeRefresh.setEnabled(false);

        // Manejar el retroceso con el dispatcher de AndroidX (botón y gesto de atrás):
        // cierra modales de la web, retrocede en el historial o pregunta si salir.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Log.d(TAG, "🔙 [Android] OnBackPressedDispatcher → manejarRetroceso()");
                manejarRetroceso();
            }
        });

        // Obtener y guardar el token FCM nativo
        obtenerTokenFCMNativo();

        // Limpiar la caché del WebView si la app acaba de actualizarse (así siempre carga
        // la última web automáticamente).
        limpiarCacheTrasActualizar();
        Log.d(TAG, "📦 Distribución: web (APK de la página: se autoactualiza)");
        // Cargar URL inicial
        webView.loadUrl(URL_INICIO);

        // Si la Activity nació desde el push de una llamada (el usuario tocó un botón de la
        // notificación con la app cerrada), la respuesta llega en el intent de arranque.
        procesarLlamadaPushIntent(getIntent());

        // Si la app se abrió por el botón "Rechazar" de la llamada: a los 30 s se manda al
        // fondo para volver a donde estaba el usuario, salvo que mientras tanto se haya
        // vuelto a abrir la app (onNewIntent limpia el flag).
        try {
            Intent iRech = getIntent();
            if (iRech != null && "rechazar".equals(iRech.getStringExtra("llamadaAccion"))) {
                abiertaPorRechazoNotif = true;
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (abiertaPorRechazoNotif && !isFinishing() && !isDestroyed()) {
                        try { moveTaskToBack(true); } catch (Exception ignored) {}
                    }
                }, 30000);
            }
        } catch (Exception ignored) {}
    }

    /** Obtiene el token FCM nativo y lo guarda en SharedPreferences. */
    private void obtenerTokenFCMNativo() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        String token = task.getResult();
                        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                                .putString(KEY_FCM_TOKEN, token).apply();
                        Log.d(TAG, "✅ Token FCM nativo obtenido");
                    } else {
                        Log.w(TAG, "⚠️ No se pudo obtener token FCM nativo: " + task.getException());
                    }
                });
    }

    // --- LIFECYCLE ANDROID ---

    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;
        appEnPrimerPlano = true;
        Log.d(TAG, "📱 App en primer plano");

        // Si volvemos de los ajustes de "instalar apps desconocidas", seguimos la actualización
        // que quedó pendiente (la descarga se inicia sola, sin volver a pulsar "Actualizar").
        try {
            if (descargaPendienteUrl != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && getPackageManager().canRequestPackageInstalls()) {
                final String url     = descargaPendienteUrl;
                final int    codigo  = descargaPendienteCodigo;
                final String version = descargaPendienteVersion;
                descargaPendienteUrl = null;
                // Pequeño margen antes de iniciar la descarga.
                new Handler(Looper.getMainLooper())
                        .postDelayed(() -> descargarApk(url, codigo, version), 900);
            }
        } catch (Exception e) {
            Log.w(TAG, "No se pudo continuar la descarga pendiente: " + e.getMessage());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Asumir el intent nuevo como el vigente.
        setIntent(intent);
        // El usuario volvió a abrir la app (intent nuevo): ya no hay que "mandarla al fondo".
        abiertaPorRechazoNotif = false;
        // La app ya estaba VIVA y el usuario pulsó un botón de la notificación de llamada:
        // reaccionar al intent sin reiniciar la app.
        procesarLlamadaPushIntent(intent);
        // Recuperando la app mientras hay una llamada activa: avisar a la capa de llamadas
        // para que restaure su estado.
        if (LlamadasZego.enLlamada())
            LlamadasZego.notificarRestauracion();
    }

    /**
     * Procesa la respuesta a una llamada elegida desde la notificación PUSH: corta el timbre,
     * cierra la notificación y entrega la respuesta a la web.
     */
    private void procesarLlamadaPushIntent(Intent intent) {
        if (intent == null) return;
        String accion = intent.getStringExtra("llamadaAccion");
        if (accion == null || accion.isEmpty()) return;
        String chatId = intent.getStringExtra("llamadaChatId");
        if (chatId == null || chatId.isEmpty()) return;
        String deUid     = intent.getStringExtra("llamadaDeUid");
        String deNombre  = intent.getStringExtra("llamadaDeNombre");
        String paraUid   = intent.getStringExtra("llamadaParaUid");
        String tipo      = intent.getStringExtra("llamadaTipo");
        Log.d(TAG, "📲 Respuesta de llamada desde push: accion=" + accion + " chat=" + chatId + " tipo=" + tipo);
        // Cortar el timbre del foreground service (respondió desde la notificación).
        LlamadaTimbreService.detener(this);
        // Cerrar la notificación y entregar la respuesta a la web.
        LlamadaTimbreService.cancelarNotif(this, chatId);
        inyectarRespuestaLlamada(accion, chatId, deUid, deNombre, paraUid, tipo);
    }

    // ============================================================
    // PUENTE PARA QUE LAS NOTIFICACIONES NATIVAS PUEDAN EJECUTAR JAVASCRIPT EN LA WEB
    // ============================================================
    public static void inyectarJSEnWeb(final String js) {
        final MainActivity act = instanciaActiva;
        if (act == null) return;
        act.runOnUiThread(() -> {
            try {
                if (act.webView != null) {
                    // Si la página todavía no terminó de cargar, el evento se pierde:
                    // lo guardamos para que se aplique en onPageFinished.
                    if (!act.paginaLista) {
                        act.pushLlamadaPendiente = js;
                        return;
                    }
                    act.webView.evaluateJavascript(js, null);
                }
            } catch (Exception e) {
                Log.w(TAG, "No se pudo inyectar JS: " + e.getMessage());
                // Si falla la inyección, el evento no se pierde: se guarda y se aplica
                // apenas la web vuelva a cargar.
                try { act.pushLlamadaPendiente = js; } catch (Exception ignored) {}
            }
        });
    }

    /** Pide a la web que se responda/rechace la llamada usando window.__zegoRespuestaPush. */
    private void inyectarRespuestaLlamada(String accion, String chatId, String deUid,
                                          String deNombre, String paraUid, String tipo) {
        String js = "window.__zegoRespuestaPush && window.__zegoRespuestaPush('"
                + esc(accion) + "','" + esc(chatId) + "','" + esc(deUid) + "','" + esc(deNombre)
                + "','" + esc("video".equals(tipo) ? "video" : "voz") + "');";
        if (webView != null && paginaLista) {
            runOnUiThread(() -> {
                try { webView.evaluateJavascript(js, null); pushLlamadaPendiente = null; }
                catch (Exception e) {
                    Log.w(TAG, "No se pudo inyectar la respuesta de llamada: " + e.getMessage());
                    // No perdemos la respuesta del usuario: queda pendiente para onPageFinished.
                    pushLlamadaPendiente = js;
                }
            });
        } else {
            // La web todavía no está lista: se aplicará al terminar de cargar.
            pushLlamadaPendiente = js;
        }
    }

    /** Escapa texto para insertarlo dentro de comillas simples de JavaScript. */
    private String esc(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInForeground = false;
        appEnPrimerPlano = false;
        Log.d(TAG, "📱 App en segundo plano - servicio foreground activo");
    }

    @Override
    protected void onDestroy() {
        try {
            if (receptorDescargaRegistrado && receptorDescarga != null) {
                unregisterReceiver(receptorDescarga);
                receptorDescargaRegistrado = false;
            }
        } catch (Exception ignored) {}
        super.onDestroy();
        if (instanciaActiva == this) instanciaActiva = null;
        // Cancelar cualquier grabación pendiente
        cancelarGrabacionAudioNativa();
        Log.d(TAG, "📱 App destruida - el servicio foreground se reiniciará");
    }

    // --- CANAL DE NOTIFICACIONES (Android 8.0+) ---

    /** Crea el canal de notificaciones para Android 8.0+ */
    private void crearCanalNotificaciones() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Canal principal - Máxima importancia para sonido y vibración
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Notificaciones TECNI-YA",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Notificaciones de mensajes y actividades");
            channel.enableLights(true);
            channel.setLightColor(Color.parseColor("#7C3AED"));
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{0, 300, 200, 300});
            channel.setShowBadge(true);

            // Sonido de notificación por defecto
            android.media.AudioAttributes audioAttributes = new android.media.AudioAttributes.Builder()
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);

            notificationManager.createNotificationChannel(channel);

            // Canal SILENCIOSO para el badge del ícono (sin sonido ni vibración).
            NotificationChannel badgeChannel = new NotificationChannel(
                    CHANNEL_BADGE_ID,
                    "Contador de mensajes",
                    NotificationManager.IMPORTANCE_MIN
            );
            badgeChannel.setDescription("Contador silencioso para el ícono de la app");
            badgeChannel.setShowBadge(true);
            badgeChannel.setSound(null, null);
            badgeChannel.enableVibration(false);
            badgeChannel.enableLights(false);
            notificationManager.createNotificationChannel(badgeChannel);
        }
    }

    /**
     * Solicita el permiso de notificación en Android 13+
     */
    private void solicitarPermisosNotificacion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        PERMISSION_NOTIFICATION_REQUEST_CODE);
            }
        }
    }

    // --- SOLICITAR PERMISO "NOTIFICACIONES A PANTALLA COMPLETA" (Android 14) ---

    /**
     * Indica si tenemos el permiso "notificaciones a pantalla completa" (USE_FULL_SCREEN_INTENT).
     * Antes de Android 14 (API 34) se da siempre por concedido.
     */
    private boolean permisoPantallaCompletaActivo() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        try {
            AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            @SuppressWarnings("deprecation")
            int modo = appOps.unsafeCheckOpNoThrow(
                    "android:use_full_screen_intent",
                    android.os.Process.myUid(), getPackageName());
            return modo == AppOpsManager.MODE_ALLOWED;
        } catch (Throwable t) {
            return true; // Si no se puede consultar, no molestar al usuario.
        }
    }

    /**
     * En Android 14+, si falta el permiso de pantalla completa, muestra un diálogo propio
     * con un botón que abre directamente la pantalla del interruptor. Se avisa como
     * máximo 2 veces en total.
     */
    private void sugerirPermisoPantallaCompleta() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return;
        if (isFinishing() || isDestroyed()) return;
        if (permisoPantallaCompletaActivo()) return;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return; // sin permiso de notifs no sirve de nada
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int avisosDados = prefs.getInt(KEY_FULLSCREEN_AVISOS, 0);
        if (avisosDados >= 2) return; // ya se avisó 2 veces: no insistir más
        prefs.edit().putInt(KEY_FULLSCREEN_AVISOS, avisosDados + 1).apply();

        new AlertDialog.Builder(this)
                .setTitle("📞 Llamadas a pantalla completa")
                .setMessage("Para que las llamadas entrantes de TECNI-YA se vean a pantalla "
                        + "completa (como WhatsApp) y no solo 3 segundos, activa la opción "
                        + "\"Notificaciones a pantalla completa\" para la app.\n\n"
                        + "Toca ACTIVAR y enciende el interruptor.")
                .setPositiveButton("Activar", (d, w) -> {
                    // Intento directo a la pantalla del interruptor.
                    try {
                        startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                                Uri.parse("package:" + getPackageName())));
                    } catch (Exception e) {
                        // La pantalla directa no existe en algún móvil: pista de respaldo.
                        Toast.makeText(this,
                                "Actívalo en: Ajustes → Apps → TECNI-YA → Notificaciones → Pantalla completa",
                                Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("Ahora no", null)
                .show();
    }

    // --- VERIFICACIÓN DE PERMISOS DE SISTEMA ANDROID ---

    /**
     * Verifica si se tiene el permiso de cámara
     * Si no se tiene, lo solicita al usuario
     */
    private boolean verificarPermisoCamara() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // No tiene permiso, solicitarlo
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.CAMERA},
                    PERMISSION_CAMERA_REQUEST_CODE);
            return false;
        }
        return true;
    }

    /**
     * Verifica si se tiene el permiso de audio
     * Si no se tiene, lo solicita al usuario
     */
    private boolean verificarPermisoAudio() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // No tiene permiso, solicitarlo
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.RECORD_AUDIO},
                    PERMISSION_AUDIO_REQUEST_CODE);
            return false;
        }
        return true;
    }

    /**
     * Verifica si se tiene el permiso de ubicación
     * Si no se tiene, lo solicita al usuario
     */
    private boolean verificarPermisoUbicacion() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // No tiene permiso, solicitarlo
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    PERMISSION_LOCATION_REQUEST_CODE);
            return false;
        }
        return true;
    }

    /**
     * Verifica si se tiene el permiso de almacenamiento
     * Si no se tiene, lo solicita al usuario
     */
    private boolean verificarPermisoAlmacenamiento() {
        // Para Android 13+ (API 33) usar READ_MEDIA_IMAGES, para versiones anteriores READ_EXTERNAL_STORAGE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.READ_MEDIA_IMAGES,
                                android.Manifest.permission.READ_MEDIA_AUDIO},
                        PERMISSION_STORAGE_REQUEST_CODE);
                return false;
            }
        } else {
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        PERMISSION_STORAGE_REQUEST_CODE);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean concedido = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        switch (requestCode) {
            case PERMISSION_NOTIFICATION_REQUEST_CODE:
                // Permiso de notificaciones (Android 13+)
                if (concedido) {
                    Log.d(TAG, "✅ Permiso de notificaciones concedido");
                    sugerirPermisoPantallaCompleta();
                } else {
                    Log.w(TAG, "⚠️ Permiso de notificaciones denegado");
                    Toast.makeText(this, "Las notificaciones no funcionarán sin permiso",
                            Toast.LENGTH_LONG).show();
                }
                break;

            case PERMISSION_CAMERA_REQUEST_CODE:
                // Permiso de cámara
                if (concedido) {
                    Log.d(TAG, "✅ Permiso de cámara concedido");
                    Toast.makeText(this, "Permiso de cámara concedido 📷", Toast.LENGTH_SHORT).show();
                    pendingCamara = false;
                } else {
                    Log.w(TAG, "⚠️ Permiso de cámara denegado");
                    Toast.makeText(this, "No podrás tomar fotos sin permiso de cámara",
                            Toast.LENGTH_LONG).show();
                }
                // Verificar si había permisos pendientes de la Web
                verificarPermisosPendientesWebView();
                // Si hay un selector de archivos esperando la decisión de la cámara,
                // abrirlo ahora que el usuario YA respondió al permiso.
                if (filePathCallback != null && (chooserAceptaImagenes || chooserAceptaVideo)) {
                    abrirSelectorArchivos(concedido);
                }
                break;

            case PERMISSION_AUDIO_REQUEST_CODE:
                // Permiso de micrófono
                if (concedido) {
                    Log.d(TAG, "✅ Permiso de micrófono concedido");
                    Toast.makeText(this, "Permiso de micrófono concedido 🎤", Toast.LENGTH_SHORT).show();
                    pendingAudio = false;
                } else {
                    Log.w(TAG, "⚠️ Permiso de micrófono denegado");
                    Toast.makeText(this, "No podrás grabar audios sin permiso de micrófono",
                            Toast.LENGTH_LONG).show();
                }
                // Verificar si había permisos pendientes de la Web
                verificarPermisosPendientesWebView();
                break;

            case PERMISSION_LOCATION_REQUEST_CODE:
                // Permiso de ubicación
                if (concedido) {
                    Log.d(TAG, "✅ Permiso de ubicación concedido");
                    Toast.makeText(this, "Permiso de ubicación concedido 📍", Toast.LENGTH_SHORT).show();
                } else {
                    Log.w(TAG, "⚠️ Permiso de ubicación denegado");
                    Toast.makeText(this, "No podrás compartir ubicación sin permiso",
                            Toast.LENGTH_LONG).show();
                }
                break;

            case PERMISSION_STORAGE_REQUEST_CODE:
                // Permiso de almacenamiento
                if (concedido) {
                    Log.d(TAG, "✅ Permiso de almacenamiento concedido");
                    Toast.makeText(this, "Permiso de almacenamiento concedido 📁",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Log.w(TAG, "⚠️ Permiso de almacenamiento denegado");
                    Toast.makeText(this, "No podrás seleccionar archivos sin permiso de almacenamiento",
                            Toast.LENGTH_LONG).show();
                }
                break;

            case PERMISSION_VIDEO_CALL_REQUEST_CODE:
                // Permisos de la VIDEOLLAMADA (cámara + micrófono). Si se concedieron y había
                // una videollamada pendiente, se prepara el motor y se abre la pantalla.
                // Si alguno quedó negado, se avisa.
                boolean camOk = ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                boolean audOk = ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                if (camOk && audOk && pendienteIniciarVideo) {
                    pendienteIniciarVideo = false;
                    try {
                        LlamadasZego.crearSiNecesario((Application) getApplicationContext(), webView);
                        Intent iv = new Intent(this, LlamadaVideoActivity.class);
                        iv.putExtra("roomId", pendVideoRoom);
                        iv.putExtra("uid", pendVideoUid);
                        iv.putExtra("nombre", pendVideoNombre);
                        iv.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(iv);
                    } catch (Exception e) {
                        Log.w(TAG, "No se pudo abrir la videollamada: " + e.getMessage());
                    }
                } else {
                    pendienteIniciarVideo = false;
                    Toast.makeText(this, "Para videollamar se necesita cámara y micrófono",
                            Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Verifica si hay permisos pendientes de la Web y los concede/deniega según corresponda
     */
    private void verificarPermisosPendientesWebView() {
        if (pendingPermissionRequest != null) {
            boolean tienePermisoCamara = !pendingCamara ||
                    (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED);
            boolean tienePermisoAudio = !pendingAudio ||
                    (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED);

            if (tienePermisoCamara && tienePermisoAudio) {
                // Conceder permisos a la Web
                final PermissionRequest request = pendingPermissionRequest;
                runOnUiThread(() -> {
                    request.grant(request.getResources());
                    Log.d(TAG, "✅ Permisos Web concedidos después de respuesta del usuario");
                    Toast.makeText(MainActivity.this, "Permisos concedidos 🎉", Toast.LENGTH_SHORT).show();
                });
                pendingPermissionRequest = null;
                pendingCamara = false;
                pendingAudio = false;
            } else {
                // El usuario ya respondió y negó alguno: denegar la solicitud de la Web
                final PermissionRequest request = pendingPermissionRequest;
                runOnUiThread(() -> {
                    request.deny();
                    Log.w(TAG, "⚠️ Permisos Web denegados - el usuario no concedió todos los permisos");
                    Toast.makeText(MainActivity.this, "Concede los permisos en Ajustes > Aplicaciones > TECNI-YA", Toast.LENGTH_LONG).show();
                });
                pendingPermissionRequest = null;
                pendingCamara = false;
                pendingAudio = false;
            }
        }
    }

    // --- CONFIGURACIÓN WEBVIEW ---

    /** Oculta el splash overlay nativo con un desvanecido suave. */
    private void ocultarSplashNativo() {
        try {
            if (splashOverlay != null && splashOverlay.getVisibility() == View.VISIBLE) {
                splashOverlay.animate()
                        .alpha(0f)
                        .setDuration(220)
                        .withEndAction(() -> {
                            try { splashOverlay.setVisibility(View.GONE); } catch (Exception ignored) {}
                        })
                        .start();
                Log.d(TAG, "🌟 Splash nativo ocultado (la app ya está lista)");
            }
        } catch (Exception e) {
            try { if (splashOverlay != null) splashOverlay.setVisibility(View.GONE); } catch (Exception ignored) {}
        }
    }

    /**
     * Configura el WebView con los ajustes, el puente JavaScript y los clientes necesarios
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configurarWebView() {
        WebSettings settings = webView.getSettings();

        // Habilitar JavaScript (necesario para la interfaz web)
        settings.setJavaScriptEnabled(true);

        // Configurar almacenamiento y bases de datos
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // Configurar rendimiento y visualización
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Múltiples ventanas y geolocalización
        settings.setSupportMultipleWindows(true);
        settings.setGeolocationEnabled(true);

        // Rendimiento para Cámara/Video
        settings.setOffscreenPreRaster(true);
        settings.setMediaPlaybackRequiresUserGesture(false);

        // Prioridad IMPORTANT para el renderer del WebView, para que no se desprioritice
        // al ir la app a segundo plano.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
            Log.d(TAG, "🛡 Renderer del WebView fijado en IMPORTANT (no depriorizar en 2º plano)");
        }

        // Interfaz JavaScript para comunicación con la Web
        webView.addJavascriptInterface(new WebAppInterface(), "AndroidBridge");

        // Cliente WebView para control de navegación
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri destino = request.getUrl();
                String url = destino.toString();
                // Manejar enlaces especiales de telefono, SMS, WhatsApp, etc.
                if (esUrlDeLaApp(destino)) {
                    // Las páginas de la propia web de la app se cargan en el WebView
                    view.loadUrl(url);
                } else {
                    // Otras webs y esquemas especiales (tel:, sms:, mailto:, whatsapp:, etc.)
                    // se delegan a la aplicación correspondiente en el dispositivo
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.w(TAG, "No se pudo abrir: " + url);
                    }
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                // Una página nueva empieza a cargar: hasta onPageFinished las inyecciones quedan pendientes.
                paginaLista = false;
                Log.d(TAG, "📄 [WebView] onPageStarted: " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                // Quitar el splash nativo: la página ya cargó.
                ocultarSplashNativo();
                // La web ya cargó: desde ahora las inyecciones JS (respuesta de llamada) sí se aplican.
                paginaLista = true;
                // Entregar a la web la respuesta de llamada que quedó guardada mientras cargaba.
                if (pushLlamadaPendiente != null) {
                    try {
                        webView.evaluateJavascript(pushLlamadaPendiente, null);
                        pushLlamadaPendiente = null;
                    } catch (Exception e) {
                        Log.w(TAG, "No se pudo aplicar respuesta de llamada pendiente: " + e.getMessage());
                    }
                }
                // Inyectar el detector de scroll JavaScript para el control del SwipeRefresh
                inyectarScrollDetector();
                // Inyectar el envoltorio de navigator.mediaDevices.getUserMedia
                inyectarGetUserMediaPolyfill();

                // ZEGO: si hay una llamada en curso (la web se recargó, o es una MainActivity nueva),
                // sus eventos pasan a esta WebView y se avisa para restaurar su estado.
                if (LlamadasZego.enLlamada()) {
                    LlamadasZego.crearSiNecesario((Application) getApplicationContext(), webView);
                    LlamadasZego.notificarRestauracion();
                }

                // Pre-cargar el motor ZEGO tras ~4 s, para que el primer toque a 📞 no se
                // vea congelado. Solo prepara el motor; no abre nada ni pide permisos.
                webView.postDelayed(() -> {
                    try {
                        LlamadasZego.crearSiNecesario((Application) getApplicationContext(), webView);
                        Log.d(TAG, "🛰 Motor ZEGO pre-cargado");
                    } catch (Exception e) {
                        Log.w(TAG, "No se pudo pre-cargar el motor ZEGO: " + e.getMessage());
                    }
                }, 4000);

                // Comprobar si hay una versión nueva de la app.
                if (!chequeoAutomaticoHecho) {
                    chequeoAutomaticoHecho = true;
                    webView.postDelayed(() -> consultarActualizacion(false), 5000);
                }

            }

            // Si el proceso renderer del WebView murió, no se deja caer la app: ese WebView
            // ya no se puede usar, así que se recrea la Activity, que crea uno nuevo y carga la
            // URL inicial (sin repetir la respuesta de llamada con la que se abrió).
            @Override
            public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail detail) {
                Log.e(TAG, "⚠️ Renderer del WebView murió: " + detail);
                if (isFinishing() || isDestroyed()) return false;
                runOnUiThread(() -> {
                    try {
                        progressBar.setVisibility(View.VISIBLE);
                        swipeRefresh.setEnabled(false);
                        getIntent().removeExtra("llamadaAccion");
                        recreate();
                    } catch (Exception e) {
                        Log.e(TAG, "Error al recuperar el WebView tras crash del renderer: " + e.getMessage());
                    }
                });
                return true;
            }
        });

        // Cliente Chrome para funciones avanzadas (permisos, alertas, selección de archivos)
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Pasar los mensajes de la consola JS al logcat.
                try {
                    Log.d(TAG, "[web] " + consoleMessage.message());
                } catch (Exception ignored) {}
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView.HitTestResult hitTest = view.getHitTestResult();
                String urlEnlace = (hitTest != null) ? hitTest.getExtra() : null;
                if (urlEnlace == null) {
                    return false;
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(urlEnlace));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.w(TAG, "No se pudo abrir enlace externo: " + urlEnlace);
                }
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }
            }

            // Los diálogos JS (window.alert / window.confirm / window.prompt) se muestran como
            // diálogos nativos de Android y el resultado se devuelve con result.confirm() / result.cancel().
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("TECNI-YA")
                        .setMessage(message)
                        .setCancelable(false)
                        .setOnCancelListener(d -> result.cancel())
                        .setPositiveButton("Aceptar", (d, w) -> result.confirm())
                        .show();
                // true = ya lo atendimos.
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("TECNI-YA")
                        .setMessage(message)
                        .setCancelable(false)
                        .setOnCancelListener(d -> result.cancel())
                        .setPositiveButton("Aceptar", (d, w) -> result.confirm())
                        .setNegativeButton("Cancelar", (d, w) -> result.cancel())
                        .show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                                      JsPromptResult result) {
                final android.widget.EditText input = new android.widget.EditText(MainActivity.this);
                input.setSingleLine(true);
                if (defaultValue != null) {
                    input.setText(defaultValue);
                    input.setSelection(input.getText().length());
                }
                // Margen lateral del campo (16 dp).
                int margen = (int) (16 * getResources().getDisplayMetrics().density);
                AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle("TECNI-YA")
                        .setMessage(message)
                        .setCancelable(false)
                        .setOnCancelListener(d -> result.cancel())
                        .setPositiveButton("Aceptar", (d, w) -> result.confirm(input.getText().toString()))
                        .setNegativeButton("Cancelar", (d, w) -> result.cancel())
                        .create();
                dialog.setView(input, margen, 0, margen, 0);
                dialog.show();
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                String recursos = TextUtils.join(", ", request.getResources());
                Log.d(TAG, "🔐 Solicitud de permiso Web: " + request.getOrigin() + " - Recursos: " + recursos);

                // Verificar permisos Android antes de concedérselos a la Web
                boolean pideCamara = false;
                boolean pideAudio = false;
                for (String r : request.getResources()) {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) pideCamara = true;
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) pideAudio = true;
                }

                boolean tieneCamara = !pideCamara || ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                boolean tieneAudio  = !pideAudio  || ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

                if (tieneCamara && tieneAudio) {
                    // Si ya tiene los permisos Android, conceder inmediatamente a la Web
                    runOnUiThread(() -> {
                        request.grant(request.getResources());
                        Log.d(TAG, "✅ Permisos Web concedidos: " + recursos);
                    });
                } else {
                    // Guardar la request y solicitar permisos Android
                    pendingPermissionRequest = request;
                    pendingCamara = pideCamara && !tieneCamara;
                    pendingAudio  = pideAudio  && !tieneAudio;
                    // Android atiende una solicitud a la vez: cámara y micrófono van juntos.
                    if (pendingCamara && pendingAudio) ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO},
                            PERMISSION_CAMERA_REQUEST_CODE);
                    else if (pendingCamara) verificarPermisoCamara();
                    else verificarPermisoAudio();
                    Log.d(TAG, "⏳ Permisos Web pendientes - esperando respuesta del usuario...");
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                Log.d(TAG, "📍 Solicitud de geolocalización de: " + origin);
                if (verificarPermisoUbicacion()) {
                    callback.invoke(origin, true, false);
                    Log.d(TAG, "📍 Geolocalización permitida para: " + origin);
                } else {
                    // Mostrar diálogo explicativo
                    runOnUiThread(() -> new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Permiso de ubicación")
                            .setMessage("TECNI-YA quiere acceder a tu ubicación para compartirla en el chat.")
                            .setPositiveButton("Permitir", (dialog, which) -> {
                                if (verificarPermisoUbicacion()) {
                                    callback.invoke(origin, true, false);
                                } else {
                                    callback.invoke(origin, false, false);
                                }
                            })
                            .setNegativeButton("Denegar", (dialog, which) ->
                                    callback.invoke(origin, false, false))
                            .show());
                }
            }

            // Manejo de selección de archivos, fotos, videos, audio
            @SuppressLint("IntentReset")
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                Log.d(TAG, "📁 Solicitud de selección de archivo");

                // Cancelar callback anterior si existe
                if (MainActivity.this.filePathCallback != null) {
                    MainActivity.this.filePathCallback.onReceiveValue(null);
                }
                MainActivity.this.filePathCallback = filePathCallback;

                // Verificar qué tipos de archivo se aceptan
                boolean aceptaImagenes = false;
                boolean aceptaVideo = false;

                if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null) {
                    for (String mimeType : fileChooserParams.getAcceptTypes()) {
                        if (mimeType != null) {
                            if (mimeType.startsWith("image") || mimeType.equals("*/*")) {
                                aceptaImagenes = true;
                            }
                            if (mimeType.startsWith("video") || mimeType.equals("*/*")) {
                                aceptaVideo = true;
                            }
                        }
                    }
                }

                // Guardar qué tipos aceptamos para usarlo después de los permisos
                chooserAceptaImagenes = aceptaImagenes;
                chooserAceptaVideo = aceptaVideo;
                chooserMultiple = fileChooserParams != null
                        && fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;

                // Editor NATIVO de reels activado por la web (prepararEditorReel): el próximo
                // input de video abre VideoTrimmerActivity.
                if (editorReelPendiente && aceptaVideo) {
                    editorReelPendiente = false;
                    try {
                        Log.d(TAG, "[editor] Abriendo editor NATIVO de reels");
                        Intent editor = new Intent(MainActivity.this,
                                VideoTrimmerActivity.class);
                        startActivityForResult(editor, VIDEO_EDITOR_REQUEST_CODE);
                    } catch (Exception e) {
                        // Si el editor nativo no abre, se cancela la selección.
                        Log.w(TAG, "No se pudo abrir el editor de reels: " + e.getMessage());
                        if (MainActivity.this.filePathCallback != null) {
                            MainActivity.this.filePathCallback.onReceiveValue(null);
                            MainActivity.this.filePathCallback = null;
                        }
                    }
                    return true;
                }

                // Pre-verificar permisos para poder ofrecer Cámara en las opciones; si faltan
                // se solicitan y se abre el selector cuando el usuario responda.
                if (aceptaImagenes || aceptaVideo) {
                    if (!verificarPermisoCamara()) {
                        return true;
                    }
                }
                abrirSelectorArchivos(true);
                return true;
            }
        });
    }

    /** Indica si la URL pertenece a la web de la app (mismo esquema y host que URL_INICIO). */
    private boolean esUrlDeLaApp(Uri uri) {
        if (uri == null) return false;
        Uri inicio = Uri.parse(URL_INICIO);
        return inicio.getScheme() != null && inicio.getScheme().equalsIgnoreCase(uri.getScheme())
                && inicio.getHost() != null && inicio.getHost().equalsIgnoreCase(uri.getHost());
    }

    // --- MANEJO DE ARCHIVOS Y SELECTORES ---

    /**
     * Abre el selector de archivos nativo de Android
     * Permite elegir galería o tomar nueva foto/video con la cámara
     * @param ofrecerCamara si se ofrecen también las opciones de cámara
     */
    private void abrirSelectorArchivos(boolean ofrecerCamara) {
        if (filePathCallback == null) {
            return;
        }

        // Intent para seleccionar desde la galería/archivos
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickIntent.setType("*/*");
        if (chooserMultiple) pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        // Si solo acepta imágenes o videos, especificarlo
        if (chooserAceptaImagenes && !chooserAceptaVideo) {
            pickIntent.setType("image/*");
        } else if (chooserAceptaVideo && !chooserAceptaImagenes) {
            pickIntent.setType("video/*");
        }

        // Lista para opciones adicionales (cámara)
        ArrayList<Intent> extraIntents = new ArrayList<>();

        // Opción de tomar FOTO con la cámara
        if (ofrecerCamara && verificarPermisoCamara() && chooserAceptaImagenes) {
            Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (camIntent.resolveActivity(getPackageManager()) != null) {
                try {
                    cameraImageFile = crearArchivoImagen();
                    if (cameraImageFile != null) {
                        cameraImageUri = androidx.core.content.FileProvider.getUriForFile(
                                this,
                                "com.lorvatix.app.fileprovider",
                                cameraImageFile
                        );
                        camIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                        extraIntents.add(camIntent);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error al crear archivo para foto: " + e.getMessage());
                    cameraImageUri = null;
                    cameraImageFile = null;
                }
            }
        }

        // Opción de tomar VIDEO con la cámara
        if (ofrecerCamara && verificarPermisoCamara() && chooserAceptaVideo) {
            Intent vidIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            if (vidIntent.resolveActivity(getPackageManager()) != null) {
                try {
                    String marcaTiempo = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                    videoFile = File.createTempFile(
                            "LorvaTix_video_" + marcaTiempo + "_",
                            ".mp4",
                            getExternalFilesDir(Environment.DIRECTORY_MOVIES)
                    );
                    if (videoFile != null) {
                        videoUri = androidx.core.content.FileProvider.getUriForFile(
                                this,
                                "com.lorvatix.app.fileprovider",
                                videoFile
                        );
                        vidIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
                        vidIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                        extraIntents.add(vidIntent);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error al crear archivo para video: " + e.getMessage());
                    videoUri = null;
                    videoFile = null;
                }
            }
        }

        // Crear el selector con las opciones adicionales
        Intent chooserIntent = Intent.createChooser(pickIntent, "Seleccionar archivo");
        if (!extraIntents.isEmpty()) {
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new Intent[0]));
        }

        // El resultado (cámara o galería) llega por onActivityResult.
        startActivityForResult(chooserIntent, FILE_CHOOSER_REQUEST_CODE);
    }

    /**
     * Crea un archivo para guardar una imagen capturada desde la cámara
     */
    private File crearArchivoImagen() throws IOException {
        String marcaTiempo = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String nombreArchivo = "LorvaTix_" + marcaTiempo + "_";
        File directorioAlmacenamiento = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(nombreArchivo, ".jpg", directorioAlmacenamiento);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Resultado del editor NATIVO de reels: entrega el video recortado (o null si cancelaron).
        if (requestCode == VIDEO_EDITOR_REQUEST_CODE) {
            if (filePathCallback == null) {
                Log.w(TAG, "filePathCallback es null (editor de reels)");
                return;
            }
            Uri[] result = null;
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                result = new Uri[]{data.getData()};
                Log.d(TAG, "[editor] Video editado listo: " + data.getData());
            }
            filePathCallback.onReceiveValue(result);
            filePathCallback = null;
            return;
        }
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            if (filePathCallback == null) {
                Log.w(TAG, "⚠️ filePathCallback es null");
                return;
            }

            Uri[] result = null;

            if (resultCode == RESULT_OK) {
                if (data == null || data.getData() == null) {
                    if (data != null && data.getClipData() != null) {
                        // Múltiples archivos seleccionados
                        int count = data.getClipData().getItemCount();
                        result = new Uri[count];
                        for (int i = 0; i < count; i++) {
                            result[i] = data.getClipData().getItemAt(i).getUri();
                        }
                    } else if (cameraImageUri != null && (videoFile == null || videoFile.length() == 0)) {
                        // Si no se seleccionó archivo (se capturó de la cámara), usar el archivo creado
                        // (la foto, salvo que se haya grabado el video)
                        result = new Uri[]{cameraImageUri};

                        // Notificar al escáner de medios para que aparezca en la galería
                        if (cameraImageFile != null && cameraImageFile.exists()) {
                            Intent broadcastIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            broadcastIntent.setData(cameraImageUri);
                            sendBroadcast(broadcastIntent);
                        }
                    } else if (videoUri != null) {
                        result = new Uri[]{videoUri};

                        // Notificar al escáner de medios para que aparezca en la galería
                        if (videoFile != null && videoFile.exists()) {
                            Intent broadcastIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            broadcastIntent.setData(videoUri);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // Un solo archivo seleccionado (foto o video)
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        result = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }

            // Devolver el resultado al callback (puede ser null si se canceló)
            filePathCallback.onReceiveValue(result);
            filePathCallback = null;
            cameraImageUri = null;
            cameraImageFile = null;
            videoUri = null;
            videoFile = null;
        }
    }

    // ================================================================
    // Retroceso con botón ATRÁS en toda la app (tecla física + gesto)
    // ================================================================

    @Override
    public void onBackPressed() {
        manejarRetroceso();
    }

    /**
     * La app se abrió desde el botón "Rechazar" de una llamada: cuando la web termina de
     * procesar la respuesta (o a los 30 s) se manda al fondo. Un intent nuevo lo limpia.
     */
    private volatile boolean abiertaPorRechazoNotif = false;

    /**
     * Botón atrás (tecla física y gesto de retroceso): primero deja que la web cierre lo que
     * tenga abierto; si no queda nada, retrocede en el historial o pregunta si salir.
     */
    private void manejarRetroceso() {
        // Llamada en curso: el botón atrás CORTA la llamada.
        if (LlamadasZego.enLlamada()) { runOnUiThread(LlamadasZego::colgar); return; }
        Log.d(TAG, "🔙 [Android] manejarRetroceso: evaluando en la web…");
        try {
            webView.evaluateJavascript(
                    "(function(){" +
                            "   try {" +
                            "     if (window.__retrocesoApp && window.__retrocesoApp() === 'handled') return 'handled';" +
                            "     var modales = document.querySelectorAll('.proyectos-full-modal.active, .modal.active, [id$=\"Modal\"].active');" +
                            "     for (var i = modales.length - 1; i >= 0; i--) {" +
                            "       var m = modales[i];" +
                            "       if (!m || m.id === 'chatContainer' || m.id === 'usersPanel') continue;" +
                            "       var iframe = m.querySelector('iframe');" +
                            "       if (iframe && iframe.contentWindow) {" +
                            "         try {" +
                            "           var base = (iframe.getAttribute('src')||'').split('?')[0].split('/').pop();" +
                            "           var actual = String(iframe.contentWindow.location.href||'').split('?')[0].split('/').pop();" +
                            "           if (actual && actual !== base && actual !== 'about:blank') {" +
                            "             iframe.contentWindow.history.back();" +
                            "             return 'handled';" +
                            "           }" +
                            "         } catch(e) {}" +
                            "       }" +
                            "       var btn = m.querySelector('.close-modal-btn');" +
                            "       if (btn) { btn.click(); } else { m.classList.remove('active'); }" +
                            "       return 'handled';" +
                            "     }" +
                            "   } catch(e) {}" +
                            "   return 'no';" +
                            " })()", result -> {
                        String r = (result != null) ? result.replace("\"", "") : "no";
                        Log.d(TAG, "🔙 [Android] Resultado de la web: '" + r + "'");
                        if ("handled".equals(r)) return;
                        runOnUiThread(() -> {
                            if (webView.canGoBack()) {
                                Log.d(TAG, "🔙 [Android] 'no' → webView.canGoBack() true → goBack()");
                                webView.goBack();
                            } else {
                                Log.w(TAG, "🔙 [Android] 'no' y sin historial → mostrar diálogo Salir");
                                mostrarDialogoSalir();
                            }
                        });
                    });
        } catch (Exception e) {
            if (webView.canGoBack()) webView.goBack(); else mostrarDialogoSalir();
        }
    }

    private void mostrarDialogoSalir() {
        new AlertDialog.Builder(this)
                .setTitle("Salir")
                .setMessage("¿Quieres salir de TECNI-YA?")
                .setPositiveButton("Sí", (dialog, which) -> finish())
                .setNegativeButton("No", null)
                .show();
    }

    // ============================================================
    // ACTUALIZACIONES: comparar versiones, descarga directa → instalador nativo.
    // ============================================================

    /** Versión (versionCode) de la app actualmente instalada en este móvil. */
    private int versionCodeInstalada() {
        try {
            android.content.pm.PackageInfo pi =
                    getPackageManager().getPackageInfo(getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) {
            Log.w(TAG, "No se pudo leer el versionCode instalado: " + e.getMessage());
            return 0;
        }
    }

    /** Nombre visible de la versión instalada (ej. "1.0", "1.1"). */
    private String versionNombreInstalada() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) { return "?"; }
    }

    /**
     * Al arrancar, compara la versión instalada con la última guardada. Si CAMBIÓ (la app
     * acaba de actualizarse), limpia la caché del WebView para que cargue la web nueva.
     */
    private void limpiarCacheTrasActualizar() {
        try {
            int vActual = versionCodeInstalada();
            int vAnterior = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getInt(KEY_VERSION_INSTALADA, 0);
            if (vAnterior != 0 && vActual != 0 && vAnterior != vActual) {
                if (webView != null) webView.clearCache(true);
                Log.d(TAG, "🧹 Caché del WebView limpiada tras actualizar (" + vAnterior + " → " + vActual + ")");
            }
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putInt(KEY_VERSION_INSTALADA, vActual).apply();
        } catch (Exception e) {
            Log.w(TAG, "No se pudo limpiar la caché tras actualizar: " + e.getMessage());
        }
    }

    /**
     * Comprueba en Firestore (landingPage/contenido) si hay un APK nuevo.
     * @param manual true si la pidió la web (muestra siempre un resultado, aunque esté al día).
     *               false si fue el chequeo discreto al cargar la página.
     */
    private void consultarActualizacion(boolean manual) {
        if (manual) {
            try { Toast.makeText(this, "🔄 Buscando actualizaciones…", Toast.LENGTH_SHORT).show(); }
            catch (Exception ignored) {}
        }
        try {
            FirebaseFirestore.getInstance().collection("landingPage").document("contenido")
                    .get()
                    .addOnSuccessListener(doc -> runOnUiThread(() -> {
                        if (doc != null && doc.exists()) {
                            evaluarActualizacion(
                                    (int) leerNumero(doc.get("apkCodigo")),
                                    doc.getString("apkVersion"),
                                    doc.getString("apkUrl"),
                                    doc.getString("apkNotas"),
                                    leerBooleano(doc.get("apkObligatoria")),
                                    manual);
                        } else {
                            Log.d(TAG, "ℹ️ landingPage/contenido no existe: no se puede comprobar la versión");
                            if (manual) avisoNoSePudoComprobar();
                        }
                    }))
                    .addOnFailureListener(e -> runOnUiThread(() -> {
                        Log.w(TAG, "No se pudo comprobar la versión en Firestore: " + e.getMessage());
                        if (manual) avisoNoSePudoComprobar();
                    }));
        } catch (Exception e) {
            Log.w(TAG, "Error al comprobar la actualización: " + e.getMessage());
            if (manual) avisoNoSePudoComprobar();
        }
    }

    /** Compara y, si hay versión nueva, avisa. */
    private void evaluarActualizacion(int codigoRemoto, String nombreRemoto, String url,
                                      String notas, boolean obligatoria, boolean manual) {
        if (isFinishing() || isDestroyed()) return;
        int codigoLocal = versionCodeInstalada();
        if (codigoRemoto <= 0) {
            // No hay ninguna versión marcada en Firestore.
            Log.d(TAG, "ℹ️ Sin apkCodigo en Firestore: no se puede comparar versiones");
            if (manual) avisoNoSePudoComprobar();
            return;
        }
        if (codigoRemoto <= codigoLocal) {
            Log.d(TAG, "✅ App al día (" + codigoLocal + " >= " + codigoRemoto + ")");
            if (manual) {
                new AlertDialog.Builder(this)
                        .setTitle("✅ Estás al día")
                        .setMessage("Tienes la última versión de TECNI-YA instalada."
                                + "\n\nVersión: " + versionNombreInstalada()
                                + " (" + codigoLocal + ")")
                        .setPositiveButton("Genial", null)
                        .show();
            }
            return;
        }
        // ¡Hay una versión nueva!
        if (dialogoActualizacionMostrado && !manual) return;  // ya lo avisamos en esta sesión
        dialogoActualizacionMostrado = true;

        final String urlDescarga = (url != null && !url.trim().isEmpty())
                ? url.trim() : URL_APK_RESPALDO;
        final String version = (nombreRemoto != null && !nombreRemoto.trim().isEmpty())
                ? nombreRemoto.trim() : String.valueOf(codigoRemoto);

        StringBuilder mensaje = new StringBuilder();
        mensaje.append("Versión instalada: ").append(versionNombreInstalada())
                .append(" (").append(codigoLocal).append(")");
        mensaje.append("\nNueva versión: ").append(version).append(" (").append(codigoRemoto).append(")");
        if (notas != null && !notas.trim().isEmpty()) {
            mensaje.append("\n\nNovedades:\n").append(notas.trim());
        }
        if (obligatoria) {
            mensaje.append("\n\nEsta actualización es obligatoria para seguir usando la app.");
        }

        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(obligatoria ? "⚠️ Actualización obligatoria" : "🚀 Versión nueva disponible")
                .setMessage(mensaje.toString())
                .setCancelable(!obligatoria)
                .setPositiveButton("⬇️ Actualizar ahora", (d, w) ->
                        iniciarActualizacion(urlDescarga, codigoRemoto, version));
        if (obligatoria) {
            b.setNeutralButton("Salir", (d, w) -> finish());
        } else {
            b.setNegativeButton("Más tarde", null);
        }
        b.show();
        Log.d(TAG, "🚀 Aviso de actualización mostrado: " + version + " (" + codigoRemoto + ")");
    }

    /** Aviso cuando se pidió comprobar y no se pudo (sin internet, error, no existe el dato). */
    private void avisoNoSePudoComprobar() {
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this)
                .setTitle("📶 Sin conexión")
                .setMessage("No se pudo comprobar si hay una versión nueva. "
                        + "Revisa tu internet e inténtalo otra vez.")
                .setPositiveButton("Entendido", null)
                .show();
    }

    /**
     * ¿La app se instaló desde Google Play? Si SÍ, la actualización se hace desde Play
     * y no con el APK de la página.
     */
    private boolean estaInstaladaDesdePlay() {
        try {
            PackageManager pm = getPackageManager();
            String instalador;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                android.content.pm.InstallSourceInfo isi = pm.getInstallSourceInfo(getPackageName());
                instalador = (isi == null) ? null : isi.getInstallingPackageName();
            } else {
                @SuppressWarnings("deprecation")
                String legacy = pm.getInstallerPackageName(getPackageName());
                instalador = legacy;
            }
            boolean desdePlay = instalador != null && instalador.contains("vending");
            Log.d(TAG, "🏪 Origen de instalación: " + instalador + (desdePlay ? " (Google Play)" : " (APK directo)"));
            return desdePlay;
        } catch (Exception e) {
            Log.w(TAG, "No se pudo saber el origen de instalación: " + e.getMessage());
            return false;
        }
    }

    /** Lee un campo numérico de Firestore (puede llegar como Long, Double o String). */
    private long leerNumero(Object v) {
        if (v == null) return 0;
        if (v instanceof Number) return ((Number) v).longValue();
        try { return Long.parseLong(String.valueOf(v).trim()); } catch (Exception e) { return 0; }
    }

    /** Lee un campo booleano de Firestore (puede llegar como Boolean o String "true"/"1"). */
    private boolean leerBooleano(Object v) {
        if (v == null) return false;
        if (v instanceof Boolean) return (Boolean) v;
        String s = String.valueOf(v).trim().toLowerCase(Locale.ROOT);
        return s.equals("true") || s.equals("1") || s.equals("si") || s.equals("sí") || s.equals("yes");
    }

    /**
     * Inicia la actualización: si la copia es de Google Play, manda a Play; en Android 8+
     * pide antes el permiso de instalar apps desconocidas si falta; si no, descarga el APK.
     */
    private void iniciarActualizacion(String url, int codigoRemoto, String version) {
        // Si la copia instalada es de Google Play, NO se actualiza desde el APK de la página:
        // se manda a actualizar desde Google Play.
        if (estaInstaladaDesdePlay()) {
            new AlertDialog.Builder(this)
                    .setTitle("⭐ Actualiza desde Google Play")
                    .setMessage("Esta copia de TECNI-YA se instaló desde Google Play, "
                            + "así que la actualización la entrega Play (no la página de descarga).")
                    .setPositiveButton("Abrir Google Play", (d, w) -> abrirFichaPlay())
                    .setNegativeButton("Ahora no", null)
                    .show();
            return;
        }

        // Permiso para instalar apps desconocidas (solo Android 8+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !getPackageManager().canRequestPackageInstalls()) {
            descargaPendienteUrl = url;
            descargaPendienteCodigo = codigoRemoto;
            descargaPendienteVersion = version;
            new AlertDialog.Builder(this)
                    .setTitle("⚙️ Falta un permiso")
                    .setMessage("Para instalar la actualización, Android necesita que permitas a "
                            + "TECNI-YA instalar apps. Se abrirá el ajuste: activa \"Permitir de esta fuente\" "
                            + "y vuelve.\n\nLa descarga continuará sola al regresar.")
                    .setPositiveButton("Abrir ajuste", (d, w) -> {
                        try {
                            Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                            i.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(i);
                        } catch (Exception e) {
                            Log.w(TAG, "Ajuste de orígenes desconocidos no disponible: " + e.getMessage());
                            abrirAjusteOrigenesApk();
                        }
                    })
                    .setNegativeButton("Cancelar", (d, w) -> {
                        descargaPendienteUrl = null;
                        descargaPendienteCodigo = 0;
                        descargaPendienteVersion = "";
                    })
                    .show();
            return;
        }

        descargarApk(url, codigoRemoto, version);
    }

    /** Manda al usuario a la página de TECNI-YA en Google Play. */
    private void abrirFichaPlay() {
        String pkg = getPackageName();
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception e) {
            try {
                Intent i2 = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
                i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i2);
            } catch (Exception ignored) {
                Toast.makeText(this, "Abre Google Play y busca TECNI-YA ancón.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /** Respaldo: abre Ajustes de seguridad para que active "orígenes desconocidos". */
    private void abrirAjusteOrigenesApk() {
        try {
            startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
        } catch (Exception e) {
            Toast.makeText(this, "Abre Ajustes → Aplicaciones → TECNI-YA → Instalar apps desconocidas.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Descarga el APK con el gestor de descargas de Android. Al terminar, el receptor
     * llama a validarEInstalarApk() y se abre el instalador oficial de Android.
     */
    private void descargarApk(String url, int codigoRemoto, String version) {
        try {
            String nombre = "TECNI-YA-" + ((version != null && !version.trim().isEmpty()) ? version.trim() : String.valueOf(codigoRemoto)) + ".apk";
            File dirDescargas = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dirDescargas == null) dirDescargas = getCacheDir();
            archivoDescargado = new File(dirDescargas, nombre);
            codigoVersionNueva = codigoRemoto;

            // Si ya se descargó ese mismo APK, no volver a bajarlo.
            if (archivoDescargado.exists()) {
                Log.d(TAG, "📦 APK ya descargado, se reutiliza: " + archivoDescargado.getAbsolutePath());
                validarEInstalarApk();
                return;
            }

            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) {
                avisoDescargaFallida("Este celular no tiene el gestor de descargas de Android.");
                return;
            }

            registrarReceptorDescarga();

            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setTitle("TECNI-YA " + ((version != null && !version.trim().isEmpty()) ? version.trim() : String.valueOf(codigoRemoto)));
            req.setDescription("Descargando la actualización de la app…");
            req.setMimeType("application/vnd.android.package-archive");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, nombre);
            req.setAllowedOverMetered(true);
            req.setAllowedOverRoaming(false);

            idDescarga = dm.enqueue(req);
            Toast.makeText(this, "⬇️ Descargando la actualización (~45 MB). Te avisamos al terminar.",
                    Toast.LENGTH_LONG).show();
            Log.d(TAG, "⬇️ Descarga de actualización iniciada (id=" + idDescarga + "): " + url);
        } catch (Exception e) {
            Log.e(TAG, "❌ No se pudo iniciar la descarga: " + e.getMessage());
            avisoDescargaFallida("No se pudo iniciar la descarga de la actualización.");
        }
    }

    /** Registra (una sola vez) el receptor que avisa cuando la descarga terminó. */
    private void registrarReceptorDescarga() {
        if (receptorDescargaRegistrado) return;
        receptorDescarga = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;
                try {
                    long doneId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (doneId != idDescarga || idDescarga < 0) return;  // no era nuestra descarga
                    comprobarDescargaTerminada(doneId);
                } catch (Exception e) {
                    Log.w(TAG, "Error al procesar el fin de descarga: " + e.getMessage());
                }
            }
        };
        IntentFilter f = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        try {
            ContextCompat.registerReceiver(this, receptorDescarga, f,
                    ContextCompat.RECEIVER_EXPORTED);
            receptorDescargaRegistrado = true;
        } catch (Exception e) {
            Log.w(TAG, "No se pudo registrar el receptor (1): " + e.getMessage());
            try {
                registerReceiver(receptorDescarga, f);
                receptorDescargaRegistrado = true;
            } catch (Exception e2) {
                Log.w(TAG, "No se pudo registrar el receptor (2): " + e2.getMessage());
            }
        }
    }

    /** Verifica que la descarga haya terminado bien (no abortada/fallida) y sigue. */
    private void comprobarDescargaTerminada(long doneId) {
        try {
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) return;
            Cursor c = dm.query(new DownloadManager.Query().setFilterById(doneId));
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            validarEInstalarApk();
                        } else if (status == DownloadManager.STATUS_FAILED) {
                            int razon = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                            Log.w(TAG, "❌ Descarga de la actualización fallida (motivo " + razon + ")");
                            avisoDescargaFallida("La descarga se interrumpió (motivo " + razon
                                    + "). Revisa tu internet e inténtalo otra vez.");
                        }
                    }
                } finally { c.close(); }
            }
        } catch (Exception e) {
            Log.w(TAG, "No se pudo comprobar la descarga: " + e.getMessage());
        }
    }

    /**
     * Defensa antes de instalar: el APK debe ser válido, tener el versionCode esperado
     * y la misma firma que la app instalada.
     */
    private void validarEInstalarApk() {
        try {
            File apk = archivoDescargado;
            if (apk == null || !apk.exists()) {
                avisoDescargaFallida("No se encontró el archivo descargado.");
                return;
            }
            PackageManager pm = getPackageManager();
            android.content.pm.PackageInfo info =
                    pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
            if (info == null) {
                apk.delete();
                avisoDescargaFallida("El archivo descargado no es un APK válido. Se borró; inténtalo otra vez.");
                return;
            }
            long codigoDescargado = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    ? info.getLongVersionCode() : info.versionCode;
            if (codigoVersionNueva > 0 && codigoDescargado != codigoVersionNueva) {
                apk.delete();
                avisoDescargaFallida("El APK descargado es la versión " + codigoDescargado
                        + " y se esperaba la " + codigoVersionNueva + ". Se borró; inténtalo otra vez.");
                return;
            }
            if (!firmaCoincide(apk)) {
                apk.delete();
                avisoDescargaFallida("El APK descargado no tiene la firma de TECNI-YA, así que no se instalará (por seguridad).");
                return;
            }
            instalarApk(apk);
        } catch (Exception e) {
            Log.w(TAG, "Error al validar el APK descargado: " + e.getMessage());
            avisoDescargaFallida("No se pudo comprobar la descarga.");
        }
    }

    /**
     * Compara la firma del APK descargado con la de la app instalada y exige que
     * coincidan ANTES de intentar instalar.
     */
    private boolean firmaCoincide(File apk) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return true;  // sin API fiable: no estorbar
        try {
            PackageManager pm = getPackageManager();
            android.content.pm.PackageInfo descargado = pm.getPackageArchiveInfo(
                    apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
            android.content.pm.PackageInfo instalado = pm.getPackageInfo(
                    getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            if (descargado == null || instalado == null
                    || descargado.signingInfo == null || instalado.signingInfo == null) {
                Log.w(TAG, "No hay información de firma para comparar");
                return false;
            }
            Signature[] fd = descargado.signingInfo.getApkContentsSigners();
            Signature[] fi = instalado.signingInfo.getApkContentsSigners();
            if (fd == null || fi == null || fd.length == 0 || fi.length == 0) {
                Log.w(TAG, "Firmas vacías: no se puede comparar");
                return false;
            }
            boolean coincide = java.util.Arrays.equals(fd[0].toByteArray(), fi[0].toByteArray());
            Log.d(TAG, coincide ? "🔐 Firma del APK descargado: coincide con TECNI-YA"
                    : "⛔ Firma del APK descargado: NO coincide");
            return coincide;
        } catch (Exception e) {
            Log.w(TAG, "No se pudo comparar la firma del APK: " + e.getMessage());
            return false;
        }
    }

    /** Abre el instalador oficial de Android sobre el APK validado. */
    private void instalarApk(File apk) {
        try {
            Uri uri = androidx.core.content.FileProvider.getUriForFile(
                    this, getPackageName() + ".fileprovider", apk);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            Log.d(TAG, "📲 Instalador abierto para: " + apk.getAbsolutePath());
        } catch (Exception e) {
            Log.w(TAG, "No se pudo abrir el instalador: " + e.getMessage());
            avisoDescargaFallida("No se pudo abrir el instalador de Android. El APK quedó descargado en la carpeta de la app (Descargas/TECNI-YA).");
        }
    }

    /**
     * Aviso genérico de descarga/instalación fallida, con la opción de abrir la
     * página de descarga en el navegador.
     */
    private void avisoDescargaFallida(String mensaje) {
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this)
                .setTitle("❌ No se pudo actualizar")
                .setMessage(mensaje + "\n\nTambién puedes actualizar desde la página de descarga "
                        + "(pagina-descarga.example) y abrir el APK desde tu navegador.")
            .setPositiveButton("Entendido", null)
            .setNeutralButton("Abrir página", (d, w) -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://pagina-descarga.example/#app")));
                } catch (Exception e) {
                    Log.w(TAG, "No se pudo abrir la página de descarga: " + e.getMessage());
                }
            })
            .show();
    }

    // --- DETECTOR DE SCROLL JAVASCRIPT ---

    /**
     * Inyecta JavaScript para detectar el estado del scroll y habilitar/deshabilitar
     * el SwipeRefresh según corresponda, evitando conflictos con el scroll normal
     */
    private void inyectarScrollDetector() {
        // Los comentarios JS terminan en "\n": el script va en una sola línea y, sin el salto,
        // cada "//" comentaría todo el resto del código.
        String jsCode = "(function() {" +
                "var ultimoScrollTop = -1;" +
                "function reportarScroll() {" +
                "var scrollTop = window.scrollY || window.pageYOffset || document.documentElement.scrollTop || 0;" +
                "// El chat scrollea dentro de un div (#chatMessages), no en la ventana.\n" +
                "// Sin esto, al subir para ver mensajes anteriores el swipe refresh se disparaba\n" +
                "// accidentalmente (porque window.scrollY seguía en 0) y recargaba la página.\n" +
                "try {" +
                "var chatMsgs = document.getElementById('chatMessages');" +
                "var usersPanel = document.getElementById('usersPanel');" +
                "var interno = Math.max(chatMsgs ? chatMsgs.scrollTop : 0, usersPanel ? usersPanel.scrollTop : 0);" +
                "if (interno > 0) { scrollTop = Math.max(scrollTop, interno); }" +
                "var chatPanel = document.getElementById('chatPanel');" +
                "var chatAbierto = chatPanel && (chatPanel.classList.contains('active-mobile') || getComputedStyle(chatPanel).display !== 'none');" +
                "if (chatAbierto) { scrollTop = Math.max(scrollTop, 1); }" +
                "// Si hay una sección/modal abierta (Proyectos, Comidas, Negocios, Admin...), su scroll\n" +
                "// ocurre DENTRO de un iframe. El swipe refresh NUNCA debe habilitarse desde aquí.\n" +
                "// Motivo: en algunos WebView (según versión de Android) onPageFinished se dispara al\n" +
                "// cargar el iframe de la sección, re-ejecuta este detector, ve scrollTop=0 (el padre\n" +
                "// no scrollea) y RE-HABILITA el pull-to-refresh → al querer subir en Proyectos la app\n" +
                "// se refrescaba. Con esta guarda, si hay una sección abierta se reporta scrollTop=1.\n" +
                "var haySeccionAbierta = !!document.querySelector('.proyectos-full-modal.active, .modal.active, [id$=\"Modal\"].active');" +
                "if (haySeccionAbierta) { scrollTop = Math.max(scrollTop, 1); }" +
                "} catch(e) {}" +
                "scrollTop = Math.round(scrollTop);" +
                "if (scrollTop !== ultimoScrollTop) {" +
                "ultimoScrollTop = scrollTop;" +
                "try { AndroidBridge.actualizarScrollTop(scrollTop); } catch(e) {}" +
                "}" +
                "}" +
                "reportarScroll();" +
                "var ticking = false;" +
                "window.addEventListener('scroll', function() {" +
                "if (!ticking) {" +
                "window.requestAnimationFrame(function() { reportarScroll(); ticking = false; });" +
                "ticking = true;" +
                "}" +
                "}, { passive: true });" +
                "window.addEventListener('resize', function() { reportarScroll(); }, { passive: true });" +
                "document.addEventListener('touchmove', function() { reportarScroll(); }, { passive: true });" +
                "// Escuchar también el scroll de los contenedores internos (chat y lista de usuarios)\n" +
                "setTimeout(function() {" +
                "var conts = document.querySelectorAll('#chatMessages, #usersPanel');" +
                "for (var i = 0; i < conts.length; i++) {" +
                "conts[i].addEventListener('scroll', function() { reportarScroll(); }, { passive: true });" +
                "}" +
                "}, 500);" +
                "console.log('Scroll detector inyectado correctamente');" +
                "})();";
        webView.evaluateJavascript(jsCode, null);
    }

    // --- ENVOLTORIO DE navigator.mediaDevices.getUserMedia ---

    /**
     * Envuelve navigator.mediaDevices.getUserMedia para pedir antes los permisos nativos y,
     * si falla con audio, devolver un stream de audio vacío creado con AudioContext
     */
    private void inyectarGetUserMediaPolyfill() {
        String jsPolyfill = "(function() {" +
                "if (navigator.mediaDevices && navigator.mediaDevices.getUserMedia) {" +
                "var originalGetUserMedia = navigator.mediaDevices.getUserMedia.bind(navigator.mediaDevices);" +
                "navigator.mediaDevices.getUserMedia = function(constraints) {" +
                "return new Promise(function(resolve, reject) {" +
                "if (constraints && constraints.audio) {" +
                "try { AndroidBridge.solicitarPermisoAudio(); } catch(e) {}" +
                "}" +
                "if (constraints && constraints.video) {" +
                "try { AndroidBridge.solicitarPermisoCamara(); } catch(e) {}" +
                "}" +
                "originalGetUserMedia(constraints).then(resolve).catch(function(err) {" +
                "console.warn('getUserMedia original falló, intentando polyfill:', err);" +
                "if (constraints && constraints.audio) {" +
                "try {" +
                "var AudioContext = window.AudioContext || window.webkitAudioContext;" +
                "if (AudioContext) {" +
                "var audioCtx = new AudioContext();" +
                "navigator.mediaDevices.__audioCtx = audioCtx;" +
                "navigator.mediaDevices.__audioStream = audioCtx.createMediaStreamDestination();" +
                "resolve(navigator.mediaDevices.__audioStream.stream);" +
                "console.log('Polyfill: Stream de audio creado');" +
                "return;" +
                "}" +
                "} catch(e2) { console.error('Polyfill error:', e2); }" +
                "}" +
                "reject(err);" +
                "});" +
                "});" +
                "};" +
                "console.log('Polyfill getUserMedia inyectado correctamente');" +
                "}" +
                "})();";
        webView.evaluateJavascript(jsPolyfill, null);
    }

    // --- GRABACIÓN DE AUDIO NATIVA (Android) ---

    /**
     * Inicia la grabación de audio nativa usando MediaRecorder
     * @return true si la grabación se inició correctamente
     */
    private boolean iniciarGrabacionAudioNativa() {
        try {
            cancelarGrabacionAudioNativa(); // Limpiar cualquier grabación previa

            // Crear archivo temporal para la grabación
            nativeAudioFile = File.createTempFile("lorvatix_audio_", ".m4a",
                    getExternalFilesDir(Environment.DIRECTORY_MUSIC));

            // Configurar MediaRecorder
            nativeMediaRecorder = new MediaRecorder();
            nativeMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            nativeMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            nativeMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            nativeMediaRecorder.setAudioSamplingRate(44100);
            nativeMediaRecorder.setAudioEncodingBitRate(64000);
            nativeMediaRecorder.setOutputFile(nativeAudioFile.getAbsolutePath());

            // Preparar y comenzar grabación
            nativeMediaRecorder.prepare();
            nativeMediaRecorder.start();

            Log.d(TAG, "🎤 Grabación de audio nativa iniciada");
            return true;

        } catch (Exception e) {
            Log.e(TAG, "❌ Error al iniciar grabación nativa: " + e.getMessage());
            try {
                if (nativeMediaRecorder != null) nativeMediaRecorder.release();
            } catch (Exception ignored) {}
            nativeMediaRecorder = null;
            if (nativeAudioFile != null && nativeAudioFile.exists()) nativeAudioFile.delete();
            nativeAudioFile = null;
            return false;
        }
    }

    /**
     * Detiene la grabación de audio nativa y devuelve el audio como data URL en base64
     * @return data URL base64 del audio, o cadena vacía si hay error
     */
    private String detenerGrabacionAudioNativa() {
        try {
            if (nativeMediaRecorder != null) {
                try {
                    nativeMediaRecorder.stop();
                } catch (Exception ignored) {}
                nativeMediaRecorder.release();
                nativeMediaRecorder = null;
            }

            if (nativeAudioFile != null && nativeAudioFile.exists()) {
                // Leer el archivo y convertirlo a base64
                byte[] audioBytes = leerBytes(nativeAudioFile);
                if (audioBytes != null && audioBytes.length > 0) {
                    String base64 = android.util.Base64.encodeToString(audioBytes, android.util.Base64.NO_WRAP);
                    Log.d(TAG, "🎤 Audio nativo detenido - bytes: " + audioBytes.length);
                    return "data:audio/mp4;base64," + base64;
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "❌ Error al detener grabación nativa: " + e.getMessage());
        }
        return "";
    }

    /**
     * Cancela la grabación de audio nativa y limpia el archivo temporal
     */
    private void cancelarGrabacionAudioNativa() {
        try {
            if (nativeMediaRecorder != null) {
                try {
                    nativeMediaRecorder.stop();
                } catch (Exception ignored) {}
                nativeMediaRecorder.release();
                nativeMediaRecorder = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ Error al cancelar grabación nativa: " + e.getMessage());
        }

        if (nativeAudioFile != null && nativeAudioFile.exists()) {
            nativeAudioFile.delete();
        }
        nativeAudioFile = null;
        Log.d(TAG, "🎤 Grabación nativa cancelada");
    }

    /**
     * Lee un archivo completo como array de bytes
     */
    private byte[] leerBytes(File archivo) {
        java.io.FileInputStream fis = null;
        try {
            fis = new java.io.FileInputStream(archivo);
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int bytesLeidos;
            while ((bytesLeidos = fis.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesLeidos);
            }
            return baos.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, "❌ Error al leer archivo de audio: " + e.getMessage());
            return null;
        } finally {
            if (fis != null) {
                try { fis.close(); } catch (Exception ignored) {}
            }
        }
    }

    // ============================================================
    // NOTIFICACIÓN NATIVA
    // ============================================================

    /**
     * Muestra una notificación nativa con sonido y vibración
     */
    private void mostrarNotificacionNativa(String titulo, String cuerpo) {
        try {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(titulo)
                    .setContentText(cuerpo)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setVibrate(new long[]{0, 300, 200, 300})
                    .setLights(Color.parseColor("#7C3AED"), 1000, 500);

            // Verificar permiso en Android 13+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, builder.build());
                }
            } else {
                NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, builder.build());
            }

            Log.d(TAG, "✅ Notificación nativa mostrada con sonido y vibración");
        } catch (Exception e) {
            Log.e(TAG, "❌ Error al mostrar notificación: " + e.getMessage());
        }
    }

    /**
     * Clase interna que expone métodos al código JavaScript de la Web
     * Usando @JavascriptInterface para que sea visible desde la Web
     */
    public class WebAppInterface {
        /**
         * La web avisa que ya terminó de cargar y se está mostrando */
        @android.webkit.JavascriptInterface
        public void splashListo() {
            runOnUiThread(() -> ocultarSplashNativo());
        }
        // ----------------------------------------------------------------
        // LLAMADAS ZEGO
        // Puente WebView↔Java: la web le pide a la app nativa que gestione la
        // llamada con LlamadasZego.
        // ----------------------------------------------------------------

        /**
         * Inicia una llamada de VOZ pedida por la web.
         */
        @android.webkit.JavascriptInterface
        public void zegoIniciarVoz(String roomId, String miUid, String miNombre) {
            Log.d(TAG, "📞 ZEGO iniciar llamada de voz room=" + roomId + " user=" + miUid);
            runOnUiThread(() -> {
                try {
                    LlamadasZego.crearSiNecesario((Application) getApplicationContext(), webView);
                    LlamadasZego.iniciarVoz(roomId, miUid, miNombre);
                } catch (Exception e) {
                    Log.w(TAG, "Error al iniciar la llamada de voz: " + e.getMessage());
                }
            });
        }

        /** Cuelga la llamada en curso. */
        @android.webkit.JavascriptInterface
        public void zegoColgar() { LlamadasZego.colgar(); }

        /** Silencia o reactiva el micrófono durante la llamada. */
        @android.webkit.JavascriptInterface
        public void zegoSilenciar(boolean silenciar) { LlamadasZego.silenciar(silenciar); }

        /** Activa o desactiva el altavoz. */
        @android.webkit.JavascriptInterface
        public void zegoAltavoz(boolean on) { LlamadasZego.altavoz(on); }

        /** Consulta si hay una llamada en curso (la web no lanza otra llamada encima). */
        @android.webkit.JavascriptInterface
        public boolean zegoEnLlamada() { return LlamadasZego.enLlamada(); }

        /**
         * Inicia una VIDEOLLAMADA en la pantalla nativa LlamadaVideoActivity.
         * Si faltan permisos de cámara/micrófono los pide primero; si ya están, abre la
         * videollamada nativa directo.
         */
        @android.webkit.JavascriptInterface
        public void zegoIniciarVideo(String roomId, String miUid, String miNombre) {
            Log.d(TAG, "📹 ZEGO iniciar VIDEOLLAMADA room=" + roomId + " user=" + miUid);
            runOnUiThread(() -> {
                try {
                    boolean sinCam = ContextCompat.checkSelfPermission(MainActivity.this,
                            android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
                    boolean sinMic = ContextCompat.checkSelfPermission(MainActivity.this,
                            android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
                    if (sinCam || sinMic) {
                        // Guardar la llamada pendiente y pedir permisos; al concederlos
                        // (onRequestPermissionsResult) se abre la pantalla de video sola.
                        pendienteIniciarVideo = true;
                        pendVideoRoom = roomId == null ? "" : roomId;
                        pendVideoUid = miUid == null ? "" : miUid;
                        pendVideoNombre = miNombre == null ? "" : miNombre;
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{android.Manifest.permission.CAMERA,
                                        android.Manifest.permission.RECORD_AUDIO},
                                PERMISSION_VIDEO_CALL_REQUEST_CODE);
                    } else {
                        abrirVideollamadaNativa(roomId, miUid, miNombre);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "No se pudo iniciar la videollamada: " + e.getMessage());
                }
            });
        }

        /** Abre la pantalla de videollamada nativa sobre la web. */
        private void abrirVideollamadaNativa(String roomId, String miUid, String miNombre) {
            try {
                LlamadasZego.crearSiNecesario((Application) getApplicationContext(), webView);
                Intent i = new Intent(MainActivity.this, LlamadaVideoActivity.class);
                i.putExtra("roomId", roomId == null ? "" : roomId);
                i.putExtra("uid", miUid == null ? "" : miUid);
                i.putExtra("nombre", miNombre == null ? "" : miNombre);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception e) {
                Log.w(TAG, "No se pudo abrir la videollamada: " + e.getMessage());
            }
        }

        /**
         * Muestra una notificación nativa con vibración, pedida por la web. */
        @android.webkit.JavascriptInterface
        public void mostrarNotificacion(String titulo, String cuerpo) {
            runOnUiThread(() -> {
                Log.d(TAG, "🔔 Notificación recibida: " + titulo + " - " + cuerpo);
                vibrar();
                mostrarNotificacionNativa(titulo, cuerpo);
            });
        }

        // ----------------------------------------------------------------------
        // CRASH GUARDADO EN NATIVO
        // El manejador global de onCreate guarda la traza; la web la lee y la limpia.
        // ----------------------------------------------------------------------
        @android.webkit.JavascriptInterface
        public String obtenerUltimoCrash() {
            try {
                String s = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_ULTIMO_CRASH, "");
                return s == null ? "" : s;
            } catch (Exception e) { return ""; }
        }

        @android.webkit.JavascriptInterface
        public void limpiarUltimoCrash() {
            try {
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                        .remove(KEY_ULTIMO_CRASH).apply();
            } catch (Exception ignored) {}
        }

        /**
         * Inicia sesión NATIVA en Firebase con un custom token que entrega la web.
         * Si falla, solo se registra en el log.
         */
        @android.webkit.JavascriptInterface
        public void autenticarNativoFB(String customToken) {
            if (customToken == null || customToken.isEmpty()) return;
            runOnUiThread(() -> {
                try {
                    FirebaseAuth.getInstance().signInWithCustomToken(customToken)
                            .addOnSuccessListener(r -> Log.d(TAG,
                                    "Sesion nativa Firebase iniciada uid="
                                            + (r.getUser() != null ? r.getUser().getUid() : "?")))
                            .addOnFailureListener(e -> Log.w(TAG,
                                    "No se pudo iniciar sesion nativa: " + e.getMessage()));
                } catch (Exception e) {
                    Log.w(TAG, "Error al iniciar sesion nativa: " + e.getMessage());
                }
            });
        }

        /**
         * Cierra la sesión nativa de Firebase (la web lo llama al cerrar sesión).
         */
        @android.webkit.JavascriptInterface
        public void cerrarSesionNativaFB() {
            runOnUiThread(() -> {
                try { FirebaseAuth.getInstance().signOut(); } catch (Exception ignored) {}
            });
        }

        /**
         * Expone el token FCM NATIVO guardado a la web. */
        @android.webkit.JavascriptInterface
        public String obtenerTokenNativo() {
            String tok = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .getString(KEY_FCM_TOKEN, "");
            Log.d(TAG, "🔑 Token FCM nativo solicitado por la web: "
                    + (tok.isEmpty() ? "(vacío)" : "(presente)"));
            return tok;
        }

        /** Muestra el número de no leídos con una notificación en el canal silencioso. */
        @android.webkit.JavascriptInterface
        public void actualizarBadge(int count) {
            runOnUiThread(() -> {
                Log.d(TAG, "🔢 Badge actualizado: " + count);

                // Asegurar que el canal de badge muestra el contador
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel =
                            notificationManager.getNotificationChannel(CHANNEL_BADGE_ID);
                    if (channel != null) {
                        channel.setShowBadge(true);
                    }
                }

                try {
                    Intent intent = new Intent(MainActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    PendingIntent pendingIntent = PendingIntent.getActivity(MainActivity.this, 0,
                            intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(MainActivity.this,
                            CHANNEL_BADGE_ID)
                            .setSmallIcon(android.R.drawable.ic_dialog_info)
                            .setContentTitle("TECNI-YA")
                            .setContentText(count > 0 ? count + " mensaje(s) no leído(s)" : "Sin mensajes nuevos")
                            // PRIORITY_MIN + silencio: sube el NÚMERO del ícono sin sonar.
                            .setPriority(NotificationCompat.PRIORITY_MIN)
                            .setSilent(true)
                            .setAutoCancel(false)
                            .setOngoing(false)
                            .setContentIntent(pendingIntent)
                            .setNumber(count);

                    // Enviar notificación silenciosa para actualizar el badge
                    NotificationManagerCompat.from(MainActivity.this).notify(BADGE_NOTIFICATION_ID, builder.build());

                    // Si count es 0, cancelar la notificación para que el badge desaparezca
                    if (count == 0) {
                        NotificationManagerCompat.from(MainActivity.this).cancel(BADGE_NOTIFICATION_ID);
                    }

                    Log.d(TAG, "✅ Badge actualizado a: " + count);
                } catch (Exception e) {
                    Log.w(TAG, "Error al actualizar badge: " + e.getMessage());
                }
            });
        }

        /** ¿La app está exenta de optimización de batería? */
        @android.webkit.JavascriptInterface
        public boolean estaExentoBateria() {
            try {
                android.os.PowerManager pm = (android.os.PowerManager)
                        getSystemService(Context.POWER_SERVICE);
                boolean exento = pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
                Log.d(TAG, "🔋 estaExentoBateria() → " + exento);
                return exento;
            } catch (Exception e) {
                Log.w(TAG, "No se pudo leer el estado de optimización de batería: " + e.getMessage());
                return false;
            }
        }

        /** Pide al sistema que exima a la app de la optimización de batería; si el diálogo
         * no está disponible, abre los ajustes de batería. */
        @android.webkit.JavascriptInterface
        public void solicitarOptimizacionBateria() {
            runOnUiThread(() -> {
                try {
                    android.os.PowerManager pm = (android.os.PowerManager)
                            getSystemService(Context.POWER_SERVICE);
                    if (pm != null && pm.isIgnoringBatteryOptimizations(getPackageName())) {
                        Log.d(TAG, "✅ La app ya está exenta de optimización de batería");
                        return;
                    }
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                    Log.d(TAG, "🔋 Solicitud de optimización de batería enviada");
                } catch (Exception e) {
                    Log.w(TAG, "Diálogo de batería no disponible, se abren los ajustes: " + e.getMessage());
                    abrirAjustesBateria();
                }
            });
        }

        /** Abre la lista de "optimización de batería" del sistema. */
        @android.webkit.JavascriptInterface
        public void abrirAjustesBateria() {
            runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    startActivity(intent);
                    Log.d(TAG, "🔋 Ajustes de batería abiertos");
                } catch (Exception e) {
                    Log.w(TAG, "No se pudieron abrir los ajustes de batería: " + e.getMessage());
                }
            });
        }

        /** Abre el ajuste de "autoarranque" del fabricante. Android no ofrece un Intent
         * estándar para esto, así que se prueban las pantallas conocidas de cada fabricante
         * y, si ninguna existe, se cae a la pantalla de detalles de la app. */
        @android.webkit.JavascriptInterface
        public void abrirAjustesAutoarranque() {
            runOnUiThread(() -> {
                String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
                ArrayList<Intent> intentos = new ArrayList<>();
                try {
                    if (m.contains("xiaomi") || m.contains("redmi") || m.contains("poco")) {
                        intentos.add(new Intent().setComponent(new android.content.ComponentName(
                                "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")));
                    } else if (m.contains("huawei") || m.contains("honor")) {
                        intentos.add(new Intent().setComponent(new android.content.ComponentName(
                                "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")));
                        intentos.add(new Intent().setComponent(new android.content.ComponentName(
                                "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")));
                    } else if (m.contains("oppo") || m.contains("realme")) {
                        intentos.add(new Intent().setComponent(new android.content.ComponentName(
                                "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")));
                        intentos.add(new Intent().setComponent(new android.content.ComponentName(
                                "com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")));
                    } else if (m.contains("vivo") || m.contains("iqoo")) {
                        intentos.add(new Intent().setComponent(new android.content.ComponentName(
                                "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")));
                        intentos.add(new Intent().setComponent(new android.content.ComponentName(
                                "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")));
                    } else if (m.contains("samsung")) {
                        intentos.add(new Intent().setComponent(new android.content.ComponentName(
                                "com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity")));
                        intentos.add(new Intent().setComponent(new android.content.ComponentName(
                                "com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity")));
                    } else if (m.contains("oneplus")) {
                        intentos.add(new Intent().setComponent(new android.content.ComponentName(
                                "com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity")));
                    } else if (m.contains("asus")) {
                        intentos.add(new Intent().setComponent(new android.content.ComponentName(
                                "com.asus.mobilemanager", "com.asus.mobilemanager.powersaver.PowerSaverSettings")));
                    }
                    // Último recurso universal de Android: "Información de la app".
                    intentos.add(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName())));
                } catch (Exception e) {
                    Log.w(TAG, "No se pudo preparar el destino de autoarranque: " + e.getMessage());
                }
                // Probar en orden; la primera que el teléfono resuelve gana.
                for (Intent intent : intentos) {
                    try {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        Log.d(TAG, "⚙️ Ajustes de autoarranque abiertos (" + m + "): " + intent.getComponent());
                        return;
                    } catch (Exception e) {
                        Log.w(TAG, "Destino no disponible: " + intent.getComponent() + " → " + e.getMessage());
                    }
                }
                Toast.makeText(MainActivity.this,
                        "Abre Ajustes → Aplicaciones → TECNI-YA y activa el inicio automático.",
                        Toast.LENGTH_LONG).show();
            });
        }

        /** Versión NUMÉRICA (versionCode) de esta copia del APK. */
        @android.webkit.JavascriptInterface
        public int versionCodeApk() {
            return versionCodeInstalada();
        }

        /** Nombre visible de esta copia del APK (ej. "1.1"). */
        @android.webkit.JavascriptInterface
        public String versionNombreApk() {
            return versionNombreInstalada();
        }

        /** La web pide comprobar AHORA si hay un APK nuevo. Muestra el resultado siempre:
         * "estás al día", "puedes actualizar" o "sin conexión". */
        @android.webkit.JavascriptInterface
        public void verificarActualizacion() {
            Log.d(TAG, "🔄 Comprobación de actualización pedida por la web");
            runOnUiThread(() -> consultarActualizacion(true));
        }

        /** Vibración nativa de 300 ms */
        @android.webkit.JavascriptInterface
        public void vibrar() {
            runOnUiThread(() -> {
                if (vibrator != null && vibrator.hasVibrator()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibrator.vibrate(300);
                    }
                }
            });
        }

        /** Reproducir sonido */
        @android.webkit.JavascriptInterface
        public void reproducirSonido() {
            runOnUiThread(() -> {
                try {
                    Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    android.media.Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
                    r.play();
                } catch (Exception e) {
                    Log.w(TAG, "Error al reproducir sonido: " + e.getMessage());
                }
            });
        }

        /**
         * Actualiza el estado de scroll hacia Java para controlar el SwipeRefresh
         * Se llama desde JavaScript cada vez que el usuario hace scroll en la Web
         */
        @android.webkit.JavascriptInterface
        public void actualizarScrollTop(int scrollTop) {
            runOnUiThread(() -> {
                boolean estabaEnTope = isAtTop;
                isAtTop = (scrollTop <= 0);
                if (estabaEnTope != isAtTop) {
                    swipeRefresh.setEnabled(isAtTop);
                    Log.d(TAG, "📜 Scroll: " + scrollTop + "px - SwipeRefresh " +
                            (isAtTop ? "HABILITADO" : "DESHABILITADO"));
                }
            });
        }

        // ============================================================
        // MÉTODOS PARA GRABACIÓN DE AUDIO NATIVA (para el botón de audio en el chat)
        // ============================================================

        /**
         * Inicia la grabación de audio nativa
         * Devuelve true si la grabación se inició correctamente
         */
        @android.webkit.JavascriptInterface
        public boolean iniciarGrabacionAudio() {
            boolean permisoConcedido = ContextCompat.checkSelfPermission(MainActivity.this,
                    android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            Log.d(TAG, "🎤 iniciarGrabacionAudio() desde JS - permiso: " + permisoConcedido);
            if (!permisoConcedido) {
                runOnUiThread(() -> verificarPermisoAudio());
                return false;
            }
            return iniciarGrabacionAudioNativa();
        }

        /**
         * Detiene la grabación de audio nativa y devuelve el audio como data URL base64
         */
        @android.webkit.JavascriptInterface
        public String detenerGrabacionAudio() {
            Log.d(TAG, "🎤 detenerGrabacionAudio() desde JS");
            return detenerGrabacionAudioNativa();
        }

        /**
         * Cancela la grabación de audio nativa
         */
        @android.webkit.JavascriptInterface
        public void cancelarGrabacionAudio() {
            Log.d(TAG, "🎤 cancelarGrabacionAudio() desde JS");
            cancelarGrabacionAudioNativa();
        }

        /**
         * Método para solicitar permiso de grabación de audio desde JavaScript
         */
        @android.webkit.JavascriptInterface
        public void solicitarPermisoAudio() {
            runOnUiThread(() -> {
                Log.d(TAG, "🎤 Solicitando permiso de audio desde JavaScript");
                verificarPermisoAudio();
            });
        }

        /**
         * Método para solicitar permiso de cámara desde JavaScript
         */
        @android.webkit.JavascriptInterface
        public void solicitarPermisoCamara() {
            runOnUiThread(() -> {
                Log.d(TAG, "📷 Solicitando permiso de cámara desde JavaScript");
                verificarPermisoCamara();
            });
        }

        /**
         * Abre la ubicación en la app de mapas externa (Google Maps, etc.)
         * en lugar de abrirla en el WebView
         */
        @android.webkit.JavascriptInterface
        public void abrirUbicacionExterna(String latitud, String longitud) {
            runOnUiThread(() -> {
                try {
                    double lat = Double.parseDouble(latitud);
                    double lon = Double.parseDouble(longitud);
                    // Crear intent con la ubicación (siempre con punto decimal, sea cual sea el idioma)
                    String geoUri = String.format(Locale.US, "geo:0,0?q=%f,%f", lat, lon);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));

                    // Preferir Google Maps
                    intent.setPackage("com.google.android.apps.maps");
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        // Si Google Maps no está disponible, abrir en navegador
                        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.google.com/maps?q=" + lat + "," + lon));
                        startActivity(webIntent);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Error al abrir ubicación: " + e.getMessage());
                }
            });
        }

        // ============================================================
        // MÉTODO PARA ABRIR EL CHAT NATIVO
        // ============================================================

        /**
         * Abre la Activity de Chat nativo con un chat existente
         * @param uid UID del usuario con quien se va a chatear
         * @param nombre Nombre del usuario
         * @param fotoURL URL de la foto de perfil (opcional)
         * @param miUid UID del usuario actual
         * @param miEmail Email del usuario actual
         * @param miNombre Nombre del usuario actual
         */
        @android.webkit.JavascriptInterface
        public void abrirChatNativo(String uid, String nombre, String fotoURL, String miUid, String miEmail, String miNombre) {
            runOnUiThread(() -> {
                Log.d(TAG, "💬 Abriendo chat nativo con: " + nombre + " (" + uid + ")");
                Log.d(TAG, "👤 Usuario actual: " + miNombre + " (" + miUid + ")");

                Intent intent = new Intent(MainActivity.this, ChatActivity.class);
                intent.putExtra("uid", uid);
                intent.putExtra("nombre", nombre != null ? nombre : "Usuario");
                intent.putExtra("fotoURL", fotoURL != null ? fotoURL : "");
                intent.putExtra("miUid", miUid != null ? miUid : "");
                intent.putExtra("miEmail", miEmail != null ? miEmail : "");
                intent.putExtra("miNombre", miNombre != null ? miNombre : "Usuario");

                startActivity(intent);
            });
        }

        // ============================================================
        // MÉTODO PARA ABRIR EL FEED DE REELS NATIVO
        // ============================================================

        /**
         * Abre el feed de reels nativo (FeedActivity).
         * @param miUid UID del usuario actual
         * @param miNombre Nombre del usuario actual
         * @param modoDefecto modo inicial del feed ("parati" si no se indica)
         */
        @android.webkit.JavascriptInterface
        public void abrirFeedNativo(String miUid, String miNombre, String modoDefecto) {
            runOnUiThread(() -> {
                try {
                    Log.d(TAG, "🎬 Abriendo feed de reels NATIVO (uid=" + miUid + ", modo=" + modoDefecto + ")");
                    Intent intent = new Intent(MainActivity.this, FeedActivity.class);
                    intent.putExtra("miUid", miUid != null ? miUid : "");
                    intent.putExtra("miNombre", miNombre != null ? miNombre : "Usuario");
                    intent.putExtra("modo", modoDefecto != null ? modoDefecto : "parati");
                    startActivity(intent);
                } catch (Exception e) {
                    Log.w(TAG, "No se pudo abrir el feed nativo: " + e.getMessage());
                }
            });
        }

        /**
         * La web lo llama justo antes de disparar el input[type=file] de video.
         * El próximo selector que acepte video abre el editor nativo de reels.
         */
        @android.webkit.JavascriptInterface
        public void prepararEditorReel() {
            editorReelPendiente = true;
            Log.d(TAG, "[editor] prepararEditorReel() -> el próximo input de video abrirá el editor nativo");
        }


        // ============================================================
        // MÉTODO PARA CANCELAR NOTIFICACIÓN
        // ============================================================

        /**
         * Cancela la notificación nativa cuando el usuario marca como leído
         */
        @android.webkit.JavascriptInterface
        public void cancelarNotificacion() {
            runOnUiThread(() -> {
                try {
                    NotificationManagerCompat.from(MainActivity.this).cancel(NOTIFICATION_ID);
                    Log.d(TAG, "✅ Notificación nativa cancelada al marcar como leído");
                } catch (Exception e) {
                    Log.w(TAG, "Error al cancelar notificación: " + e.getMessage());
                }
            });
        }

        /**
         * Cancela la notificación push nativa de UN chat específico, con su ID estable
         * (LorvaTixMessagingService.idEstable). Sin chatId cancela la notificación general.
         */
        @android.webkit.JavascriptInterface
        public void cancelarNotificacionChat(String chatId) {
            runOnUiThread(() -> {
                try {
                    if (chatId != null && !chatId.isEmpty()) {
                        int idChat = LorvaTixMessagingService.idEstable(chatId, 0);
                        NotificationManagerCompat.from(MainActivity.this).cancel(idChat);
                        Log.d(TAG, "✅ Notificación de chat cancelada: " + chatId + " (id " + idChat + ")");
                    } else {
                        cancelarNotificacion();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Error al cancelar notificación de chat: " + e.getMessage());
                }
            });
        }

        /**
         * La web avisa que procesó la respuesta de llamada inyectada. Si la app se abrió
         * desde "Rechazar", se manda al fondo para volver a donde estaba el usuario.
         */
        @android.webkit.JavascriptInterface
        public void notificarRespuestaLlamadaProcesada() {
            runOnUiThread(() -> {
                Log.d(TAG, "✅ Respuesta de llamada procesada por la web");
                if (abiertaPorRechazoNotif) {
                    abiertaPorRechazoNotif = false;
                    try { moveTaskToBack(true); } catch (Exception ignored) {}
                }
            });
        }
    }
}
