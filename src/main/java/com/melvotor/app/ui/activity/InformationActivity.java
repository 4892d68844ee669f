/*
 * Read-only profile screen that makes no network call of its own. It shows the values
 * LoginActivity saved through SPUtils at login and at project selection. The layout is set in
 * onCreate, initView styles the top bar and status bar, and initData reads each stored key, fills
 * the bound views and loads the avatar. Only the left top-bar button does anything: it closes the
 * screen.
 */
package com.melvotor.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.gyf.immersionbar.ImmersionBar;
import com.melvotor.app.R;
import com.melvotor.app.api.ApiUrlConstant;
import com.melvotor.app.base.BaseActivity;
import com.melvotor.app.utils.SPUtils;
import com.melvotor.app.widget.NormalTopBar;
import com.vise.xsnow.loader.GlideLoader;
import com.vise.xsnow.loader.ILoader;

/**
 * @Description: 个人信息
 */
public class InformationActivity extends BaseActivity implements NormalTopBar.normalTopClickListener {

    @BindView(R.id.normalTopBar)
    NormalTopBar mTopBar;
    @BindView(R.id.tv_name)
    TextView mTvName;
    @BindView(R.id.tv_phone)
    TextView mTvPhone;
    @BindView(R.id.tv_region)
    TextView mTvRegion;
    @BindView(R.id.tv_company)
    TextView mTvCompany;
    @BindView(R.id.tv_project)
    TextView mTvProject;
    @BindView(R.id.imageView)
    ImageView mIvHead;
    @BindView(R.id.tv_role)
    TextView mTvRole;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
    }
    @Override
    protected void initView() {
        initTopBar();
        ImmersionBar.with(this)
                .statusBarColor(R.color.colorWhite)
                .statusBarDarkFont(true)
                .fullScreen(true)//  不写默认非全屏
                .fitsSystemWindows(true)//  在根布局指定<p/>
                .keyboardEnable(true)//   键盘是否挡住输入区域
                .init();
    }

    private void initTopBar() {
        mTopBar.setTopClickListener(this);
        mTopBar.setTitleTextSize(16f);
    }
    @Override
    protected void bindEvent()  {

    }

    @Override
    protected void initData() {
        // Plain concatenation of IMG_BASE_URL with the photo path saved at login; nothing is
        // inserted between them.
        String imgUrl = ApiUrlConstant.IMG_BASE_URL + (String) SPUtils.get(mContext, "photo", "");
        // Every read defaults to an empty string, so keys that were never stored show as blank
        // text.
        String name = (String) SPUtils.get(InformationActivity.this, "name", "");
        String phone = (String) SPUtils.get(InformationActivity.this, "phone", "");
        String company = (String) SPUtils.get(InformationActivity.this, "company", "");
        String projectName = (String) SPUtils.get(InformationActivity.this, "projectName", "");
        String role = (String) SPUtils.get(InformationActivity.this, "role", "");
        String areas = (String) SPUtils.get(InformationActivity.this, "areas", "");
        // ic_app serves as both the placeholder and the error image for the avatar.
        ILoader.Options options = new ILoader.Options(R.mipmap.ic_app,R.mipmap.ic_app);
        new GlideLoader().loadNet(mIvHead, imgUrl,options);
        mTvName.setText(name);
        mTvPhone.setText(phone);
        mTvCompany.setText(company);
        mTvProject.setText(projectName);
        // Only the stored role "0" maps to 项目领导 (project leader); any other value, including the
        // empty default, shows 项目技术人员 (project technical staff).
        mTvRole.setText(role.equals("0")?"项目领导":"项目技术人员");
        mTvRegion.setText(areas);
    }

    @Override
    protected void processClick(View view) {

    }

    @Override
    public void onLeftClick(View view) {
        // The back arrow in the top bar simply closes this screen.
        finish();
    }

    @Override
    public void onRightClick(View view) {

    }

    @Override
    public void onTitleClick(View view) {

    }
}
