/*
 * Shows the detail of the project whose id is kept in shared preferences, hiding each section
 * whose value is empty. Loading runs only through the refresh layout: initView and each
 * UpdateDataEvent call autoRefresh, whose listener sets isRefresh and calls getProjectInfo. Gson
 * maps the reply into ProjectDetailEntity. A code of 200 with data fills the content area, 200
 * without data shows the empty image, and any other code only shows the server message. Both
 * callbacks finish the refresh header when isRefresh is set.
 */
package com.melvotor.app.ui.fragment;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.melvotor.app.R;
import com.melvotor.app.base.BaseFragment;
import com.melvotor.app.entity.ProjectDetailEntity;
import com.melvotor.app.event.UpdateDataEvent;
import com.melvotor.app.utils.SPUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.loader.GlideLoader;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 项目详情
 */

public class HomeFragment extends BaseFragment {
    @BindView(R.id.smartRefreshLayout)
    SmartRefreshLayout mSmartRefreshLayout;
    @BindView(R.id.ll_content)
    LinearLayout mLlContent;
    @BindView(R.id.img_empty)
    ImageView mIvEmpty;
    @BindView(R.id.img_project)
    ImageView mIvProject;
    /**
     * tv1 to tv4 are section labels; each is shown or hidden together with the value view that
     * follows it.
     */
    @BindView(R.id.tv1)
    TextView tv1;
    @BindView(R.id.tv_survey)
    TextView mTvSurvey;
    @BindView(R.id.tv2)
    TextView tv2;
    @BindView(R.id.tv_quantity)
    TextView mTvQuantity;
    @BindView(R.id.tv3)
    TextView tv3;
    @BindView(R.id.tv_agreement)
    TextView mTvAgreement;
    @BindView(R.id.tv4)
    TextView tv4;
    @BindView(R.id.tv_total)
    TextView mTvTotal;

    /**
     * True while a pull or automatic refresh is running; both callbacks clear it and call
     * finishRefresh.
     */
    private boolean isRefresh = false;

