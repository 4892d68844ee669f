/*
 * Stand-in for XSnow's ViseHttp (not served by any registry here): only the members this project calls.
 * Form POSTs go through OkHttp; callbacks run on the main thread.
 */
package com.vise.xsnow.http;

import android.content.Context;

import com.vise.xsnow.http.request.PostRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public final class ViseHttp {
    private static final HttpGlobalConfig CONFIG = new HttpGlobalConfig();

    private ViseHttp() {
    }

    /**
     * Does nothing here; real ViseHttp keeps the context for later setup.
     */
    public static void init(Context context) {
    }

    public static HttpGlobalConfig CONFIG() {
        return CONFIG;
    }

    /** A form POST to {@code suffix}, resolved against the request's or the global base URL. */
    public static PostRequest POST(String suffix) {
        return new PostRequest(CONFIG, suffix);
    }

    public static final class HttpGlobalConfig {
        private String baseUrl;
        private OkHttpClient client = new OkHttpClient();

        public HttpGlobalConfig baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        /** Keeps the cookies the server sets and sends them back on later requests. */
        public HttpGlobalConfig setCookie(boolean keep) {
            if (keep) {
                final Map<String, List<Cookie>> store = new HashMap<>();
                client = client.newBuilder().cookieJar(new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        store.put(url.host(), new ArrayList<>(cookies));
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        return store.getOrDefault(url.host(), new ArrayList<>());
                    }
                }).build();
            }
            return this;
        }

        public HttpGlobalConfig interceptor(okhttp3.Interceptor interceptor) {
            client = client.newBuilder().addInterceptor(interceptor).build();
            return this;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public OkHttpClient getClient() {
            return client;
        }
    }
}
