/*
 * Drives the native chat screen under Robolectric, from the page bridge's abrirChatNativo call
 * through to the stored messages. Each test starts the app, hands message documents under
 * chats/u1_u2 to sembrar, opens ChatActivity from the intent the bridge starts, and checks both
 * the rendered bubbles and the documents read back in timestamp order. The helpers lay the
 * RecyclerView out so that its view holders exist, and they click views and then call idle()
 * before the next check. A MediaRecorder shadow reproduces a phone recorder's failures for the
 * audio case. The last test reads UsuarioChat and Mensaje straight from maps.
 */
package com.lorvatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Jobs 16-19 and 24: the native chat, opened as the page opens it (abrirChatNativo). */
public class ChatActivityTest extends PruebaApp {

    /**
     * The tests open the chat as both abrirChat("u1","u2") and abrirChat("u2","u1") and read the
     * same messages, so both sides are expected to land on this one id.
     */
    private static final String CHAT = "u1_u2";

    /** The chat of miUid with the other user, opened through the page's bridge. */
    private ChatActivity abrirChat(String miUid, String otro) {
        puente.abrirChatNativo(otro, "Usuario " + otro, "", miUid, miUid + "@x.example", "Usuario " + miUid);
        Intent i = shadowOf(actividad).getNextStartedActivity();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, i).setup().get();
        idle();
        return chat;
    }

    /**
     * Writes one message whose document id is id. "para" is the other participant: "u1" gives
     * "u2", and any other sender gives "u1". The text is "t-" plus the id, and the timestamp is a
     * Date at ms. Extra key/value pairs go after the twelve base entries. For example,
     * mensaje("a","u2",1000,"imagen",true,"url",x) also stores url=x.
     */
    private static void mensaje(String id, String de, long ms, String tipo, boolean leido, Object... extra) {
        Object[] campos = {"de", de, "para", de.equals("u1") ? "u2" : "u1", "texto", "t-" + id, "tipo", tipo,
                "timestamp", new Date(ms), "leido", leido};
        Object[] todo = Arrays.copyOf(campos, campos.length + extra.length);
        System.arraycopy(extra, 0, todo, campos.length, extra.length);
        sembrar(documento("chats", CHAT).collection("mensajes").document(id), todo);
    }

    /**
     * Index 0 is the oldest message. getResult() is read at once without waiting, so the get()
     * task must already be complete when this is called.
     */
    private static List<DocumentSnapshot> mensajes() {
        return FirebaseFirestore.getInstance().collection("chats").document(CHAT).collection("mensajes")
                .orderBy("timestamp", com.google.firebase.firestore.Query.Direction.ASCENDING).get().getResult().getDocuments();
    }

    /**
     * RecyclerView only creates view holders during layout, so the list is measured and laid out
     * at 1080x5000 px before any holder is looked up. The tall height lets every bubble in these
     * tests be bound at the same time. Call it again after the data changes so the holders are
     * bound afresh.
     */
    private static RecyclerView lista(Activity chat) {
        RecyclerView rv = chat.findViewById(R.id.recyclerMensajes);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 5000);
        return rv;
    }

    /**
     * Throws NullPointerException when no holder is bound at position i, so it needs a lista()
     * call first.
     */
    private static View burbuja(RecyclerView rv, int i) {
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static void escribir(ChatActivity chat, String texto) {
        ((EditText) chat.findViewById(R.id.inputMensaje)).setText(texto);
    }

    /**
     * Calls idle() after the click, so anything the handler posts has run before the caller's next
     * assertion.
     */
    private static void pulsarVista(Activity chat, int id) {
        chat.findViewById(id).performClick();
        idle();
    }

    /** Picks an option of the attach menu. */
    private static void adjuntar(ChatActivity chat, int opcion) {
        // The options are views inside the dialog that dialogo() returns, so the dialog must be
        // showing before findViewById is called.
        pulsarVista(chat, R.id.btnAdjuntar);
        dialogo().findViewById(opcion).performClick();
        idle();
    }

    @Test
    public void muestraLosMensajesEnOrdenYMarcaLeidosLosRecibidos() throws Exception {
        arrancar();
        // Setting online_u2 to true is what makes the header read "En línea". The three messages
        // are written out of order (b at 2000, a at 1000, c at 3000), yet they must show as a, b,
        // c.
        sembrar(documento("chats", CHAT), "participantes", Arrays.asList("u1", "u2"), "online_u2", true);
        mensaje("b", "u1", 2000, "texto", true);
        mensaje("a", "u2", 1000, "texto", false);
        mensaje("c", "u1", 3000, "texto", false);
        ChatActivity chat = abrirChat("u1", "u2");

        assertEquals("Usuario u2", ((TextView) chat.findViewById(R.id.txtNombreHeader)).getText());
        assertEquals("En línea", ((TextView) chat.findViewById(R.id.txtEstadoHeader)).getText());
        RecyclerView rv = lista(chat);
        assertEquals(3, rv.getAdapter().getItemCount());
        String[] textos = new String[3];
        for (int i = 0; i < 3; i++) textos[i] = ((TextView) burbuja(rv, i).findViewById(R.id.txtMensaje)).getText().toString();
        assertEquals(Arrays.asList("t-a", "t-b", "t-c"), Arrays.asList(textos));

        // Position 0 is message a from u2 and is received; position 1 is b from u1 and is the
        // viewer's own. A received bubble sits at START and has no check icon. An own bubble sits
        // at END, and its check is tinted with the read colour for b (leido true) or the sent
        // colour for c.
        View ajena = burbuja(rv, 0).findViewById(R.id.burbujaLayout);
        View propia = burbuja(rv, 1).findViewById(R.id.burbujaLayout);
        assertEquals(Gravity.START, ((FrameLayout.LayoutParams) ajena.getLayoutParams()).gravity);
        assertEquals(Gravity.END, ((FrameLayout.LayoutParams) propia.getLayoutParams()).gravity);
        assertEquals(View.GONE, burbuja(rv, 0).findViewById(R.id.iconCheck).getVisibility());
        assertEquals(check(chat, R.color.chat_check_leido), ((ImageView) burbuja(rv, 1).findViewById(R.id.iconCheck)).getColorFilter());
        assertEquals(check(chat, R.color.chat_check_enviado), ((ImageView) burbuja(rv, 2).findViewById(R.id.iconCheck)).getColorFilter());

        // The received message is marked read; the own unread one stays as it is.
        assertEquals(true, mensajes().get(0).get("leido"));
        // Index 2 in timestamp order is c, the unread message u1 sent.
        assertEquals(false, mensajes().get(2).get("leido"));
    }

    /**
     * The expected tint is the colour resource applied with SRC_ATOP. assertEquals works here
     * because PorterDuffColorFilter compares by colour and mode.
     */
    private static PorterDuffColorFilter check(Activity a, int color) {
        return new PorterDuffColorFilter(a.getColor(color), PorterDuff.Mode.SRC_ATOP);
    }

    @Test
    public void enviarTextoCreaElChatYLuegoLoActualiza() throws Exception {
        arrancar();
        ChatActivity chat = abrirChat("u1", "u2");
        // Text that is only spaces sends nothing, so the chat document still does not exist
        // afterwards.
        escribir(chat, "   ");
        pulsarVista(chat, R.id.btnEnviar);
        assertFalse(documento("chats", CHAT).get().getResult().exists());

        escribir(chat, "Hola");
        assertEquals(View.VISIBLE, chat.findViewById(R.id.btnEnviar).getVisibility());
        // The first real message creates the chat document with both participants and
        // ultimoMensaje, and clears the input. The second message only updates ultimoMensaje.
        pulsarVista(chat, R.id.btnEnviar);
        DocumentSnapshot doc = documento("chats", CHAT).get().getResult();
        assertEquals(Arrays.asList("u1", "u2"), doc.get("participantes"));
        assertEquals("Hola", doc.getString("ultimoMensaje"));
        assertEquals("", ((EditText) chat.findViewById(R.id.inputMensaje)).getText().toString());

        escribir(chat, "¿Vienes?");
        // Taken before the click, so the stored timestamp must be at or after it;
        // assertFalse(before) also accepts an equal time.
        Date envio = new Date();
        pulsarVista(chat, R.id.btnEnviar);
        assertEquals("¿Vienes?", documento("chats", CHAT).get().getResult().getString("ultimoMensaje"));
        assertEquals(2, mensajes().size());
        assertEquals("u2", mensajes().get(1).getString("para"));
        assertFalse(((Timestamp) mensajes().get(1).get("timestamp")).toDate().before(envio));
        assertEquals(2, lista(chat).getAdapter().getItemCount());
    }

    @Test
    public void escribiendoSeVeDelOtroLadoYSeApaga() throws Exception {
        arrancar();
        sembrar(documento("chats", CHAT), "participantes", Arrays.asList("u1", "u2"));
        // Two activities on the same chat. What u1 types must show the indicator on u2's screen.
        // By the time esperar(1600) returns, the indicator is GONE again and typing_u1 is no
        // longer set on the chat document.
        ChatActivity yo = abrirChat("u1", "u2");
        ChatActivity otro = abrirChat("u2", "u1");
        View indicador = otro.findViewById(R.id.txtTypingIndicator);
        assertEquals(View.GONE, indicador.getVisibility());
        escribir(yo, "Ho");
        idle();
        assertEquals(View.VISIBLE, indicador.getVisibility());
        esperar(1600);
        assertEquals(View.GONE, indicador.getVisibility());
        assertNull(documento("chats", CHAT).get().getResult().get("typing_u1"));
    }

    @Test
    public void elEmojiTocadoVaAlTexto() throws Exception {
        arrancar();
        ChatActivity chat = abrirChat("u1", "u2");
        RecyclerView emojis = chat.findViewById(R.id.recyclerEmojis);
        escribir(chat, "Hola ");
        EditText input = chat.findViewById(R.id.inputMensaje);
        // The cursor sits at 5, the end of "Hola ", so the emoji at adapter position 0 is inserted
        // there. A second tap on btnEmoji hides the panel again.
        input.setSelection(5);
        pulsarVista(chat, R.id.btnEmoji);
        assertEquals(View.VISIBLE, emojis.getVisibility());
        // The emoji grid is laid out here at 1080x600 for the same reason lista() lays out the
        // messages: its holders do not exist until then.
        emojis.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        emojis.layout(0, 0, 1080, 600);
        emojis.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("Hola 😀", input.getText().toString());
        pulsarVista(chat, R.id.btnEmoji);
        assertEquals(View.GONE, emojis.getVisibility());
    }

    /**
     * The phone's recorder: stop() before any audio was recorded fails, as Android's does, and
     * start() fails while another app holds the microphone.
     */
    @Implements(MediaRecorder.class)
    public static class GrabadoraDelMovil extends ShadowMediaRecorder {
        /**
         * Static because Robolectric makes one shadow per MediaRecorder, and the test sets this
         * flag without holding any recorder. The test turns it on around a single click and turns
         * it off right after.
         */
        static boolean microfonoOcupado;

        @Implementation
        @Override
        protected void start() {
            if (microfonoOcupado) throw new IllegalStateException("start failed");
            super.start();
        }

        @Implementation
        @Override
        protected void stop() {
            // A missing or empty output file has length 0 and makes stop throw. The test therefore
            // writes bytes into the music-directory file before each stop that should succeed.
            if (new File(getOutputPath()).length() == 0) throw new RuntimeException("stop failed");
            super.stop();
        }
    }

    @Test
    @Config(shadows = GrabadoraDelMovil.class)
    public void fotoAudioYArchivoSeSubenYLleganComoMensajes() throws Exception {
        // Permissions are granted before start, and the Config line puts GrabadoraDelMovil in
        // place for this test only.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES);
        arrancar();
        ChatActivity chat = abrirChat("u1", "u2");

        // Photo: the camera writes the file that the chat gave it.
        adjuntar(chat, R.id.btnAdjuntarCamara);
        // The camera option opens a list dialog, and its item 0 leads to ACTION_IMAGE_CAPTURE.
        shadowOf(dialogo().getListView()).performItemClick(0);
        idle();
        ShadowActivity.IntentForResult camara = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camara.intent.getAction());
        // The chat has already created the photo's file in the pictures directory before starting
        // the camera. The test writes "jpeg" into the first file there and returns RESULT_OK with
        // no data intent.
        File foto = chat.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0];
        escribirBytes(foto, "jpeg");
        shadowOf(chat).receiveResult(camara.intent, Activity.RESULT_OK, null);
        idle();

        // Recorded audio, sent after the confirmation.
        pulsarVista(chat, R.id.btnEnviarAudio);
        // The first click starts a recording and the second stops it. The bytes are written in
        // between, so the stop succeeds and the confirmation dialog follows.
        escribirBytes(chat.getExternalFilesDir(Environment.DIRECTORY_MUSIC).listFiles()[0], "m4a");
        pulsarVista(chat, R.id.btnEnviarAudio);
        assertTrue(textoDialogo().contains("¿Enviar este audio?"));
        pulsar(DialogInterface.BUTTON_POSITIVE);

        // Another app holds the microphone: no recording, and the chat stays open.
        GrabadoraDelMovil.microfonoOcupado = true;
        // With the flag set, start throws, and the toast is the only result.
        pulsarVista(chat, R.id.btnEnviarAudio);
        GrabadoraDelMovil.microfonoOcupado = false;
        assertEquals("Error al grabar audio", ShadowToast.getTextOfLatestToast());
        // Stopped before any audio: that recording is dropped, and the next one records.
        pulsarVista(chat, R.id.btnEnviarAudio);
        // The stop comes with no bytes written, so the shadow throws. The microphone button must
        // then be back on the speak-now icon.
        pulsarVista(chat, R.id.btnEnviarAudio);
        ImageButton microfono = chat.findViewById(R.id.btnEnviarAudio);
        assertEquals(android.R.drawable.ic_btn_speak_now, shadowOf(microfono.getDrawable()).getCreatedFromResId());
        pulsarVista(chat, R.id.btnEnviarAudio);
        // Bytes go into every file in the music directory, so the current recording is covered
        // whatever its file name is.
        for (File f : chat.getExternalFilesDir(Environment.DIRECTORY_MUSIC).listFiles()) escribirBytes(f, "m4a");
        pulsarVista(chat, R.id.btnEnviarAudio);
        assertTrue(textoDialogo().contains("¿Enviar este audio?"));
        // The negative answer discards this second recording, so only one audio message is sent
        // overall.
        pulsar(DialogInterface.BUTTON_NEGATIVE);

        // A picked file.
        adjuntar(chat, R.id.btnAdjuntarArchivo);
        // The picked file sits in the cache directory and comes back as a file: Uri in the result
        // intent.
        File pdf = new File(chat.getCacheDir(), "presupuesto.pdf");
        escribirBytes(pdf, "pdf");
        ShadowActivity.IntentForResult selector = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(selector.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        idle();

        // Three messages in the order imagen, audio, archivo: the declined audio and the failed
        // recordings add none. Each url resolves to a local path, so leer confirms each upload by
        // its content.
        List<DocumentSnapshot> enviados = mensajes();
        assertEquals(3, enviados.size());
        assertEquals(Arrays.asList("imagen", "audio", "archivo"), Arrays.asList(
                enviados.get(0).getString("tipo"), enviados.get(1).getString("tipo"), enviados.get(2).getString("tipo")));
        assertEquals("jpeg", leer(enviados.get(0).getString("url")));
        assertEquals("m4a", leer(enviados.get(1).getString("url")));
        assertEquals("pdf", leer(enviados.get(2).getString("url")));
        assertTrue(enviados.get(2).getString("nombreArchivo").endsWith("presupuesto.pdf"));
    }

    private static void escribirBytes(File f, String contenido) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(contenido.getBytes()); }
    }

    private static String leer(String url) throws Exception {
        // Reads the bytes at the url's path. This only works when that path is a readable local
        // file.
        return new String(java.nio.file.Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()));
    }

    @Test
    public void ubicacionEnviaLasCoordenadas() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        arrancar();
        Location aqui = new Location(LocationManager.GPS_PROVIDER);
        aqui.setLatitude(19.4326);
        aqui.setLongitude(-99.1332);
        aqui.setTime(System.currentTimeMillis());
        // The last known GPS location is set before the chat opens. The location option must send
        // lat and lng as doubles, and the bubble shows them as "lat, lng".
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, aqui);
        ChatActivity chat = abrirChat("u1", "u2");
        adjuntar(chat, R.id.btnAdjuntarUbicacion);
        DocumentSnapshot enviado = mensajes().get(0);
        assertEquals("ubicacion", enviado.getString("tipo"));
        assertEquals(19.4326, (Double) enviado.get("lat"), 1e-9);
        assertEquals(-99.1332, (Double) enviado.get("lng"), 1e-9);
        RecyclerView rv = lista(chat);
        assertEquals("19.4326, -99.1332",
                ((TextView) burbuja(rv, 0).findViewById(R.id.txtCoordenadas)).getText().toString());
    }

    @Test
    @Config(qualifiers = "es-rAR")
    public void tocarAbreElVisorYMantenerPulsadoBorra() throws Exception {
        arrancar();
        // The timestamps 1000 to 5000 put the messages at positions 0 to 4: a is an image from u2,
        // b a video from u2, c an own location, d an own image and e an audio from u2.
        mensaje("a", "u2", 1000, "imagen", true, "url", "https://img.example/a.jpg");
        mensaje("b", "u2", 2000, "video", true, "url", "https://vid.example/b.mp4");
        mensaje("c", "u1", 3000, "ubicacion", true, "lat", -34.6037, "lng", -58.3816);
        mensaje("d", "u1", 4000, "imagen", true, "url", "https://img.example/d.jpg");
        mensaje("e", "u2", 5000, "audio", true, "url", "https://audio.example/e.m4a");
        ChatActivity chat = abrirChat("u1", "u2");
        RecyclerView rv = lista(chat);

        // Every media source reports 3000 ms, so playing e shows the pause icon and esperar(3000)
        // lets the playback reach its end, which puts the play icon back.
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ImageButton play = burbuja(rv, 4).findViewById(R.id.btnPlayAudio);
        play.performClick();
        idle();
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        esperar(3000);
        assertEquals(android.R.drawable.ic_media_play, shadowOf(play.getDrawable()).getCreatedFromResId());

        burbuja(rv, 0).findViewById(R.id.imgMensaje).performClick();
        assertEquals("https://img.example/a.jpg", shadowOf(chat).getNextStartedActivity().getDataString());
        burbuja(rv, 1).findViewById(R.id.btnPlayVideo).performClick();
        Intent video = shadowOf(chat).getNextStartedActivity();
        assertEquals("video/*", video.getType());
        // A phone in Spanish (decimal comma) still opens the map with points.
        burbuja(rv, 2).performClick();
        // Six decimals with points: -34.6037 becomes -34.603700 both in the coordinates and in q.
        assertEquals("geo:-34.603700,-58.381600?q=-34.603700,-58.381600", shadowOf(chat).getNextStartedActivity().getDataString());

        // Another user's message cannot be deleted for everyone.
        burbuja(rv, 0).performLongClick();
        // In the long-press list, item 1 deletes for everyone and item 0 deletes only for the
        // viewer.
        shadowOf(dialogo().getListView()).performItemClick(1);
        idle();
        assertEquals("Solo puedes eliminar tus propios mensajes", ShadowToast.getTextOfLatestToast());
        assertEquals("t-a", mensajes().get(0).getString("texto"));

        // An own photo deleted for everyone: both lists show the text, and no photo.
        burbuja(rv, 3).performLongClick();
        shadowOf(dialogo().getListView()).performItemClick(1);
        idle();
        // Deleting for everyone keeps the document and sets eliminado, so mensajes() still returns
        // five.
        assertEquals(true, mensajes().get(3).get("eliminado"));
        for (ChatActivity lado : new ChatActivity[]{chat, abrirChat("u2", "u1")}) {
            View borrado = burbuja(lista(lado), 3);
            // findViewById returns null here, so the deleted bubble has no image view at all
            // rather than a hidden one. The second side is a freshly opened u2 chat.
            assertNull(borrado.findViewById(R.id.imgMensaje));
            assertEquals("🗑️ Este mensaje fue eliminado", ((TextView) borrado.findViewById(R.id.txtMensaje)).getText().toString());
        }

        // Deleted for me: it no longer shows to me.
        burbuja(lista(chat), 1).performLongClick();
        shadowOf(dialogo().getListView()).performItemClick(0);
        idle();
        assertEquals(Arrays.asList("u1"), mensajes().get(1).get("eliminadoPara"));
        assertEquals(4, lista(chat).getAdapter().getItemCount());
    }

    @Test
    public void modelosDesdeFirestore() {
        Map<String, Object> datos = new HashMap<>();
        datos.put("nombre", "Ana");
        datos.put("nombres", "Ana María");
        datos.put("apellidos", "Pérez");
        datos.put("online", true);
        datos.put("ultimaConexion", new Timestamp(new Date(5000)));
        // nombres and apellidos together win over nombre, giving "Ana María Pérez". ultimaConexion
        // is accepted both as a Timestamp and as a Date.
        UsuarioChat u = UsuarioChat.fromMap("u1", datos);
        assertEquals("Ana María Pérez", u.getNombre());
        assertEquals(new Date(5000), u.getUltimaConexion());
        datos.put("ultimaConexion", new Date(7000));
        assertEquals(new Date(7000), UsuarioChat.fromMap("u1", datos).getUltimaConexion());

        Map<String, Object> m = new HashMap<>();
        m.put("de", "u1");
        m.put("tipo", "ubicacion");
        m.put("timestamp", new Timestamp(new Date(9000)));
        m.put("lat", 19);
        m.put("tamanoArchivo", 2048.0);
        m.put("leido", true);
        m.put("eliminadoPara", Arrays.asList("u2"));
        // The Timestamp becomes a Date, the integer 19 becomes lat 19.0, and the double 2048.0
        // becomes the number 2048.
        Mensaje mensaje = Mensaje.fromMap("m1", m);
        assertEquals(new Date(9000), mensaje.getTimestamp());
        assertEquals(19.0, mensaje.getLat(), 0);
        assertEquals(2048, mensaje.getTamanoArchivo());
        assertTrue(mensaje.isLeido());
        assertEquals(Arrays.asList("u2"), mensaje.getEliminadoPara());
    }
}
