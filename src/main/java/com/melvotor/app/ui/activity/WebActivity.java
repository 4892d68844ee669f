/*
 * Screen that loads one address into a WebView. Calling setContentView in onCreate runs the
 * BaseActivity sequence, so the top bar listener and the WebViewClient are set in initView before
 * initData loads the page.
 */
package com.melvotor.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;

import com.melvotor.app.R;
import com.melvotor.app.base.BaseActivity;
import com.melvotor.app.widget.NormalTopBar;

/**
 * Shows the page whose address comes in the extra "url" (the privacy policy and user agreement).
 */
public class WebActivity extends BaseActivity implements NormalTopBar.normalTopClickListener {
    @BindView(R.id.normalTopBar)
    NormalTopBar mTopBar;
    @BindView(R.id.webView)
    WebView mWebView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
    }

    @Override
    protected void initView() {
        mTopBar.setTopClickListener(this);
        // With a WebViewClient set, links the page follows load inside this WebView instead of
        // being handed to another app.
        mWebView.setWebViewClient(new WebViewClient());
    }

    @Override
    protected void bindEvent() {

    }

    @Override
    protected void initData() {
        mWebView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void processClick(View view) {

    }

    @Override
    public void onLeftClick(View view) {
        // The top bar's back button closes the screen.
        finish();
    }

    @Override
    public void onRightClick(View view) {

    }

    @Override
    public void onTitleClick(View view) {

    }
}
