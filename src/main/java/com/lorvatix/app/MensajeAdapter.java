/*
 * Turns a list of chat messages into RecyclerView rows, using one of five layouts picked from each
 * message's type string. getItemViewType maps the type to a constant, onCreateViewHolder inflates
 * the matching layout and holder, and onBindViewHolder casts the holder back by that same constant
 * before filling it through a bind method for that type. Every bind method uses the shared helpers
 * for three things: it puts the bubble at the end when the sender equals uidActual and at the
 * start otherwise, it shows the time, and it shows a read-state check only on the user's own
 * messages. Taps and long presses go to the listener given at construction, which may be null.
 */
package com.lorvatix.app;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Adaptador para mensajes del chat:
 * Texto, Imagen, Audio, Video, Ubicación + Long Press + Read Receipts
 */
public class MensajeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These view type codes link getItemViewType, onCreateViewHolder and onBindViewHolder, and all
     * three must agree on them, because the holder is cast to a class chosen by its code.
     */
    private static final int TYPE_TEXTO = 0;
    private static final int TYPE_IMAGEN = 1;
    private static final int TYPE_AUDIO = 2;
    private static final int TYPE_VIDEO = 3;
    private static final int TYPE_UBICACION = 4;

    private final Context context;
    /**
     * The adapter keeps the reference it was given and does not copy it, so changes the caller
     * makes appear once the adapter is notified; positions index straight into this list.
     */
    private final List<Mensaje> mensajes;
    /**
     * This is the uid of the viewing user. It is compared with each message's sender to choose the
     * bubble side, the bubble drawable and whether the check is shown.
     */
    private final String uidActual;
    /**
     * This may be null; every callback below checks for null before calling it.
     */
    private final OnMensajeClickListener listener;

    /**
     * These are the callbacks for user actions. The adapter only passes each one the message bound
     * to the row; it does no playback, display or navigation itself.
     */
    public interface OnMensajeClickListener {
        void onImagenClick(Mensaje mensaje);
        /**
         * Along with the message, it passes the play button and seek bar of the row that was
         * tapped.
         */
        void onAudioClick(Mensaje mensaje, ImageButton btnPlay, SeekBar seekBar);
        void onVideoClick(Mensaje mensaje);
        void onUbicacionClick(Mensaje mensaje);
        void onMensajeLongClick(Mensaje mensaje);
    }

    public MensajeAdapter(Context context, List<Mensaje> mensajes, String uidActual, OnMensajeClickListener listener) {
        this.context = context;
        this.mensajes = mensajes;
        this.uidActual = uidActual;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Any type string other than the four listed falls back to the text layout, including
        // "texto" itself; for example, "sticker" gives TYPE_TEXTO.
        String tipo = mensajes.get(position).getTipo();
        switch (tipo) {
            case "imagen": return TYPE_IMAGEN;
            case "audio": return TYPE_AUDIO;
            case "video": return TYPE_VIDEO;
            case "ubicacion": return TYPE_UBICACION;
            default: return TYPE_TEXTO;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // The default branch covers TYPE_TEXTO and any unknown code, matching the fallback in
        // getItemViewType.
        switch (viewType) {
            case TYPE_IMAGEN:
                return new ImagenViewHolder(inflater.inflate(R.layout.item_mensaje_imagen, parent, false));
            case TYPE_AUDIO:
                return new AudioViewHolder(inflater.inflate(R.layout.item_mensaje_audio, parent, false));
            case TYPE_VIDEO:
                return new VideoViewHolder(inflater.inflate(R.layout.item_mensaje_video, parent, false));
            case TYPE_UBICACION:
                return new UbicacionViewHolder(inflater.inflate(R.layout.item_mensaje_ubicacion, parent, false));
            default:
                return new TextoViewHolder(inflater.inflate(R.layout.item_mensaje_texto, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Mensaje mensaje = mensajes.get(position);
        // This is computed once per bind and passed to every helper. It is true only when the
        // sender id equals uidActual exactly.
        boolean esPropio = mensaje.getDe().equals(uidActual);

        // The switch uses the holder's own view type instead of recomputing it from the message,
        // so each cast matches the class that onCreateViewHolder built for that code.
        switch (holder.getItemViewType()) {
            case TYPE_TEXTO:
                bindTexto((TextoViewHolder) holder, mensaje, esPropio);
                break;
            case TYPE_IMAGEN:
                bindImagen((ImagenViewHolder) holder, mensaje, esPropio);
                break;
            case TYPE_AUDIO:
                bindAudio((AudioViewHolder) holder, mensaje, esPropio);
                break;
            case TYPE_VIDEO:
                bindVideo((VideoViewHolder) holder, mensaje, esPropio);
                break;
            case TYPE_UBICACION:
                bindUbicacion((UbicacionViewHolder) holder, mensaje, esPropio);
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mensajes.size();
    }

    // ═══════════════════════════════════════════════════════════════
    // HELPERS
    // ═══════════════════════════════════════════════════════════════

    private void configurarBurbuja(LinearLayout burbuja, FrameLayout contenedor, boolean esPropio) {
        // Both branches set the drawable and the gravity, so a reused bubble that switches sides
        // loses its old background and alignment. The params are cast to FrameLayout.LayoutParams,
        // so the bubble's parent must be a FrameLayout.
        if (esPropio) {
            burbuja.setBackgroundResource(R.drawable.bg_burbuja_propia);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) burbuja.getLayoutParams();
            params.gravity = Gravity.END;
            burbuja.setLayoutParams(params);
        } else {
            burbuja.setBackgroundResource(R.drawable.bg_burbuja_ajena);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) burbuja.getLayoutParams();
            params.gravity = Gravity.START;
            burbuja.setLayoutParams(params);
        }
    }

    /**
     * The user's own messages show the check, tinted in the read colour or the sent colour. Other
     * messages hide it with GONE, so it takes no space.
     */
    private void configurarCheck(ImageView check, boolean esPropio, boolean leido) {
        if (esPropio) {
            check.setVisibility(View.VISIBLE);
            if (leido) {
                check.setColorFilter(context.getColor(R.color.chat_check_leido));
            } else {
                check.setColorFilter(context.getColor(R.color.chat_check_enviado));
            }
        } else {
            check.setVisibility(View.GONE);
        }
    }

    private String formatearHora(Date timestamp) {
        // A null time gives an empty label instead of an exception.
        if (timestamp == null) return "";
        Calendar cal = Calendar.getInstance();
        cal.setTime(timestamp);
        // The time uses a 24-hour clock in the device's default time zone, with zero padding; for
        // example, 9:05 pm gives "21:05" and 7:03 am gives "07:03".
        return String.format(Locale.getDefault(), "%02d:%02d",
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE));
    }

    // ═══════════════════════════════════════════════════════════════
    // BIND TEXTO
    // ═══════════════════════════════════════════════════════════════

    private void bindTexto(TextoViewHolder holder, Mensaje mensaje, boolean esPropio) {
        configurarBurbuja(holder.burbujaLayout, (FrameLayout) holder.itemView, esPropio);

        // Every field is set on every bind, so a reused row never keeps the previous message's
        // text, time or check colour.
        holder.txtMensaje.setText(mensaje.getTexto());
        holder.txtHora.setText(formatearHora(mensaje.getTimestamp()));
        configurarCheck(holder.iconCheck, esPropio, mensaje.isLeido());

        // Long Press
        holder.itemView.setOnLongClickListener(v -> {
            // Returning true consumes the long press, so no ordinary click follows it. The lambda
            // captures this bind's message, and setting it on each bind replaces the listener left
            // by the row's previous message.
            if (listener != null) listener.onMensajeLongClick(mensaje);
            return true;
        });
    }

    // ═══════════════════════════════════════════════════════════════
    // BIND IMAGEN
    // ═══════════════════════════════════════════════════════════════

    private void bindImagen(ImagenViewHolder holder, Mensaje mensaje, boolean esPropio) {
        configurarBurbuja(holder.burbujaLayout, (FrameLayout) holder.itemView, esPropio);

        holder.txtHora.setText(formatearHora(mensaje.getTimestamp()));
        configurarCheck(holder.iconCheck, esPropio, mensaje.isLeido());

        // Cargar imagen con Glide
        if (mensaje.getUrl() != null && !mensaje.getUrl().isEmpty()) {
            // Glide loads the url into the holder's ImageView, cropping it to fill the view.
            Glide.with(context)
                    .load(mensaje.getUrl())
                    .centerCrop()
                    .into(holder.imgMensaje);
        } else {
            // Clearing cancels any pending load and empties the view, so a reused row with no url
            // does not keep showing the previous message's picture.
            Glide.with(context).clear(holder.imgMensaje);
        }

        // Click en la imagen
        holder.imgMensaje.setOnClickListener(v -> {
            // Only the picture opens the image; the rest of the bubble responds only to a long
            // press.
            if (listener != null) listener.onImagenClick(mensaje);
        });

        // Long Press
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) listener.onMensajeLongClick(mensaje);
            return true;
        });
    }

    // ═══════════════════════════════════════════════════════════════
    // BIND AUDIO
    // ═══════════════════════════════════════════════════════════════

    private void bindAudio(AudioViewHolder holder, Mensaje mensaje, boolean esPropio) {
        configurarBurbuja(holder.burbujaLayout, (FrameLayout) holder.itemView, esPropio);

        holder.txtHora.setText(formatearHora(mensaje.getTimestamp()));
        configurarCheck(holder.iconCheck, esPropio, mensaje.isLeido());

        // Click en el botón de reproducción
        holder.btnPlayAudio.setOnClickListener(v -> {
            // The holder's own button and seek bar go with the message, so the listener receives
            // the controls of exactly the row that was tapped.
            if (listener != null) listener.onAudioClick(mensaje, holder.btnPlayAudio, holder.seekBarAudio);
        });

        // Long Press
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) listener.onMensajeLongClick(mensaje);
            return true;
        });
    }

    // ═══════════════════════════════════════════════════════════════
    // BIND VIDEO
    // ═══════════════════════════════════════════════════════════════

    private void bindVideo(VideoViewHolder holder, Mensaje mensaje, boolean esPropio) {
        configurarBurbuja(holder.burbujaLayout, (FrameLayout) holder.itemView, esPropio);

        holder.txtHora.setText(formatearHora(mensaje.getTimestamp()));
        configurarCheck(holder.iconCheck, esPropio, mensaje.isLeido());

        // Cargar thumbnail
        if (mensaje.getUrl() != null && !mensaje.getUrl().isEmpty()) {
            // The message url itself is given to Glide for the thumbnail; with no url, the view is
            // cleared in the same way as for images.
            Glide.with(context)
                    .load(mensaje.getUrl())
                    .centerCrop()
                    .into(holder.imgThumbnail);
        } else {
            Glide.with(context).clear(holder.imgThumbnail);
        }

        // Click para reproducir
        holder.btnPlayVideo.setOnClickListener(v -> {
            // Only the play button starts the video; tapping the thumbnail does nothing.
            if (listener != null) listener.onVideoClick(mensaje);
        });

        // Long Press
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) listener.onMensajeLongClick(mensaje);
            return true;
        });
    }

    // ═══════════════════════════════════════════════════════════════
    // BIND UBICACIÓN
    // ═══════════════════════════════════════════════════════════════

    private void bindUbicacion(UbicacionViewHolder holder, Mensaje mensaje, boolean esPropio) {
        configurarBurbuja(holder.burbujaLayout, (FrameLayout) holder.itemView, esPropio);

        // Coordinates use four decimals in the device locale; for example, lat 40.416775 and lng
        // -3.70379 give "40.4168, -3.7038", with a comma as the decimal mark in locales that use
        // one.
        holder.txtCoordenadas.setText(String.format(Locale.getDefault(),
                "%.4f, %.4f", mensaje.getLat(), mensaje.getLng()));
        holder.txtHora.setText(formatearHora(mensaje.getTimestamp()));
        configurarCheck(holder.iconCheck, esPropio, mensaje.isLeido());

        // Click en la ubicación
        holder.itemView.setOnClickListener(v -> {
            // Unlike the other types, a tap anywhere on the row is forwarded. Long presses still
            // reach the long-click listener that is set next.
            if (listener != null) listener.onUbicacionClick(mensaje);
        });

        // Long Press
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) listener.onMensajeLongClick(mensaje);
            return true;
        });
    }

    // ═══════════════════════════════════════════════════════════════
    // VIEW HOLDERS
    // ═══════════════════════════════════════════════════════════════

    static class TextoViewHolder extends RecyclerView.ViewHolder {
        LinearLayout burbujaLayout;
        TextView txtMensaje, txtHora;
        ImageView iconCheck;

        /**
         * Each child view is looked up once, when the holder is created, so binding needs no
         * further searching. The layout must contain every id looked up here, or the bind code
         * will dereference null.
         */
        TextoViewHolder(@NonNull View v) {
            super(v);
            burbujaLayout = v.findViewById(R.id.burbujaLayout);
            txtMensaje = v.findViewById(R.id.txtMensaje);
            txtHora = v.findViewById(R.id.txtHora);
            iconCheck = v.findViewById(R.id.iconCheck);
        }
    }

    static class ImagenViewHolder extends RecyclerView.ViewHolder {
        LinearLayout burbujaLayout;
        ImageView imgMensaje, iconCheck;
        TextView txtHora;

        /**
         * The image layout must contain the bubble, the picture, the time label and the check ids.
         */
        ImagenViewHolder(@NonNull View v) {
            super(v);
            burbujaLayout = v.findViewById(R.id.burbujaLayout);
            imgMensaje = v.findViewById(R.id.imgMensaje);
            txtHora = v.findViewById(R.id.txtHora);
            iconCheck = v.findViewById(R.id.iconCheck);
        }
    }

    static class AudioViewHolder extends RecyclerView.ViewHolder {
        LinearLayout burbujaLayout;
        ImageButton btnPlayAudio;
        SeekBar seekBarAudio;
        TextView txtDuracionAudio, txtHora;
        ImageView iconCheck;

        /**
         * The audio layout must contain the bubble, the play button, the seek bar, the duration
         * label, the time label and the check ids.
         */
        AudioViewHolder(@NonNull View v) {
            super(v);
            burbujaLayout = v.findViewById(R.id.burbujaLayout);
            btnPlayAudio = v.findViewById(R.id.btnPlayAudio);
            seekBarAudio = v.findViewById(R.id.seekBarAudio);
            txtDuracionAudio = v.findViewById(R.id.txtDuracionAudio);
            txtHora = v.findViewById(R.id.txtHora);
            iconCheck = v.findViewById(R.id.iconCheck);
        }
    }

    static class VideoViewHolder extends RecyclerView.ViewHolder {
        LinearLayout burbujaLayout;
        ImageView imgThumbnail, iconCheck;
        ImageButton btnPlayVideo;
        TextView txtDuracion, txtHora;

        /**
         * The video layout must contain the bubble, the thumbnail, the play button, the duration
         * label, the time label and the check ids.
         */
        VideoViewHolder(@NonNull View v) {
            super(v);
            burbujaLayout = v.findViewById(R.id.burbujaLayout);
            imgThumbnail = v.findViewById(R.id.imgThumbnail);
            btnPlayVideo = v.findViewById(R.id.btnPlayVideo);
            txtDuracion = v.findViewById(R.id.txtDuracion);
            txtHora = v.findViewById(R.id.txtHora);
            iconCheck = v.findViewById(R.id.iconCheck);
        }
    }

    static class UbicacionViewHolder extends RecyclerView.ViewHolder {
        LinearLayout burbujaLayout;
        TextView txtCoordenadas, txtHora;
        ImageView iconCheck;

        /**
         * The location layout must contain the bubble, the coordinates label, the time label and
         * the check ids.
         */
        UbicacionViewHolder(@NonNull View v) {
            super(v);
            burbujaLayout = v.findViewById(R.id.burbujaLayout);
            txtCoordenadas = v.findViewById(R.id.txtCoordenadas);
            txtHora = v.findViewById(R.id.txtHora);
            iconCheck = v.findViewById(R.id.iconCheck);
        }
    }
}
