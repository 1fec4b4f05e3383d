package com.pelriren.geekgamer.widget.banner;

import android.content.Context;
import android.widget.ImageView;

/**
 * Puts one of the Banner's images, as passed to Banner.setImages, into a page's ImageView.
 */
public interface ImageLoaderInterface {

    void displayImage(Context context, Object path, ImageView imageView);
}
