package com.pelriren.geekgamer.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * One mapped key drawn on the overlay canvas as its icon.
 */
public class MyKeyBoardView extends ImageView {

    public MyKeyBoardView(Context context) {
        super(context);
    }

    public MyKeyBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The icon's own width in px, or the view's laid-out width when it has no icon.
     */
    public int getKBVWidth() {
        Drawable drawable = getDrawable();
        return drawable != null ? drawable.getIntrinsicWidth() : getWidth();
    }

    /**
     * The icon's own height in px, or the view's laid-out height when it has no icon.
     */
    public int getKBVHeight() {
        Drawable drawable = getDrawable();
        return drawable != null ? drawable.getIntrinsicHeight() : getHeight();
    }
}
