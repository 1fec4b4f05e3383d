/*
 * Settings screen made of navigation rows that open other activities or web pages in a viewer app.
 * Some rows are shown or hidden based on the package name and VariableData flags. A broadcast
 * receiver for the firmware-version action re-evaluates the other-settings row from the connected
 * model name. In the package named exactly com.pelriren.geekgamer only, a native express ad is
 * also loaded: loadAd creates the loader, the listener stores the first received ad, and showAd
 * renders it into rlExpressAd. Closing the ad clears the container and releases the loader.
 * onDestroy unregisters the receiver and releases the ad.
 */
package com.pelriren.geekgamer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.admobiletop.adsuyi.ad.ADSuyiNativeAd;
import cn.admobiletop.adsuyi.ad.data.ADSuyiNativeAdInfo;
import cn.admobiletop.adsuyi.ad.data.ADSuyiNativeExpressAdInfo;
import cn.admobiletop.adsuyi.ad.entity.ADSuyiAdSize;
import cn.admobiletop.adsuyi.ad.entity.ADSuyiExtraParams;
import cn.admobiletop.adsuyi.ad.error.ADSuyiError;
import cn.admobiletop.adsuyi.ad.listener.ADSuyiNativeAdListener;
import cn.admobiletop.adsuyi.util.ADSuyiAdUtil;
import cn.admobiletop.adsuyi.util.ADSuyiViewUtil;

import com.pelriren.geekgamer.fragment.MobileInfoFragment;
import com.pelriren.geekgamer.internal_measurement.R;
import com.pelriren.geekgamer.utils.ToolbarUtils;

import app.evmelix.floatview.MessageToast;
import app.config.data.VariableData;
import app.common.log.Logger;

import java.util.List;

public class SettingActivity extends BaseActivity {

    private static final String TAG = "SettingActivity";
    /**
     * Container for the express ad view. initView assigns it, so it is set before loadAd runs and
     * before showAd can use it.
     */
    private RelativeLayout rlExpressAd;
    /**
     * The current ad loader; loadAd releases the previous one before replacing it.
     */
    private ADSuyiNativeAd adSuyiNativeAd;
    /**
     * First ad from the latest onAdReceive call; showAd reads it.
     */
    private ADSuyiNativeAdInfo adSuyiNativeAdInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = View.inflate(this, R.layout.activity_setting, null);
        setContentView(rootView);
        ToolbarUtils.initToolbar(this, getString(R.string.setting), true);

