/* Stand-in for XSnow's HttpLogInterceptor: logs each request and its reply's body through ViseLog. */
package com.vise.xsnow.http.interceptor;

import com.vise.log.ViseLog;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class HttpLogInterceptor implements Interceptor {
    public enum Level { BODY }

    public HttpLogInterceptor setLevel(Level level) {
        // Level is ignored; the real interceptor logs more or less by level.
        return this;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        ViseLog.d(chain.request().method() + " " + chain.request().url() + " -> " + response.code()
                + " " + response.peekBody(64 * 1024).string());
        return response;
    }
}
