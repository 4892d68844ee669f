/*
 * Stores and reads values in the private preferences file FILE_NAME. put saves Booleans as
 * booleans and every other value as its toString(). get chooses getBoolean or getString from the
 * type of the default.
 */
package com.melvotor.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The construction app's stored settings; the type of the value (or of the default) picks the
 * preference type.
 */
public class SPUtils {

    private static final String FILE_NAME = "construction_data";

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // A number such as 5 is stored as "5", and reading it back needs a String default.
            editor.putString(key, value == null ? null : value.toString());
        }
        editor.apply();
    }

    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences sp = prefs(context);
        if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        }
        // Any default that is neither Boolean nor String throws ClassCastException here.
        return sp.getString(key, (String) defaultValue);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
}
