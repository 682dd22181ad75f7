/*
 * Lets the user pick one or more videos, trim each with a live preview, and return one MP4 that
 * joins the trimmed spans. The `clips` list and the `clipActual` index are the shared state. Every
 * seekbar, button and chip handler acts on the clip at `clipActual`. `setClipActual` is what syncs
 * the seekbars, labels, counter, player and chips to that clip. Control runs from `onCreate` to
 * the picker, then through `onActivityResult` and `agregarUris` to `setClipActual`. "Use" runs
 * `exportar`, whose Transformer listener ends in `terminarBien` (result returned, activity
 * finished) or `terminarMal` (editor stays open).
 */
package com.lorvatix.app;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.effect.Presentation;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Editor POST-galería: el usuario elige uno o más clips y por cada uno recorta
 * un tramo (por defecto = duración entera) con previsualización en vivo.
 * Al "Usar videos", los clips recortados se concatenan con Media3 Transformer
 * y se devuelve el archivo editado como resultado.
 */
public class VideoTrimmerActivity extends AppCompatActivity {

    private static final String TAG = "VideoTrimmer";
    /**
     * Request code checked in `onActivityResult`, so results of any other request are ignored.
     */
    private static final int REQ_PICK = 101;
    /**
     * Authority passed to `FileProvider.getUriForFile` when the exported file is returned, and it
     * must match a declared provider.
     */
    private static final String AUTORIDAD_FP = "com.lorvatix.app.fileprovider";
    /**
     * Output height in pixels for `Presentation.createForHeight`, so every clip in the export is
     * scaled to the same height.
     */
    private static final int ALTO_SALIDA = 720;
    /**
     * Both seekbar listeners enforce this gap, but their clamps stop at 0 and at `durMs`, so a 600
     * ms clip keeps the span 0–600.
     */
    private static final long MIN_TRAMO_MS = 1000;   // un tramo mínimo de 1 s

    // ── UI ─────────────────────────────────────────────────────────────────────
    private PlayerView playerView;
    /**
     * One player is reused for every clip: `setClipActual` swaps its media item and `onDestroy`
     * releases it.
     */
    private ExoPlayer player;
    /**
     * Progress units are milliseconds, and `setClipActual` sets each bar's max to the current
     * clip's duration.
     */
    private SeekBar seekInicio, seekFin;
    private TextView lblInicioVal, lblFinVal, lblClipActual;
    private LinearLayout clipsRow;
    private Button btnReiniciar, btnProbar, btnUsar;

    // Barra de progreso mientras se "hornea" el video (Usar videos)
    private View progresoOverlay;
    private TextView editorProgresoTxt;

    // ── Estado ───────────────────────────────────────────────────────────────
    private final List<Clip> clips = new ArrayList<>();
    /**
     * Index into `clips`, kept in [0, size-1] by `setClipActual` and `quitarClip` whenever the
     * list is non-empty.
     */
    private int clipActual = 0;

    /**
     * Bound to the main looper so `tick` touches the player on the thread that built it, and
     * `onDestroy` clears its pending callbacks.
     */
    private Handler handler;
    /**
     * `tick` reschedules itself only while this is true, so clearing it ends the preview loop on
     * its next run.
     */
    private boolean probando = false;
    /**
     * Created fresh for each export and kept so `cancelar` and `onDestroy` can cancel an export
     * that is running.
     */
    private Transformer transformer;
    private File rutaSalida;
    /**
     * Blocks a second `exportar` call until `terminarBien` or `terminarMal` clears it.
     */
    private boolean exportando = false;

    /**
     * Per-clip trim state in milliseconds from the clip's own start: `durMs` is read once at add
     * time, and `startMs`/`endMs` default to 0 and `durMs`.
     */
    static class Clip {
        Uri  uri;
        long durMs;
        long startMs;
        long endMs;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_trimmer);

        handler = new Handler(Looper.getMainLooper());

