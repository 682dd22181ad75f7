/*
 * Builds an eight-column emoji grid in the given RecyclerView, with cells created in code, and
 * passes each tapped emoji to the listener. toggle() only flips visibility, so the adapter set up
 * in the constructor lasts through every hide and show.
 */
package com.lorvatix.app;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Selector de emojis del chat: una cuadrícula en recyclerEmojis que se muestra u oculta con
 * toggle(); el emoji tocado se entrega al listener.
 */
public class EmojiPickerHelper {

    public interface OnEmojiSelectedListener { void onEmojiSelected(String emoji); }

    /**
     * Item count and positions come straight from this array: its 36 entries fill four rows of
     * eight, plus four cells of a fifth row.
     */
    private static final String[] EMOJIS = {
            "😀", "😂", "😍", "😘", "😊", "😉", "😎", "🤔", "😢", "😭", "😡", "😱",
            "👍", "👎", "👏", "🙏", "💪", "👋", "🤝", "❤️", "💔", "🔥", "⭐", "🎉",
            "✅", "❌", "📍", "📷", "🎤", "🎬", "🚀", "☕", "🍕", "⚽", "🏠", "🛠️"};

    private final RecyclerView recycler;

    public EmojiPickerHelper(Activity activity, RecyclerView recyclerEmojis, OnEmojiSelectedListener listener) {
        this.recycler = recyclerEmojis;
        recycler.setLayoutManager(new GridLayoutManager(activity, 8));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                TextView celda = new TextView(activity);
                celda.setTextSize(26f);
                celda.setGravity(Gravity.CENTER);
                celda.setPadding(0, 12, 0, 12);
                return new RecyclerView.ViewHolder(celda) {};
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                String emoji = EMOJIS[position];
                ((TextView) holder.itemView).setText(emoji);
                // The listener is set on every bind because cells are recycled; the captured local
                // keeps a tap tied to the emoji just shown.
                holder.itemView.setOnClickListener(v -> listener.onEmojiSelected(emoji));
            }

            @Override
            public int getItemCount() { return EMOJIS.length; }
        });
    }

    public void toggle() {
        // Anything other than VISIBLE, INVISIBLE included, counts as hidden and becomes VISIBLE.
        recycler.setVisibility(recycler.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
