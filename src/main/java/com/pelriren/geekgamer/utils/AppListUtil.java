package com.pelriren.geekgamer.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * The apps the phone's launcher shows, which are the apps a user can add as games.
 */
public class AppListUtil {

    /**
     * Every launcher entry (ACTION_MAIN + CATEGORY_LAUNCHER), sorted by label. With excludeSelf
     * this app's own entries are left out. On Android 11+ the manifest must declare a launcher
     * intent in &lt;queries&gt;, or only this app is visible.
     */
    public static Vector<ResolveInfo> getLaunchableApps(Context context, boolean excludeSelf) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> found = pm.queryIntentActivities(intent, 0);
        Vector<ResolveInfo> apps = new Vector<>();
        String self = context.getPackageName();
        for (ResolveInfo ri : found) {
            if (ri.activityInfo == null) {
                continue;
            }
            if (excludeSelf && self.equals(ri.activityInfo.packageName)) {
                continue;
            }
            apps.add(ri);
        }
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
        return apps;
    }
}
