package com.pelriren.geekgamer.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import app.common.log.Logger;
import app.config.data.VariableData;

/**
 * Reads what the app needs to know about the phone: brand, model, Android version and the full
 * screen size. The screen size and the app version are also stored in VariableData.
 */
public class DeviceInfoHelper {
    private static final String TAG = "DeviceInfoHelper";

    public static class DeviceInfo {
        public final String brand;
        public final String model;
        public final String androidVersion;
        public final int screenWidth;
        public final int screenHeight;

        DeviceInfo(String brand, String model, String androidVersion, int screenWidth, int screenHeight) {
            this.brand = brand;
            this.model = model;
            this.androidVersion = androidVersion;
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
        }

        @Override
        public String toString() {
            return brand + " " + model + ", Android " + androidVersion + ", " + screenWidth + " * " + screenHeight;
        }
    }

    /**
     * The screen size is the whole display, system bars included, as a game held sideways has it
     * (the long side is the width), whichever way the phone is held now: the overlay lies over it.
     */
    public static DeviceInfo getInfo(Context context) {
        int width;
        int height;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect bounds = wm.getMaximumWindowMetrics().getBounds();
            width = bounds.width();
            height = bounds.height();
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getRealMetrics(dm);
            width = dm.widthPixels;
            height = dm.heightPixels;
        }
        VariableData.screenWidth = Math.max(width, height);
        VariableData.screenHeight = Math.min(width, height);

        try {
            String version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            VariableData.appVersion = version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn(TAG, "getInfo: no package info, " + e.getMessage());
        }

        DeviceInfo info = new DeviceInfo(Build.BRAND, Build.MODEL, Build.VERSION.RELEASE,
                VariableData.screenWidth, VariableData.screenHeight);
        Logger.info(TAG, "getInfo: " + info + ", app " + VariableData.appVersion);
        return info;
    }
}
