/*
 * Runs once on a worker thread. It takes the stored keys of the user's games and filters the
 * launchable apps against them into a local list. Only then does it copy that list into apps and
 * hand the activity an AppAdapter that reads it. The volatile cancelled flag is polled inside the
 * loop and before each activity callback. LoadDataFinish follows a success and a caught
 * RuntimeException alike.
 */
package lib.app.base.task;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelriren.geekgamer.activity.AddGameActivity;
import com.pelriren.geekgamer.internal_measurement.R;

import java.util.ArrayList;
import java.util.List;

import app.common.log.Logger;
import lib.app.base.task.HomeLoadDataRunnable.Game;
import com.pelriren.geekgamer.utils.AppListUtil;

/**
 * Loads the add-game screen's list on a worker thread: every launchable app that is not already
 * in the user's game list. Tapping a row returns the app to the home screen
 * (result 6666, Parcelable extra "ResolveInfo") and closes the screen.
 */
public class GameDataLoader implements Runnable {
    private static final String TAG = "GameDataLoader";
    public static final int RESULT_GAME_PICKED = 6666;

    private final AddGameActivity activity;
    /**
     * Filled once, just before the adapter is created, and afterwards only read by AppAdapter.
     */
    private final List<Game> apps = new ArrayList<>();
    private volatile boolean cancelled;

    public GameDataLoader(AddGameActivity activity) {
        this.activity = activity;
    }

    /** Stops the load; no callback reaches the activity after this. */
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        try {
            PackageManager pm = activity.getPackageManager();
            List<String> mine = HomeLoadDataRunnable.loadKeys(activity);
            // Collected locally, so a load that is cancelled or fails midway leaves apps empty.
            List<Game> loaded = new ArrayList<>();
            for (ResolveInfo ri : AppListUtil.getLaunchableApps(activity, true)) {
                if (cancelled) {
                    return;
                }
                // A linear contains on the key list for each app. An app whose package/activity
                // key is already among the user's games is left out.
                if (!mine.contains(HomeLoadDataRunnable.keyOf(ri))) {
                    loaded.add(new Game(ri, pm));
                }
            }
            if (cancelled) {
                return;
            }
            apps.addAll(loaded);
            Logger.info(TAG, "run: " + loaded.size() + " apps can be added");
            activity.setListViewAdapter(new AppAdapter());
        } catch (RuntimeException e) {
            Logger.error(TAG, "run: loading failed, " + e);
            if (!cancelled) {
                activity.exception(R.string.load_failed);
            }
        }
        if (!cancelled) {
            // Reached after success and after a caught failure, so the screen's loading state ends
            // either way unless the load was cancelled.
            activity.LoadDataFinish();
        }
    }

    private class AppAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position).info;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Game app = apps.get(position);
            View row = Game.row(app, convertView, parent);
            // The listener is set anew on every bind, so a recycled row opens the game now at this
            // position, not the one it showed before.
            row.setOnClickListener(v -> {
                activity.setResult(RESULT_GAME_PICKED, new Intent().putExtra("ResolveInfo", app.info));
                activity.finish();
            });
            return row;
        }
    }
}
