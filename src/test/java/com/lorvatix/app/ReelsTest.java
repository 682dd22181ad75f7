/*
 * Robolectric tests of the native reel editor and the native reels feed. In the editor tests the
 * app is started and the page calls prepararEditorReel before asking for a video, so
 * VideoTrimmerActivity opens instead of the chooser; its result reaches the page's callback, which
 * stores it in recibido. editorConTresClips answers the editor's gallery request with three
 * placeholder files whose durations are registered with ShadowMediaMetadataRetriever. The feed
 * tests seed reel and user documents with sembrar and open FeedActivity through the page bridge.
 * They then bind every adapter position to read the descriptions in order.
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
import android.content.ClipData;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Date;

/** Jobs 5, 22 and 23: the reel editor opened from the page's video chooser, and the reels feed. */
public class ReelsTest extends PruebaApp {

    /**
     * A one-slot array lets the chooser lambdas store the Uri[] they receive. It ends up null when
     * the editor is cancelled.
     */
    private final Uri[][] recibido = new Uri[1][];

    /** The page asks for a video after prepararEditorReel: the native editor opens. */
    private ShadowActivity.IntentForResult abrirEditorDesdeLaWeb() throws Exception {
        arrancar();
        return editorDesdeLaPagina();
    }

    private ShadowActivity.IntentForResult editorDesdeLaPagina() {
        puente.prepararEditorReel();
        // The page's file chooser asks for video. Because prepararEditorReel ran just before, this
        // one request opens the editor instead.
        return abrirSelector(uris -> recibido[0] = uris, "video/*", false);
    }

    @Test
    public void elEditorSeAbreDesdeElSelectorDeVideoYDevuelveSuResultado() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowActivity.IntentForResult editor = abrirEditorDesdeLaWeb();
        assertEquals(VideoTrimmerActivity.class.getName(), editor.intent.getComponent().getClassName());
        Uri editado = Uri.parse("content://com.lorvatix.app.fileprovider/cache/reel_edit_1.mp4");
        // The edited file's Uri reaches the page as a one-element array.
        shadowOf(actividad).receiveResult(editor.intent, Activity.RESULT_OK, new Intent().setData(editado));
        assertArrayEquals(new Uri[]{editado}, recibido[0]);

