package com.pelriren.geekgamer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelriren.geekgamer.internal_measurement.R;

/**
 * The arrow of a question row. Every click flips it between closed and open before the click
 * listener runs, so the listener only reads the new state; a row that forwards its click through
 * performClick() flips it the same way. It starts closed.
 */
public class ExpandToggleView extends ImageView {

    private boolean open = false;

    public ExpandToggleView(Context context) {
        this(context, null);
    }

    public ExpandToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        showArrow();
    }

    @Override
    public boolean performClick() {
        open = !open;
        showArrow();
        return super.performClick();
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * The same state as isOpen().
     */
    public boolean isExpanded() {
        return open;
    }

    private void showArrow() {
        setImageResource(open ? R.mipmap.ic_arrow_open : R.mipmap.ic_arrow_closed);
    }
}
