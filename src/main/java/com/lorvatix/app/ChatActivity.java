/*
 * Runs a one-to-one chat screen on top of Firestore and Firebase Storage. onCreate takes both
 * users' ids from the saved state or the launching intent and derives a chat id that comes out the
 * same on either device. It then builds the views and attaches two snapshot listeners: one
 * rebuilds the message list from the chat's mensajes subcollection, and the other drives the
 * typing and online header. Text, location and uploaded media all end in guardarMensaje, which
 * writes the chat summary and the new message in one transaction; media first goes to Storage and
 * is sent by its download URL. Permission checks ask for access and return false, and
 * onRequestPermissionsResult resumes the action later, while the recorder, player, listeners and
 * typing timer are fields released in onDestroy.
 */
package com.lorvatix.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Holds the chat state between callbacks, so every method here runs on the activity's main thread
 * and reads the same fields set up in onCreate.
 */
public class ChatActivity extends AppCompatActivity {

    private static final String TAG = "ChatActivity";
    /**
     * Each permission has its own distinct request code, so onRequestPermissionsResult can tell
     * which action to resume once the user answers.
     */
    private static final int PERMISSION_CAMERA = 200;
    private static final int PERMISSION_AUDIO = 201;
    private static final int PERMISSION_LOCATION = 202;
    private static final int PERMISSION_STORAGE = 203;

    private RecyclerView recyclerMensajes;
    private EditText inputMensaje;
    private ImageButton btnEmoji, btnAdjuntar, btnEnviar, btnEnviarAudio, btnBack;
    private TextView txtNombreHeader, txtEstadoHeader, txtTypingIndicator;
    private ImageView avatarHeader;
    private LinearLayout headerLayout;
    private RecyclerView recyclerEmojis;

    private FirebaseFirestore db;
    private FirebaseStorage storage;
    private MensajeAdapter adapter;
    /**
     * The adapter is given this very list, so the message listener clears and refills it in place
     * instead of replacing it; a new list object would leave the adapter showing stale rows.
     */
    private List<Mensaje> listaMensajes = new ArrayList<>();
    /**
     * Both registrations are kept only so onDestroy can detach them.
     */
    private ListenerRegistration mensajesListener, chatDocListener;

    /**
     * chatId is derived from the two uids in onCreate and names the Firestore document and the
     * Storage folders used by every read and write here.
     */
    private String chatId, uidDestino, nombreDestino, fotoDestino;
    private String miUid, miEmail, miNombre;
    private EmojiPickerHelper emojiPicker;

    private MediaRecorder mediaRecorder;
    private String audioFilePath;
    /**
     * Decides whether a tap on btnEnviarAudio starts or stops a recording. It turns true only
     * after MediaRecorder.start succeeds.
     */
    private boolean isRecording = false;
    private MediaPlayer mediaPlayer;
    /**
     * Created on the main thread with no explicit Looper, so the posted stop-typing runnable runs
     * on the UI thread.
     */
    private Handler typingHandler = new Handler();
    /**
     * Mirrors the last typing value written, so a burst of keystrokes writes the typing timestamp
     * only once rather than on every character.
     */
    private boolean isTyping = false;

    // Launchers para resultados de actividades
    private ActivityResultLauncher<Intent> camaraLauncher;
    private ActivityResultLauncher<Intent> videoLauncher;
    private ActivityResultLauncher<Intent> archivoLauncher;
    /**
     * Set in tomarFoto just before the camera launches. The capture intent writes to this URI and
     * returns no data, so the result callback reads it from here.
     */
    private Uri fotoUri;
    private File fotoFile;

    private FusedLocationProviderClient fusedLocationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        db = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance();

        // On recreation the ids come from the bundle written by onSaveInstanceState under the same
        // keys; otherwise they come from the intent extras.
        if (savedInstanceState != null) {
            uidDestino = savedInstanceState.getString("uidDestino");
            nombreDestino = savedInstanceState.getString("nombreDestino");
            fotoDestino = savedInstanceState.getString("fotoDestino");
            miUid = savedInstanceState.getString("miUid");
            miEmail = savedInstanceState.getString("miEmail");
            miNombre = savedInstanceState.getString("miNombre");
        } else {
            uidDestino = getIntent().getStringExtra("uid");
            nombreDestino = getIntent().getStringExtra("nombre");
            fotoDestino = getIntent().getStringExtra("fotoURL");
            miUid = getIntent().getStringExtra("miUid");
            miEmail = getIntent().getStringExtra("miEmail");
            miNombre = getIntent().getStringExtra("miNombre");
        }