    /**
     * Holds the last data block received; it is replaced on each 200 reply and read only inside
     * the success callback.
     */
    private ProjectDetailEntity.DataBean dataBean;

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_home;
    }

    @Override
    protected void initView(View contentView) {
        initSmartRefresh();
        // initData is empty, so this automatic refresh starts the first load through the listener
        // set in initSmartRefresh.
        mSmartRefreshLayout.autoRefresh();
    }

    private void initSmartRefresh() {
        mSmartRefreshLayout.setEnableRefresh(true);
        mSmartRefreshLayout.setEnableLoadMore(false);
        mSmartRefreshLayout.setEnableOverScrollBounce(true);//是否启用越界回弹
        mSmartRefreshLayout.setHeaderInsetStart(0);
        // The header can be dragged to twice its height and fires a refresh at its full height.
        mSmartRefreshLayout.setHeaderMaxDragRate(2.0f);
        mSmartRefreshLayout.setHeaderTriggerRate(1.0f);
        mSmartRefreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));
        mSmartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                isRefresh = true;
                getProjectInfo();
            }
        });
    }

    @Override
    protected void bindEvent() {

    }

    @Override
    protected void initData() {

    }

    @Override
    public boolean isRegisterEvent() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UpdateDataEvent event) {
        // Reloads through the refresh layout, so the header shows and isRefresh is set before the
        // request goes out.
        mSmartRefreshLayout.autoRefresh();
    }

    public void getProjectInfo() {
        Map<String, String> map = new HashMap<>();
        // An unset project id is sent as an empty string.
        map.put("id", (String) SPUtils.get(getContext(), "projectId", ""));
        ViseHttp.POST("CM/login/getProjectDetail").baseUrl("http://203.0.113.1:9005/").addParams(map)
                .request(new ACallback<String>() {
                    @Override
                    public void onSuccess(String data) {
                        ProjectDetailEntity entity;
                        try {
                            // Gson returns null for an empty body and throws JsonSyntaxException
                            // for malformed text; both end up as a null entity.
                            entity = new Gson().fromJson(data, ProjectDetailEntity.class);
                        } catch (JsonSyntaxException e) {
                            entity = null;
                        }
                        // An empty or unreadable reply fails like a request that got no answer.
                        if (entity == null) {
                            onFail(-1, "数据解析失败");
                            return;
                        }
                        int code = entity.getCode();
                        if (200 == code) {
                            dataBean = entity.getData();
                            // A 200 reply without data swaps the content area for the empty image.
                            if (dataBean != null) {
                                mLlContent.setVisibility(View.VISIBLE);
                                mIvEmpty.setVisibility(View.GONE);
                                String image = dataBean.getImage();
                                String pv = dataBean.getProjectview();
                                // TextUtils.isEmpty also catches null, so a missing overview hides
                                // both its label and its text.
                                if (TextUtils.isEmpty(pv)) {
                                    tv1.setVisibility(View.GONE);
                                    mTvSurvey.setVisibility(View.GONE);
                                } else {
                                    tv1.setVisibility(View.VISIBLE);
                                    mTvSurvey.setVisibility(View.VISIBLE);
                                    mTvSurvey.setText(pv);
                                }
                                if (!TextUtils.isEmpty(image)) {
                                    mIvProject.setVisibility(View.VISIBLE);
                                    // The image value is treated as a path and appended to the
                                    // fixed server prefix; no loader options are passed.
                                    String imgUrl = "http://203.0.113.1:9005/CM" + image;
                                    new GlideLoader().loadNet(mIvProject, imgUrl, null);
                                } else {
                                    // With no image the view is hidden, so a picture from an
                                    // earlier load does not stay on screen.
                                    mIvProject.setVisibility(View.GONE);
                                }

                                String oevolume = dataBean.getOevolume();
                                if (TextUtils.isEmpty(oevolume)) {
                                    tv2.setVisibility(View.GONE);
                                    mTvQuantity.setVisibility(View.GONE);
                                } else {
                                    tv2.setVisibility(View.VISIBLE);
                                    mTvQuantity.setVisibility(View.VISIBLE);
                                    mTvQuantity.setText(dataBean.getOevolume());
                                }
                                String gqtime = dataBean.getCduration();
                                if (TextUtils.isEmpty(gqtime)) {
                                    tv3.setVisibility(View.GONE);
                                    mTvAgreement.setVisibility(View.GONE);
                                } else {
                                    tv3.setVisibility(View.VISIBLE);
                                    mTvAgreement.setVisibility(View.VISIBLE);
                                    mTvAgreement.setText(gqtime);
                                }

                                // Objects.toString turns a null field into an empty string, so the
                                // test below works and the text never shows "null".
                                String money = Objects.toString(dataBean.getMoney(), "");
                                String projectManager = Objects.toString(dataBean.getProjectmanager(), "");
                                String chiefEngineer = Objects.toString(dataBean.getChiefengineer(), "");
                                String siteManager = Objects.toString(dataBean.getPromanager(), "");
                                // The summary is hidden only when all four fields are empty. If
                                // any one is set, a missing one among the rest is left blank.
                                if (TextUtils.isEmpty(money) && TextUtils.isEmpty(projectManager) && TextUtils.isEmpty(chiefEngineer) && TextUtils.isEmpty(siteManager)) {
                                    tv4.setVisibility(View.GONE);
                                    mTvTotal.setVisibility(View.GONE);
                                } else {
                                    tv4.setVisibility(View.VISIBLE);
                                    mTvTotal.setVisibility(View.VISIBLE);
                                    // For example, money "500" with all three names missing gives
                                    // four lines: the first shows 500 followed by 元, and the other
                                    // three end right after their colons.
                                    mTvTotal.setText("合同总额：" + money + " 元\n项目经理：" + projectManager + "\n总工程师：" + chiefEngineer + "\n现场经理：" + siteManager);
                                }
                            } else {
                                mLlContent.setVisibility(View.GONE);
                                mIvEmpty.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // On a non-200 code the views keep what they last showed; only the
                            // message is displayed.
                            Toasty.info(getContext(), entity.getMsg()).show();
                        }
                        // Runs after both the 200 and the non-200 branch, so the header stops in
                        // either case.
                        if (isRefresh) {
                            isRefresh = false;
                            mSmartRefreshLayout.finishRefresh();
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        if (isRefresh) {
                            isRefresh = false;
                            mSmartRefreshLayout.finishRefresh();
                        }
                        // errMsg is shown exactly as received, including the parse message passed
                        // from onSuccess.
                        Toasty.info(getContext(), errMsg).show();
                    }
                });
    }

    @Override
    protected void processClick(View view) {

    }
}
