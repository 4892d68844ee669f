/*
 * Sets up shared libraries once per process, before any screen runs. It turns on logging that
 * prints only in debug builds and configures the ViseHttp client with the server base URL, cookie
 * passing and full-body request logging. It also starts the image loader that screens use through
 * GlideLoader, and the swipe-back activity manager.
 */
package com.melvotor.app.base;

import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.qmuiteam.qmui.arch.QMUISwipeBackActivityManager;
import com.melvotor.app.BuildConfig;
import com.melvotor.app.api.ApiUrlConstant;
import com.vise.log.ViseLog;
import com.vise.log.inner.LogcatTree;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.interceptor.HttpLogInterceptor;
import com.vise.xsnow.loader.LoaderManager;

public class BaseApp extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
        /**初始化日志*/
        initLog();
        /**初始化网络框架*/
        initNet();
        /**初始化ImageLoader*/
        LoaderManager.getLoader().init(this);
        /**初始化一个右滑返回*/
        QMUISwipeBackActivityManager.init(this);


    }

    private void initLog() {
        ViseLog.getLogConfig()
                .configAllowLog(BuildConfig.DEBUG)  //是否输出日志：只在调试包输出
                .configShowBorders(false);//是否排版显示
        ViseLog.plant(new LogcatTree());
    }

    private void initNet() {
        ViseHttp.init(this);
        // The BODY level makes the interceptor log complete request and response bodies for every
        // call.
        ViseHttp.CONFIG()
                .baseUrl(ApiUrlConstant.API_BASE_URL)
                .setCookie(true)  //是否传递COOKIE
                .interceptor(new HttpLogInterceptor()
                        .setLevel(HttpLogInterceptor.Level.BODY));
    }

}
