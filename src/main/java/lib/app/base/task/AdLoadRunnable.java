package lib.app.base.task;

import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelriren.geekgamer.activity.HomeActivity;
import com.pelriren.geekgamer.internal_measurement.R;
import com.pelriren.geekgamer.stub.AdService;

import app.common.log.Logger;
import app.config.data.VariableData;
import lib.core.common.ad.GameAdInfo;
import lib.core.common.ad.AdData;

/**
 * Fetches the game ads from the ad service on a worker thread: the home screen's ad goes to
 * VariableData.gameAdInfo and the add-game screen's to VariableData.gameAd (null when there is
 * none). The home screen then redraws its ad block through notifyDataSetChanged with the game
 * list's adapter, which is the path that refreshes it. If the list has no adapter yet, the ad is
 * drawn when the list loader hands its adapter over.
 */
public class AdLoadRunnable implements Runnable {
    private static final String TAG = "AdLoadRunnable";

    private final HomeActivity activity;

    public AdLoadRunnable(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        GameAdInfo homeAd = null;
        AdData addGameAd = null;
        try {
            homeAd = AdService.homeAd(activity);
            addGameAd = AdService.addGameAd(activity);
        } catch (RuntimeException e) {
            Logger.warn(TAG, "run: ad load failed, " + e);
        }
        VariableData.gameAdInfo = homeAd;
        VariableData.gameAd = addGameAd;
        Logger.info(TAG, "run: home ad " + (homeAd == null ? "none" : homeAd.id)
                + ", add-game ad " + (addGameAd == null ? "none" : addGameAd.status));

        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            ListView list = activity.findViewById(R.id.lv_show_my_game);
            ListAdapter adapter = list == null ? null : list.getAdapter();
            if (adapter instanceof BaseAdapter) {
                activity.notifyDataSetChanged((BaseAdapter) adapter);
            }
        });
    }
}
