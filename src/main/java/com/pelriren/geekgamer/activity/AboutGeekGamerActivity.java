/*
 * Shows the installed version name, read from PackageManager for this package, on the about
 * screen.
 */
package com.pelriren.geekgamer.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelriren.geekgamer.internal_measurement.R;

/**
 * The app's name and installed version.
 */
public class AboutGeekGamerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_geekgamer);

        // Stays empty when the lookup fails or versionName is null, so the label still formats,
        // with an empty version.
        String version = "";
        try {
            String name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (name != null) {
                version = name;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.tv_about_version)).setText(getString(R.string.version_name, version));
    }

    /**
     * Takes the clicked View, the signature an android:onClick handler needs; it only closes this
     * screen.
     */
    public void onBack(View view) {
        finish();
    }
}
