/*
 * Checks that HomeActivity, built and resumed by Robolectric, shows the trial app name string in
 * its title view.
 */
package com.pelriren.geekgamer.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.pelriren.geekgamer.internal_measurement.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void startsWithTrialTitle() {
        // setup runs the full start-up lifecycle before the title is read.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView title = activity.findViewById(R.id.tv_app_name);
        assertEquals(activity.getString(R.string.app_name_trial), title.getText().toString());
    }
}
