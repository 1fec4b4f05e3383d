/*
 * Shows a list whose adapter comes from a GameDataLoader running on a background thread, with a
 * spinning image over the list until loading ends, plus an optional promoted-game card. The loader
 * is handed this activity. The overridden callbacks setListViewAdapter, notifyDataSetChanged,
 * LoadDataFinish and exception may run off the UI thread, so each one posts a message to a
 * main-looper handler or uses runOnUiThread. Touches on the list are swallowed from onCreate until
 * the finish message removes that listener. onDestroy cancels the loader and clears the handler
 * and views, after which adapter and finish callbacks are dropped.
 */
package com.pelriren.geekgamer.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelriren.geekgamer.internal_measurement.R;
import com.pelriren.geekgamer.utils.AIUtils;
import com.pelriren.geekgamer.utils.ToolbarUtils;

import app.evmelix.floatview.MessageToast;
import lib.app.base.task.GameDataLoader;
import app.common.util.LocaleUtil;
import app.config.data.VariableData;
import lib.core.common.ad.AdData;

public class AddGameActivity extends BaseActivity {
    private ListView mLv;
    private ImageView mIv_rotate;
    private GameDataLoader addGameLoadDataRunnable;

    /**
     * Message codes for mHandler; each posting method below sends exactly one of them, and any
     * adapter travels in msg.obj.
     */
    private final int SET_ADAPTER_MSG = 1;
    private final int NOTIFY_DATA_CHANGE_MSG = 2;
    private final int LOAD_DATA_FINISH_MSG = 3;

    /**
     * Bound to the main looper so ListView and animation calls happen on the UI thread whatever
     * thread posts the message; onDestroy sets this field to null, which the posting methods check
     * before sending.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SET_ADAPTER_MSG:
                    if(mLv != null){
                        mLv.setAdapter((ListAdapter)msg.obj);
                    }
                    break;
                case NOTIFY_DATA_CHANGE_MSG:
                    // Locks on the handler object itself; the null check drops refreshes still
                    // queued after onDestroy cleared the loader and detached the list's adapter.
                    synchronized (this) {
                        if (addGameLoadDataRunnable != null) {
                            ((BaseAdapter) msg.obj).notifyDataSetChanged();
                        }
                    }
                    break;
                case LOAD_DATA_FINISH_MSG:
                    // Stops the infinite spin, hides the spinner and removes the touch-swallowing
                    // listener from initEvent so the list becomes usable; the null check skips all
                    // of this once onDestroy has cleared the views.
                    if (mIv_rotate != null){
                        mIv_rotate.clearAnimation();
                        mIv_rotate.setVisibility(View.GONE);
                        mLv.setOnTouchListener(null);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(this,R.layout.activity_add_game, null);
        setContentView(view);

        mLv = (ListView) findViewById(R.id.lv_show_my_game);
        mIv_rotate = (ImageView) findViewById(R.id.iv_rotate);

        ToolbarUtils.initToolbar(this, getString(R.string.addgame), true);
        // initData starts the loader thread before the touch blocker and spinner exist, but the
        // callbacks only post messages, which the main thread handles after onCreate returns.
        initGameAd();
        initData();
        initEvent();
        initAnimator();
    }

    /*******************
     *广告初始化
     *******************/
    private TextView mTvGameAdAction;
    private void initGameAd() {
        AdData gameAd = VariableData.gameAd;
        // A missing ad or status 0 leaves the ad area in its layout default state; only a present
        // ad with nonzero status makes ll_game_area visible and fills it.
        if (gameAd == null || gameAd.status == 0){
            return;
        }

        findViewById(R.id.ll_game_area).setVisibility(View.VISIBLE);

        ImageView iv_ad_banner = (ImageView)findViewById(R.id.iv_game_act_ad_banner);
        ImageView iv_ad_icon = (ImageView)findViewById(R.id.iv_game_act_ad_icon);
        mTvGameAdAction = (TextView)findViewById(R.id.tv_game_act_ad_btn);
        // The action button and the banner (wired in initEvent) both call
        // requestFeaturePermission, with request codes 1 and 2 respectively.
        mTvGameAdAction.setOnClickListener(view -> {
            AIUtils.requestFeaturePermission(this, this, 1);
        });
        TextView tv_game_name = (TextView)findViewById(R.id.tv_game_act_ad_game_name);
        TextView tv_game_tips = (TextView)findViewById(R.id.tv_game_act_ad_game_tips);

        // A Chinese locale picks the Zh texts; every other language, including a null result,
        // falls back to the En texts.
        if("zh".equals(LocaleUtil.getLanguage())){
            mTvGameAdAction.setText(gameAd.actionTextZh);
            tv_game_name.setText(gameAd.gameNameZh);
            tv_game_tips.setText(gameAd.gameTipsZh);
        }else{
            mTvGameAdAction.setText(gameAd.actionTextEn);
            tv_game_name.setText(gameAd.gameNameEn);
            tv_game_tips.setText(gameAd.gameTipsEn);
        }

        // Both images are fetched without disk caching; the icon is resized to 138 by 138 pixels
        // and the banner is center-cropped to its view.
        Glide.with(this)
                .load(gameAd.iconImage)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .override(138)
                .into(iv_ad_icon);

        Glide.with(this)
                .load(gameAd.bannerImage)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .centerCrop()
                .into(iv_ad_banner);
    }