        // Order: the receiver is registered first, then views are bound, then listeners are
        // attached, then the ad request starts once rlExpressAd is known.
        initBroadcast();
        initView();
        initEvent();
        loadAd(true);
    }

    private void initBroadcast(){
            // Stored in a field so onDestroy can unregister this same instance.
            bleFirmwareVersionReceiver = new BleFirmwareVersionReceiver();
            IntentFilter bleFirmwareVersionfilter = new IntentFilter("zikway.geekgamer.action.BLE_FirmwareVersion");
            registerReceiver(bleFirmwareVersionReceiver, bleFirmwareVersionfilter);
    }


    private void initView() {
            // The row is hidden only when both flags are false; if either flag is true, it is
            // shown.
            if (!VariableData.otherSettingEnabled && !VariableData.otherSettingAvailable) {
                findViewById(R.id.rl_start_other_setting_activity).setVisibility(View.GONE);
            } else {
                findViewById(R.id.rl_start_other_setting_activity).setVisibility(View.VISIBLE);
            }
        // Hides the recommend row for any package name other than the exact match; loadAd uses the
        // same check to skip ads.
        if (!TextUtils.equals(getPackageName(), "com.pelriren.geekgamer")) {
            findViewById(R.id.rl_recommend_manage).setVisibility(View.GONE);
        }

        rlExpressAd = findViewById(R.id.rlExpressAd);
    }

    private void initEvent() {
        View rl = findViewById(R.id.rl_start_feedback_activity);
        // The feedback row is shown and wired only in the commitlog package; elsewhere it keeps
        // its layout visibility and has no click listener.
        if (getPackageName().equals("com.pelriren.geekgamer.commitlog")) {
            rl.setVisibility(View.VISIBLE);
            rl.setOnClickListener(v -> {
                startActivity(new Intent(SettingActivity.this, CommitLogActivity.class));
            });
        }

        findViewById(R.id.setting_assessory_info).setOnClickListener(view -> {
            startActivity(new Intent(SettingActivity.this, DeviceInfoActivity.class));
        });

        findViewById(R.id.setting_mobile_info).setOnClickListener(view -> {
            MobileInfoFragment mif = new MobileInfoFragment();
            mif.show(getSupportFragmentManager(), "Permission_Dialog");
        });

        findViewById(R.id.rl_start_other_setting_activity).setOnClickListener(v -> {
            // TextUtils.isEmpty is true for both null and "", so with no connected model name the
            // user gets a toast instead of the other-settings screen.
            if (!TextUtils.isEmpty(VariableData.modelName)) {
                startActivity(new Intent(SettingActivity.this, OtherSettingActivity.class));
            } else {
                MessageToast.makeText(SettingActivity.this, R.string.please_connect_device, Toast.LENGTH_LONG).show();
            }
        });
        findViewById(R.id.rl_start_about_activity).setOnClickListener(v -> {
            startActivity(new Intent(SettingActivity.this, AboutGeekGamerActivity.class));
        });
        findViewById(R.id.rl_xinshouzhiyin).setOnClickListener(v -> {
            startActivity(new Intent(SettingActivity.this, Xinshouzhiyin.class));
        });
        findViewById(R.id.rl_common_question).setOnClickListener(v -> {
            startActivity(new Intent(SettingActivity.this,CommonQuestionActivity.class));
        });
        findViewById(R.id.rl_recommend_manage).setOnClickListener(v -> {
            startActivity(new Intent(SettingActivity.this,RecommendManage.class));
        });

        findViewById(R.id.rl_privacy_policy).setOnClickListener(v -> {
            Intent intent = new Intent();
            // Together with ACTION_VIEW and an http URI, this hands the page to whatever app
            // handles web links.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("http://policy-host.example/policy/privacypolicy.php"));
            intent.setAction(Intent.ACTION_VIEW);
            startActivity(intent);
        });

        findViewById(R.id.rl_user_agreement).setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("http://policy-host.example/policy/agreement-geekgamer.php"));
            intent.setAction(Intent.ACTION_VIEW);
            startActivity(intent);
        });
    }

    public void onBack(View view) {
        finish();
    }

    private BleFirmwareVersionReceiver bleFirmwareVersionReceiver;

    @Override
    protected void onDestroy() {
        super.onDestroy();
            // Pairs with the registerReceiver call in initBroadcast; unregistering a receiver that
            // was never registered would throw.
            unregisterReceiver(bleFirmwareVersionReceiver);
        releaseAd();
    }

    /**
     * 广播接收器
     */
       class BleFirmwareVersionReceiver extends BroadcastReceiver {
        /**
         * Ignores the intent's contents and decides only from modelName: exactly "ZN-MG2" hides
         * the other-settings row, and any other value, including null, shows it. It runs on the
         * main thread because it was registered without a handler.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            if (TextUtils.equals(VariableData.modelName, "ZN-MG2")) {
                findViewById(R.id.rl_start_other_setting_activity).setVisibility(View.GONE);
            } else {
                findViewById(R.id.rl_start_other_setting_activity).setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public void setListViewAdapter(BaseAdapter adapter) {

    }

    @Override
    public void LoadDataFinish() {

    }

    @Override
    public void notifyDataSetChanged(BaseAdapter adapter) {

    }

    @Override
    public void exception(final int resource) {
        // Posts the toast to the UI thread so the callback works whichever thread calls it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageToast.makeText(SettingActivity.this, resource, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.debug(TAG, "onResume: modelName-> " + VariableData.modelName);
    }

    /********************************		ADSuyi	  ********************************/
    private final boolean AD_ENABLE = true;
    private void loadAd(boolean show) {
        // In every other package, no loader is created, so releaseAd and closeAd find nothing to
        // release.
        if (!TextUtils.equals(getPackageName(), "com.pelriren.geekgamer")) return;

        // Releases any earlier loader before a new one replaces the field.
        releaseAd();

        // Width comes from the full screen, and the media view is 24dp narrower. For example,
        // 1080px at density 3 gives 1080 − 72 = 1008px.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        adSuyiNativeAd = new ADSuyiNativeAd(this);

        ADSuyiExtraParams adSuyiExtraParams = new ADSuyiExtraParams.Builder()
                .adSize(new ADSuyiAdSize(screenWidth, 0))
                .nativeAdMediaViewSize(new ADSuyiAdSize((int) (screenWidth - 24 * getResources().getDisplayMetrics().density))) // 广告大小
                .nativeAdPlayWithMute(true) // 视频广告是否静音播放
                .build();
        adSuyiNativeAd.setLocalExtraParams(adSuyiExtraParams);
        adSuyiNativeAd.setOnlySupportPlatform(null);
        adSuyiNativeAd.setListener(new ADSuyiNativeAdListener() {

            @Override
            public void onAdReceive(List<ADSuyiNativeAdInfo> list) {
                // Only the first entry is kept. An empty list leaves the previously stored ad in
                // place and shows nothing; the ad is shown only when loadAd was called with show
                // set to true.
                Logger.debug(TAG, "onAdReceive: " + list.size());
                if (list.size() > 0) {
                    Logger.debug(TAG, "Get ad success");
                    adSuyiNativeAdInfo = list.get(0);
                    if (show) {
                        showAd();
                    }
                }
            }

            @Override
            public void onAdExpose(ADSuyiNativeAdInfo adInfo) {
                Logger.debug(TAG, "onAdExpose: " + adInfo.hashCode());
            }

            @Override
            public void onAdClose(ADSuyiNativeAdInfo adInfo) {
                Logger.debug(TAG, "onAdClose: " + adInfo.hashCode());
                // Removes the ad view and releases the loader when the user closes the ad.
                closeAd();
            }

            @Override
            public void onRenderFailed(ADSuyiNativeAdInfo adInfo, ADSuyiError adSuyiError) {
                Logger.debug(TAG, "onRenderFailed: " + adSuyiError.toString());
            }

            @Override
            public void onAdClick(ADSuyiNativeAdInfo adInfo) {
                Logger.debug(TAG, "onAdClick: " + adInfo.hashCode());
            }

            @Override
            public void onAdFailed(ADSuyiError adSuyiError) {
                // The error can arrive as null, so it is logged only when present.
                if (adSuyiError != null)
                    Logger.debug(TAG, "onAdFailed: " + adSuyiError.toString());
            }

        });

        // Starts the request; results and failures arrive asynchronously through the listener set
        // above.
        adSuyiNativeAd.loadAd("YOUR_AD_POSITION_ID", 1);
    }

    private void closeAd() {
        // Skips clearing when the container was not found in the layout.
        if (rlExpressAd != null)
            rlExpressAd.removeAllViews();

        releaseAd();
    }

    private void releaseAd() {
        if (adSuyiNativeAd != null)
            adSuyiNativeAd.release();
    }

    private void showAd() {
        // Three checks run in turn (released, missing, not an express template); each one logs and
        // returns without touching the container.
        if (ADSuyiAdUtil.adInfoIsRelease(adSuyiNativeAdInfo)) {
            Logger.debug(TAG, "广告已被释放");
            return;
        }
        //描述：如果当前加载的广告为空，不再执行后续操作
        if (adSuyiNativeAdInfo == null) {
            Logger.debug(TAG, "未获取到广告，请先请求广告");
            return;
        }
        if (!adSuyiNativeAdInfo.isNativeExpress()) {
            Logger.debug(TAG, "当前请求到广告非信息流模版广告，请使用信息流模版广告位");
            return;
        }
        // The cast relies on isNativeExpress() having returned true just above.
        ADSuyiNativeExpressAdInfo adSuyiNativeExpressAdInfo = (ADSuyiNativeExpressAdInfo) adSuyiNativeAdInfo;
        // The view is built for the container, added to it, and then rendered into that same
        // container.
        View expressAdView = adSuyiNativeExpressAdInfo.getNativeExpressAdView(rlExpressAd);
           ADSuyiViewUtil.addAdViewToAdContainer(rlExpressAd, expressAdView);
            adSuyiNativeExpressAdInfo.render(rlExpressAd);
    }

}
