package com.pelriren.geekgamer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelriren.geekgamer.stub.LocalServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import core.config.store.IniStore;

/**
 * Starts the app as Android does when the user taps it, under Robolectric: the application,
 * the services it starts, then the launcher activity from the manifest (or the activity named
 * as an argument). Prints the texts the screen shows and saves target/screen.png. With --server it
 * first starts the update server stand-in (LocalServer) on the sample folder and points the app at it.
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.pelriren.geekgamer.StartApp
 * With arguments, after a build: mvn -q exec:java (same -D options) -Dexec.args="--server SettingActivity"
 */
public class StartApp {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Run is loaded again in Robolectric's sandbox, where this class's statics are not set:
        // the arguments go over as system properties
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        System.setProperty("startapp.server", String.valueOf(rest.remove("--server")));
        System.setProperty("startapp.activity", rest.isEmpty() ? "" : rest.get(0));
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            String activityName = System.getProperty("startapp.activity", "");
            if (Boolean.getBoolean("startapp.server")) {
                LocalServer server = new LocalServer(new File("stubs/sample-server"), 0);
                server.start();
                IniStore.getInstance(app).put("serverUrl", server.getUrl());
                System.out.println("Server stand-in at " + server.getUrl() + " serving stubs/sample-server");
            }
            AppRunner.startServices(app);
            Intent intent;
            if (activityName.isEmpty()) {
                intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            } else {
                String name = activityName.contains(".") ? activityName : "com.pelriren.geekgamer.activity." + activityName;
                intent = new Intent().setClassName(app, name);
            }
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
            ActivityInfo info = found.get(0).activityInfo;
            System.out.println("Starting " + info.name);
            Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
                    .setup().get();
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File("target/screen.png");
            try (FileOutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("Screenshot: " + out.getAbsolutePath());
        }

        private static void printTexts(View v) {
            if (v.getVisibility() != View.VISIBLE) return;
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                System.out.println("  " + ((TextView) v).getText());
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
            }
        }
    }
}
