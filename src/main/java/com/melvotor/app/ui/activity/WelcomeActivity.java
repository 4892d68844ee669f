/*
 * Entry screen: when the stored isLogin flag is true it opens MainActivity and finishes at once.
 * Otherwise it shows the welcome layout with Welcome3Fragment and finishes itself when a
 * WelComeEvent arrives.
 */
package com.melvotor.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.melvotor.app.R;
import com.melvotor.app.base.BaseActivity;
import com.melvotor.app.event.WelComeEvent;
import com.melvotor.app.ui.fragment.Welcome3Fragment;
import com.melvotor.app.utils.SPUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The construction app's start: the welcome page, or straight to the main screen once signed in.
 */
public class WelcomeActivity extends BaseActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Boolean default makes SPUtils read a boolean, so the cast holds; a flag that was
        // never written reads as false.
        if ((Boolean) SPUtils.get(this, "isLogin", false)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            // Returning before setContentView skips view binding, EventBus registration and the
            // fragment, so the signed-in path shows nothing.
            return;
        }
        setContentView(R.layout.activity_welcome);
    }

    @Override
    protected void initView() {
        getSupportFragmentManager().beginTransaction().add(R.id.fl_content, new Welcome3Fragment()).commit();
    }

    @Override
    protected void bindEvent() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void processClick(View view) {

    }

    @Override
    protected boolean isRegisterEvent() {
        // True so that BaseActivity registers this screen and onEvent can receive WelComeEvent.
        return true;
    }

    /** The welcome page's start button has opened the login screen. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WelComeEvent event) {
        finish();
    }
}
