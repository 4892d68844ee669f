/* Stand-in for XSnow's GlideLoader: hands on to Glide. */
package com.vise.xsnow.loader;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class GlideLoader implements ILoader {
    @Override
    public void init(Context context) {
        Glide.get(context);
    }

    @Override
    public void loadNet(ImageView target, String url, Options options) {
        RequestOptions request = new RequestOptions();
        if (options != null) request = request.placeholder(options.loadingResId).error(options.loadErrorResId);
        Glide.with(target).load(url).apply(request).into(target);
    }
}
