/*
 * Posts the installed version name and a source to the version update endpoint and reads the JSON
 * reply. When the reply's data holds a versionName that compareVersion finds newer than the
 * installed one, it shows an android.app.AlertDialog. The dialog's positive button opens the
 * reply's url with ACTION_VIEW. Failures of the request or of parsing are only logged, and the
 * user sees nothing.
 */
package com.melvotor.app.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.app.AlertDialog;

import com.melvotor.app.api.ApiUrlConstant;
import com.vise.log.ViseLog;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Asks the server for the newest release; when it is newer than the installed one, a dialog offers
 * its download address.
 */
public class UpdateAppHttpUtil {

    public static void update(final Activity activity, final String versionName, String source) {
        Map<String, String> map = new HashMap<>();
        map.put("version", versionName);
        map.put("source", source);
        ViseHttp.POST(ApiUrlConstant.API_VERSON_UPDATE)
                .addParams(map)
                .request(new ACallback<String>() {
                    @Override
                    public void onSuccess(String data) {
                        // release stays null unless the reply parses and its code is 200;
                        // otherwise the callback ends quietly.
                        JSONObject release = null;
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            if (200 == jsonObject.optInt("code")) {
                                release = jsonObject.optJSONObject("data");
                            }
                        } catch (Exception e) {
                            ViseLog.e("检查更新失败:" + e.getMessage());
                        }
                        // The reply can arrive after the user has left the screen, and a finishing
                        // activity gets no dialog; an equal or older release (result 0 or below)
                        // shows nothing either.
                        if (release == null || activity.isFinishing()
                                || compareVersion(release.optString("versionName"), versionName) <= 0) {
                            return;
                        }
                        // url is read once here and captured final, so the button opens the
                        // address from this reply.
                        final String url = release.optString("url");
                        new AlertDialog.Builder(activity)
                                .setTitle("发现新版本 " + release.optString("versionName"))
                                .setMessage(release.optString("content"))
                                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                    }
                                })
                                .setNegativeButton("以后再说", null)
                                .show();
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        ViseLog.e("检查更新失败:" + errCode + ",errorMsg:" + errMsg);
                    }
                });
    }

    /** Compares dotted version names part by part as numbers: "2.10" is newer than "2.9". */
    public static int compareVersion(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        // A missing part counts as 0, so "3" equals "3.0"; "2.10" against "2.9" is decided at the
        // second part, 10 over 9.
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0;
            int q = i < y.length ? parse(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int parse(String part) {
        try {
            // A part that is not a plain integer counts as 0. optString reads an absent
            // versionName as "", whose one part parses to 0, so it is never newer than a release
            // with any positive part.
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
