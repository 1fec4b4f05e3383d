package com.pelriren.geekgamer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * A slider with its value shown on the right as progress * unit followed by the unit name, for
 * example progress 10 with unit 0.03 and unit name "s" reads "0.30s". The range defaults to
 * 0..100. It starts enabled unless the layout gives android:enabled="false".
 */
public class MySeekbar extends LinearLayout {

    private final SeekBar seekBar;
    private final TextView valueText;
    private int min = 0;
    private int max = 100;
    private double unit = 1;
    private String unitName = "";

    public MySeekbar(Context context) {
        this(context, null);
    }

    public MySeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        seekBar = new SeekBar(context);
        seekBar.setMax(max - min);
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        valueText = new TextView(context);
        valueText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        valueText.setMinWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56,
                getResources().getDisplayMetrics()));
        addView(valueText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                showValue();
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // View's constructor has already read android:enabled from the layout.
        setEnable(isEnabled());
        showValue();
    }

    /**
     * The current value is kept, clamped into the new range.
     */
    public void setRange(int min, int max) {
        int value = getProgress();
        this.min = min;
        this.max = Math.max(min, max);
        seekBar.setMax(this.max - this.min);
        setProgress(value);
    }

    public void setUnit(double unit) {
        this.unit = unit;
        showValue();
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName == null ? "" : unitName;
        showValue();
    }

    /**
     * Values outside the range are clamped to it.
     */
    public void setProgress(int progress) {
        int value = Math.max(min, Math.min(max, progress));
        seekBar.setProgress(value - min);
        showValue();
    }

    public int getProgress() {
        return seekBar.getProgress() + min;
    }

    /**
     * A disabled slider ignores touches and is drawn faded.
     */
    public void setEnable(boolean enable) {
        setEnabled(enable);
        seekBar.setEnabled(enable);
        valueText.setEnabled(enable);
        setAlpha(enable ? 1.0f : 0.4f);
    }

    private void showValue() {
        int value = getProgress();
        String text;
        if (unit == 1) {
            text = String.valueOf(value);
        } else {
            text = String.format(Locale.US, "%.2f", value * unit);
        }
        valueText.setText(text + unitName);
    }
}
