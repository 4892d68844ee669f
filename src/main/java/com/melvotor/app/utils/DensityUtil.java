package com.melvotor.app.utils;

/**
 * dp to pixels; the same conversion the refresh layout's DensityUtil makes.
 */
public class DensityUtil extends com.scwang.smartrefresh.layout.util.DensityUtil {
}
