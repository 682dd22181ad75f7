/*
 * Builds the video-call screen in code: a full-screen TextureView for the remote video, a small
 * corner TextureView for the local preview, a status line and a bottom row of four buttons. Both
 * views are wrapped in ZegoCanvas objects and passed to LlamadasZego before iniciarVideo is called
 * with the intent's roomId, uid and nombre. Button taps and Back call into LlamadasZego. A status
 * listener registered with it rewrites the status text or finishes the screen on terminada.
 */
package com.lorvatix.app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import im.zego.zegoexpress.entity.ZegoCanvas;

/**
 * Pantalla de videollamada: video remoto a pantalla completa, el propio en una esquina, y
 * botones para colgar, silenciar, apagar la cámara y cambiarla. Las vistas se crean en código.
 */
public class LlamadaVideoActivity extends AppCompatActivity {

    private TextView txtEstado;
    /**
     * Mute state is kept only here and drives the button label; it starts false, so the first tap
     * mutes.
     */
    private boolean silenciado = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String roomId = getIntent().getStringExtra("roomId");
        String uid = getIntent().getStringExtra("uid");
        String nombre = getIntent().getStringExtra("nombre");

        FrameLayout raiz = new FrameLayout(this);
        raiz.setBackgroundColor(Color.BLACK);
        TextureView remoto = new TextureView(this);
        raiz.addView(remoto, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        TextureView local = new TextureView(this);
        // The preview sits top-right, and because it is added after the remote view it draws on
        // top of it in the FrameLayout.
        FrameLayout.LayoutParams lpLocal = new FrameLayout.LayoutParams(dp(110), dp(150), Gravity.TOP | Gravity.END);
        lpLocal.setMargins(dp(12), dp(48), dp(12), 0);
        raiz.addView(local, lpLocal);

        txtEstado = new TextView(this);
        txtEstado.setTextColor(Color.WHITE);
        txtEstado.setTextSize(18f);
        txtEstado.setPadding(dp(16), dp(48), dp(16), 0);
        txtEstado.setText((nombre == null ? "" : nombre) + "\nConectando…");
        raiz.addView(txtEstado);

        LinearLayout botones = new LinearLayout(this);
        botones.setGravity(Gravity.CENTER);
        Button btnSilenciar = boton("Silenciar", 0xFF455A64);
        Button btnCamara = boton("Apagar cámara", 0xFF455A64);
        Button btnGirar = boton("Girar cámara", 0xFF455A64);
        Button btnColgar = boton("Colgar", 0xFFD32F2F);
        botones.addView(btnSilenciar);
        botones.addView(btnCamara);
        botones.addView(btnGirar);
        botones.addView(btnColgar);
        raiz.addView(botones, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(raiz);

        btnColgar.setOnClickListener(v -> LlamadasZego.colgar());
        btnSilenciar.setOnClickListener(v -> {
            silenciado = !silenciado;
            LlamadasZego.silenciar(silenciado);
            btnSilenciar.setText(silenciado ? "Activar micrófono" : "Silenciar");
        });
        btnCamara.setOnClickListener(v -> {
            // The camera state is read back from LlamadasZego rather than stored here, and the
            // next state is its opposite; INVISIBLE hides the preview but keeps its space.
            boolean encender = !LlamadasZego.camaraActivaVideo();
            LlamadasZego.setCamaraVideo(encender);
            local.setVisibility(encender ? View.VISIBLE : View.INVISIBLE);
            btnCamara.setText(encender ? "Apagar cámara" : "Encender cámara");
        });
        btnGirar.setOnClickListener(v -> LlamadasZego.alternarCamaraFrontal());
        // Atrás durante la videollamada cuelga.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() { LlamadasZego.colgar(); }
        });

        final String nombreContacto = nombre == null ? "" : nombre;
        // Updates go through runOnUiThread so views are touched on the main thread whatever thread
        // delivers the event; any event other than terminada or activa shows Conectando….
        LlamadasZego.setEstadoListener(evento -> runOnUiThread(() -> {
            if ("terminada".equals(evento)) { finish(); return; }
            txtEstado.setText(nombreContacto + "\n" + ("activa".equals(evento) ? "En llamada" : "Conectando…"));
        }));
        LlamadasZego.setCanvases(new ZegoCanvas(local), new ZegoCanvas(remoto));
        LlamadasZego.iniciarVideo(roomId, uid, nombre);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is cleared only when the activity is really finishing; on a recreation the
        // new instance's onCreate registers its own.
        if (isFinishing()) LlamadasZego.setEstadoListener(null);
    }

    private Button boton(String texto, int color) {
        Button b = new Button(this);
        b.setText(texto);
        b.setTextColor(Color.WHITE);
        b.setBackgroundColor(color);
        // Zero width with weight 1 splits the row equally among the four buttons.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(dp(4), dp(4), dp(4), dp(24));
        b.setLayoutParams(lp);
        return b;
    }

    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
