/*
 * Provides a test screen. It shows the protocol version from VariableData in hexadecimal (258
 * would show as 0x102), toggles the global aiSlidingEnable flag, sends broadcasts with fixed
 * actions, and loads PNG files from a fixed directory under /data/local/tmp into image views.
 * Images are decoded by getLoacalBitmap, which returns null instead of throwing when a file is
 * missing. The loaders log a warning on null and catch any other exception, so a missing or bad
 * file only leaves the view unchanged. Most file buttons go through delayLoadTestShot, which waits
 * 500 ms on the main looper before calling loadTestShot.
 */
package com.pelriren.geekgamer.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelriren.geekgamer.internal_measurement.R;
import com.pelriren.geekgamer.utils.ToolbarUtils;

import app.config.data.VariableData;
import app.common.log.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DebugActivity extends AppCompatActivity {
	private static final String TAG = "DebugActivity";

    @Override
	@SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        ToolbarUtils.initToolbar(this, "Test",true);

        ((TextView)findViewById(R.id.tv_zkm_protocol_version)).setText("0x" + Integer.toHexString(VariableData.zkmProtocolVersion));

		// The switch starts from the current global flag and writes each toggle straight back to
		// it.
		Switch sw_ai_sliding_enable = (Switch)findViewById(R.id.sw_ai_sliding_enable);
		sw_ai_sliding_enable.setChecked(VariableData.aiSlidingEnable);
		sw_ai_sliding_enable.setOnCheckedChangeListener((view, isChecked) -> VariableData.aiSlidingEnable = isChecked);
	}
	
	@Override  
    protected void onResume() {  
        super.onResume();  
    }
	
	/**
	 * Sends the test action with the given int as its type extra; clearShotPic sends the same
	 * action with a fixed type.
	 */
	public void sendShotMsg(int msg){
		Intent intent = new Intent();
		intent.setAction("zikway.action.test");
		intent.putExtra("type", msg);
		
		sendBroadcast(intent);
	}

	// 延时500毫秒加载测试截图
	private void delayLoadTestShot(String relativePath) {
		// A new main-looper handler per call, so the delayed load runs on the UI thread, where
		// setImageBitmap must happen.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(() -> {
			loadTestShot(relativePath);
		}, 500);
	}

	/**
	 * Returns null when the file is missing, otherwise whatever decodeStream yields, which is null
	 * for data it cannot decode; an IOException on close is printed and the decoded bitmap is
	 * still returned.
	 */
	public static Bitmap getLoacalBitmap(String url) {
		Bitmap bitmap = null;
		try {
			FileInputStream fis = new FileInputStream(url);
			bitmap = BitmapFactory.decodeStream(fis);  ///把流转化为Bitmap图片
			fis.close();
		} catch (FileNotFoundException e) {
			Logger.debug(TAG, "getLoacalBitmap: FileNotFoundException, msg-> " + e.getMessage());
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
    /**
     * Loads step1.png and step2.png into the two gun views independently, so one missing file does
     * not stop the other from showing.
     */
    public void refreshGunImg(View view){
    	try {
    		ImageView img_gun1 = (ImageView) findViewById(R.id.img_gun1);
        	ImageView img_gun2 = (ImageView) findViewById(R.id.img_gun2);
        	
        	Bitmap bitmap1 = getLoacalBitmap("/data/local/tmp/zikway/step1.png");
    		if (bitmap1 != null) {
    			img_gun1.setImageBitmap(bitmap1);
    		} else {
    			Logger.warn(TAG, "Get gun1 bitmap failed !!!");
    		}
    		
    		Bitmap bitmap2 = getLoacalBitmap("/data/local/tmp/zikway/step2.png");
    		if (bitmap2 != null) {
    			img_gun2.setImageBitmap(bitmap2);
    		} else {
    			Logger.warn(TAG, "Get gun2 bitmap failed !!!");
    		}
		} catch (Exception e) {
			Logger.warn(TAG, "refreshGunImg exception. msg-> " + e.getMessage());
			e.printStackTrace();
		}
    }

	public void openMcuBt(View view) {
		Intent intent = new Intent();
		intent.setAction("zikway.geekgamer.action.openMcuBt");

		sendBroadcast(intent);
	}

	/**
	 * relativePath is appended to the fixed directory, and every test shot goes into the same
	 * image view, replacing the previous one.
	 */
	public void loadTestShot(String relativePath){
		try {
			ImageView imgAccessoriesTag = (ImageView) findViewById(R.id.img_accessoriesTag);
			// 加载配件
			Bitmap bitmapAccessoriesTag = getLoacalBitmap("/data/local/tmp/zikway/" + relativePath);
			if (bitmapAccessoriesTag != null) {
				imgAccessoriesTag.setImageBitmap(bitmapAccessoriesTag);
			} else {
				Logger.warn(TAG, "Get tagPic bitmap failed !!!");
			}
		} catch (Exception e) {
			Logger.error(TAG, "loadAccessoriesTag exception. msg-> " + e.getMessage());
			e.printStackTrace();
		}
	}

	public void enableDynamicAd(View view) {
		Intent intent = new Intent();
		intent.setAction("zikway.action.DynamicAd");

		sendBroadcast(intent);
	}

	/**
	 * Same test action as sendShotMsg, with a fixed type and a delayMs extra of 10000.
	 */
	public void clearShotPic(View view){
		Intent intent = new Intent();
		intent.setAction("zikway.action.test");
		intent.putExtra("type", 88);
		intent.putExtra("delayMs", 10000);
		sendBroadcast(intent);
	}

	/**
	 * Each handler from here down maps one button to one fixed file name in the test directory;
	 * all use the 500 ms delayed load except accessoriesTagShot1 through accessoriesTagShot4,
	 * which load at once.
	 */
	public void identifyLie(View view) {
		delayLoadTestShot( "pa.png");
	}

	public void identifySightOn(View view) {
		delayLoadTestShot( "sight.png");
	}

	public void identifySquat(View view) {
		delayLoadTestShot( "dun.png");
	}

	public void accessoriesTagShot1(View view){
        loadTestShot( "screenshot-half.png");
	}

	public void accessoriesTagShot2(View view){
		loadTestShot( "screenshot-line1.png");
	}

	public void accessoriesTagShot3(View view){
		loadTestShot( "screenshot-line2.png");
	}

	public void accessoriesTagShot4(View view){
		loadTestShot( "weapon1.png");
	}

	public void accessoriesTagShotSights1(View view){
		delayLoadTestShot( "sight1.png");
	}

	public void accessoriesTagShotSights2(View view){
		delayLoadTestShot( "sight2.png");
	}

	public void accessoriesTagShotQiangkou1(View view){
		delayLoadTestShot( "muzzle1.png");
	}

	public void accessoriesTagShotQiangkou2(View view){
		delayLoadTestShot( "muzzle2.png");
	}

	public void accessoriesTagShotQiangtuo1(View view){
		delayLoadTestShot( "butt1.png");
	}

	public void accessoriesTagShotQiangtuo2(View view){
		delayLoadTestShot( "butt2.png");
	}

	public void accessoriesTagShotWeapon1(View view){
		delayLoadTestShot( "gun1.png");
	}

	public void accessoriesTagShotWeapon2(View view){
		delayLoadTestShot( "gun2.png");
	}

	public void accessoriesTagShotWoba1(View view){
		delayLoadTestShot( "grip1.png");
	}

	public void accessoriesTagShotWoba2(View view){
		delayLoadTestShot( "grip2.png");
	}
    
}
