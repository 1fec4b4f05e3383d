package com.pelriren.geekgamer.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.internal_measurement.R;

import java.util.ArrayList;
import java.util.List;

import app.evmelix.floatview.FloatKeyboardManager;
import app.evmelix.floatview.GuideBannerWindow;
import app.evmelix.floatview.KeyEditPopup;
import app.config.data.ConfigEntry;
import app.config.data.VariableData;
import core.config.store.IniStore;

/**
 * The float service: owns the key-map overlay (FloatKeyboardManager), shows it over the game
 * while an accessory is connected, and a small float button that opens its editor.
 */
public class FloatViewManagerService extends Service {
    private final Handler main = new Handler(Looper.getMainLooper());
    private FloatKeyboardManager floatKeyboardManager;
    private ImageView floatWindow;
    private boolean connected;
    private boolean guideShown;
    /** The guide is up: the overlay waits until the guide closes (it calls show again). */
    private boolean guiding;
    /** Copies of the keys the accessory holds (the editor changes the overlay's entries in place). */
    private List<ConfigEntry> saved = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        floatKeyboardManager = new FloatKeyboardManager(this);
        floatKeyboardManager.setKeyboardEvent(key -> {
            KeyEditPopup popup = new KeyEditPopup(this);
            popup.bind(floatKeyboardManager, 0, key);
            popup.show();
        });
        floatKeyboardManager.setAdSaveListener(v -> save());
        floatKeyboardManager.setAdCancelListener(v -> cancel());
        GeekGamer.floatViewService = this;
    }

    @Override
    public void onDestroy() {
        floatKeyboardManager.hide();
        removeFloatWindow();
        GeekGamer.floatViewService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public FloatKeyboardManager getFloatKeyboardManager() {
        return floatKeyboardManager;
    }

    /** Follows the accessory: the overlay shows in play mode while it is connected. */
    public void setConnectState(boolean connected) {
        if (this.connected == connected) return;
        this.connected = connected;
        if (connected) {
            show(0);
            showFloatWindow(this, 0);
        } else {
            floatKeyboardManager.hide();
            removeFloatWindow();
        }
    }

    /**
     * Shows the overlay in play mode (touches pass through). The first time, while the guide of
     * this banner state is not turned off, the guide shows instead; closing it calls this again.
     */
    public void show(int page) {
        if (!Settings.canDrawOverlays(this)) return;
        if (!guideShown && IniStore.getInstance("ini", this).getBoolean("banner_first_boot" + VariableData.bannerState, true)) {
            guideShown = true;
            guiding = true;
            GuideBannerWindow guide = new GuideBannerWindow(this);
            guide.updateBanner();
            guide.showWithDelay();
            return;
        }
        guiding = false;
        floatKeyboardManager.showPanel(false, false);
    }

    /** Replaces the overlay's keys with the accessory's configuration. */
    public void loadKeys(List<ConfigEntry> entries) {
        saved = copy(entries);
        main.post(() -> {
            floatKeyboardManager.clearKeys();
            for (ConfigEntry e : entries) floatKeyboardManager.addKey(e, false);
            floatKeyboardManager.hide();
            if (connected && !guiding) show(0);
        });
    }

    /** A physical key pressed on the accessory names the key being added. */
    public void onKey(int keyCode, String icon) {
        main.post(() -> floatKeyboardManager.onMarkKey(keyCode, icon));
    }

    /** The small float button over other apps; a tap opens the key editor. */
    public void showFloatWindow(Context context, int page) {
        if (floatWindow != null || !Settings.canDrawOverlays(this)) return;
        floatWindow = new ImageView(this);
        floatWindow.setImageResource(R.mipmap.ic_launcher);
        floatWindow.setOnClickListener(v -> {
            floatKeyboardManager.hide();
            floatKeyboardManager.showPanel(true, false);
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        GeekGamer.setupWindowParams(params);
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.TOP | Gravity.START;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(floatWindow, params);
    }

    private void removeFloatWindow() {
        if (floatWindow == null) return;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(floatWindow);
        floatWindow = null;
    }

    private void save() {
        floatKeyboardManager.removeMarkKey();
        floatKeyboardManager.commitMarks();
        List<ConfigEntry> keys = new ArrayList<>(floatKeyboardManager.getKeys());
        saved = copy(keys);
        floatKeyboardManager.setDirty(false);
        floatKeyboardManager.hide();
        show(0);
        BlueToothManagerService service = GeekGamer.getBlueToothManagerService();
        if (service != null) new Thread(() -> service.sendConfig(keys)).start();
    }

    /** Drops the marks and every change of this edit: the overlay gets the saved map again. */
    private void cancel() {
        floatKeyboardManager.clearMarks();
        floatKeyboardManager.clearKeys();
        floatKeyboardManager.clearSelection();
        for (ConfigEntry e : copy(saved)) {
            VariableData.keepStanceEntry(e);
            floatKeyboardManager.addKey(e, false);
        }
        floatKeyboardManager.setDirty(false);
        floatKeyboardManager.hide();
        show(0);
    }

    private static List<ConfigEntry> copy(List<ConfigEntry> entries) {
        List<ConfigEntry> out = new ArrayList<>();
        for (ConfigEntry e : entries) {
            ConfigEntry c = new ConfigEntry();
            c.keyNameIcon = e.keyNameIcon;
            c.X = e.X;
            c.Y = e.Y;
            c.M = e.M;
            c.P = e.P;
            c.D = e.D;
            c.R = e.R;
            c.pageIndex = e.pageIndex;
            c.chargeValue = e.chargeValue;
            c.rifleValue = e.rifleValue;
            c.akValue = e.akValue;
            c.childKbtns.addAll(copy(e.childKbtns));
            out.add(c);
        }
        return out;
    }
}