        playerView      = findViewById(R.id.playerPreview);
        seekInicio      = findViewById(R.id.seekInicio);
        seekFin         = findViewById(R.id.seekFin);
        lblInicioVal    = findViewById(R.id.lblInicioVal);
        lblFinVal       = findViewById(R.id.lblFinVal);
        lblClipActual   = findViewById(R.id.lblClipActual);
        clipsRow        = findViewById(R.id.clipsRow);
        btnReiniciar    = findViewById(R.id.btnReiniciar);
        btnProbar       = findViewById(R.id.btnProbar);
        btnUsar         = findViewById(R.id.btnUsar);
        progresoOverlay = findViewById(R.id.editorProgresoOverlay);
        editorProgresoTxt = findViewById(R.id.editorProgresoTxt);

        // Repeat is off because looping within the span is done by `tick`, not by the player.
        player = new ExoPlayer.Builder(this).build();
        player.setRepeatMode(Player.REPEAT_MODE_OFF);
        playerView.setUseController(true);
        playerView.setPlayer(player);

        findViewById(R.id.btnCerrarEditor).setOnClickListener(v -> cancelar());
        findViewById(R.id.btnAgregarClip).setOnClickListener(v -> elegirClips());
        btnReiniciar.setOnClickListener(v -> reiniciarTramo());
        btnProbar.setOnClickListener(v -> toggleProbar());
        btnUsar.setOnClickListener(v -> exportar());

