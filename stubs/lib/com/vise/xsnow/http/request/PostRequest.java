/* Stand-in for XSnow's PostRequest: a form POST sent with OkHttp, answered on the main thread. */
package com.vise.xsnow.http.request;

import android.os.Handler;
import android.os.Looper;

import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class PostRequest {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final ViseHttp.HttpGlobalConfig config;
    private final String suffix;
    private final Map<String, String> params = new LinkedHashMap<>();
    private String baseUrl;

    public PostRequest(ViseHttp.HttpGlobalConfig config, String suffix) {
        this.config = config;
        this.suffix = suffix;
        this.baseUrl = config.getBaseUrl();
    }

    public PostRequest baseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public PostRequest addParams(Map<String, String> map) {
        params.putAll(map);
        return this;
    }

    /** The reply body reaches onSuccess; an I/O failure reaches onFail as "NETWORK_ERROR". */
    public <T> void request(final ACallback<T> callback) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getValue() != null) form.add(e.getKey(), e.getValue());
        }
        String url = suffix.startsWith("http") ? suffix : baseUrl + suffix;
        Request request = new Request.Builder().url(url).post(form.build()).build();
        config.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MAIN.post(() -> callback.onFail(-1, "NETWORK_ERROR"));
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onResponse(Call call, Response response) throws IOException {
                final int code = response.code();
                final String body = response.body() != null ? response.body().string() : "";
                response.close();
                if (response.isSuccessful()) {
                    // The raw body is cast to T unchecked, whereas XSnow's request converts the
                    // reply into T.
                    MAIN.post(() -> callback.onSuccess((T) body));
                } else {
                    MAIN.post(() -> callback.onFail(code, response.message()));
                }
            }
        });
    }
}
