package com.pelriren.geekgamer.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.internal_measurement.R;
import com.pelriren.geekgamer.service.BlueToothManagerService;

import app.config.data.VariableData;

/**
 * Turns the accessory's "other settings" on or off (VariableData.otherSettingEnabled); each change
 * is sent to the device.
 */
public class OtherSettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_setting);

        Switch sw = (Switch) findViewById(R.id.sw_other_setting);
        // Checked before the listener is set, so showing the current state sends nothing.
        sw.setChecked(VariableData.otherSettingEnabled);
        sw.setOnCheckedChangeListener((button, checked) -> {
            VariableData.otherSettingEnabled = checked;
            BlueToothManagerService svc = GeekGamer.getBlueToothManagerService();
            if (svc != null) {
                svc.setOtherSetting(checked);
            }
        });
    }

    public void onBack(View view) {
        finish();
    }
}
