/*
 * Shows the pending updates for the project whose id is stored under "projectId" and lets the user
 * report them all at once. Every load goes through SmartRefreshLayout: initData, a successful
 * report and an UpdateProjectEvent all call autoRefresh. Its listener clears listEntityList and
 * posts the updateList request. The response fills that list, and one UpdateListAdapter renders it
 * together with the response status. onReportClick is called back by the adapter; it joins the ids
 * of every loaded item into one comma-separated string, posts it to Reportto while a loading
 * dialog is shown, and refreshes on success.
 */
package com.melvotor.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import butterknife.BindView;

import com.android.tu.loadingdialog.LoadingDailog;
import com.google.gson.Gson;
import com.gyf.immersionbar.ImmersionBar;
import com.melvotor.app.R;
import com.melvotor.app.adapter.UpdateListAdapter;
import com.melvotor.app.base.BaseActivity;
import com.melvotor.app.entity.UpdateProjectListEntity;
import com.melvotor.app.event.UpdateProjectEvent;
import com.melvotor.app.utils.GridSpacingItemDecoration;
import com.melvotor.app.utils.SPUtils;
import com.melvotor.app.widget.NormalTopBar;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.util.DensityUtil;
import com.vise.log.ViseLog;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新项目
 */
public class UpdateProjectActivity extends BaseActivity implements NormalTopBar.normalTopClickListener,
        UpdateListAdapter.ReportClickListener {
    @BindView(R.id.normalTopBar)
    NormalTopBar mTopBar;

    @BindView(R.id.smartRefreshLayout)
    SmartRefreshLayout mSmartRefreshLayout;

    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;

    /**
     * Created on the first successful load and reused afterwards; later loads pass the same list
     * back through update instead of building a new adapter.
     */
    private UpdateListAdapter adapter;
    /**
     * Holds every item currently shown. It is cleared when each refresh starts and appended to by
     * each successful response, and it is also the source of the ids that onReportClick sends.
     */
    private List<UpdateProjectListEntity.DataBean> listEntityList;
    /**
     * Set by the refresh listener so the response handlers call finishRefresh once and then reset
     * the flag.
     */
    private boolean isRefresh = false; //是否是刷新
    /**
     * Built in initView, so showDialog and hideDialog check for null in case they run before that.
     */
    private LoadingDailog loadingDailog;    //请求Loading

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_project);
    }

    @Override
    protected void initView() {
        ImmersionBar.with(this)
                .statusBarColor(R.color.colorWhite)
                .statusBarDarkFont(true)
                .fullScreen(true)
                .fitsSystemWindows(true)
                .keyboardEnable(true)
                .init();
        // Must exist before initSmartRefresh, because the refresh listener clears this list and
        // the response handler appends to it.
        listEntityList = new ArrayList<>();
        mTopBar.setTitleTextSize(16.f);
        //设置smart属性
        initSmartRefresh();
        //设置RecyclerView属性
        initRecycler();
        //初始化Loading
        initLoading();
    }

    //初始化Loading
    private void initLoading() {
        // The back key can cancel the dialog, but a touch outside it cannot.
        loadingDailog = new LoadingDailog.Builder(this)
                .setMessage("加载中...")
                .setCancelable(true)
                .setCancelOutside(false).create();
    }

    /**
     * 显示Loading窗
     */
    public void showDialog() {
        if (loadingDailog != null) {
            loadingDailog.show();
        }
    }

    /**
     * 隐藏Loading窗
     */
    public void hideDialog() {
        // Checking isShowing makes a second call do nothing, such as the one in onDestroy after a
        // response has already closed the dialog.
        if (loadingDailog != null && loadingDailog.isShowing()) {
            loadingDailog.dismiss();
        }
    }

    //设置RecyclerView属性
    private void initRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        // A span count of 1 matches the single-column LinearLayoutManager and spaces items 15dp
        // apart.
        GridSpacingItemDecoration decoration = new GridSpacingItemDecoration(1,
                DensityUtil.dp2px(15.f), true);
        mRecyclerView.addItemDecoration(decoration);
    }

    //设置smartLayout的属性
    private void initSmartRefresh() {
        mSmartRefreshLayout.setEnableRefresh(true);
        // Load-more is off because each request returns the whole list; there is no paging.
        mSmartRefreshLayout.setEnableLoadMore(false);
        mSmartRefreshLayout.setEnableOverScrollBounce(true);    //启用越界回弹
        mSmartRefreshLayout.setHeaderInsetStart(0);//设置 Header 从标题下面钻出
        mSmartRefreshLayout.setHeaderMaxDragRate(2);//设置最大显示越界距离的比率
        mSmartRefreshLayout.setHeaderTriggerRate(1);//触发刷新距离的比率
        mSmartRefreshLayout.setRefreshHeader(new ClassicsHeader(this));
        // The only place a list request starts. Clearing the list before the fetch keeps the
        // addAll in onSuccess from duplicating rows already shown.
        mSmartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                isRefresh = true;
                listEntityList.clear();
                getUpdateListData();
            }
        });
    }

    @Override
    protected void bindEvent() {
        mTopBar.setTopClickListener(this);
    }

    @Override
    protected void initData() {
        // The first load triggers the refresh listener instead of calling getUpdateListData
        // directly, so the header animates and isRefresh is set.
        mSmartRefreshLayout.autoRefresh();
    }

    @Override
    protected void processClick(View v) {

    }

    @Override
    public void onLeftClick(View view) {
        finish();
    }

    @Override
    public void onRightClick(View view) {

    }

    @Override
    public void onTitleClick(View view) {

    }

    //获取更新列表
    private void getUpdateListData() {
        // Both values come from SPUtils with an empty-string default, so a missing token or
        // project id is still sent, as an empty parameter.
        Map<String, String> map = new HashMap<>();
        map.put("token", (String) SPUtils.get(this, "token", ""));
        map.put("id", (String) SPUtils.get(this, "projectId", ""));
        ViseHttp.POST("CM/login/updateList")
                .baseUrl("http://203.0.113.1:9005/")
                .addParams(map)
                .request(new ACallback<String>() {
                    @Override
                    public void onSuccess(String data) {
                        //刷新完成
                        if (isRefresh) {
                            isRefresh = false;
                            mSmartRefreshLayout.finishRefresh();
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            int code = jsonObject.optInt("code");
                            // Any other code shows the server's msg and leaves the list empty,
                            // since it was cleared when the refresh began.
                            if (200 == code) {
                                UpdateProjectListEntity entity = new Gson().fromJson(data,
                                        UpdateProjectListEntity.class);
                                listEntityList.addAll(entity.getData());

                                //更新数据
                                if (adapter == null) {
                                    // The adapter is attached only here, on the first success, so
                                    // the RecyclerView shows nothing until a load succeeds.
                                    adapter = new UpdateListAdapter(UpdateProjectActivity.this);
                                    adapter.setReportClickListener(UpdateProjectActivity.this);
                                    adapter.update(listEntityList, entity.getStatus());
                                    mRecyclerView.setAdapter(adapter);
                                } else {
                                    adapter.update(listEntityList, entity.getStatus());
                                }
                            } else {
                                String msg = jsonObject.optString("msg");
                                Toasty.info(UpdateProjectActivity.this, msg).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }


                    @Override
                    public void onFail(int errCode, String errMsg) {
                        //刷新完成
                        if (isRefresh) {
                            isRefresh = false;
                            mSmartRefreshLayout.finishRefresh();
                        }
                        // NETWORK_ERROR is replaced with a readable message; any other error text
                        // is shown as received.
                        if ("NETWORK_ERROR".equals(errMsg)) {
                            Toasty.info(UpdateProjectActivity.this, "网络连接失败").show();
                        } else {
                            Toasty.info(UpdateProjectActivity.this, errMsg).show();
                        }
                        Log.e("更新进度列表失败：", errCode + " errMsg:" + errMsg);
                    }
                });
    }

    //上报：用户确认操作
    @Override
    public void onReportClick() {
        // The dialog stays up until one of the two callbacks hides it.
        showDialog();
        //拼接id
        StringBuilder builder = new StringBuilder();
        // Each loaded item's id is appended with a trailing comma, then the text is cut at the
        // last comma: ids 3 and 7 give "3,7," and then "3,7".
        for (int i = 0; i < listEntityList.size(); i++) {
            UpdateProjectListEntity.DataBean dataBean = listEntityList.get(i);
            String id = dataBean.getId();
            builder.append(id + ",");
        }
        String subid = builder.substring(0, builder.lastIndexOf(","));

        Map<String, String> map = new HashMap<>();
        map.put("token", (String) SPUtils.get(this, "token", ""));
        map.put("subid", subid);
        // All ids go in one request with the token, so every item in the list is reported
        // together.
        ViseHttp.POST("CM/login/Reportto")
                .baseUrl("http://203.0.113.1:9005/")
                .addParams(map)
                .request(new ACallback<String>() {
                    @Override
                    public void onSuccess(String data) {
                        hideDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            int code = jsonObject.optInt("code");
                            if (200 == code) {
                                Toasty.info(UpdateProjectActivity.this, "上报成功").show();
                                //刷新界面
                                isRefresh = true;
                                mSmartRefreshLayout.autoRefresh();
                            } else {
                                String msg = jsonObject.optString("msg");
                                Toasty.info(UpdateProjectActivity.this, msg).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        hideDialog();
                        if ("NETWORK_ERROR".equals(errMsg)) {
                            Toasty.info(UpdateProjectActivity.this, "网络连接失败").show();
                        } else {
                            Toasty.info(UpdateProjectActivity.this, errMsg).show();
                        }
                        ViseLog.e("更新项目失败:" + errCode + ",errorMsg:" + errMsg);
                    }
                });
    }

    @Override
    protected boolean isRegisterEvent() {
        // Registers the activity with the event bus so onEvent below receives UpdateProjectEvent.
        return true;
    }

    //收到更新项目事件后刷新界面
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UpdateProjectEvent updateProjectEvent) {
        // Uses the same refresh path, so the list is cleared and fetched again on the main thread.
        mSmartRefreshLayout.autoRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the loading dialog if a report request is still pending when the activity is
        // destroyed.
        hideDialog();
    }
}
