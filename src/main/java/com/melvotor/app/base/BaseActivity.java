/*
 * Gives every screen one startup sequence, but only through setContentView(int). It inflates the
 * layout, binds the ButterKnife views and registers with the default EventBus when
 * isRegisterEvent() is true. It then calls initView, bindEvent and initData in that order. Clicks
 * on views handed to addClickListener() reach onClick and go on to processClick, and onDestroy
 * undoes both the registration and the binding.
 */
package com.melvotor.app.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the construction app's screens. Once the subclass sets its layout, the views are bound
 * and initView, bindEvent and initData run in that order; views passed to addClickListener() send
 * their clicks to processClick.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    protected Context mContext;
    private Unbinder unbinder;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        unbinder = ButterKnife.bind(this);
        // The isRegistered check lets setContentView run a second time without registering again,
        // which EventBus rejects.
        if (isRegisterEvent() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initView();
        bindEvent();
        initData();
    }

    protected abstract void initView();

    protected abstract void bindEvent();

    protected abstract void initData();

    protected abstract void processClick(View view);

    /** Whether this screen receives EventBus events through its @Subscribe methods. */
    protected boolean isRegisterEvent() {
        return false;
    }

    protected void addClickListener(View view) {
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        processClick(view);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // unbinder stays null when a subclass finishes before calling setContentView, as
        // WelcomeActivity does on its signed-in path.
        if (unbinder != null) unbinder.unbind();
    }
}
