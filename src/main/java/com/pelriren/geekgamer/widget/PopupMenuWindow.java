package com.pelriren.geekgamer.widget;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup holding a few menu items. A click on any item whose id was passed in goes to the
 * listener set with setOnMenuClickListener. A touch outside the popup closes it.
 */
public class PopupMenuWindow extends PopupWindow {
    private View.OnClickListener menuClickListener;

    /**
     * With a height of WRAP_CONTENT the content is measured here, so getHeight() returns the real
     * height and callers can place the popup above a point.
     */
    public PopupMenuWindow(View contentView, int[] menuItemIds, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);

        if (height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            int widthSpec = width > 0
                    ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            contentView.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            setHeight(contentView.getMeasuredHeight());
        }

        View.OnClickListener relay = v -> {
            if (menuClickListener != null) {
                menuClickListener.onClick(v);
            }
        };
        for (int id : menuItemIds) {
            View item = contentView.findViewById(id);
            if (item != null) {
                item.setOnClickListener(relay);
            }
        }
    }

    public void setOnMenuClickListener(View.OnClickListener listener) {
        menuClickListener = listener;
    }
}
