package com.pelriren.geekgamer.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

/**
 * Reads the phone's developer settings: developer options, USB debugging, and MIUI's
 * "USB debugging (Security settings)", which lets adb inject input.
 */
public class DeveloperUtils {
    @SuppressLint("StaticFieldLeak")
    private static DeveloperUtils instance;
    private final Context context;

    private DeveloperUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DeveloperUtils getInstance(Context context) {
        if (instance == null) {
            instance = new DeveloperUtils(context);
        }
        return instance;
    }

    public boolean isDeveloperOptionEnabled() {
        return Settings.Global.getInt(resolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
    }

    public boolean isUsbDebuggingEnabled() {
        return Settings.Global.getInt(resolver(), Settings.Global.ADB_ENABLED, 0) == 1;
    }

    /**
     * MIUI keeps this switch in the system property persist.security.adbinput; phones without it
     * report false.
     */
    public boolean isUsbDebuggingSecureEnabled() {
        try {
            Class<?> props = Class.forName("android.os.SystemProperties");
            Object value = props.getMethod("get", String.class, String.class)
                    .invoke(null, "persist.security.adbinput", "0");
            return "1".equals(value);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    private ContentResolver resolver() {
        return context.getContentResolver();
    }
}
