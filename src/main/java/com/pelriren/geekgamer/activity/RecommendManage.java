/*
 * Shows and stores one on/off preference. The switch starts from the "ini" store's value for the
 * key, which is true when nothing has been saved yet, and every toggle writes the new value
 * straight back.
 */
package com.pelriren.geekgamer.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.pelriren.geekgamer.internal_measurement.R;

import core.config.store.IniStore;

/**
 * The personalised-recommendations switch, kept in the "ini" store under "recommendEnabled"
 * (on until the user turns it off).
 */
public class RecommendManage extends AppCompatActivity {
    private static final String KEY_RECOMMEND = "recommendEnabled";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend_manage);

        IniStore store = IniStore.getInstance("ini", this);
        Switch sw = (Switch) findViewById(R.id.sw_recommend);
        // The saved value is set before the listener exists, so loading it writes nothing back to
        // the store.
        sw.setChecked(store.getBoolean(KEY_RECOMMEND, true));
        sw.setOnCheckedChangeListener((button, checked) -> store.putBoolean(KEY_RECOMMEND, checked));
    }

    public void onBack(View view) {
        finish();
    }
}
