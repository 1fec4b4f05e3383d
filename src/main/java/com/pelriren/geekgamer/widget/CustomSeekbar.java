package com.pelriren.geekgamer.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The recoil pages' slider: a MySeekbar whose value is set with setprocess.
 */
public class CustomSeekbar extends MySeekbar {

    public CustomSeekbar(Context context) {
        this(context, null);
    }

    public CustomSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the value; values outside the range are clamped to it.
     */
    public void setprocess(int progress) {
        setProgress(progress);
    }
}