        // Without both uids no chatId can be built and every Firestore path would be wrong, so the
        // screen closes at once; the return keeps the rest of onCreate from running on null ids.
        if (uidDestino == null || miUid == null || miUid.isEmpty()) {
            Toast.makeText(this, "Error: datos de usuario incompletos", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Log.d(TAG, "💬 ChatActivity iniciado");
        Log.d(TAG, "   Yo: " + miNombre + " (" + miUid + ")");
        Log.d(TAG, "   Con: " + nombreDestino + " (" + uidDestino + ")");

        // Ordering the two uids makes both sides pick the same document. For example, with miUid
        // "b7" and uidDestino "a3", "b7".compareTo("a3") > 0 gives "a3_b7". On the other phone
        // miUid is "a3", the comparison is < 0, and it also gives "a3_b7".
        chatId = miUid.compareTo(uidDestino) < 0 ? miUid + "_" + uidDestino : uidDestino + "_" + miUid;

        // initUI must run first because the emoji callback and the listeners use views it looks
        // up. setupLaunchers registers in onCreate because registerForActivityResult must be
        // called before the activity starts.
        initUI();
        emojiPicker = new EmojiPickerHelper(this, recyclerEmojis, emoji -> {
            // Replacing the selected range inserts the emoji at the cursor when nothing is
            // selected (start equals end), or overwrites the highlighted text otherwise.
            int start = inputMensaje.getSelectionStart();
            int end = inputMensaje.getSelectionEnd();
            inputMensaje.getText().replace(start, end, emoji);
        });
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        setupLaunchers();
        cargarMensajes();
        escucharChatDoc();
        configurarInput();
    }

    private void initUI() {
        recyclerMensajes = findViewById(R.id.recyclerMensajes);
        inputMensaje = findViewById(R.id.inputMensaje);
        btnEmoji = findViewById(R.id.btnEmoji);
        btnAdjuntar = findViewById(R.id.btnAdjuntar);
        btnEnviar = findViewById(R.id.btnEnviar);
        btnEnviarAudio = findViewById(R.id.btnEnviarAudio);
        btnBack = findViewById(R.id.btnBack);
        txtNombreHeader = findViewById(R.id.txtNombreHeader);
        txtEstadoHeader = findViewById(R.id.txtEstadoHeader);
        txtTypingIndicator = findViewById(R.id.txtTypingIndicator);
        avatarHeader = findViewById(R.id.avatarHeader);
        headerLayout = findViewById(R.id.headerLayout);
        recyclerEmojis = findViewById(R.id.recyclerEmojis);

        // Falls back to "Usuario" when no name was passed; the avatar is loaded only for a
        // non-empty URL and is left as the layout default otherwise.
        txtNombreHeader.setText(nombreDestino != null ? nombreDestino : "Usuario");
        if (fotoDestino != null && !fotoDestino.isEmpty()) {
            Glide.with(this).load(fotoDestino).circleCrop().into(avatarHeader);
        }

        recyclerMensajes.setLayoutManager(new LinearLayoutManager(this));
        // The adapter reports taps per message type, and each is turned into an action here:
        // viewers for media, the map for locations, the player for audio and the delete dialog on
        // long press.
        adapter = new MensajeAdapter(this, listaMensajes, miUid, new MensajeAdapter.OnMensajeClickListener() {
            @Override
            public void onImagenClick(Mensaje mensaje) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mensaje.getUrl()));
                startActivity(intent);
            }
            @Override
            public void onVideoClick(Mensaje mensaje) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mensaje.getUrl()));
                // setDataAndType replaces the data set by the constructor and adds a MIME type, so
                // only apps that declare video playback are offered.
                intent.setDataAndType(Uri.parse(mensaje.getUrl()), "video/*");
                startActivity(intent);
            }
            @Override
            public void onAudioClick(Mensaje mensaje, ImageButton btnReproducir, SeekBar seekBar) {
                reproducirAudio(mensaje.getUrl(), btnReproducir);
            }
            @Override
            public void onUbicacionClick(Mensaje mensaje) {
                // Locale.US keeps a dot as the decimal separator, since a comma locale would break
                // the geo URI. For example, lat -12.5 and lng 3.25 give
                // "geo:-12.500000,3.250000?q=-12.500000,3.250000", and the q part places a pin at
                // the point.
                String uri = String.format(Locale.US,
                        "geo:%f,%f?q=%f,%f",
                        mensaje.getLat(), mensaje.getLng(), mensaje.getLat(), mensaje.getLng());
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(intent);
            }
            @Override
            public void onMensajeLongClick(Mensaje mensaje) {
                mostrarDialogoEliminar(mensaje);
            }
        });
        recyclerMensajes.setAdapter(adapter);

        btnBack.setOnClickListener(v -> finish());
        btnEmoji.setOnClickListener(v -> emojiPicker.toggle());
        btnAdjuntar.setOnClickListener(v -> mostrarMenuAdjuntar());
        btnEnviar.setOnClickListener(v -> enviarMensajeTexto());
        // One button both starts and stops a recording, chosen by isRecording.
        btnEnviarAudio.setOnClickListener(v -> {
            if (isRecording) detenerGrabacionAudio();
            else iniciarGrabacionAudio();
        });
    }

    private void setupLaunchers() {
        // With EXTRA_OUTPUT the camera returns no data intent, so success is judged by the result
        // code and the photo is read from fotoUri.
        camaraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK && fotoUri != null) {
                subirYEnviarImagen(fotoUri);
            }
        });

        // Video capture and the file picker return the picked item as a content URI in the
        // result's data; a missing intent or URI is ignored.
        videoLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                Uri videoUri = result.getData().getData();
                if (videoUri != null) subirYEnviarVideo(videoUri);
            }
        });

        archivoLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                Uri archivoUri = result.getData().getData();
                if (archivoUri != null) subirYEnviarArchivo(archivoUri);
            }
        });
    }

    private void configurarInput() {
        inputMensaje.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only text counts as empty, so the microphone button shows instead of
                // send; trailing spaces alone never reveal the send button.
                if (s.toString().trim().isEmpty()) {
                    btnEnviar.setVisibility(View.GONE);
                    btnEnviarAudio.setVisibility(View.VISIBLE);
                } else {
                    btnEnviar.setVisibility(View.VISIBLE);
                    btnEnviarAudio.setVisibility(View.GONE);
                }
                // Debounces the typing flag. The first non-empty change writes a timestamp, and
                // every change pushes the stop runnable back by 1500 ms. For example, keys at 0,
                // 400 and 900 ms write once at 0 and clear the flag at 2400 ms.
                if (!isTyping && s.length() > 0) setTypingStatus(true);
                typingHandler.removeCallbacks(stopTypingRunnable);
                typingHandler.postDelayed(stopTypingRunnable, 1500);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        // Lets the keyboard's send action post the message, returning true so the event counts as
        // handled.
        inputMensaje.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                enviarMensajeTexto();
                return true;
            }
            return false;
        });
    }

    /**
     * Trimmed text is sent, and empty input does nothing. Clearing the box fires onTextChanged
     * again, which restores the mic button, while setTypingStatus(false) clears the flag now
     * rather than after the 1500 ms delay.
     */
    private void enviarMensajeTexto() {
        String texto = inputMensaje.getText().toString().trim();
        if (texto.isEmpty()) return;
        inputMensaje.setText("");
        setTypingStatus(false);
        Mensaje mensaje = new Mensaje(miUid, uidDestino, texto, "texto");
        guardarMensaje(mensaje);
    }

    private void guardarMensaje(Mensaje mensaje) {
        // Fields are written one by one, and optional ones are added only when set. A null url or
        // file name and a zero coordinate or size are left out of the document, so a coordinate of
        // exactly 0 is stored as absent.
        Map<String, Object> mapMensaje = new HashMap<>();
        mapMensaje.put("de", mensaje.getDe());
        mapMensaje.put("para", mensaje.getPara());
        mapMensaje.put("texto", mensaje.getTexto());
        // The timestamp is the sender's device clock, and the message listener orders by it, so
        // the order depends on each phone's time.
        mapMensaje.put("timestamp", new Date());
        mapMensaje.put("tipo", mensaje.getTipo());
        mapMensaje.put("leido", false);
        mapMensaje.put("eliminado", false);
        if (mensaje.getUrl() != null) mapMensaje.put("url", mensaje.getUrl());
        if (mensaje.getLat() != 0) mapMensaje.put("lat", mensaje.getLat());
        if (mensaje.getLng() != 0) mapMensaje.put("lng", mensaje.getLng());
        if (mensaje.getNombreArchivo() != null) mapMensaje.put("nombreArchivo", mensaje.getNombreArchivo());
        if (mensaje.getTamanoArchivo() != 0) mapMensaje.put("tamanoArchivo", mensaje.getTamanoArchivo());

        DocumentReference chatDocRef = db.collection("chats").document(chatId);
        // The transaction reads the chat document before any write, as Firestore transactions
        // require. A new chat gets both participants and the summary, an existing one only has its
        // summary updated, and the message is written in the same atomic step. Firestore may run
        // this block again on contention.
        db.runTransaction(transaction -> {
            DocumentSnapshot chatDoc = transaction.get(chatDocRef);
            if (!chatDoc.exists()) {
                Map<String, Object> datosChat = new HashMap<>();
                List<String> participantes = new ArrayList<>();
                participantes.add(miUid); participantes.add(uidDestino);
                datosChat.put("participantes", participantes);
                // ultimoMensaje takes the message's texto, so for media it holds the label such as
                // "🖼️ Imagen" rather than any content.
                datosChat.put("ultimoMensaje", mensaje.getTexto());
                datosChat.put("ultimaActualizacion", new Date());
                transaction.set(chatDocRef, datosChat);
            } else {
                transaction.update(chatDocRef, "ultimoMensaje", mensaje.getTexto(), "ultimaActualizacion", new Date());
            }
            // document() with no id creates a fresh random id on the client, so each call adds a
            // new message.
            transaction.set(chatDocRef.collection("mensajes").document(), mapMensaje);
            return null;
        }).addOnSuccessListener(aVoid -> Log.d(TAG, "✅ Mensaje enviado correctamente"))
                .addOnFailureListener(e -> {
                    Log.e(TAG, "❌ Error al enviar mensaje: " + e.getMessage());
                    Toast.makeText(this, "Error al enviar mensaje", Toast.LENGTH_SHORT).show();
                });
    }

    private void cargarMensajes() {
        // Each snapshot carries the whole ordered result, not just the changes, which is why the
        // list is rebuilt from scratch every time.
        mensajesListener = db.collection("chats").document(chatId)
                .collection("mensajes")
                .orderBy("timestamp", Query.Direction.ASCENDING)
                .addSnapshotListener((snapshots, e) -> {
                    // On a listener error the list is left as it was; only a non-null snapshot
                    // replaces it.
                    if (e != null) { Log.e(TAG, "Error al escuchar mensajes: " + e.getMessage()); return; }
                    if (snapshots != null) {
                        listaMensajes.clear();
                        for (DocumentSnapshot doc : snapshots.getDocuments()) {
                            Mensaje mensaje = Mensaje.fromMap(doc.getId(), doc.getData());
                            // A message is hidden only for users whose uid appears in its
                            // eliminadoPara list. Messages deleted for everyone stay in the list
                            // with their replaced text.
                            if (!mensaje.getEliminadoPara().contains(miUid)) listaMensajes.add(mensaje);
                        }
                        adapter.notifyDataSetChanged();
                        // Scrolls to the newest row, which is last because of the ascending
                        // timestamp order.
                        if (listaMensajes.size() > 0) recyclerMensajes.smoothScrollToPosition(listaMensajes.size() - 1);
                        // Runs after every snapshot. Each leido update causes another snapshot,
                        // but once the server reflects leido true those messages fail the check
                        // and the updates stop.
                        marcarMensajesComoLeidos();
                    }
                });
    }

    private void marcarMensajesComoLeidos() {
        for (Mensaje mensaje : listaMensajes) {
            // Only messages addressed to this user are marked, so the sender's own messages keep
            // their unread state until the recipient sees them.
            if (!mensaje.isLeido() && mensaje.getPara().equals(miUid)) {
                db.collection("chats").document(chatId).collection("mensajes").document(mensaje.getId()).update("leido", true);
            }
        }
    }

    /**
     * Writes a field named after the user. For uid "a3" the field is "typing_a3", set to the
     * current date while typing and to null when stopped. Firestore update needs the chat document
     * to exist, so before the first message this fails and is only logged.
     */
    private void setTypingStatus(boolean typing) {
        isTyping = typing;
        Map<String, Object> updates = new HashMap<>();
        updates.put("typing_" + miUid, typing ? new Date() : null);
        db.collection("chats").document(chatId).update(updates)
                .addOnFailureListener(e -> Log.w(TAG, "Error al actualizar typing: " + e.getMessage()));
    }

    /**
     * Kept in a field so the same instance can be both posted and removed; a new lambda per call
     * could never be cancelled.
     */
    private Runnable stopTypingRunnable = () -> setTypingStatus(false);

    /**
     * Reads only the other user's fields, typing_<uidDestino> and online_<uidDestino>, from the
     * shared chat document. A missing document or an error leaves the header as it is.
     */
    private void escucharChatDoc() {
        chatDocListener = db.collection("chats").document(chatId)
                .addSnapshotListener((snapshot, e) -> {
                    if (e != null || snapshot == null || !snapshot.exists()) return;
                    // Firestore hands back stored dates as Timestamp, while a Date is also
                    // accepted; any other type, or null, hides the indicator.
                    Object typingTsObj = snapshot.get("typing_" + uidDestino);
                    Date typingTs = null;
                    if (typingTsObj instanceof Date) typingTs = (Date) typingTsObj;
                    else if (typingTsObj instanceof Timestamp) typingTs = ((Timestamp) typingTsObj).toDate();
                    if (typingTs != null) {
                        // The indicator shows only if the typing time is under 3000 ms old when
                        // the snapshot arrives. For example, written at t and received at t+1200
                        // gives diff 1200, which is visible. A skew between the two phones' clocks
                        // shifts this difference.
                        long diff = new Date().getTime() - typingTs.getTime();
                        if (diff < 3000) txtTypingIndicator.setVisibility(View.VISIBLE);
                        else txtTypingIndicator.setVisibility(View.GONE);
                    } else txtTypingIndicator.setVisibility(View.GONE);
                    // A null or false flag both show "Desconectado"; only an explicit true shows
                    // the online label and color.
                    Boolean online = snapshot.getBoolean("online_" + uidDestino);
                    if (online != null && online) {
                        txtEstadoHeader.setText("En línea");
                        txtEstadoHeader.setTextColor(getColor(R.color.chat_check_leido));
                    } else {
                        txtEstadoHeader.setText("Desconectado");
                        txtEstadoHeader.setTextColor(getColor(R.color.chat_hora));
                    }
                });
    }

    private void mostrarMenuAdjuntar() {
        // Each option dismisses the dialog first and then runs its action, and most actions go
        // through a permission check that may only ask for access this time.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_LorvaTix_Chat);
        View view = getLayoutInflater().inflate(R.layout.dialog_adjuntar, null);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.show();

        view.findViewById(R.id.btnAdjuntarCamara).setOnClickListener(v -> { dialog.dismiss(); abrirCamara(); });
        // Permission is checked here and again inside iniciarGrabacionAudio. A denied check
        // requests access, and the grant callback starts the recording.
        view.findViewById(R.id.btnAdjuntarAudio).setOnClickListener(v -> { dialog.dismiss(); if (verificarPermisoAudio()) iniciarGrabacionAudio(); });
        view.findViewById(R.id.btnAdjuntarUbicacion).setOnClickListener(v -> { dialog.dismiss(); if (verificarPermisoUbicacion()) obtenerUbicacion(); });
        view.findViewById(R.id.btnAdjuntarArchivo).setOnClickListener(v -> { dialog.dismiss(); if (verificarPermisoAlmacenamiento()) seleccionarArchivo(); });
    }

    private void abrirCamara() {
        // Item 0 takes a photo and anything else records video; both check the camera permission
        // themselves.
        String[] opciones = {"Tomar foto", "Grabar video"};
        new AlertDialog.Builder(this).setTitle("Cámara")
                .setItems(opciones, (dialog, which) -> { if (which == 0) tomarFoto(); else grabarVideo(); })
                .show();
    }

    private void tomarFoto() {
        if (!verificarPermisoCamara()) return;
        try {
            // The timestamp prefix plus the random digits that createTempFile adds before ".jpg"
            // keep each photo file unique in the app's pictures folder.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String imageFileName = "LorvaTix_foto_" + timeStamp + "_";
            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            fotoFile = File.createTempFile(imageFileName, ".jpg", storageDir);
            // The authority string must equal the one the app declares for its FileProvider, or
            // getUriForFile throws.
            fotoUri = FileProvider.getUriForFile(this, "com.lorvatix.app.fileprovider", fotoFile);
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fotoUri);
            camaraLauncher.launch(takePictureIntent);
        } catch (IOException e) {
            Log.e(TAG, "Error al crear archivo de foto: " + e.getMessage());
            Toast.makeText(this, "Error al abrir cámara", Toast.LENGTH_SHORT).show();
        }
    }

    private void grabarVideo() {
        if (!verificarPermisoCamara()) return;
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Quality 1 asks the camera for high quality, and the duration limit stops recording at 60
        // seconds.
        takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);
        videoLauncher.launch(takeVideoIntent);
    }

    private void iniciarGrabacionAudio() {
        // Returns without recording if permission is missing (a request is then made) or if a
        // recording is already running, so a second recorder is never opened.
        if (!verificarPermisoAudio() || isRecording) return;
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String audioFileName = "LorvaTix_audio_" + timeStamp + "_";
            File storageDir = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            File audioFile = File.createTempFile(audioFileName, ".mp3", storageDir);
            audioFilePath = audioFile.getAbsolutePath();
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // MediaRecorder needs this order: source, output format, encoder, sampling rate and
            // file, then prepare and start. Calling them out of order throws
            // IllegalStateException, which the catch below handles.
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioSamplingRate(44100);
            mediaRecorder.setOutputFile(audioFilePath);
            mediaRecorder.prepare();
            mediaRecorder.start();
            // The flag flips only after start succeeds. On failure the recorder is released and
            // nulled, and isRecording stays false.
            isRecording = true;
            // The red close icon marks the same button as "stop recording".
            btnEnviarAudio.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            btnEnviarAudio.setColorFilter(getColor(R.color.red));
            Toast.makeText(this, "🎤 Grabando... toca para detener", Toast.LENGTH_SHORT).show();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Error al iniciar grabación: " + e.getMessage());
            if (mediaRecorder != null) { mediaRecorder.release(); mediaRecorder = null; }
            Toast.makeText(this, "Error al grabar audio", Toast.LENGTH_SHORT).show();
        }
    }

    private void detenerGrabacionAudio() {
        if (mediaRecorder != null) {
            try {
                // stop then release, and the field is nulled so onDestroy does not release it a
                // second time.
                mediaRecorder.stop(); mediaRecorder.release(); mediaRecorder = null;
                isRecording = false;
                btnEnviarAudio.setImageResource(android.R.drawable.ic_btn_speak_now);
                btnEnviarAudio.setColorFilter(getColor(R.color.chat_hora));
                // The file is only uploaded if the user confirms, and audioFilePath is read when
                // Enviar is tapped.
                new AlertDialog.Builder(this).setTitle("Audio grabado")
                        .setMessage("¿Enviar este audio?")
                        .setPositiveButton("Enviar", (d, w) -> subirYEnviarAudio(Uri.fromFile(new File(audioFilePath))))
                        .setNegativeButton("Cancelar", null).show();
            } catch (Exception e) {
                Log.e(TAG, "Error al detener grabación: " + e.getMessage());
                // stop() fails when no audio was recorded yet: that recording is dropped.
                if (mediaRecorder != null) { mediaRecorder.release(); mediaRecorder = null; }
                isRecording = false;
                btnEnviarAudio.setImageResource(android.R.drawable.ic_btn_speak_now);
                btnEnviarAudio.setColorFilter(getColor(R.color.chat_hora));
            }
        }
    }

    private void reproducirAudio(String audioUrl, ImageButton btnReproducir) {
        // One shared player: a tap while anything is playing only stops and frees it, even if the
        // tap came from another message's button.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop(); mediaPlayer.release(); mediaPlayer = null;
            btnReproducir.setImageResource(android.R.drawable.ic_media_play);
            return;
        }
        // Frees a player that was preparing, paused or finished before building a new one for this
        // URL.
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(audioUrl);
            // The stream is prepared in the background, and the prepared callback starts playback
            // and switches the icon to pause; completion switches it back to play.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(mp -> { mp.start(); btnReproducir.setImageResource(android.R.drawable.ic_media_pause); });
            mediaPlayer.setOnCompletionListener(mp -> btnReproducir.setImageResource(android.R.drawable.ic_media_play));
        } catch (IOException e) { Log.e(TAG, "Error al reproducir audio: " + e.getMessage()); }
    }

    private void obtenerUbicacion() {
        // Returns silently without permission; the callers check and request it first.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        // The last known location can be null when none is cached, and then a fresh high-accuracy
        // fix is requested. Only if that is also null is the user told it failed.
        fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
            if (location != null) {
                Mensaje mensaje = new Mensaje(miUid, uidDestino, "📍 Ubicación", "ubicacion");
                mensaje.setLat(location.getLatitude()); mensaje.setLng(location.getLongitude());
                guardarMensaje(mensaje);
            } else {
                fusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, null)
                        .addOnSuccessListener(loc -> {
                            if (loc != null) {
                                Mensaje mensaje = new Mensaje(miUid, uidDestino, "📍 Ubicación", "ubicacion");
                                mensaje.setLat(loc.getLatitude()); mensaje.setLng(loc.getLongitude());
                                guardarMensaje(mensaje);
                            } else Toast.makeText(ChatActivity.this, "No se pudo obtener la ubicación", Toast.LENGTH_SHORT).show();
                        });
            }
        });
    }

    private void seleccionarArchivo() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf", "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "text/plain", "image/*"});
        archivoLauncher.launch(Intent.createChooser(intent, "Seleccionar archivo"));
    }

    private void subirYEnviarImagen(Uri imagenUri) {
        // A random UUID under mensajes/<chatId>/ keeps uploads to the same chat from overwriting
        // each other.
        String fileName = "mensajes/" + chatId + "/" + UUID.randomUUID().toString() + ".jpg";
        StorageReference storageRef = storage.getReference().child(fileName);
        // continueWithTask rethrows an upload failure so it reaches the failure listener.
        // Otherwise it asks for the download URL, and the message stores that URL. The three other
        // upload methods use the same chain.
        storageRef.putFile(imagenUri).continueWithTask(task -> { if (!task.isSuccessful()) throw task.getException(); return storageRef.getDownloadUrl(); })
                .addOnSuccessListener(downloadUri -> {
                    Mensaje mensaje = new Mensaje(miUid, uidDestino, "🖼️ Imagen", "imagen");
                    mensaje.setUrl(downloadUri.toString()); guardarMensaje(mensaje);
                })
                .addOnFailureListener(e -> { Log.e(TAG, "Error al subir imagen: " + e.getMessage()); Toast.makeText(ChatActivity.this, "Error al subir imagen", Toast.LENGTH_SHORT).show(); });
    }

    private void subirYEnviarVideo(Uri videoUri) {
        // Same flow as images, with an ".mp4" name and the "video" type.
        String fileName = "mensajes/" + chatId + "/" + UUID.randomUUID().toString() + ".mp4";
        StorageReference storageRef = storage.getReference().child(fileName);
        storageRef.putFile(videoUri).continueWithTask(task -> { if (!task.isSuccessful()) throw task.getException(); return storageRef.getDownloadUrl(); })
                .addOnSuccessListener(downloadUri -> {
                    Mensaje mensaje = new Mensaje(miUid, uidDestino, "🎬 Video", "video");
                    mensaje.setUrl(downloadUri.toString()); guardarMensaje(mensaje);
                })
                .addOnFailureListener(e -> { Log.e(TAG, "Error al subir video: " + e.getMessage()); Toast.makeText(ChatActivity.this, "Error al subir video", Toast.LENGTH_SHORT).show(); });
    }

    private void subirYEnviarAudio(Uri audioUri) {
        // The audio path joins the sender's uid and the time in milliseconds under
        // audios/<chatId>/.
        String fileName = "audios/" + chatId + "/audio_" + miUid + "_" + System.currentTimeMillis() + ".mp3";
        StorageReference storageRef = storage.getReference().child(fileName);
        storageRef.putFile(audioUri).continueWithTask(task -> { if (!task.isSuccessful()) throw task.getException(); return storageRef.getDownloadUrl(); })
                .addOnSuccessListener(downloadUri -> {
                    Mensaje mensaje = new Mensaje(miUid, uidDestino, "🎤 Audio", "audio");
                    mensaje.setUrl(downloadUri.toString()); guardarMensaje(mensaje);
                })
                .addOnFailureListener(e -> { Log.e(TAG, "Error al subir audio: " + e.getMessage()); Toast.makeText(ChatActivity.this, "Error al subir audio", Toast.LENGTH_SHORT).show(); });
    }

    private void subirYEnviarArchivo(Uri archivoUri) {
        // A picked document comes as a content URI: its file name is the provider's DISPLAY_NAME.
        String nombreReal = archivoUri.getLastPathSegment();
        try (Cursor c = getContentResolver().query(archivoUri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) nombreReal = c.getString(0);
        } catch (Exception e) { Log.w(TAG, "Sin nombre del archivo: " + e.getMessage()); }
        // The stored name is prefixed with the time so two files with the same name don't collide.
        // For example, DISPLAY_NAME "informe.pdf" at 123456 ms gives "archivo_123456_informe.pdf",
        // and that prefixed name is what nombreArchivo saves.
        String nombre = "archivo_" + System.currentTimeMillis() + "_" + nombreReal;
        String fileName = "archivos/" + chatId + "/" + nombre;
        StorageReference storageRef = storage.getReference().child(fileName);
        storageRef.putFile(archivoUri).continueWithTask(task -> { if (!task.isSuccessful()) throw task.getException(); return storageRef.getDownloadUrl(); })
                .addOnSuccessListener(downloadUri -> {
                    Mensaje mensaje = new Mensaje(miUid, uidDestino, "📁 Archivo", "archivo");
                    // No size is set, so guardarMensaje leaves tamanoArchivo out of the document.
                    mensaje.setUrl(downloadUri.toString()); mensaje.setNombreArchivo(nombre); guardarMensaje(mensaje);
                })
                .addOnFailureListener(e -> { Log.e(TAG, "Error al subir archivo: " + e.getMessage()); Toast.makeText(ChatActivity.this, "Error al subir archivo", Toast.LENGTH_SHORT).show(); });
    }

    private void mostrarDialogoEliminar(Mensaje mensaje) {
        // Index 2, "Cancelar", falls through every branch and just closes the dialog.
        String[] opciones = {"Eliminar para mí", "Eliminar para todos", "Cancelar"};
        new AlertDialog.Builder(this).setTitle("Eliminar mensaje")
                .setItems(opciones, (dialog, which) -> {
                    if (which == 0) eliminarParaMi(mensaje);
                    else if (which == 1 && mensaje.getDe().equals(miUid)) eliminarParaTodos(mensaje);
                    else if (which == 1) Toast.makeText(this, "Solo puedes eliminar tus propios mensajes", Toast.LENGTH_SHORT).show();
                })
                .show();
    }

    private void eliminarParaMi(Mensaje mensaje) {
        // arrayUnion adds the uid only if it is not already there, so repeating the action has no
        // further effect. The next snapshot then hides the message for this user only.
        db.collection("chats").document(chatId).collection("mensajes").document(mensaje.getId()).update("eliminadoPara", FieldValue.arrayUnion(miUid));
    }

    private void eliminarParaTodos(Mensaje mensaje) {
        // Marks the message deleted and overwrites its text. Other fields such as url, coordinates
        // and file name are left as they are.
        db.collection("chats").document(chatId).collection("mensajes").document(mensaje.getId()).update("eliminado", true, "texto", "🗑️ Este mensaje fue eliminado");
    }

    /**
     * All four permission checks follow this pattern: when access is missing they ask for it and
     * return false, and the action resumes in onRequestPermissionsResult once access is granted.
     */
    private boolean verificarPermisoCamara() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA);
            return false;
        }
        return true;
    }

    private boolean verificarPermisoAudio() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_AUDIO);
            return false;
        }
        return true;
    }

    private boolean verificarPermisoUbicacion() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_LOCATION);
            return false;
        }
        return true;
    }

    private boolean verificarPermisoAlmacenamiento() {
        // From Android 13 (TIRAMISU) READ_MEDIA_IMAGES replaces READ_EXTERNAL_STORAGE, so each
        // version asks for the permission it knows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, PERMISSION_STORAGE);
                return false;
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_STORAGE);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each request asks for a single permission, so only the first result is read. An empty
        // array, as when the request is interrupted, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case PERMISSION_CAMERA:
                // A camera grant reopens the photo/video chooser rather than the exact action that
                // asked for it.
                if (granted) abrirCamara(); else Toast.makeText(this, "Permiso de cámara requerido", Toast.LENGTH_SHORT).show();
                break;
            case PERMISSION_AUDIO:
                if (granted) iniciarGrabacionAudio(); else Toast.makeText(this, "Permiso de micrófono requerido", Toast.LENGTH_SHORT).show();
                break;
            case PERMISSION_LOCATION:
                if (granted) obtenerUbicacion(); else Toast.makeText(this, "Permiso de ubicación requerido", Toast.LENGTH_SHORT).show();
                break;
            case PERMISSION_STORAGE:
                if (granted) seleccionarArchivo(); else Toast.makeText(this, "Permiso de almacenamiento requerido", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // chatId is not saved because onCreate recomputes it from the two uids restored here.
        outState.putString("uidDestino", uidDestino);
        outState.putString("nombreDestino", nombreDestino);
        outState.putString("fotoDestino", fotoDestino);
        outState.putString("miUid", miUid);
        outState.putString("miEmail", miEmail);
        outState.putString("miNombre", miNombre);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the typing flag whenever the screen leaves view, so the other user doesn't keep
        // seeing a stale indicator.
        setTypingStatus(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching both listeners stops snapshots from touching views after destruction; the null
        // checks cover an early finish before the listeners were attached.
        if (mensajesListener != null) mensajesListener.remove();
        if (chatDocListener != null) chatDocListener.remove();
        // Any exception from release on a half-used recorder or player is swallowed so teardown
        // always completes.
        if (mediaRecorder != null) { try { mediaRecorder.release(); } catch (Exception e) {} mediaRecorder = null; }
        if (mediaPlayer != null) { try { mediaPlayer.release(); } catch (Exception e) {} mediaPlayer = null; }
        // Drops a pending stop-typing runnable so it can't write to Firestore after the activity
        // is gone.
        typingHandler.removeCallbacks(stopTypingRunnable);
    }
}
