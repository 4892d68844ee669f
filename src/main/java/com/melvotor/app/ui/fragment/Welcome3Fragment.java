/*
 * Final welcome page: its only action is the start text, which opens LoginActivity and announces
 * this with a WelComeEvent on the BusManager bus.
 */
package com.melvotor.app.ui.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import com.melvotor.app.R;
import com.melvotor.app.base.BaseFragment;
import com.melvotor.app.event.WelComeEvent;
import com.melvotor.app.ui.activity.LoginActivity;
import com.vise.xsnow.event.BusManager;

public class Welcome3Fragment extends BaseFragment {
    @BindView(R.id.tv_start)
    TextView mTvStart;

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_welcome3;
    }

    @Override
    protected void initView(View view) {

    }

    @Override
    protected void bindEvent() {
        addClickListener(mTvStart);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void processClick(View view) {
        switch (view.getId()){
            case R.id.tv_start:
                // The login screen is requested first and the WelComeEvent is posted right after,
                // so any subscriber reacts once the login activity has been started.
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
                BusManager.getBus().post(new WelComeEvent());
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isRegisterEvent() {
        return true;
    }
}