    @Override
    public void exception(final int strId){
        // Posts the toast to the UI thread so the callback can be invoked from the loader's
        // thread; strId is a string resource id.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageToast.makeText(AddGameActivity.this, strId, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void setListViewAdapter(BaseAdapter adapter){
        // Reads mHandler once into a local, so an onDestroy that nulls the field between the check
        // and the send cannot cause a NullPointerException; after destroy the call is dropped.
        Handler handler = mHandler;
        if(handler != null){
            handler.obtainMessage(SET_ADAPTER_MSG, adapter).sendToTarget();
        }
    }

    @Override
    public void notifyDataSetChanged(BaseAdapter adapter){
        Handler handler = mHandler;
        if(handler != null){
            handler.obtainMessage(NOTIFY_DATA_CHANGE_MSG, adapter).sendToTarget();
        }
    }

    @Override
    public void LoadDataFinish(){
        Handler handler = mHandler;
        if(handler != null){
            handler.obtainMessage(LOAD_DATA_FINISH_MSG).sendToTarget();
        }
    }

    private void initAnimator() {
        // Pivots at half the width and height so the image spins around its center, one full turn
        // every 300 ms, repeating until LOAD_DATA_FINISH_MSG clears it.
        RotateAnimation rotate = new RotateAnimation(0.0f, 360.0f , Animation.RELATIVE_TO_SELF,0.5f ,Animation.RELATIVE_TO_SELF ,0.5f);
        rotate.setDuration(300);
        rotate.setRepeatCount(Animation.INFINITE);
        mIv_rotate.startAnimation(rotate); // 开始执行动画;
    }

    public void onBack(View view) {
        finish();
    }

    private void initData() {
        // Kept in a field so onDestroy can cancel it and so the handler can tell whether the
        // activity has been torn down.
        addGameLoadDataRunnable = new GameDataLoader(this);
        new Thread(addGameLoadDataRunnable).start();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initEvent() {
        // Returning true consumes every touch, so the list cannot be scrolled or tapped while
        // loading; LOAD_DATA_FINISH_MSG removes this listener.
        mLv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        findViewById(R.id.iv_game_act_ad_banner).setOnClickListener(view -> {
            AIUtils.requestFeaturePermission(this, this, 2);
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancel first, then clear the field so queued NOTIFY_DATA_CHANGE_MSG messages find it
        // null and skip the refresh; clearing mHandler makes the posting callbacks drop later
        // calls.
        addGameLoadDataRunnable.cancel();
        addGameLoadDataRunnable = null;
        mHandler = null;
        // Detaching the adapter drops the list's reference to it before the view fields are
        // cleared.
        mLv.setAdapter(null);
        mLv = null;
        mIv_rotate = null;
        // 调用垃圾回收器
        System.gc();
    }
}
