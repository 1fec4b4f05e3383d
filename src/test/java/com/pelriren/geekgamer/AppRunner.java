package com.pelriren.geekgamer;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import app.config.data.VariableData;
import lib.app.base.task.DeviceSyncRunnable;

/** Runs the services the application asked to start, as Android would; resets the shared state. */
public class AppRunner {
    /**
     * VariableData outlives a test (static): back to what a fresh start has, once the configuration
     * reads the last test started (which write VariableData) have ended.
     */
    public static void resetVariableData() throws IllegalAccessException, InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().values().stream().anyMatch(stack ->
                Arrays.stream(stack).anyMatch(f -> f.getClassName().equals(DeviceSyncRunnable.class.getName())))) {
            Thread.sleep(10);
        }
        for (Field f : VariableData.class.getFields()) {
            if (Modifier.isFinal(f.getModifiers())) continue;
            Class<?> t = f.getType();
            if (t == String.class) f.set(null, "");
            else if (t == boolean.class) f.setBoolean(null, false);
            else if (t == int.class) f.setInt(null, 0);
            else if (t == byte.class) f.setByte(null, (byte) 0);
            else f.set(null, null);
        }
        VariableData.overlayEnabled = true;
    }

    public static void startServices(Application app) throws ClassNotFoundException {
        Intent intent;
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
    }
}