        // SeekBars: mover el inicio reposiciona el visor (previa en vivo)
        seekInicio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                // Skips the `setProgress` calls made by code (`setClipActual`, `reiniciarTramo`
                // and this listener's own snap-back), so only drags are clamped.
                if (!fromUser || clips.isEmpty()) return;
                Clip c = clips.get(clipActual);
                // Start is held at least `MIN_TRAMO_MS` before the end and never below 0. With
                // `endMs` 5000, dragging to 4500 stores 4000 and snaps the bar back to 4000.
                c.startMs = (p > c.endMs - MIN_TRAMO_MS) ? Math.max(0, c.endMs - MIN_TRAMO_MS) : p;
                sb.setProgress((int) c.startMs);
                actualizarLabelsTramo(c);
                // Seeks so the preview shows the frame at the new start.
                player.seekTo(c.startMs);
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });
        seekFin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                if (!fromUser || clips.isEmpty()) return;
                Clip c = clips.get(clipActual);
                // End is held at least `MIN_TRAMO_MS` after the start and never past `durMs`. With
                // `startMs` 2000, dragging to 2500 stores 3000. The player is not moved here.
                c.endMs = (p < c.startMs + MIN_TRAMO_MS) ? Math.min(c.durMs, c.startMs + MIN_TRAMO_MS) : p;
                sb.setProgress((int) c.endMs);
                actualizarLabelsTramo(c);
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });

        // Al abrir, elegimos los clips de inmediato
        elegirClips();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        probando = false;
        if (handler != null) handler.removeCallbacksAndMessages(null);
        try { if (transformer != null) transformer.cancel(); } catch (Exception ignored) {}
        try { if (player != null) { player.setPlayWhenReady(false); player.release(); } } catch (Exception ignored) {}
        if (playerView != null) playerView.setPlayer(null);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // ELEGIR CLIPS
    // ─────────────────────────────────────────────────────────────────────────

    private void elegirClips() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("video/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // With multi-select, the result arrives as `ClipData` for several items or as
            // `getData` for one, and `onActivityResult` handles both.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(
                    Intent.createChooser(intent, "Elegí uno o más videos"), REQ_PICK);
        } catch (Exception e) {
            toast("No se pudo abrir la galería: " + e.getMessage());
            // The activity only closes when no clips exist yet, so a failed "add clip" keeps the
            // current clips.
            if (clips.isEmpty()) { setResult(RESULT_CANCELED); finish(); }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_PICK) return;
        if (resultCode != RESULT_OK || data == null) {
            // Cancelling a later add keeps the editor open with the clips already loaded.
            if (clips.isEmpty()) { setResult(RESULT_CANCELED); finish(); }
            return;
        }

        List<Uri> uris = new ArrayList<>();
        // Multi-selection results come in `ClipData`, and any item with a null URI is skipped.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                Uri u = data.getClipData().getItemAt(i).getUri();
                if (u != null) uris.add(u);
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }

        if (uris.isEmpty()) {
            if (clips.isEmpty()) { setResult(RESULT_CANCELED); finish(); }
            return;
        }
        agregarUris(uris);
    }

    /** Agrega los clips elegidos a la lista, con tramo por defecto = entero. */
    private void agregarUris(List<Uri> uris) {
        // Captured before adding, so the rest of the method knows whether this batch started from
        // an empty list.
        boolean esPrimerLote = clips.isEmpty();
        for (Uri uri : uris) {
            long dur = leerDuracion(uri);
            // Videos whose duration can't be read, or is 0, are skipped without a message of their
            // own.
            if (dur <= 0) continue;
            Clip c = new Clip();
            c.uri = uri; c.durMs = dur; c.startMs = 0; c.endMs = dur;
            clips.add(c);
        }
        // The list can only be empty here when it was empty before and every URI in this batch was
        // skipped.
        if (clips.isEmpty()) {
            toast("No se pudieron leer los videos elegidos.");
            if (esPrimerLote) { setResult(RESULT_CANCELED); finish(); }
            return;
        }
        // The first batch selects clip 0. Later batches keep the current selection, and
        // `setClipActual` reloads it and redraws the chips to include the new clips.
        if (esPrimerLote) clipActual = 0;
        setClipActual(clipActual);
    }

    /**
     * Returns the duration in ms from the container metadata, or 0 when it is missing or reading
     * fails, and the retriever is released in every case.
     */
    private long leerDuracion(Uri uri) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(this, uri);
            String d = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return d == null ? 0 : Long.parseLong(d);
        } catch (Exception e) {
            Log.w(TAG, "No se pudo leer la duración: " + e.getMessage());
            return 0;
        } finally {
            try { r.release(); } catch (Exception ignored) {}
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // SELECCIÓN DE CLIP ACTUAL
    // ─────────────────────────────────────────────────────────────────────────

    private void setClipActual(int idx) {
        // Out-of-range indexes are clamped rather than rejected, so callers may pass a stale index
        // after the list shrinks.
        if (clips.isEmpty()) return;
        if (idx < 0) idx = 0;
        if (idx >= clips.size()) idx = clips.size() - 1;
        clipActual = idx;
        Clip c = clips.get(clipActual);

        // El máximo de las SeekBars nunca baja de 1
        int max = (int) c.durMs;
        if (max < 1) max = 1;
        seekInicio.setMax(max); seekFin.setMax(max);
        // Progress is set after `setMax` because a `SeekBar` clamps progress to its current max.
        // Going from a 3 s clip to a 60 s clip with end 60000 would otherwise cut the end to 3000.
        seekInicio.setProgress((int) c.startMs); seekFin.setProgress((int) c.endMs);
        actualizarLabelsTramo(c);
        lblClipActual.setText("Clip " + (clipActual + 1) + "/" + clips.size());

        // Cargar en el visor y posicionar en el inicio del tramo
        player.setMediaItem(MediaItem.fromUri(c.uri));
        // The new clip loads paused and is then prepared and moved to its span start.
        player.setPlayWhenReady(false);
        player.prepare();
        player.seekTo(c.startMs);

        // Chips are redrawn so the highlight follows `clipActual`.
        pintarChips();
    }

    private void actualizarLabelsTramo(Clip c) {
        lblInicioVal.setText(formato(c.startMs));
        lblFinVal.setText(formato(c.endMs));
    }

    /**
     * Restores the full span for the current clip only, and the player position is left where it
     * is.
     */
    private void reiniciarTramo() {
        if (clips.isEmpty()) return;
        Clip c = clips.get(clipActual);
        c.startMs = 0; c.endMs = c.durMs;
        seekInicio.setProgress(0); seekFin.setProgress((int) c.durMs);
        actualizarLabelsTramo(c);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // CHIPS (uno por clip) — tap = seleccionar · long-press = quitar
    // ─────────────────────────────────────────────────────────────────────────

    private void pintarChips() {
        // The whole row is rebuilt each time because every chip captures its index. Any change to
        // the list must redraw the row, which `setClipActual` does.
        clipsRow.removeAllViews();
        for (int i = 0; i < clips.size(); i++) {
            final int idx = i;
            TextView chip = new TextView(this);
            chip.setText("Clip " + (i + 1));
            chip.setTextSize(13f);
            chip.setPadding(dp(12), dp(6), dp(12), dp(6));
            boolean activa = (i == clipActual);
            chip.setTextColor(activa ? 0xFFFFFFFF : 0xFFB0B0B0);
            chip.setBackgroundColor(activa ? 0xFF7C3AED : 0xFF2C2C2E);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(dp(4), 0, dp(4), 0);
            chip.setLayoutParams(lp);

            chip.setOnClickListener(v -> setClipActual(idx));
            // Returning true consumes the long press, so the chip's click (select) does not also
            // fire.
            chip.setOnLongClickListener(v -> { quitarClip(idx); return true; });
            clipsRow.addView(chip);
        }
    }

    private void quitarClip(int idx) {
        // At least one clip is always kept, so `clipActual` stays valid and an export always has
        // input.
        if (clips.size() <= 1) { toast("Debe quedar al menos un clip."); return; }
        clips.remove(idx);
        // Removing a clip before the selected one keeps that clip selected.
        if (idx < clipActual) clipActual--;
        // This covers removing the last clip while it was selected: with 3 clips, `clipActual` 2,
        // removing index 2 leaves size 2 and `clipActual` 1.
        if (clipActual >= clips.size()) clipActual = clips.size() - 1;
        setClipActual(clipActual);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // PROBAR (previa en vivo del tramo actual)
    // ─────────────────────────────────────────────────────────────────────────

    private void toggleProbar() {
        if (clips.isEmpty()) return;
        Clip c = clips.get(clipActual);
        if (probando) {
            probando = false;
            player.setPlayWhenReady(false);
            btnProbar.setText("▶️ Probar");
        } else {
            probando = true;
            btnProbar.setText("⏸️ Parar");
            // Each preview restarts at the span start, whatever the player position was.
            player.seekTo(c.startMs);
            player.setPlayWhenReady(true);
            // Starts the polling loop that keeps playback inside the span.
            handler.post(tick);
        }
    }

    /**
     * Polls every 100 ms and jumps back to `startMs` once the position reaches `endMs`, so the
     * preview loops the span and may overrun the end by up to one interval.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!probando || clips.isEmpty()) return;
            Clip c = clips.get(clipActual);
            try {
                if (player.getCurrentPosition() >= c.endMs) player.seekTo(c.startMs);
            } catch (Exception ignored) {}
            handler.postDelayed(this, 100);
        }
    };

    // ─────────────────────────────────────────────────────────────────────────
    // USAR VIDEOS → concatena los tramos recortados con Transformer
    // ─────────────────────────────────────────────────────────────────────────

    private void exportar() {
        if (exportando || clips.isEmpty()) return;
        exportando = true;
        // Stops the preview, and `tick` ends on its next run because `probando` is now false.
        probando = false;
        player.setPlayWhenReady(false);
        btnProbar.setText("▶️ Probar");
        mostrarProgreso(true, "Procesando video…");

        try {
            List<Effect> videoEffects = new ArrayList<>();
            // These same effect lists are shared by every item, so all clips get the same scaling
            // and no audio processing.
            videoEffects.add(Presentation.createForHeight(ALTO_SALIDA));
            List<AudioProcessor> audioEffects = new ArrayList<>();

            List<EditedMediaItem> items = new ArrayList<>();
            for (Clip c : clips) {
                // The clipping config trims each item: start 2000 and end 7000 put 5 s of that
                // clip into the output.
                MediaItem mi = MediaItem.fromUri(c.uri).buildUpon()
                        .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                                .setStartPositionMs(c.startMs)
                                .setEndPositionMs(c.endMs)
                                .build())
                        .build();
                items.add(new EditedMediaItem.Builder(mi)
                        .setEffects(new Effects(audioEffects, videoEffects))
                        .build());
            }

            // Items play back to back in list order, so the export follows the chip order.
            EditedMediaItemSequence sequence = EditedMediaItemSequence.withAudioAndVideoFrom(items);
            Composition composition = new Composition.Builder(sequence).build();

            // The timestamp gives each export its own file name in the cache directory.
            rutaSalida = new File(getCacheDir(), "reel_edit_" + System.currentTimeMillis() + ".mp4");
            transformer = new Transformer.Builder(this)
                    .setVideoMimeType("video/avc")
                    .setAudioMimeType("audio/mp4a-latm")
                    .addListener(new Transformer.Listener() {
                        @Override
                        public void onCompleted(Composition c, ExportResult result) {
                            // Listener callbacks are moved to the UI thread before they touch
                            // views or finish the activity.
                            VideoTrimmerActivity.this.runOnUiThread(VideoTrimmerActivity.this::terminarBien);
                        }
                        @Override
                        public void onError(Composition c, ExportResult result, ExportException e) {
                            VideoTrimmerActivity.this.runOnUiThread(() -> terminarMal(e));
                        }
                    })
                    .build();

            // `start` returns at once, and the outcome arrives through the listener, so
            // `exportando` stays true until then.
            transformer.start(composition, rutaSalida.getAbsolutePath());
            Log.d(TAG, "Exportando " + clips.size() + " clip(s) → " + rutaSalida.getAbsolutePath());
        } catch (Exception e) {
            Log.w(TAG, "Error al exportar: " + e.getMessage());
            exportando = false;
            mostrarProgreso(false, "");
            toast("No se pudo editar el video: " + e.getMessage());
        }
    }

    private void terminarBien() {
        exportando = false;
        try {
            // A missing or zero-length output counts as a failure even when Transformer reported
            // completion.
            if (rutaSalida == null || !rutaSalida.exists() || rutaSalida.length() == 0) {
                terminarMal(null); return;
            }
            // Gives the caller a `content:` URI plus a read grant, since the file sits in this
            // app's private cache.
            Uri fileUri = FileProvider.getUriForFile(this, AUTORIDAD_FP, rutaSalida);
            Intent res = new Intent();
            res.setData(fileUri);
            res.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            setResult(RESULT_OK, res);
            finish();
        } catch (Exception e) {
            Log.w(TAG, "Error devolviendo el video editado: " + e.getMessage());
            terminarMal(null);
        }
    }

    /**
     * `e` is null when the failure came from `terminarBien`, and the toast then shows a generic
     * hint.
     */
    private void terminarMal(ExportException e) {
        exportando = false;
        mostrarProgreso(false, "");
        toast("No se pudo editar el video: " +
                (e != null && e.getMessage() != null ? e.getMessage() : "intenta con otro video"));
        // Se queda en el editor (los clips siguen) para que reintente o cancele.
    }

    private void mostrarProgreso(boolean visible, String texto) {
        if (editorProgresoTxt != null) editorProgresoTxt.setText(texto);
        if (progresoOverlay != null) progresoOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void cancelar() {
        probando = false;
        // The cancel request is not awaited before the activity finishes.
        try { if (transformer != null) transformer.cancel(); } catch (Exception ignored) {}
        setResult(RESULT_CANCELED);
        finish();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // HELPERS
    // ─────────────────────────────────────────────────────────────────────────

    private String formato(long ms) {
        // Formats as m:ss with the minutes unbounded. 125400 ms gives s = 125, which prints
        // "2:05", and negative input prints "0:00".
        long s = Math.max(0, ms) / 1000;
        return (s / 60) + ":" + String.format(Locale.getDefault(), "%02d", s % 60);
    }

    /**
     * Converts dp to pixels with the screen density and rounds to the nearest pixel.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    private void toast(String msg) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); }
}
