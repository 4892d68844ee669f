/*
 * Login screen. The user enters a phone number, requests an SMS code, then logs in with either the
 * app's version name or, for the trial button, the string "test". A successful login stores token,
 * phone, name, photo and role in SPUtils, builds a project list from the response and shows
 * ProjectSelectPopup. Picking a project stores its details, marks the user as logged in and opens
 * MainActivity. dataBeanList is shared with the adapter, so it is cleared and refilled rather than
 * replaced. Pressing back twice within two seconds ends the process.
 */
package com.melvotor.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;

import com.gyf.immersionbar.ImmersionBar;
import com.melvotor.app.R;
import com.melvotor.app.adapter.ProjectSelectAdapter;
import com.melvotor.app.api.ApiUrlConstant;
import com.melvotor.app.base.BaseActivity;
import com.melvotor.app.entity.ProjectEntity;
import com.melvotor.app.popup.ProjectSelectPopup;
import com.melvotor.app.utils.DensityUtil;
import com.melvotor.app.utils.DeviceUtil;
import com.melvotor.app.utils.GridSpacingItemDecoration;
import com.melvotor.app.utils.PhoneUtils;
import com.melvotor.app.utils.SPUtils;
import com.melvotor.app.utils.TimeCount;
import com.vise.log.ViseLog;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 登录
 */
public class LoginActivity extends BaseActivity implements ProjectSelectAdapter.SelectProjectListener {

    @BindView(R.id.et_phone)
    EditText mEtPhone;
    @BindView(R.id.et_smsCode)
    EditText mEtCode;
    @BindView(R.id.tv_user_agreement)
    TextView mTvUserAgreement;
    @BindView(R.id.btn_code)
    Button mBtnCode;
    @BindView(R.id.tv_login)
    TextView mTvLogin;
    @BindView(R.id.tv_try)
    TextView mTvTry;

