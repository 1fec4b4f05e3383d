package com.pelriren.geekgamer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The full-screen layer the overlay puts its key views on. Each key is placed by the leftMargin
 * and topMargin of its RelativeLayout.LayoutParams, so the canvas must sit at the screen's
 * top-left corner.
 */
public class MyCanvasView extends RelativeLayout {

    public MyCanvasView(Context context) {
        super(context);
    }

    public MyCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
