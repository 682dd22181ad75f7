/*
 * Starts the app through Anfitrion.arrancar and prints the screen it reaches as one block. The
 * block holds the activity's class name, the support action bar's title when the activity is an
 * AppCompatActivity that has one, and then the visible view tree under the content root, all
 * gathered in one StringBuilder and printed once.
 */
package com.lorvatix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, as Android would start it (README: the start command). It
 * is not a test: it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        Activity actividad = Anfitrion.arrancar();
        StringBuilder s = new StringBuilder("\n== Pantalla: ").append(actividad.getClass().getName());
        if (actividad instanceof AppCompatActivity && ((AppCompatActivity) actividad).getSupportActionBar() != null) {
            s.append("\n   barra: ").append(((AppCompatActivity) actividad).getSupportActionBar().getTitle());
        }
        imprimir(actividad.findViewById(android.R.id.content), "   ", s);
        System.out.println(s.append('\n'));
    }

    /**
     * Depth-first walk that adds one line per view, indented three more spaces per level. A view
     * that is not VISIBLE returns at once, so a GONE or INVISIBLE container hides its whole
     * subtree. Only views with an id get "#name", and only TextViews and WebViews get their text
     * or last loaded URL.
     */
    private static void imprimir(View v, String sangria, StringBuilder s) {
        if (v.getVisibility() != View.VISIBLE) return;
        s.append('\n').append(sangria).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) s.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
        if (v instanceof TextView) s.append(" \"").append(((TextView) v).getText()).append('"');
        if (v instanceof WebView) s.append(" carga ").append(shadowOf((WebView) v).getLastLoadedUrl());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                imprimir(((ViewGroup) v).getChildAt(i), sangria + "   ", s);
            }
        }
    }
}
