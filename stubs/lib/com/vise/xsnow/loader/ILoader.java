/* Stand-in for XSnow's image loader interface. */
package com.vise.xsnow.loader;

import android.content.Context;
import android.widget.ImageView;

public interface ILoader {
    void init(Context context);

    void loadNet(ImageView target, String url, Options options);

    class Options {
        public final int loadingResId;
        public final int loadErrorResId;

        public Options(int loadingResId, int loadErrorResId) {
            this.loadingResId = loadingResId;
            this.loadErrorResId = loadErrorResId;
        }
    }
}
