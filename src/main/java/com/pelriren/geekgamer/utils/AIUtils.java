package com.pelriren.geekgamer.utils;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;

import app.common.log.Logger;
import app.config.data.VariableData;
import core.config.store.IniStore;

/**
 * Checks and requests for what the app's features need (overlay, accessibility service, usage
 * access, battery optimisation), HarmonyOS detection, the game-ad click, and the server
 * addresses (IniStore "ini" key "serverUrl").
 */
public class AIUtils {
    private static final String TAG = "AIUtils";
    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8765";
    /** requestPermission type: overlay, accessibility and usage access, the first one missing. */
    public static final int PERMISSION_ACTIVATION = 3;

    /** Whether the overlay's smart features can run: only with a key configuration loaded. */
    public static boolean isSupported(Object config) {
        return config != null;
    }

    /** Analytics are sent only for a known device model. */
    public static boolean isReportable(String model) {
        return !TextUtils.isEmpty(model);
    }

    public static boolean hasAccessibilityService(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(enabled)) {
            return false;
        }
        String pkg = context.getPackageName();
        for (String service : enabled.split(":")) {
            ComponentName cn = ComponentName.unflattenFromString(service);
            if (cn != null && pkg.equals(cn.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasUsageAccess(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) {
            return false;
        }
        int mode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mode = appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(), context.getPackageName());
        } else {
            mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(), context.getPackageName());
        }
        if (mode == AppOpsManager.MODE_DEFAULT) {
            return context.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    public static boolean isIgnoringBatteryOptimization(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static boolean isHarmonySystem() {
        try {
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            Object brand = buildEx.getMethod("getOsBrand").invoke(buildEx);
            return "harmony".equalsIgnoreCase(String.valueOf(brand));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /** The HarmonyOS version, or "" on other systems. */
    public static String getHarmonyVersion() {
        try {
            Class<?> props = Class.forName("android.os.SystemProperties");
            Object value = props.getMethod("get", String.class, String.class)
                    .invoke(null, "hw_sc.build.platform.version", "");
            return value == null ? "" : value.toString();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "";
        }
    }

    private static boolean hasOverlayPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Type 3 (activation) opens the system screen for the first of overlay, accessibility and
     * usage access that is missing. Other types are not used and do nothing.
     */
    public static void requestPermission(Context context, Activity activity, int type) {
        if (type != PERMISSION_ACTIVATION) {
            Logger.warn(TAG, "requestPermission: unknown type " + type);
            return;
        }
        Intent intent;
        if (!hasOverlayPermission(context)) {
            intent = overlaySettings(context);
        } else if (!hasAccessibilityService(context)) {
            intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        } else if (!hasUsageAccess(context)) {
            intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        } else {
            return;
        }
        open(context, activity, intent);
    }

    /**
     * The game-ad click. source 0 is the home ad (VariableData.gameAdInfo), 1 and 2 are the
     * add-game ad's button and banner (VariableData.gameAd). The advertised game runs with the
     * overlay, so the overlay permission is asked for first; with it granted, the game is opened
     * if it is installed. Otherwise nothing happens.
     */
    public static void requestFeaturePermission(Context context, Activity activity, int source) {
        String pkg = null;
        if (source == 0) {
            if (VariableData.gameAdInfo != null) {
                pkg = VariableData.gameAdInfo.packageName;
            }
        } else if (source == 1 || source == 2) {
            if (VariableData.gameAd != null) {
                pkg = VariableData.gameAd.packageName;
            }
        }
        Logger.info(TAG, "requestFeaturePermission: source " + source + ", package " + pkg);

        if (!hasOverlayPermission(context)) {
            open(context, activity, overlaySettings(context));
            return;
        }
        if (TextUtils.isEmpty(pkg)) {
            return;
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch != null) {
            open(context, activity, launch);
        }
    }

    /** The server's base URL without a trailing '/'. */
    public static String getServerUrl(Context context) {
        String url = IniStore.getInstance("ini", context).get("serverUrl");
        if (TextUtils.isEmpty(url)) {
            url = DEFAULT_SERVER_URL;
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /** Where the firmware releases are listed (see AsyncHelper.fetchRlsList). */
    public static String getOtaPath(Context context) {
        return getServerUrl(context) + "/ota";
    }

    /** Where the trial (beta) firmware lists are (see AsyncHelper.request). */
    public static String scopeOf(Activity activity) {
        return getServerUrl(activity) + "/trial";
    }

    private static Intent overlaySettings(Context context) {
        return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
    }

    private static void open(Context context, Activity activity, Intent intent) {
        try {
            if (activity != null) {
                activity.startActivity(intent);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            Logger.warn(TAG, "open: no screen for " + intent.getAction());
        }
    }
}
