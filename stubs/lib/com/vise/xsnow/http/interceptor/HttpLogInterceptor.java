/* Stand-in for XSnow's HttpLogInterceptor: logs each request and reply through ViseLog. */
package com.vise.xsnow.http.interceptor;

import com.vise.log.ViseLog;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class HttpLogInterceptor implements Interceptor {
    public enum Level { NONE, BASIC, BODY }

    private Level level = Level.NONE;

    public HttpLogInterceptor setLevel(Level level) {
        this.level = level;
        return this;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (level != Level.NONE) {
            ViseLog.d(chain.request().method() + " " + chain.request().url() + " -> " + response.code()
                    + (level == Level.BODY ? " " + response.peekBody(64 * 1024).string() : ""));
        }
        return response;
    }
}