    /**
     * Countdown tied to the code button; created in initView and recreated after a successful SMS
     * request if it has become null.
     */
    private TimeCount mTimeCount;
    /**
     * Created lazily on the first login that returns projects, then reused along with
     * mRecyclerView and adapter.
     */
    private ProjectSelectPopup selectPopup;
    private ProjectSelectAdapter adapter;
    /**
     * Starts at zero, so the first back press always falls into the hint branch of exit.
     */
    private long clickTime = 0;//记录第一次点击的时间
    /**
     * The adapter keeps this same list instance; assigning a new list instead of clearing it would
     * leave the popup showing stale rows.
     */
    List<ProjectEntity.DataBean> dataBeanList;
    private RecyclerView mRecyclerView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

    }


    @Override
    protected void initView() {
        // The list must exist before analyzingData runs, because that method clears and fills it
        // in place.
        dataBeanList = new ArrayList<>();
        /**初始化验证码倒计时*/
        mTimeCount = new TimeCount(60000, 1000, mBtnCode);
        //注意所有涉及到沉浸式的代码必须在setContentView执行之后才能调用
        ImmersionBar.with(this)
                .statusBarColor(R.color.colorWhite)
                .statusBarDarkFont(true)
                .fullScreen(true)//  不写默认非全屏
                .fitsSystemWindows(true)//  在根布局指定<p/>
                .keyboardEnable(true)//   键盘是否挡住输入区域
                .init();
        /**初始化用户协议*/
        initAgreement();
    }


    /**
     * Builds the consent line with two tappable titles, each opening WebActivity on a protocol
     * page passed in the url extra. The character offsets fit this exact text only: 13 to 19
     * covers the first bracketed title (characters 13 through 18), and 20 to the end covers the
     * second. Any edit to the sentence must update these offsets.
     */
    private void initAgreement() {
        SpannableString spannableString = new SpannableString("点击登录表示您已阅读并同意《隐私政策》和《用户协议》");
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(LoginActivity.this, WebActivity.class);
                intent.putExtra("url", "http://www.app.example:9901/protocol/privacyprotocol.html");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ContextCompat.getColor(LoginActivity.this, R.color.colorName));
                // Links use the colorName colour and drop the default underline.
                ds.setUnderlineText(false);
            }
        };
        spannableString.setSpan(clickableSpan, 13, 19, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(LoginActivity.this, WebActivity.class);
                intent.putExtra("url", "http://www.app.example:9901/protocol/userprotocol.html");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ContextCompat.getColor(LoginActivity.this, R.color.colorName));
                ds.setUnderlineText(false);
            }
        };
        // Ending at length() keeps the second span tied to the end of the text, which is 26
        // characters for this string.
        spannableString.setSpan(clickableSpan2, 20, spannableString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorName));
        spannableString.setSpan(colorSpan, 13, 19, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        ForegroundColorSpan colorSpan2 = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorName));
        spannableString.setSpan(colorSpan2, 20, spannableString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        mTvUserAgreement.setText(spannableString);
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        mTvUserAgreement.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void bindEvent() {
        // Registers the three buttons whose ids processClick switches on.
        addClickListener(mBtnCode);
        addClickListener(mTvLogin);
        addClickListener(mTvTry);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void processClick(View view) {
        switch (view.getId()) {
            case R.id.btn_code://获取验证码
                sendSmsCode();
                break;
            case R.id.tv_login://登录
                // A normal login reports the installed version name as the version parameter.
                String versionName = DeviceUtil.getVersionName(this);
                login(versionName);
                break;
            case R.id.tv_try://试用
                // Trial login still needs a valid phone and code; only the version parameter
                // differs, fixed to "test".
                login("test");
                break;
            default:
                break;
        }
    }

    /**
     * 获取验证码
     */
    private void sendSmsCode() {
        // Checks run in order: empty phone first, then format through PhoneUtils.isMobileNO. Only
        // a number that passes both triggers the POST, which sends the phone, the local IP and a
        // fixed action label.
        String phone = mEtPhone.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            Toasty.info(this, "手机号不能为空").show();
        } else if (!PhoneUtils.isMobileNO(phone)) {
            Toasty.info(this, "请输入正确的手机号").show();
        } else {
            Map<String, String> map = new HashMap<>();
            map.put("phone", phone);
            map.put("ip", PhoneUtils.getLocalIpAddress(this));
            map.put("action", "获取验证码");
            ViseHttp.POST(ApiUrlConstant.API_SMS_CODE)
                    .baseUrl(ApiUrlConstant.API_BASE_URL)
                    .addParams(map)
                    .request(new ACallback<String>() {
                        @Override
                        public void onSuccess(String data) {
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                // A successful transport is not enough: the JSON body carries its
                                // own code, and only 200 counts as sent. optInt yields 0 when the
                                // field is missing, which lands in the message branch.
                                int code = jsonObject.optInt("code");

                                if (200 == code) {
                                    // onDestroy sets the timer to null, so it is rebuilt here if
                                    // needed before starting.
                                    if (null == mTimeCount) {
                                        mTimeCount = new TimeCount(60000, 1000, mBtnCode);
                                    }
                                    // The countdown starts only after the server returns 200,
                                    // never on a rejected number or a failed request.
                                    mTimeCount.start();
                                    ViseLog.e("发送验证码成功：" + data);
                                } else {
                                    String msg = jsonObject.optString("msg");
                                    Toasty.info(LoginActivity.this, msg).show();
                                }

                            } catch (JSONException e) {
                                // A body that is not valid JSON is only logged; the user sees no
                                // message.
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFail(int errCode, String errMsg) {
                            // An errMsg equal to NETWORK_ERROR is shown as 网络连接失败 (network
                            // connection failed); any other message is shown as received.
                            if ("NETWORK_ERROR".equals(errMsg)) {
                                Toasty.info(LoginActivity.this, "网络连接失败").show();
                            } else {
                                Toasty.info(LoginActivity.this, errMsg).show();
                            }
                            ViseLog.e("发送验证码失败:" + errCode + ",errorMsg:" + errMsg);
                        }
                    });
        }
    }

    /**
     * 登录
     */
    private void login(String version) {
        // The check order differs from sendSmsCode: empty phone and empty code are checked before
        // the phone format, so an empty code is reported even for a malformed number.
        String phone = mEtPhone.getText().toString().trim();
        String smsCode = mEtCode.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            Toasty.info(this, "手机号不能为空").show();
        } else if (TextUtils.isEmpty(smsCode)) {
            Toasty.info(this, "验证码不能为空").show();
        } else if (!PhoneUtils.isMobileNO(phone)) {
            Toasty.info(this, "请输入正确的手机号").show();
        } else {

            Map<String, String> hashMap = new HashMap<>();
            hashMap.put("phone", phone);
            hashMap.put("ip", PhoneUtils.getLocalIpAddress(this));
            hashMap.put("code", smsCode);
            // The version is whatever processClick passed: the real version name or "test".
            hashMap.put("version", version);

            ViseHttp.POST(ApiUrlConstant.API_LOGIN)
                    .baseUrl(ApiUrlConstant.API_BASE_URL)
                    .addParams(hashMap)
                    .request(new ACallback<String>() {
                        @Override
                        public void onSuccess(String data) {
                            // All parsing and UI work for a successful response happens in
                            // analyzingData.
                            analyzingData(data);
                        }

                        @Override
                        public void onFail(int errCode, String errMsg) {
                            if ("NETWORK_ERROR".equals(errMsg)) {
                                Toasty.info(LoginActivity.this, "网络连接失败").show();
                            } else {
                                Toasty.info(LoginActivity.this, errMsg).show();
                            }
                            ViseLog.e("登录失败:" + errCode + ",errorMsg:" + errMsg);
                        }
                    });

        }
    }

    /**
     * Interprets the login response. With code 200 it clears the shared list, saves the user
     * fields from data, turns each prolist object into an unselected ProjectEntity.DataBean, and
     * then shows either the selection popup or a no-project notice. Any other code shows msg. A
     * missing data or prolist simply yields an empty list.
     */
    private void analyzingData(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            int code = jsonObject.optInt("code");
            if (200 == code) {
                // Cleared before parsing so repeated login attempts do not append duplicates to
                // rows already shown.
                dataBeanList.clear();
                JSONObject object = jsonObject.optJSONObject("data");
                if (null != object) {
                    // InformationActivity reads these keys later, together with the project keys
                    // written in onSelectProject.
                    SPUtils.put(this, "token", object.optString("token"));
                    SPUtils.put(this, "phone", object.optString("phone"));
                    SPUtils.put(this, "name", object.optString("name"));
                    SPUtils.put(this, "photo", object.optString("photo"));
                    SPUtils.put(this, "role", object.optString("role"));
                    JSONArray array = object.optJSONArray("prolist");
                    if (null != array) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject projectObject = array.optJSONObject(i);
                            if (null != projectObject) {
                                ProjectEntity.DataBean dataBean = new ProjectEntity.DataBean();
                                dataBean.setId(projectObject.optString("id"));
                                dataBean.setAreas(projectObject.optString("areas"));
                                dataBean.setName(projectObject.optString("name"));
                                dataBean.setComname(projectObject.optString("comname"));
                                dataBean.setChoose(false);
                                dataBeanList.add(dataBean);
                            }
                        }
                    }
                }
                // Example: a prolist of two objects gives two rows. An empty or absent prolist
                // shows 暂无可选项目 (no projects available) and stays on this screen.
                if (dataBeanList.size() > 0) {

                    // Built on the first use only: the popup, its RecyclerView, layout manager,
                    // spacing decoration and adapter. The adapter is handed dataBeanList itself.
                    if (null == selectPopup) {
                        selectPopup = new ProjectSelectPopup(this);
                        mRecyclerView = selectPopup.findViewById(R.id.recyclerView);
                        //创建默认的线性LayoutManager
                        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                        mRecyclerView.setLayoutManager(layoutManager);
                        // One column with 10dp spacing, converted to pixels by DensityUtil.
                        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(1, DensityUtil.dp2px(10), true));
                        adapter = new ProjectSelectAdapter(this, dataBeanList);
                        adapter.setSelectProjectListener(this);
                        mRecyclerView.setAdapter(adapter);
                        selectPopup.showPopupWindow();
                    } else {
                        // Later logins reuse the popup; the adapter already points at the refilled
                        // list, so a data-change notification is enough.
                        adapter.notifyDataSetChanged();
                        selectPopup.showPopupWindow();
                    }
                } else {
                    Toasty.info(this, "暂无可选项目").show();
                }

            } else {
                String message = jsonObject.optString("msg");
                Toasty.info(this, message).show();
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged, so the user gets no feedback.
            e.printStackTrace();
        }
    }

    /**
     * 按返回键两次退出应用
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is fully consumed here; other keys keep the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Two-press exit. A press more than 2000 ms after the last recorded one shows the sign_out
     * hint and records the time. A press within 2000 ms, for example 1500 ms later, finishes the
     * activity and ends the process with System.exit(0).
     */
    private void exit() {
        if ((System.currentTimeMillis() - clickTime) > 2000) {
            Toasty.info(this, R.string.sign_out).show();
            clickTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
    }

    @Override
    public void onDestroy() {
        // Stops the countdown and calls its onFinish directly, then drops the reference, so a
        // later SMS success would build a fresh timer.
        super.onDestroy();
        mTimeCount.cancel();
        mTimeCount.onFinish();
        mTimeCount = null;

        // Dismissing a popup that is still visible avoids leaving its window attached to a
        // destroyed activity.
        if (null != selectPopup && selectPopup.isShowing()) {
            selectPopup.dismiss();
        }

    }

    @Override
    public void onSelectProject(int position) {

        // Called by ProjectSelectAdapter with the tapped row index into dataBeanList. The popup is
        // closed first. Then company, area, project name and id are stored with isLogin set to
        // true, and MainActivity replaces this screen.
        if (null != selectPopup && selectPopup.isShowing()) {
            selectPopup.dismiss();
        }
        ProjectEntity.DataBean dataBean = dataBeanList.get(position);
        if (null != dataBean) {
            SPUtils.put(this, "company", null != dataBean ? dataBean.getComname() : "");
            SPUtils.put(this, "areas", null != dataBean ? dataBean.getAreas() : "");
            SPUtils.put(this, "projectName", null != dataBean ? dataBean.getName() : "");
            SPUtils.put(this, "projectId", null != dataBean ? dataBean.getId() : "");
            SPUtils.put(this, "isLogin", true);
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(intent);
            // Finishing removes the login screen from the back stack, so back from MainActivity
            // does not return here.
            finish();
        }
    }


}
