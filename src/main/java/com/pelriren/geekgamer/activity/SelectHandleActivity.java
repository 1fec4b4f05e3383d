/*
 * Lets the user pick a left or right handle. The two radio images show whether
 * VariableData.handleType holds 1 or 2, and any other value leaves both images empty. Tapping a
 * row stores that number, passes it to the device service and closes the screen.
 */
package com.pelriren.geekgamer.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.internal_measurement.R;
import com.pelriren.geekgamer.service.BlueToothManagerService;

import app.config.data.VariableData;

/**
 * Picks which side a split handle is (VariableData.handleType 1 left, 2 right). A choice is sent
 * to the device service and the screen closes.
 */
public class SelectHandleActivity extends AppCompatActivity {
    private static final int LEFT_HANDLE = 1;
    private static final int RIGHT_HANDLE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_handle);

        ((ImageView) findViewById(R.id.iv_left_handle_radio)).setImageResource(
                VariableData.handleType == LEFT_HANDLE ? R.mipmap.ic_shixin : R.mipmap.ic_kongxin);
        ((ImageView) findViewById(R.id.iv_right_handle_radio)).setImageResource(
                VariableData.handleType == RIGHT_HANDLE ? R.mipmap.ic_shixin : R.mipmap.ic_kongxin);

        findViewById(R.id.rl_left_handle).setOnClickListener(v -> select(LEFT_HANDLE));
        findViewById(R.id.rl_right_handle).setOnClickListener(v -> select(RIGHT_HANDLE));
    }

    /**
     * The value is stored before the service check. With no service running, the choice stays only
     * in VariableData and nothing reaches the accessory, but the screen still closes.
     */
    private void select(int type) {
        VariableData.handleType = type;
        BlueToothManagerService svc = GeekGamer.getBlueToothManagerService();
        if (svc != null) {
            svc.setHandleType(type);
        }
        finish();
    }

    public void onBack(View view) {
        finish();
    }
}
