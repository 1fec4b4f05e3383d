package com.pelriren.geekgamer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A plain strength slider with its whole-number value on the right. The range defaults to 0..100.
 */
public class CustomSeekbar extends LinearLayout {

    private final SeekBar seekBar;
    private final TextView valueText;
    private int min = 0;
    private int max = 100;

    public CustomSeekbar(Context context) {
        this(context, null);
    }

    public CustomSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        seekBar = new SeekBar(context);
        seekBar.setMax(max - min);
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        valueText = new TextView(context);
        valueText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        valueText.setMinWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                getResources().getDisplayMetrics()));
        addView(valueText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                valueText.setText(String.valueOf(getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        valueText.setText(String.valueOf(getProgress()));
    }

    /**
     * The current value is kept, clamped into the new range.
     */
    public void setRange(int min, int max) {
        int value = getProgress();
        this.min = min;
        this.max = Math.max(min, max);
        seekBar.setMax(this.max - this.min);
        setprocess(value);
    }

    /**
     * Sets the value; values outside the range are clamped to it.
     */
    public void setprocess(int progress) {
        int value = Math.max(min, Math.min(max, progress));
        seekBar.setProgress(value - min);
        valueText.setText(String.valueOf(getProgress()));
    }

    public int getProgress() {
        return seekBar.getProgress() + min;
    }
}
