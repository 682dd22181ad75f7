/*
 * Builds an incoming-call screen in code from the intent's llamada extras: caller photo, name and
 * call type, with answer and reject buttons. It can appear over the lock screen and turn the
 * display on. A runnable on the main-thread handler checks LlamadaTimbreService.estaSonando()
 * every 500 ms and closes the screen once ringing stops; onDestroy removes it. Either button
 * forwards the caller extras plus the chosen action to MainActivity and then finishes.
 */
package com.lorvatix.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

/**
 * Llamada entrante a pantalla completa (el full-screen intent de LlamadaTimbreService), también
 * sobre la pantalla de bloqueo. Contestar y Rechazar abren MainActivity con los mismos extras
 * "llamada*" que las acciones de la notificación. Las vistas se crean en código.
 */
public class LlamadaEntranteActivity extends AppCompatActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 27 these activity methods replace the window flags deprecated at that level;
        // older versions still need the flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        Intent i = getIntent();
        String nombre = i.getStringExtra("llamadaDeNombre");
        String foto = i.getStringExtra("llamadaDeFoto");
        // Any tipo other than exactly video, null included, is shown as a voice call.
        boolean esVideo = "video".equals(i.getStringExtra("llamadaTipo"));

        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setGravity(Gravity.CENTER);
        raiz.setBackgroundColor(0xFF064E3B);
        // The photo view is added only when a URL exists, so without one the name moves up in the
        // centered column instead of leaving a gap.
        if (foto != null && !foto.isEmpty()) {
            ImageView imgFoto = new ImageView(this);
            raiz.addView(imgFoto, new LinearLayout.LayoutParams(dp(120), dp(120)));
            Glide.with(this).load(foto).circleCrop().into(imgFoto);
        }
        TextView txtNombre = new TextView(this);
        // An empty or missing name falls back to Contacto.
        txtNombre.setText(nombre != null && !nombre.isEmpty() ? nombre : "Contacto");
        txtNombre.setTextColor(Color.WHITE);
        txtNombre.setTextSize(28f);
        txtNombre.setGravity(Gravity.CENTER);
        raiz.addView(txtNombre);
        TextView txtTipo = new TextView(this);
        txtTipo.setText(esVideo ? "Videollamada entrante" : "Llamada de voz entrante");
        txtTipo.setTextColor(Color.WHITE);
        txtTipo.setGravity(Gravity.CENTER);
        raiz.addView(txtTipo);

        LinearLayout botones = new LinearLayout(this);
        botones.setGravity(Gravity.CENTER);
        botones.setPadding(0, dp(48), 0, 0);
        botones.addView(boton("Contestar", 0xFF10B981, "contestar"));
        botones.addView(boton("Rechazar", 0xFFD32F2F, "rechazar"));
        raiz.addView(botones, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(raiz);
        // The first check runs at once rather than after 500 ms, so a call that already stopped
        // ringing closes the screen immediately.
        vigilarTimbre.run();
    }

    /** Cuando el timbre deja de sonar (3 timbres o 26 s, llamada perdida) la pantalla se cierra. */
    private final Runnable vigilarTimbre = new Runnable() {
        @Override
        public void run() {
            // The runnable reposts itself, and that pending post is what removeCallbacks in
            // onDestroy cancels; otherwise the loop would keep running after the activity is gone.
            if (!LlamadaTimbreService.estaSonando()) finish();
            else handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(vigilarTimbre);
        super.onDestroy();
    }

    private Button boton(String texto, int color, String accion) {
        Button b = new Button(this);
        b.setText(texto);
        b.setTextColor(Color.WHITE);
        b.setBackgroundColor(color);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(140), dp(56));
        lp.setMargins(dp(12), 0, dp(12), 0);
        b.setLayoutParams(lp);
        b.setOnClickListener(v -> responder(accion));
        return b;
    }

    private void responder(String accion) {
        Intent i = getIntent();
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and hands it these
        // extras instead of creating another instance.
        startActivity(new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("llamadaAccion", accion)
                .putExtra("llamadaChatId", i.getStringExtra("llamadaChatId"))
                .putExtra("llamadaDeUid", i.getStringExtra("llamadaDeUid"))
                .putExtra("llamadaDeNombre", i.getStringExtra("llamadaDeNombre"))
                .putExtra("llamadaParaUid", i.getStringExtra("llamadaParaUid"))
                .putExtra("llamadaTipo", i.getStringExtra("llamadaTipo")));
        finish();
    }

    /**
     * Converts dp to pixels with the display density, e.g. 120 dp at density 2.0 gives 240 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
