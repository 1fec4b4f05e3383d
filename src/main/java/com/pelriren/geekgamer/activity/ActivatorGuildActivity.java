package com.pelriren.geekgamer.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.pelriren.geekgamer.internal_measurement.R;

/**
 * Explains the steps that activate mapping mode. Home opens it once the overlay, accessibility
 * and usage-access permissions are granted.
 */
public class ActivatorGuildActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activator_guild);
    }

    public void onBack(View view) {
        finish();
    }
}
