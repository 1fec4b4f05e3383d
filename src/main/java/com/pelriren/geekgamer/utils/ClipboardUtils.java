package com.pelriren.geekgamer.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/** Puts text on the system clipboard. */
public class ClipboardUtils {

    public static void copy(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("", text));
        }
    }
}
