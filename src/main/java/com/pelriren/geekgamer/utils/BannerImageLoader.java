package com.pelriren.geekgamer.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pelriren.geekgamer.widget.banner.ImageLoaderInterface;

/**
 * Fills the guide banner's pages. The guide passes mipmap ids, which are set directly; any other
 * source (a path or URL) goes through Glide.
 */
public class BannerImageLoader implements ImageLoaderInterface {

    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        if (path instanceof Integer) {
            imageView.setImageResource((Integer) path);
        } else {
            Glide.with(context.getApplicationContext()).load(path).into(imageView);
        }
    }
}
