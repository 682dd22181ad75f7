/*
 * Shows Firestore reels one per screen in a vertically snapping list and plays only the reel in
 * view through one shared ExoPlayer. onCreate wires the views and the player. cambiarModo then
 * picks the author filter (all reels, or the followed list read from usuarios/{miUid}),
 * cargarReels rebuilds the reels list, and reproducir moves the player to a position.
 * posicionActual is the shared state: reproducir sets it, the adapter attaches the player only to
 * the holder at that position, and the lifecycle callbacks pause, resume or release the player.
 */
package com.lorvatix.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.List;

/**
 * Feed de reels nativo: los reels de Firestore (colección reels, del más nuevo al más viejo), uno
 * por pantalla. Modo "parati" (todos) o "siguiendo" (solo los autores que sigue el usuario).
 * Suena el reel en pantalla, con un único ExoPlayer.
 */
public class FeedActivity extends AppCompatActivity {

    /**
     * Backing list for the adapter; only cargarReels changes it, clearing it before each reload.
     */
    private final List<DocumentSnapshot> reels = new ArrayList<>();
    private RecyclerView feedRecycler;
    private View feedCargando, feedVacio;
    private TextView tabParati, tabSiguiendo;
    private ExoPlayer player;
    /**
     * Position the player is attached to, or -1 when nothing is chosen; it is reset to -1 on
     * reload so that reproducir(0) is never skipped as already playing.
     */
    private int posicionActual = -1;
    private String miUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed);
        miUid = getIntent().getStringExtra("miUid");
        feedRecycler = findViewById(R.id.feedRecycler);
        feedCargando = findViewById(R.id.feedCargando);
        feedVacio = findViewById(R.id.feedVacio);
        tabParati = findViewById(R.id.feedTabParati);
        tabSiguiendo = findViewById(R.id.feedTabSiguiendo);

        player = new ExoPlayer.Builder(this).build();
        // Loops the current reel so it keeps playing until the user scrolls away.
        player.setRepeatMode(Player.REPEAT_MODE_ONE);

        LinearLayoutManager lm = new LinearLayoutManager(this);
        feedRecycler.setLayoutManager(lm);
        // Snapping settles every fling on a single item, which lets the first completely visible
        // position stand for the reel on screen.
        new PagerSnapHelper().attachToRecyclerView(feedRecycler);
        feedRecycler.setAdapter(new ReelAdapter());
        feedRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int estado) {
                // Acting only when scrolling stops avoids switching media mid-swipe; while no item
                // fits fully the position is -1, which reproducir ignores.
                if (estado == RecyclerView.SCROLL_STATE_IDLE) reproducir(lm.findFirstCompletelyVisibleItemPosition());
            }
        });

        findViewById(R.id.feedCerrar).setOnClickListener(v -> finish());
        tabParati.setOnClickListener(v -> cambiarModo("parati"));
        tabSiguiendo.setOnClickListener(v -> cambiarModo("siguiendo"));
        // An absent or unknown modo extra falls into the for-you branch, since only the exact
        // string siguiendo selects the followed mode.
        cambiarModo(getIntent().getStringExtra("modo"));
    }

    private void cambiarModo(String modo) {
        boolean siguiendo = "siguiendo".equals(modo);
        tabParati.setAlpha(siguiendo ? 0.5f : 1f);
        tabSiguiendo.setAlpha(siguiendo ? 1f : 0.5f);
        feedCargando.setVisibility(View.VISIBLE);
        feedVacio.setVisibility(View.GONE);
        if (!siguiendo) {
            cargarReels(null);
        } else if (miUid == null || miUid.isEmpty()) {
            cargarReels(new ArrayList<>());
        } else {
            FirebaseFirestore.getInstance().collection("usuarios").document(miUid).get().addOnCompleteListener(t -> {
                // A failed read, or a siguiendo field that is not a List, both give an empty
                // filter and an empty feed, not all reels.
                Object lista = t.isSuccessful() ? t.getResult().get("siguiendo") : null;
                cargarReels(lista instanceof List ? (List<?>) lista : new ArrayList<>());
            });
        }
    }

    /** autores == null: todos los reels; si no, solo los de esos uid. */
    private void cargarReels(List<?> autores) {
        // All reels are fetched newest first and filtered on the client by their uid field; a
        // failed query leaves the list empty and shows feedVacio.
        FirebaseFirestore.getInstance().collection("reels")
                .orderBy("fecha", Query.Direction.DESCENDING).get()
                .addOnCompleteListener(t -> {
                    reels.clear();
                    if (t.isSuccessful()) {
                        for (DocumentSnapshot doc : t.getResult().getDocuments()) {
                            if (autores == null || autores.contains(doc.getString("uid"))) reels.add(doc);
                        }
                    }
                    // Clearing the position and stopping the player before notifying keeps a stale
                    // index from matching a different reel at the same position.
                    posicionActual = -1;
                    player.stop();
                    feedRecycler.getAdapter().notifyDataSetChanged();
                    feedCargando.setVisibility(View.GONE);
                    feedVacio.setVisibility(reels.isEmpty() ? View.VISIBLE : View.GONE);
                    if (!reels.isEmpty()) {
                        feedRecycler.scrollToPosition(0);
                        reproducir(0);
                    }
                });
    }

    /** El reel de esa posición pasa a sonar en el único reproductor. */
    private void reproducir(int posicion) {
        // Out-of-range positions and the reel already playing are ignored, so settling again on
        // the same item does not restart it.
        if (posicion < 0 || posicion >= reels.size() || posicion == posicionActual) return;
        int anterior = posicionActual;
        posicionActual = posicion;
        String video = reels.get(posicion).getString("videoURL");
        // A reel without videoURL gets an empty URI rather than null.
        player.setMediaItem(MediaItem.fromUri(video == null ? "" : video));
        player.prepare();
        player.play();
        // Both rows are rebound so onBindViewHolder detaches the player from the previous
        // PlayerView and attaches it to the new one.
        if (anterior >= 0) feedRecycler.getAdapter().notifyItemChanged(anterior);
        feedRecycler.getAdapter().notifyItemChanged(posicion);
    }

    @Override
    protected void onPause() {
        super.onPause();
        player.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only resumes when a reel was chosen; otherwise no media is set.
        if (posicionActual >= 0) player.play();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.release();
    }

    private class ReelAdapter extends RecyclerView.Adapter<ReelHolder> {
        @NonNull
        @Override
        public ReelHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ReelHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ReelHolder h, int position) {
            DocumentSnapshot reel = reels.get(position);
            h.nombre.setText(reel.getString("nombre"));
            h.descripcion.setText(reel.getString("descripcion"));
            String foto = reel.getString("fotoURL");
            if (foto != null && !foto.isEmpty()) Glide.with(FeedActivity.this).load(foto).circleCrop().into(h.avatar);
            // Passing null to every other row means one PlayerView at most shows the shared
            // player.
            h.video.setPlayer(position == posicionActual ? player : null);
        }

        @Override
        public int getItemCount() { return reels.size(); }
    }

    private static class ReelHolder extends RecyclerView.ViewHolder {
        final PlayerView video;
        final ImageView avatar;
        final TextView nombre, descripcion;

        ReelHolder(View v) {
            super(v);
            video = v.findViewById(R.id.feedPlayer);
            avatar = v.findViewById(R.id.feedAvatar);
            nombre = v.findViewById(R.id.feedNombre);
            descripcion = v.findViewById(R.id.feedDescripcion);
            // Controls are hidden because playback follows scrolling, not taps.
            video.setUseController(false);
        }
    }
}
