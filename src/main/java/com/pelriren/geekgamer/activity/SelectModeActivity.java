/*
 * Lets the user switch between three device modes (direct play, mapping and Bluetooth MT).
 * onCreate binds the views, then initData shows only the rows allowed by
 * VariableData.supportedModes and marks the row for VariableData.currentMode. initEvent then
 * attaches click handlers. Each handler re-marks the rows, sends the chosen mode with
 * VariableData.modelName through the Bluetooth manager service, and closes the screen. The
 * selected row is always disabled with the ic_shixin image, and the other two are enabled with
 * ic_kongxin, so the current mode cannot be picked again.
 */
package com.pelriren.geekgamer.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.internal_measurement.R;
import com.pelriren.geekgamer.service.BlueToothManagerService;
import com.pelriren.geekgamerbluetoothnative.utils.JavaParserBLEData;

import app.config.data.VariableData;

public class SelectModeActivity extends BaseActivity {
    /**
     * Fetched from the application in initData; the click handlers dereference it, so initData
     * must run before any click can arrive.
     */
    private BlueToothManagerService btmservice;
    private View ll_1, ll_2, ll_3;
    private View mRl_direct_play_mode, mRl_mapping_mode, mRl_bluetooth_cab_mode;
    private ImageView mIv_direct_play, mIv_mapping, mIv_bluetooth_mt_mode;

    /**
     * Mirrors currentMode onto the three rows. If currentMode equals none of the three mode
     * constants, no branch runs and the rows keep their layout defaults for enabled state and
     * image.
     */
    private void initData(){
        btmservice = ((GeekGamer) getApplication()).getBlueToothManagerService();
        // Needs ll_1, ll_2 and ll_3 to be assigned already, which onCreate does before calling
        // initData.
        initModeView();
        if (VariableData.currentMode == JavaParserBLEData.MODE_MAPPING){
            mRl_bluetooth_cab_mode.setEnabled(true);
            mRl_direct_play_mode.setEnabled(true);
            mRl_mapping_mode.setEnabled(false);

            mIv_bluetooth_mt_mode.setImageResource(R.mipmap.ic_kongxin);
            mIv_direct_play.setImageResource(R.mipmap.ic_kongxin);
            mIv_mapping.setImageResource(R.mipmap.ic_shixin);

        }else if (VariableData.currentMode == JavaParserBLEData.MODE_DIRECT_PLAY){
            mRl_bluetooth_cab_mode.setEnabled(true);
            mRl_direct_play_mode.setEnabled(false);
            mRl_mapping_mode.setEnabled(true);

            mIv_bluetooth_mt_mode.setImageResource(R.mipmap.ic_kongxin);
            mIv_direct_play.setImageResource(R.mipmap.ic_shixin);
            mIv_mapping.setImageResource(R.mipmap.ic_kongxin);
        }else if (VariableData.currentMode == JavaParserBLEData.MODE_BLUETOOTH_MT) {
            mRl_bluetooth_cab_mode.setEnabled(false);
            mRl_direct_play_mode.setEnabled(true);
            mRl_mapping_mode.setEnabled(true);

            mIv_bluetooth_mt_mode.setImageResource(R.mipmap.ic_shixin);
            mIv_direct_play.setImageResource(R.mipmap.ic_kongxin);
            mIv_mapping.setImageResource(R.mipmap.ic_kongxin);
        }
    }

    /**
     * Each handler applies the same enabled and image state as the matching initData branch, then
     * calls setMode with the current modelName and finishes. The mode is changed only through
     * setMode; no local field records it.
     */
    private void initEvent(){
        mRl_direct_play_mode.setOnClickListener(v -> {
            mRl_bluetooth_cab_mode.setEnabled(true);
            mRl_direct_play_mode.setEnabled(false);
            mRl_mapping_mode.setEnabled(true);

            mIv_bluetooth_mt_mode.setImageResource(R.mipmap.ic_kongxin);
            mIv_direct_play.setImageResource(R.mipmap.ic_shixin);
            mIv_mapping.setImageResource(R.mipmap.ic_kongxin);

            btmservice.setMode(JavaParserBLEData.MODE_DIRECT_PLAY, VariableData.modelName);
            finish();
        });
        mRl_mapping_mode.setOnClickListener(v -> {
            mRl_bluetooth_cab_mode.setEnabled(true);
            mRl_direct_play_mode.setEnabled(true);
            mRl_mapping_mode.setEnabled(false);

            mIv_bluetooth_mt_mode.setImageResource(R.mipmap.ic_kongxin);
            mIv_direct_play.setImageResource(R.mipmap.ic_kongxin);
            mIv_mapping.setImageResource(R.mipmap.ic_shixin);

            btmservice.setMode(JavaParserBLEData.MODE_MAPPING, VariableData.modelName);
            finish();
        });
        mRl_bluetooth_cab_mode.setOnClickListener(v -> {
            mRl_bluetooth_cab_mode.setEnabled(false);
            mRl_direct_play_mode.setEnabled(true);
            mRl_mapping_mode.setEnabled(true);

            mIv_bluetooth_mt_mode.setImageResource(R.mipmap.ic_shixin);
            mIv_direct_play.setImageResource(R.mipmap.ic_kongxin);
            mIv_mapping.setImageResource(R.mipmap.ic_kongxin);

            btmservice.setMode(JavaParserBLEData.MODE_BLUETOOTH_MT, VariableData.modelName);
            finish();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_mode);
        mIv_direct_play = (ImageView) findViewById(R.id.iv_direct_play_radio);
        mIv_mapping = (ImageView) findViewById(R.id.iv_mapping_radio);
        mIv_bluetooth_mt_mode = (ImageView) findViewById(R.id.iv_bluetooth_mt_mode);

        mRl_direct_play_mode = (View) findViewById(R.id.rl_direct_play_mode);
        mRl_mapping_mode = (View) findViewById(R.id.rl_mapping_mode);
        mRl_bluetooth_cab_mode = (View) findViewById(R.id.rl_bluetooth_cab_mode);
        ll_1 = findViewById(R.id.ll_1);
        ll_2 = findViewById(R.id.ll_2);
        ll_3 = findViewById(R.id.ll_3);
        // Order matters: the views are looked up first because both init methods dereference them,
        // and initData sets btmservice before initEvent makes the rows clickable.
        initData();
        initEvent();
    }

    /**
     * Closes the screen without calling setMode, so the mode stays unchanged.
     */
    public void onBack(View view) {
        finish();
    }

    // Shows only the mode rows whose bit is set in the supported-modes mask
    private void initModeView(){
        // All three rows are hidden first so that any cleared bit leaves its row hidden. For
        // example, supportedModes 5 (binary 101) shows ll_1 and ll_3 and keeps ll_2 hidden, while
        // 0 hides every row.
        ll_1.setVisibility(View.GONE);
        ll_2.setVisibility(View.GONE);
        ll_3.setVisibility(View.GONE);

        if ((VariableData.supportedModes & 1) == 1){
            ll_1.setVisibility(View.VISIBLE);
        }
        if ((VariableData.supportedModes & 2) == 2){
            ll_2.setVisibility(View.VISIBLE);
        }
        if ((VariableData.supportedModes & 4) == 4){
            ll_3.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Callbacks required by BaseActivity; this screen loads no list data, so they do nothing.
     */
    @Override
    public void setListViewAdapter(BaseAdapter baseAdapter) {

    }

    @Override
    public void LoadDataFinish() {

    }

    @Override
    public void notifyDataSetChanged(BaseAdapter baseAdapter) {

    }

    @Override
    public void exception(int resource) {

    }
}
