/*
 * Lists completed construction work for the project stored under "projectId", grouped by category,
 * with pull-to-refresh. initData posts statisticsList with type 1 and flattens the response into
 * one list of ConstructionEntity rows. Each category gives a type-1 header row, followed by a
 * type-2 row for each item in its subjectVo array. The same entityList instance is handed to
 * ConstructionAdapter once; after that it is only changed in place and announced with
 * notifyDataSetChanged. isRefresh links the refresh listener to the response handlers and decides
 * whether old rows are cleared and when finishRefresh is called.
 */
package com.melvotor.app.ui.fragment;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import butterknife.BindView;

import com.melvotor.app.R;
import com.melvotor.app.adapter.ConstructionAdapter;
import com.melvotor.app.base.BaseFragment;
import com.melvotor.app.entity.ConstructionEntity;
import com.melvotor.app.event.UpdateDataEvent;
import com.melvotor.app.utils.GridSpacingItemDecoration;
import com.melvotor.app.utils.SPUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.util.DensityUtil;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;

import es.dmoral.toasty.Toasty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 施工完成
 */
public class CompleteFragment extends BaseFragment {

    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;

    @BindView(R.id.smartRefreshLayout)
    SmartRefreshLayout mSmartRefreshLayout;

    /**
     * Created on the first successful response together with the layout manager and decoration, so
     * those are set up only once.
     */
    private ConstructionAdapter adapter;
    /**
     * Shared by reference with the adapter, so it is changed in place and never replaced.
     */
    private List<ConstructionEntity> entityList;    //数据集合
    /**
     * True only for loads started by the refresh listener. A load without it appends to the
     * existing rows instead of replacing them.
     */
    private boolean isRefresh = false; //是否是刷新

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_complete;
    }

    @Override
    protected void initView(View view) {
        // Created before the refresh listener is set, so any response can add to it.
        entityList = new ArrayList<>();
        //设置smart属性
        initSmartRefresh();
    }

    //设置smartLayout的属性
    private void initSmartRefresh() {
        mSmartRefreshLayout.setEnableRefresh(true);
        // Load-more is off because each response carries the whole list.
        mSmartRefreshLayout.setEnableLoadMore(false);
        mSmartRefreshLayout.setEnableOverScrollBounce(true);    //启用越界回弹
        mSmartRefreshLayout.setHeaderInsetStart(0);//设置 Header 从标题下面钻出
        mSmartRefreshLayout.setHeaderMaxDragRate(2);//设置最大显示越界距离的比率
        mSmartRefreshLayout.setHeaderTriggerRate(1);//触发刷新距离的比率
        mSmartRefreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));
        mSmartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Pull-to-refresh reuses initData; the flag makes the response clear the old rows
                // first.
                isRefresh = true;
                initData();
            }
        });
    }

    @Override
    protected void bindEvent() {

    }


    @Override
    protected void initData() {
        Map<String, String> map = new HashMap<>();
        // Every request from this fragment sends type "1". The project id defaults to an empty
        // string when none is stored.
        map.put("id", (String) SPUtils.get(getContext(), "projectId", ""));
        map.put("type", "1");
        ViseHttp.POST("CM/login/statisticsList")
                .baseUrl("http://203.0.113.1:9005/")
                .addParams(map)
                .request(new ACallback<String>() {
                    @Override
                    public void onSuccess(String data) {
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            int code = jsonObject.optInt("code");
                            if (200 == code) {
                                // A 200 response without a data array changes nothing: the old
                                // rows stay and the adapter is not touched.
                                JSONArray array = jsonObject.optJSONArray("data");
                                if (array != null) {
                                    //刷新就清除先前数据
                                    if (isRefresh) {
                                        entityList.clear();
                                    }
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object = array.optJSONObject(i);
                                        if (object != null) {
                                            //表头
                                            ConstructionEntity firstEntity = new ConstructionEntity();
                                            String name = object.optString("name");
                                            firstEntity.setTitle(name);
                                            firstEntity.setType(1);
                                            entityList.add(firstEntity);

                                            //子项目
                                            JSONArray jsonArray = object.optJSONArray("subjectVo");
                                            if (jsonArray != null) {
                                                for (int j = 0; j < jsonArray.length(); j++) {
                                                    JSONObject projectObject = jsonArray.optJSONObject(j);
                                                    if (projectObject != null) {
                                                        ConstructionEntity entity = new ConstructionEntity();
                                                        entity.setId(projectObject.optString("id"));
                                                        entity.setName(projectObject.optString("name"));
                                                        entity.setLength(projectObject.optString("projectsum"));
                                                        entity.setWeek(projectObject.optString("todaycom"));
                                                        entity.setTotal(projectObject.optString("acccom"));
                                                        entity.setStart(projectObject.optString("startnum"));
                                                        entity.setEnd(projectObject.optString("endnum"));
                                                        entity.setImgUrl(projectObject.optString("image"));
                                                        entity.setUnit(projectObject.optString("unit"));
                                                        entity.setRemarks(projectObject.optString("content"));
                                                        //进度：double转int
                                                        entity.setProgress(BigDecimal.valueOf(projectObject.optDouble("speed", 0)).movePointRight(2).intValue());
                                                        entity.setType(2);
                                                        entityList.add(entity);
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    //更新数据
                                    if (adapter == null) {
                                        adapter = new ConstructionAdapter(entityList, getContext());
                                        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
                                        mRecyclerView.setLayoutManager(layoutManager);
                                        GridSpacingItemDecoration decoration = new GridSpacingItemDecoration(1,
                                                DensityUtil.dp2px(15.f), true);
                                        mRecyclerView.addItemDecoration(decoration);
                                        mRecyclerView.setAdapter(adapter);
                                    } else {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            } else {
                                String msg = jsonObject.optString("msg");
                                Toasty.info(getContext(), msg).show();
                            }

                            // Runs after both the success branch and the error-code branch, so the
                            // refresh header closes. A parse failure skips this step and relies on
                            // onFail instead.
                            if (isRefresh) {
                                isRefresh = false;
                                mSmartRefreshLayout.finishRefresh();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A parse failure goes through onFail with code -1, so the refresh
                            // finishes and the message is shown the same way as a network error.
                            onFail(-1, "数据解析失败");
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
                            Toasty.info(getContext(), "网络连接失败").show();
                        } else {
                            Toasty.info(getContext(), errMsg).show();
                        }
                        Log.e("施工完成列表请求失败==", errCode + ",errorMsg:" + errMsg);
                    }
                });

    }

    @Override
    protected void processClick(View v) {

    }

    //是否注册事件分发
    @Override
    public boolean isRegisterEvent() {
        // Needed for onEvent below to receive UpdateDataEvent.
        return true;
    }

    //修改数据后刷新页面
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UpdateDataEvent updateDataEvent) {
        // Clearing and notifying before the refresh empties the screen at once, instead of showing
        // stale rows until the new response arrives.
        entityList.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // autoRefresh runs the refresh listener, which sets isRefresh and calls initData.
        mSmartRefreshLayout.autoRefresh();
    }

}
