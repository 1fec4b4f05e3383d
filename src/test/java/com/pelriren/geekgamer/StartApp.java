/*
 * Launches the app in a Robolectric sandbox from a plain main method and reports what its first
 * screen shows. main joins the command-line words and the start system property into one property,
 * then has JUnit run the nested Run test. Robolectric loads Run again in its own class loader, so
 * that property is the only channel between the two. Run reads the words, can start a LocalServer
 * and link an AccessoryStub, starts the app's services, then resolves and builds the activity. It
 * prints the visible texts and draws the window into a 1080 by 1920 PNG.
 */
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

import com.pelriren.geekgamer.stub.AccessoryStub;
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
import java.util.List;

import app.config.data.VariableData;
import core.config.store.IniStore;

/**
 * Starts the app as Android does when the user taps it, under Robolectric: the application,
 * the services it starts, then the launcher activity from the manifest (or the activity named
 * as the first argument). Prints the texts the screen shows and saves target/screen.png.
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.pelriren.geekgamer.StartApp
 * [-Dstart="SettingActivity --usb"]; --usb or --bluetooth first links the accessory stand-in, --server
 * starts the update server stand-in (LocalServer) on the sample folder and points the app at it
 * (-Dexec.args would also reach the build's android.sh step).
 */
public class StartApp {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Run is loaded again in Robolectric's sandbox: the options go through a system property
        System.setProperty("start", String.join(" ", args) + " " + System.getProperty("start", ""));
        // Each failure's stack trace goes to stderr and the exit code is 1 on failure, 0 on
        // success, so a calling script can test it.
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode makes Bitmap and Canvas draw real pixels, which the saved screenshot
     * depends on.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void start() throws Exception {
            String activityName = null;
            String link = null;
            boolean server = false;
            // A word's form decides its role: --server sets the flag, any other -- word becomes
            // the link (the last one wins), and a bare word names the activity. A blank property
            // splits to one empty string, which the isEmpty check skips.
            for (String arg : System.getProperty("start").trim().split("\\s+")) {
                if (arg.equals("--server")) server = true;
                else if (arg.startsWith("--")) link = arg;
                else if (!arg.isEmpty()) activityName = arg;
            }
            Application app = RuntimeEnvironment.getApplication();
            if (server) {
                // Port 0 is passed, so the real address is read back with getUrl; it is stored
                // under serverUrl before the services start.
                LocalServer local = new LocalServer(new File("stubs/sample-server"), 0);
                local.start();
                IniStore.getInstance(app).put("serverUrl", local.getUrl());
                System.out.println("Server stand-in at " + local.getUrl() + " serving stubs/sample-server");
            }
            AppRunner.startServices(app);
            // Any -- word other than --usb, --bluetooth included, takes the Bluetooth path; the
            // wait ends once VariableData.modelName is no longer empty.
            if (link != null) {
                AccessoryStub stub = new AccessoryStub("ZN100", "Throne", "1.0");
                if (link.equals("--usb")) AccessoryLink.plugUsb(app, stub, true);
                else AccessoryLink.connectBluetooth(app, stub);
                AccessoryLink.waitFor(() -> !VariableData.modelName.isEmpty());
            }
            Intent intent;
            // With no name the manifest's launcher intent is used; a name without a dot is a
            // simple class in the activity package, so SettingActivity becomes
            // com.pelriren.geekgamer.activity.SettingActivity.
            if (activityName == null) {
                intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            } else {
                String name = activityName.contains(".") ? activityName : "com.pelriren.geekgamer.activity." + activityName;
                intent = new Intent().setClassName(app, name);
            }
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
            // If nothing resolves, get(0) throws and the run fails with that trace.
            ActivityInfo info = found.get(0).activityInfo;
            System.out.println("Starting " + info.name);
            // setup drives the activity through create, start, resume and visible; idling the main
            // looper then runs posted work before the texts are read.
            Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
                    .setup().get();
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // The decor view is measured and laid out at exactly 1080 by 1920 so that it draws at
            // the bitmap's size.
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

        /**
         * Walks the view tree depth-first and prints each non-empty TextView text, indented by two
         * spaces; a view that is not VISIBLE returns at once, so none of its children print.
         */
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
