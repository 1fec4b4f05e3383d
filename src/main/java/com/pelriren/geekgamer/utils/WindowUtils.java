package com.pelriren.geekgamer.utils;

import android.graphics.Color;
import android.view.View;

/**
 * Full-screen helpers for a dialog's or window's decor view.
 */
public class WindowUtils {

    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Hides the status and navigation bars and lays the content out under them; a swipe from the
     * edge shows the bars for a moment only.
     */
    @SuppressWarnings("deprecation")
    public static void setupDecorView(View decorView) {
        decorView.setSystemUiVisibility(IMMERSIVE_FLAGS);
    }

    /**
     * Makes the decor transparent and edge to edge, and hides the bars again whenever the system
     * brings them back (for example after the keyboard or a notification shade).
     */
    @SuppressWarnings("deprecation")
    public static void styleDecorView(View decorView) {
        decorView.setBackgroundColor(Color.TRANSPARENT);
        decorView.setPadding(0, 0, 0, 0);
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                decorView.setSystemUiVisibility(IMMERSIVE_FLAGS);
            }
        });
    }
}
