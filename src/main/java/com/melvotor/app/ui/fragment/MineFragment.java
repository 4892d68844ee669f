/*
 * Shows the user's avatar and name from shared preferences and opens one of four screens when its
 * row is tapped. bindEvent registers the four rows with addClickListener, and processClick picks
 * the activity by the tapped view's id.
 */
package com.melvotor.app.ui.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.melvotor.app.R;
import com.melvotor.app.base.BaseFragment;
import com.melvotor.app.ui.activity.InformationActivity;
import com.melvotor.app.ui.activity.MyProjectActivity;
import com.melvotor.app.ui.activity.SettingActivity;
import com.melvotor.app.ui.activity.UpdateProjectActivity;
import com.melvotor.app.utils.SPUtils;
import com.vise.xsnow.loader.GlideLoader;
import com.vise.xsnow.loader.ILoader;

/**
 * 我的
 */

public class MineFragment extends BaseFragment {
    @BindView(R.id.imageView)
    ImageView mIvHead;
    @BindView(R.id.tv_name)
    TextView mTvName;
    @BindView(R.id.rl_project)
    RelativeLayout mRlProject;
    @BindView(R.id.rl_information)
    RelativeLayout mRlInformation;
    @BindView(R.id.rl_update)
    RelativeLayout mRlUpdate;
    @BindView(R.id.rl_setting)
    RelativeLayout mRlSetting;

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_mine;
    }

    @Override
    protected void initView(View contentView) {

    }

    @Override
    protected void bindEvent() {
        // A row added here needs a matching id case in processClick; an id with no case falls
        // through the switch and nothing starts.
        addClickListener(mRlProject);
        addClickListener(mRlInformation);
        addClickListener(mRlUpdate);
        addClickListener(mRlSetting);
    }

    @Override
    protected void initData() {
        // The stored photo value is a path joined to the fixed server prefix; with no photo stored
        // the URL is only the prefix. ic_app is passed for both loader option images.
        String imgUrl = "http://203.0.113.1:9005/CM" + (String) SPUtils.get(mContext, "photo", "");
        ILoader.Options options = new ILoader.Options(R.mipmap.ic_app, R.mipmap.ic_app);
        new GlideLoader().loadNet(mIvHead, imgUrl, options);
        // The name defaults to an empty string when none is stored.
        mTvName.setText((String) SPUtils.get(mContext, "name", ""));
    }

    @Override
    protected void processClick(View view) {
        // Each case opens its screen with a plain Intent carrying no extras.
        switch (view.getId()) {
            case R.id.rl_project:
                Intent toMyProject = new Intent(getActivity(), MyProjectActivity.class);
                startActivity(toMyProject);
                break;
            case R.id.rl_information:
                Intent toInformation = new Intent(getActivity(), InformationActivity.class);
                startActivity(toInformation);
                break;
            case R.id.rl_update:
                Intent toUpdate = new Intent(getActivity(), UpdateProjectActivity.class);
                startActivity(toUpdate);
                break;
            case R.id.rl_setting:
                Intent toSetting = new Intent(getActivity(), SettingActivity.class);
                startActivity(toSetting);
                break;
        }
    }

    @Override
    public boolean isRegisterEvent() {
        return true;
    }
}
