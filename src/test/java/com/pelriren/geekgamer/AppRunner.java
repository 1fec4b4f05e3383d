package com.pelriren.geekgamer;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** Runs the services the application asked to start, as Android would. */
public class AppRunner {
    public static void startServices(Application app) throws ClassNotFoundException {
        Intent intent;
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
    }
}
