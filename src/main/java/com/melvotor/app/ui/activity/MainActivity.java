/*
 * Hosts the main three-tab screen. When the view is set up it starts an update check using the
 * installed version name, styles the status bar, and connects a tab layout to three fragments that
 * it swaps into the content frame. If an existing instance gets a new intent, it posts
 * UpdateDataEvent and goes back to the first tab. A SignOutEvent, posted by SettingActivity after
 * logout, closes this screen, and Back must be pressed twice within two seconds to end the
 * process.
 */
package com.melvotor.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import butterknife.BindView;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.gyf.immersionbar.ImmersionBar;
import com.melvotor.app.R;
import com.melvotor.app.base.BaseActivity;
import com.melvotor.app.entity.TabEntity;
import com.melvotor.app.event.SignOutEvent;
import com.melvotor.app.event.UpdateDataEvent;
import com.melvotor.app.ui.fragment.HomeFragment;
import com.melvotor.app.ui.fragment.MineFragment;
import com.melvotor.app.ui.fragment.ScheduleFragment;
import com.melvotor.app.utils.DeviceUtil;
import com.melvotor.app.utils.UpdateAppHttpUtil;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity{
    @BindView(R.id.tabLayout)
    CommonTabLayout mTabLayout;

    /**
     * These three arrays line up by index with each other and with the fragment order in
     * initTabBar: tab i uses title i, selected icon i and unselected icon i, so all four lengths
     * must stay equal.
     */
    private String[] mTitles = {"首页", "进度统计", "我的"};
    private int[] mIconUnSelectIds = {R.drawable.ic_home, R.drawable.ic_schedule, R.drawable.ic_mine};
    private int[] mIconSelectIds = {R.drawable.ic_home_down, R.drawable.ic_schedule_down, R.drawable.ic_mine_down};
    private ArrayList<CustomTabEntity> mTabEntities = new ArrayList<>();

    private ArrayList<Fragment> fragmentList;
    private String localCode;
    /**
     * Time in milliseconds of the last Back press that showed the exit hint. It starts at 0, so
     * the first press always shows the hint rather than exiting.
     */
    private long clickTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void initView() {
        //自动更新
        localCode = DeviceUtil.getVersionName(this);
        // Passes the installed version name to the update helper. This runs every time the view is
        // initialised.
        UpdateAppHttpUtil.update(this,localCode,"home");
        initImmersionBar();
        initTabBar();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        //发布更新数据
        EventBus.getDefault().post(new UpdateDataEvent());
        //切换到首页
        mTabLayout.setCurrentTab(0);
    }

    private void initTabBar() {
        fragmentList = new ArrayList<>();
        fragmentList.add(new HomeFragment());
        fragmentList.add(new ScheduleFragment());
        fragmentList.add(new MineFragment());
        for (int i = 0; i < mTitles.length; i++) {
            mTabEntities.add(new TabEntity(mTitles[i], mIconSelectIds[i], mIconUnSelectIds[i]));
        }
        // The layout puts the fragments into R.id.fl_content and shows the one for the selected
        // tab, so fragmentList must be in the same order as the tab entries.
        mTabLayout.setTabData(mTabEntities,this,R.id.fl_content,fragmentList);
        //默认加载页面
        mTabLayout.setCurrentTab(0);
    }


    private void initImmersionBar(){
        ImmersionBar.with(this)
                .statusBarColor(R.color.colorWhite)
                .statusBarDarkFont(true)
                .fitsSystemWindows(true)
                .keyboardEnable(true)
                .init();
    }

    @Override
    protected void bindEvent() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void processClick(View view) {
        switch (view.getId()){

        }
    }

    @Override
    protected boolean isRegisterEvent() {
        // The @Subscribe method below receives SignOutEvent only while this activity is registered
        // with EventBus, and returning true asks for that registration.
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SignOutEvent event){
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 是否触发按键为back键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed here (returns true), so the default finish never runs and exit()
            // alone decides what happens.
            exit();
            return true;
        } else { // 如果不是back键正常响应
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * 退出函数
     */
    private void exit() {
        // Example: clickTime is 0 and a press comes at 10000, giving 10000 > 2000, so the hint
        // shows and 10000 is stored. A second press at 11500 gives 1500 and exits. A press at
        // 13000 instead gives 3000 and only shows the hint again.
        if ((System.currentTimeMillis() - clickTime) > 2000) { // 如果两次按键时间间隔大于2秒，则不退出
            Toasty.info(this, R.string.sign_out).show();
            clickTime = System.currentTimeMillis();// 更新点击时间
        } else { // 两次按键小于2秒时，退出应用
            finish();
            // Calling finish alone would end only this activity; the exit call then ends the whole
            // process.
            System.exit(0);
        }
    }
}