        // The next chooser is the usual one again; a cancelled editor gives null.
        assertEquals(Intent.ACTION_CHOOSER, abrirSelector(uris -> recibido[0] = uris, "video/*", false).intent.getAction());
        editor = editorDesdeLaPagina();
        shadowOf(actividad).receiveResult(editor.intent, Activity.RESULT_CANCELED, null);
        assertNull(recibido[0]);
    }

    /**
     * Kept so the rotation test can pass the controller to girar.
     */
    private ActivityController<VideoTrimmerActivity> editor;

    /** The editor, opened from the page, with three clips picked in its gallery: 8 s, 1:15.5 and 30 s. */
    private VideoTrimmerActivity editorConTresClips() throws Exception {
        editor = Robolectric.buildActivity(VideoTrimmerActivity.class, abrirEditorDesdeLaWeb().intent).setup();
        VideoTrimmerActivity e = editor.get();
        Intent elegidos = new Intent();
        // Durations are in milliseconds: 8000 shows as 0:08, and 75500 shows as 1:15 because the
        // half second is dropped.
        String[][] clips = {{"playa.mp4", "8000"}, {"fiesta.mp4", "75500"}, {"rio.mp4", "30000"}};
        for (String[] c : clips) {
            Uri u = clip(e, c[0]);
            // Robolectric matches metadata by DataSource. The activity finds these durations only
            // if it sets its source in the same context-and-Uri form.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(e, u),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, c[1]);
            // The first Uri creates the ClipData and later ones are added to it, as in a
            // multi-select gallery result.
            if (elegidos.getClipData() == null) elegidos.setClipData(new ClipData("clips", new String[]{"video/*"}, new ClipData.Item(u)));
            else elegidos.getClipData().addItem(new ClipData.Item(u));
        }
        // The gallery request the editor started during setup is answered with the three clips.
        ShadowActivity.IntentForResult galeria = shadowOf(e).getNextStartedActivityForResult();
        shadowOf(e).receiveResult(galeria.intent, Activity.RESULT_OK, elegidos);
        return e;
    }

    /** A video file of the gallery (its bytes are no video: nothing here can decode one). */
    private static Uri clip(Activity a, String nombre) throws Exception {
        java.io.File f = new java.io.File(a.getCacheDir(), nombre);
        java.nio.file.Files.write(f.toPath(), new byte[64]);
        // The file only has to exist; its duration comes from the shadow metadata.
        return Uri.fromFile(f);
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The user drags the bar to that point. */
    private static void arrastrar(SeekBar barra, int ms) {
        barra.setProgress(ms);
        // setProgress alone reports fromUser as false. Calling the listener again with true
        // imitates a real drag, so code that reacts only to the user runs.
        shadowOf(barra).getOnSeekBarChangeListener().onProgressChanged(barra, ms, true);
    }

    private static Player vista(Activity e) {
        return ((PlayerView) e.findViewById(R.id.playerPreview)).getPlayer();
    }

    @Test
    public void recortaClipsYLosGestiona() throws Exception {
        VideoTrimmerActivity e = editorConTresClips();
        LinearLayout chips = e.findViewById(R.id.clipsRow);
        assertEquals(3, chips.getChildCount());
        assertEquals("Clip 1/3", texto(e, R.id.lblClipActual));
        assertEquals("0:08", texto(e, R.id.lblFinVal));

        // The start bar stops 1 s before the end; reset gives the whole clip back.
        SeekBar inicio = e.findViewById(R.id.seekInicio);
        // On the 8 s clip the start is clamped to 8000 - 1000 = 7000 ms, which shows as 0:07.
        arrastrar(inicio, 8000);
        assertEquals("0:07", texto(e, R.id.lblInicioVal));
        e.findViewById(R.id.btnReiniciar).performClick();
        assertEquals("0:00", texto(e, R.id.lblInicioVal));
        assertEquals(0, inicio.getProgress());

        chips.getChildAt(1).performClick();
        assertEquals("Clip 2/3", texto(e, R.id.lblClipActual));
        assertEquals("1:15", texto(e, R.id.lblFinVal));
        // The 12 s start on clip 2 is what the rotation and removal checks below expect to
        // survive.
        arrastrar(inicio, 12000);

        Button probar = e.findViewById(R.id.btnProbar);
        // Each press toggles preview playback: the first starts it, the second stops it.
        probar.performClick();
        assertTrue(vista(e).getPlayWhenReady());
        probar.performClick();
        assertFalse(vista(e).getPlayWhenReady());

        // Turning the phone keeps the editor with its clips and trims.
        assertSame(e, girar(editor));
        assertEquals("Clip 2/3", texto(e, R.id.lblClipActual));
        assertEquals("0:12", texto(e, R.id.lblInicioVal));

        // A chip's long-press removes its clip, but never the last one; the selected clip stays selected.
        chips.getChildAt(0).performLongClick();
        assertEquals(2, chips.getChildCount());
        assertEquals("Clip 1/2", texto(e, R.id.lblClipActual));
        assertEquals("0:12", texto(e, R.id.lblInicioVal));
        assertEquals("1:15", texto(e, R.id.lblFinVal));
        assertTrue(vista(e).getCurrentMediaItem().localConfiguration.uri.toString().endsWith("fiesta.mp4"));
        // This removes rio and leaves only fiesta. The next long-press is refused with a toast.
        chips.getChildAt(1).performLongClick();
        chips.getChildAt(0).performLongClick();
        assertEquals("Debe quedar al menos un clip.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, chips.getChildCount());
    }

    @Test
    public void usarExportaYSiFallaLoMuestraYCancelarSale() throws Exception {
        VideoTrimmerActivity e = editorConTresClips();
        // The export runs while the overlay shows. It fails on the placeholder files, so the loop
        // polls up to 100 × 100 ms, running the main looper so the failure can be posted back.
        e.findViewById(R.id.btnUsar).performClick();
        assertEquals(View.VISIBLE, e.findViewById(R.id.editorProgresoOverlay).getVisibility());
        for (int i = 0; i < 100 && e.findViewById(R.id.editorProgresoOverlay).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(View.GONE, e.findViewById(R.id.editorProgresoOverlay).getVisibility());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No se pudo editar el video"));
        // After the failed export all three clips are still there.
        assertEquals(3, ((LinearLayout) e.findViewById(R.id.clipsRow)).getChildCount());

        e.findViewById(R.id.btnCerrarEditor).performClick();
        assertTrue(e.isFinishing());
    }

    private static void reel(String id, String uid, long fecha) {
        sembrar(documento("reels", id), "uid", uid, "nombre", "Autor " + uid, "fotoURL", "",
                "descripcion", "Reel " + id, "videoURL", "https://videos.example/" + id + ".mp4", "fecha", new Date(fecha));
    }

    private ActivityController<FeedActivity> abrirFeed(String miUid, String modo) throws Exception {
        puente.abrirFeedNativo(miUid, "Yo", modo);
        ActivityController<FeedActivity> f = Robolectric.buildActivity(FeedActivity.class,
                shadowOf(actividad).getNextStartedActivity()).setup();
        // Lets the feed's load finish before its views are read.
        idle();
        return f;
    }

    /** What each page of the feed shows, in order. */
    @SuppressWarnings("unchecked")
    private static String[] descripciones(FeedActivity f) {
        RecyclerView rv = f.findViewById(R.id.feedRecycler);
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        String[] d = new String[a.getItemCount()];
        for (int i = 0; i < d.length; i++) {
            // Each position is bound to a fresh view-type-0 holder, so the descriptions can be
            // read without any layout.
            RecyclerView.ViewHolder h = a.createViewHolder(rv, 0);
            a.bindViewHolder(h, i);
            d[i] = ((TextView) h.itemView.findViewById(R.id.feedDescripcion)).getText().toString();
        }
        return d;
    }

    @Test
    public void elFeedMuestraLosReelsNuevosPrimeroYLosDeQuienSigues() throws Exception {
        arrancar();
        reel("r1", "ana", 1000);
        // Dates 1000, 3000 and 2000 give the newest-first order r2, r3, r1.
        reel("r2", "beto", 3000);
        reel("r3", "carla", 2000);
        // u1 follows carla and ana but not beto, so the Siguiendo tab must drop r2.
        sembrar(documento("usuarios", "u1"), "siguiendo", Arrays.asList("carla", "ana"));
        ActivityController<FeedActivity> feed = abrirFeed("u1", "parati");
        FeedActivity f = feed.get();
        assertEquals(View.GONE, f.findViewById(R.id.feedCargando).getVisibility());
        assertEquals(Arrays.asList("Reel r2", "Reel r3", "Reel r1"), Arrays.asList(descripciones(f)));

        // The reel on screen plays, and stops while the feed is not in front.
        RecyclerView rv = f.findViewById(R.id.feedRecycler);
        // Without a measure and layout the RecyclerView creates no holders and there is no player
        // to inspect. Position 0 holds r2.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        Player reproductor = ((PlayerView) rv.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.feedPlayer)).getPlayer();
        assertEquals("https://videos.example/r2.mp4", reproductor.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(reproductor.getPlayWhenReady());
        // Pausing the activity stops playback and resuming restarts it.
        feed.pause();
        assertFalse(reproductor.getPlayWhenReady());
        feed.resume();
        assertTrue(reproductor.getPlayWhenReady());

        f.findViewById(R.id.feedTabSiguiendo).performClick();
        idle();
        assertEquals(Arrays.asList("Reel r3", "Reel r1"), Arrays.asList(descripciones(f)));
        // The active tab is fully opaque and the inactive one is at half alpha.
        assertEquals(1f, f.findViewById(R.id.feedTabSiguiendo).getAlpha(), 0);
        assertEquals(0.5f, f.findViewById(R.id.feedTabParati).getAlpha(), 0);

        f.findViewById(R.id.feedCerrar).performClick();
        assertTrue(f.isFinishing());
    }

    @Test
    public void sinReelsQueVerMuestraElVacio() throws Exception {
        arrancar();
        reel("r1", "ana", 1000);
        // No following list is seeded for u9 and r1's author is ana, so the Siguiendo feed has
        // nothing to show.
        FeedActivity f = abrirFeed("u9", "siguiendo").get();
        assertEquals(View.VISIBLE, f.findViewById(R.id.feedVacio).getVisibility());
        assertEquals(0, ((RecyclerView) f.findViewById(R.id.feedRecycler)).getAdapter().getItemCount());
    }
}
