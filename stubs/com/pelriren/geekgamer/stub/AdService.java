// Stand-in for the app's game-ad service, which is not available to this build.
// The ads come from a local JSON file whose path is IniStore "ini" key "adDataFile"; with no
// file set (the default) there are no ads.
package com.pelriren.geekgamer.stub;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import core.config.store.IniStore;
import lib.core.common.ad.GameAdInfo;
import lib.core.common.ad.AdData;
import lib.io.file.util.FileUtils;

/**
 * The file looks like:
 * {"homeAd": {"id": 1, "name": "..", "nameEn": "..", "tips": "..", "tipsEn": "..",
 *             "action": "..", "actionEn": "..", "iconUrl": "..", "packageName": ".."},
 *  "addGameAd": {"status": 1, "gameNameZh": "..", "gameNameEn": "..", "gameTipsZh": "..",
 *                "gameTipsEn": "..", "actionTextZh": "..", "actionTextEn": "..",
 *                "iconImage": "..", "bannerImage": "..", "packageName": ".."}}
 * Either ad may be left out.
 */
public class AdService {
    private static final String TAG = "AdService";

    /** The home screen's game ad, or null. */
    public static GameAdInfo homeAd(Context context) {
        JSONObject root = load(context);
        JSONObject o = root == null ? null : root.optJSONObject("homeAd");
        if (o == null) {
            return null;
        }
        GameAdInfo ad = new GameAdInfo();
        ad.id = o.optInt("id", 0);
        ad.name = o.optString("name", "");
        ad.nameEn = o.optString("nameEn", "");
        ad.tips = o.optString("tips", "");
        ad.tipsEn = o.optString("tipsEn", "");
        ad.action = o.optString("action", "");
        ad.actionEn = o.optString("actionEn", "");
        ad.iconUrl = o.optString("iconUrl", "");
        ad.packageName = o.optString("packageName", "");
        return ad;
    }

    /** The add-game screen's game ad, or null. */
    public static AdData addGameAd(Context context) {
        JSONObject root = load(context);
        JSONObject o = root == null ? null : root.optJSONObject("addGameAd");
        if (o == null) {
            return null;
        }
        AdData ad = new AdData();
        ad.status = o.optInt("status", 0);
        ad.gameNameZh = o.optString("gameNameZh", "");
        ad.gameNameEn = o.optString("gameNameEn", "");
        ad.gameTipsZh = o.optString("gameTipsZh", "");
        ad.gameTipsEn = o.optString("gameTipsEn", "");
        ad.actionTextZh = o.optString("actionTextZh", "");
        ad.actionTextEn = o.optString("actionTextEn", "");
        ad.iconImage = o.optString("iconImage", "");
        ad.bannerImage = o.optString("bannerImage", "");
        ad.packageName = o.optString("packageName", "");
        return ad;
    }

    private static JSONObject load(Context context) {
        String path = IniStore.getInstance("ini", context).get("adDataFile");
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        String text = TextUtils.join("\n", FileUtils.readFileByLine(path)).trim();
        if (text.isEmpty()) {
            Log.w(TAG, "load: " + path + " is missing or empty");
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            Log.w(TAG, "load: " + path + " is not valid JSON, " + e.getMessage());
            return null;
        }
    }
}
