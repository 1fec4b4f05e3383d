package com.pelriren.geekgamer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelriren.geekgamer.internal_measurement.R;

import app.config.data.VariableData;

/**
 * The connected accessory's model, name and firmware, and the way into the firmware update.
 */
public class DeviceInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);

        findViewById(R.id.rl_ota_update).setOnClickListener(v ->
                startActivity(new Intent(DeviceInfoActivity.this, OTAUpdateActivity.class)));
    }

    /**
     * Refreshed on every resume, so a version flashed in the update screen shows on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ((TextView) findViewById(R.id.tv_device_model)).setText(VariableData.modelName);
        // The Bluetooth name wins; a USB-only accessory shows its USB name.
        ((TextView) findViewById(R.id.tv_device_name)).setText(
                TextUtils.isEmpty(VariableData.deviceName) ? VariableData.usbDeviceName : VariableData.deviceName);
        ((TextView) findViewById(R.id.tv_device_firmware)).setText(VariableData.firmwareVersion);
    }

    public void onBack(View view) {
        finish();
    }
}
