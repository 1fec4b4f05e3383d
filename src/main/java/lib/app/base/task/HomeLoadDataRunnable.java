package lib.app.base.task;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelriren.geekgamer.activity.HomeActivity;
import com.pelriren.geekgamer.internal_measurement.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import app.common.log.Logger;
import core.config.store.IniStore;

/**
 * Loads the home screen's "my games" list: the games the user added, kept in IniStore "ini"
 * under "myGames" as "package/activity" entries joined by ';'. Only games that are still in the
 * launchable-app list are shown. The adapter's last row is always the "add game" row.
 * run() is for a worker thread; add, moveToTop and delete are called on the UI thread.
 */
public class HomeLoadDataRunnable implements Runnable {
    private static final String TAG = "HomeLoadDataRunnable";
    private static final String KEY_MY_GAMES = "myGames";
    private static final String SEPARATOR = ";";

    private final HomeActivity activity;
    private final Vector<ResolveInfo> apps;
    private final PackageManager pm;
    /** The listed games, in display order. This is the runnable's own list, not the Vector passed in. */
    private final List<Game> games = new ArrayList<>();
    private final MyGameAdapter adapter = new MyGameAdapter();

    /** A launchable app with its label and icon, as the game lists show it in item_my_game. */
    public static class Game {
        public final ResolveInfo info;
        final CharSequence label;
        final Drawable icon;

        public Game(ResolveInfo info, PackageManager pm) {
            this.info = info;
            this.label = info.loadLabel(pm);
            this.icon = info.loadIcon(pm);
        }

        /** The item_my_game row (convertView reused when given) showing icon and label; null: the "add game" row. */
        public static View row(Game game, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_game, parent, false);
            }
            ImageView icon = row.findViewById(R.id.iv_game_icon);
            TextView name = row.findViewById(R.id.tv_game_name);
            if (game == null) {
                icon.setImageResource(R.mipmap.ic_add_game);
                name.setText(R.string.add_game);
            } else {
                icon.setImageDrawable(game.icon);
                name.setText(game.label);
            }
            return row;
        }
    }

    public HomeLoadDataRunnable(HomeActivity activity, Vector<ResolveInfo> apps) {
        this.activity = activity;
        this.apps = apps;
        this.pm = activity.getPackageManager();
    }

    /** The key a game is stored and compared under: "package/activity". */
    public static String keyOf(ResolveInfo ri) {
        return ri.activityInfo.packageName + "/" + ri.activityInfo.name;
    }

    /** The stored game keys, in list order. */
    public static List<String> loadKeys(Context context) {
        List<String> keys = new ArrayList<>();
        String saved = IniStore.getInstance("ini", context).get(KEY_MY_GAMES);
        if (TextUtils.isEmpty(saved)) {
            return keys;
        }
        for (String key : saved.split(SEPARATOR)) {
            if (!key.isEmpty() && !keys.contains(key)) {
                keys.add(key);
            }
        }
        return keys;
    }

    @Override
    public void run() {
        try {
            List<ResolveInfo> launchable = new ArrayList<>(apps);
            List<Game> loaded = new ArrayList<>();
            for (String key : loadKeys(activity)) {
                for (ResolveInfo ri : launchable) {
                    if (ri.activityInfo != null && key.equals(keyOf(ri))) {
                        loaded.add(toGame(ri));
                        break;
                    }
                }
            }
            synchronized (games) {
                games.clear();
                games.addAll(loaded);
            }
            Logger.info(TAG, "run: " + loaded.size() + " games loaded");
        } catch (RuntimeException e) {
            Logger.error(TAG, "run: loading failed, " + e);
            activity.exception(R.string.load_failed);
        }
        // The adapter is handed over even after a failure, so the "add game" row is still there.
        activity.setListViewAdapter(adapter);
        activity.LoadDataFinish();
    }

    /** Appends a game unless it is already listed (same package and activity). */
    public void add(ResolveInfo ri) {
        if (ri == null || ri.activityInfo == null) {
            return;
        }
        String key = keyOf(ri);
        synchronized (games) {
            for (Game game : games) {
                if (key.equals(keyOf(game.info))) {
                    return;
                }
            }
            games.add(toGame(ri));
        }
        save();
        activity.notifyDataSetChanged(adapter);
    }

    public void moveToTop(int position) {
        synchronized (games) {
            if (position <= 0 || position >= games.size()) {
                return;
            }
            games.add(0, games.remove(position));
        }
        save();
        activity.notifyDataSetChanged(adapter);
    }

    public void delete(int position) {
        synchronized (games) {
            if (position < 0 || position >= games.size()) {
                return;
            }
            games.remove(position);
        }
        save();
        activity.notifyDataSetChanged(adapter);
    }

    private Game toGame(ResolveInfo ri) {
        return new Game(ri, pm);
    }

    private void save() {
        List<String> keys = new ArrayList<>();
        synchronized (games) {
            for (Game game : games) {
                keys.add(keyOf(game.info));
            }
        }
        IniStore.getInstance("ini", activity).put(KEY_MY_GAMES, TextUtils.join(SEPARATOR, keys));
    }

    private class MyGameAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            synchronized (games) {
                return games.size() + 1;
            }
        }

        /** The game's ResolveInfo, or null for the last ("add game") row. */
        @Override
        public Object getItem(int position) {
            synchronized (games) {
                return position < games.size() ? games.get(position).info : null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Game game = null;
            synchronized (games) {
                if (position < games.size()) {
                    game = games.get(position);
                }
            }
            return Game.row(game, convertView, parent);
        }
    }
}
