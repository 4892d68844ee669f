/*
 * Lets the user submit today's progress for one construction item. The item arrives as an
 * UpdateProjectListEntity.DataBean in the "update" extra and is shown together with the stored
 * project name. Tapping the update view checks that the amount and remark fields are both
 * non-empty, then posts the token, item id, amount and remark to the update endpoint. On code 200
 * it posts UpdateProjectEvent and finishes; any other outcome shows a message and leaves the
 * screen and its input as they are.
 */
package com.melvotor.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;

import com.gyf.immersionbar.ImmersionBar;
import com.melvotor.app.R;
import com.melvotor.app.base.BaseActivity;
import com.melvotor.app.entity.UpdateProjectListEntity;
import com.melvotor.app.event.UpdateProjectEvent;
import com.melvotor.app.utils.SPUtils;
import com.melvotor.app.widget.NormalTopBar;
import com.vise.log.ViseLog;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateActivity extends BaseActivity implements NormalTopBar.normalTopClickListener {
    @BindView(R.id.normalTopBar)
    NormalTopBar mNormalTopBar;
    @BindView(R.id.tv_name)
    TextView mTvName;
    @BindView(R.id.tv_place)
    TextView mTvPlace;
    @BindView(R.id.tv_mileage)
    TextView mTvMileage;
    @BindView(R.id.tv_length)
    TextView mTvLength;
    @BindView(R.id.tv_total)
    TextView mTvTotal;
    @BindView(R.id.et_num)
    EditText mEtNumber;
    @BindView(R.id.et_remarks)
    EditText mEtRemarks;
    @BindView(R.id.tv_update)
    TextView mTvUpdate;

    /**
     * Set in onCreate before the layout is inflated. setData and updateProject both use it
     * directly, so it has to be present for either to work.
     */
    private UpdateProjectListEntity.DataBean dataBean;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must supply extras that contain an "update" entry of this type.
        dataBean = (UpdateProjectListEntity.DataBean) getIntent().getExtras().getSerializable("update");
        setContentView(R.layout.activity_update);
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

        setData();
    }

    private void setData() {
        String projectName = (String)SPUtils.get(this,"projectName","");
        mTvName.setText("工程名称：" + projectName);
        mTvPlace.setText("施工部位：" + dataBean.getName());
        // The start and end values are joined with a hyphen, for example startnum 100 and endnum
        // 250 give "100-250".
        mTvMileage.setText("起止里程：" + dataBean.getStartnum() + "-" + dataBean.getEndnum());
        // The unit is appended with no separator, for example projectsum 500 and unit m give
        // "500m". The total below is built the same way.
        mTvLength.setText("设计长度：" + dataBean.getProjectsum() + dataBean.getUnit());
        mTvTotal.setText("累计完成：" + dataBean.getAcccom() + dataBean.getUnit());
    }

    @Override
    protected void bindEvent() {
        addClickListener(mTvUpdate);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void processClick(View view) {
        switch (view.getId()){
            case R.id.tv_update:
                //更新
                updateProject();
                break;
            default:
                break;
        }
    }

    /**
     * 更新进度
     */
    private void updateProject() {
        String token = (String) SPUtils.get(this,"token","");
        String id = dataBean.getId();
        // The amount is sent as trimmed text and is not parsed as a number. Input that is only
        // whitespace counts as empty.
        String todaycom = mEtNumber.getText().toString().trim();
        if(TextUtils.isEmpty(todaycom)){
            Toasty.info(this,"更新米数不能为空").show();
        }else {
            String content = mEtRemarks.getText().toString().trim();
            // The remark is checked only after the amount passes, so the user sees one
            // missing-field message at a time.
            if(TextUtils.isEmpty(content)){
                Toasty.info(this,"备注不能为空").show();
            }else {
                Map<String,String> map = new HashMap<>();
                map.put("token",token);
                // The item's id is sent under the key "subid".
                map.put("subid",id);
                map.put("todaycom",todaycom);
                map.put("content",content);

                ViseHttp
                        .POST("CM/login/update")
                        .baseUrl("http://203.0.113.1:9005/")
                        .addParams(map)
                        .request(new ACallback<String>() {
                            @Override
                            public void onSuccess(String data) {
                                analyzingData(data);
                            }

                            @Override
                            public void onFail(int errCode, String errMsg) {
                                if("NETWORK_ERROR".equals(errMsg)){
                                    Toasty.info(UpdateActivity.this,"网络连接失败").show();
                                }else {
                                    Toasty.info(UpdateActivity.this,errMsg).show();
                                }
                                // Failures are also logged with the error code, which the toast
                                // does not show.
                                ViseLog.e("更新项目失败:" + errCode + ",errorMsg:" + errMsg);
                            }
                        });
            }
        }
    }

    private void analyzingData(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            int code = jsonObject.optInt("code");
            // UpdateProjectEvent is posted before finishing so that subscribers learn the item's
            // progress has changed.
            if(200 == code){
                Toasty.info(this,"更新成功").show();
                EventBus.getDefault().post(new UpdateProjectEvent());
                finish();
            }else {
                String msg = jsonObject.optString("msg");
                Toasty.info(this,msg).show();
            }
        } catch (JSONException e) {
            // A malformed reply is only printed; the screen stays open with the input kept, and no
            // message is shown.
            e.printStackTrace();
        }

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
}
