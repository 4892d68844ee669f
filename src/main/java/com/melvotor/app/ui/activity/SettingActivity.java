/*
 * Settings screen with two actions: clearing the app cache behind a confirmation popup, and
 * logging out. The cache label shows the size reported by DataCleanManager and is read again after
 * a confirmed clear. Logout posts the stored token to the logout endpoint. On code 200 it blanks
 * the token, sets isLogin to false, opens LoginActivity, posts SignOutEvent so MainActivity
 * closes, and finishes. The sign-out view cannot be clicked while the request is in flight, and
 * every path except success makes it clickable again.
 */
package com.melvotor.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import com.gyf.immersionbar.ImmersionBar;
import com.melvotor.app.R;
import com.melvotor.app.base.BaseActivity;
import com.melvotor.app.event.SignOutEvent;
import com.melvotor.app.popup.ClearCachePopup;
import com.melvotor.app.utils.DataCleanManager;
import com.melvotor.app.utils.SPUtils;
import com.melvotor.app.widget.NormalTopBar;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements NormalTopBar.normalTopClickListener{
    @BindView(R.id.normalTopBar)
    NormalTopBar mNormalTopBar;
    @BindView(R.id.tv_clear)
    TextView mTvClear;
    @BindView(R.id.tv_signOut)
    TextView mTvSignOut;

    /**
     * Created the first time the clear item is tapped and reused after that. Its cancel and
     * confirm listeners are attached only at creation, so later taps just show it again.
     */
    private ClearCachePopup clearCachePopup;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
    }

    @Override
    protected void initView() {
        mNormalTopBar.setTitleTextSize(16f);
        mNormalTopBar.setTopClickListener(this);
        ImmersionBar.with(this)
                .statusBarColor(R.color.colorWhite)
                .statusBarDarkFont(true)
                .fullScreen(true)
                .fitsSystemWindows(true)
                .keyboardEnable(true)
                .init();

        // Reading the size may throw; if it does, the exception is printed and the label is left
        // unchanged.
        try {
            mTvClear.setText("清除缓存（" + DataCleanManager.getTotalCacheSize(this) + "）");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void bindEvent() {
        addClickListener(mTvSignOut);
        addClickListener(mTvClear);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void processClick(View view) {
        switch (view.getId()){
            case R.id.tv_clear:
                //1.清除缓存
                if(clearCachePopup == null){
                    clearCachePopup = new ClearCachePopup(this);
                    clearCachePopup.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Guards against dismissing a popup that is not showing; the same
                            // check is repeated in the confirm handler and in onDestroy.
                            if (clearCachePopup != null && clearCachePopup.isShowing()) {
                                clearCachePopup.dismiss();
                            }
                        }
                    });
                    clearCachePopup.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (clearCachePopup != null && clearCachePopup.isShowing()) {
                                clearCachePopup.dismiss();
                            }
                            // The cache is cleared first and the size read afterwards, so the
                            // label shows the size that remains after clearing.
                            DataCleanManager.clearAllCache(SettingActivity.this);
                            try {
                                mTvClear.setText("清除缓存（" + DataCleanManager.getTotalCacheSize(SettingActivity.this) + "）");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                clearCachePopup.showPopupWindow();
                break;
            case R.id.tv_signOut:
                //2.退出登录
                mTvSignOut.setClickable(false);
                signOut();
                break;
            default:
                break;
        }
    }

    private void signOut() {
        Map<String,String> map = new HashMap<>();
        // If no token is stored, the empty default is sent.
        map.put("token",(String) SPUtils.get(this,"token",""));
        ViseHttp
                .POST("CM/login/logout")
                .baseUrl("http://203.0.113.1:9005/")
                .addParams(map)
                .request(new ACallback<String>() {
                    @Override
                    public void onSuccess(String data) {
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            int code = jsonObject.optInt("code");
                            if(200 == code){
                                //清除token
                                SPUtils.put(SettingActivity.this,"token","");
                                //清除登录标记
                                SPUtils.put(SettingActivity.this,"isLogin",false);
                                //跳转到登录页面
                                Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
                                startActivity(intent);
                                //发布退出登录事件
                                EventBus.getDefault().post(new SignOutEvent());
                                finish();
                            }else {
                                mTvSignOut.setClickable(true);
                                String msg = jsonObject.optString("msg");
                                Toasty.info(SettingActivity.this,msg).show();
                            }

                        } catch (JSONException e) {
                            // A malformed reply also makes logout clickable again, but shows no
                            // message.
                            mTvSignOut.setClickable(true);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        mTvSignOut.setClickable(true);
                        // errMsg is shown exactly as received, with no special text for a network
                        // error.
                        Toasty.info(SettingActivity.this,errMsg).show();
                    }
                });
    }

    @Override
    public void onLeftClick(View v) {
        finish();
    }

    @Override
    public void onRightClick(View v) {

    }

    @Override
    public void onTitleClick(View v) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the popup if it is still showing when the activity is destroyed, so it does
        // not outlive its window.
        if (clearCachePopup != null && clearCachePopup.isShowing()) {
            clearCachePopup.dismiss();
        }
    }
}
