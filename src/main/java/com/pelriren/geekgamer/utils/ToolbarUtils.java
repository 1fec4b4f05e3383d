package com.pelriren.geekgamer.utils;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.pelriren.geekgamer.internal_measurement.R;

/** The screens' title bar (layout_toolbar): its title and the back arrow that closes the screen. */
public class ToolbarUtils {
    public static void initToolbar(Activity activity, String title, boolean showBack) {
        TextView titleView = activity.findViewById(R.id.toolbar_title);
        if (titleView != null) titleView.setText(title);
        View back = activity.findViewById(R.id.toolbar_back);
        if (back != null) {
            back.setVisibility(showBack ? View.VISIBLE : View.GONE);
            back.setOnClickListener(v -> activity.finish());
        }
    }
}
