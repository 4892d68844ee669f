/* Stand-in for XSnow's LoaderManager: the one image loader, Glide. */
package com.vise.xsnow.loader;

public final class LoaderManager {
    private static final ILoader LOADER = new GlideLoader();

    private LoaderManager() {
    }

    public static ILoader getLoader() {
        return LOADER;
    }
}
