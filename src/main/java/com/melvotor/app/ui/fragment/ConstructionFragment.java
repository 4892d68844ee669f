/*
 * Shows a refreshable list of construction subjects for the project id kept in shared preferences,
 * grouped under headed sections. initData posts that id with type "0". Its callback flattens the
 * reply's groups into one list of rows, builds the adapter on the first success and afterwards
 * only notifies it. The isRefresh flag links the pull-to-refresh listener to both callbacks, so a
 * refresh replaces the old rows and the header is finished whatever the outcome. An
 * UpdateDataEvent empties the list and starts an automatic refresh, which runs the same request
 * again.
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
 * 施工项目--施工中
 */

public class ConstructionFragment extends BaseFragment {
    @BindView(R.id.smartRefreshLayout)
    SmartRefreshLayout mSmartRefreshLayout;
    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;

    /**
     * This flag is true only while a pull or automatic refresh is in flight. It makes the response
     * replace the rows, and it tells both callbacks to call finishRefresh and reset it.
     */
    private boolean isRefresh = false;


    /**
     * Holds the flattened rows: each group adds one type 1 header row followed by one type 2 row
     * per subject. The same list object is handed to the adapter, and later responses change it in
     * place before notifying.
     */
    private List<ConstructionEntity> entityList;
    /**
     * Stays null until the first successful response that carries a data array; onEvent checks it
     * before notifying.
     */
    private ConstructionAdapter adapter;

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_construction;
    }

    @Override
    protected void initView(View contentView) {
        // Created here rather than in the callback, so onEvent and the callbacks can clear or add
        // to it without a null check.
        entityList = new ArrayList<>();
        initSmartRefresh();
    }

    private void initSmartRefresh() {
        // Only pull-to-refresh is on and load-more is off, so the list reloads through the refresh
        // listener or a direct initData call, never by paging.
        mSmartRefreshLayout.setEnableRefresh(true);
        mSmartRefreshLayout.setEnableLoadMore(false);
        mSmartRefreshLayout.setEnableOverScrollBounce(true);//是否启用越界回弹
        mSmartRefreshLayout.setHeaderInsetStart(0);
        // The header can be dragged to twice its own height, and a refresh fires once it is pulled
        // to its full height.
        mSmartRefreshLayout.setHeaderMaxDragRate(2.0f);
        mSmartRefreshLayout.setHeaderTriggerRate(1.0f);
        mSmartRefreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));
        mSmartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Set before the request so the callbacks know to replace the rows and to call
                // finishRefresh, which stops the header.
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
        // An unset project id is sent as an empty string.
        map.put("id", (String) SPUtils.get(getContext(), "projectId", ""));
        map.put("type", "0");
        // The reply is taken as a raw string and parsed by hand with org.json below.
        ViseHttp.POST("CM/login/statisticsList").baseUrl("http://203.0.113.1:9005/").addParams(map)
                .request(new ACallback<String>() {
                    @Override
                    public void onSuccess(String data) {
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            // optInt yields 0 when code is missing, which falls into the else
                            // branch and shows msg.
                            int code = jsonObject.optInt("code");
                            if (200 == code) {
                                // If code is 200 but data is missing or not an array, the rows and
                                // adapter keep what they had, though a running refresh is still
                                // finished below.
                                JSONArray jsonArray = jsonObject.optJSONArray("data");
                                if (jsonArray != null) {
                                    // A refresh replaces the rows, also with an empty array;
                                    // outside a refresh new rows are appended.
                                    if (isRefresh) {
                                        entityList.clear();
                                    }
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject object = jsonArray.optJSONObject(i);
                                        if (object != null) {
                                            // A group with two subjects yields three rows: this
                                            // type 1 header carrying only the group name, then two
                                            // type 2 rows.
                                            ConstructionEntity firstEntity = new ConstructionEntity();
                                            firstEntity.setTitle(object.optString("name"));
                                            firstEntity.setType(1);
                                            entityList.add(firstEntity);
                                            JSONArray subjectArray = object.optJSONArray("subjectVo");
                                            if (subjectArray != null) {
                                                for (int j = 0; j < subjectArray.length(); j++) {
                                                    JSONObject projectObject = subjectArray.optJSONObject(j);
                                                    if (projectObject != null) {
                                                        ConstructionEntity entity = new ConstructionEntity();
                                                        // optString returns an empty string for a missing
                                                        // key, so absent fields show as blank text.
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
                                                        // The speed value is a fraction scaled to a percent
                                                        // and truncated by intValue(). For example, 0.456
                                                        // becomes 45; a missing speed counts as 0.
                                                        entity.setProgress(BigDecimal.valueOf(projectObject.optDouble("speed", 0)).movePointRight(2).intValue());
                                                        entity.setType(2);
                                                        entityList.add(entity);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // The adapter, layout manager and spacing decoration are set
                                    // up once; adding the decoration on every response would stack
                                    // another 15dp gap each time.
                                    if (adapter == null) {
                                        adapter = new ConstructionAdapter(entityList, getContext());
                                        LinearLayoutManager manager = new LinearLayoutManager(getContext());
                                        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(1, DensityUtil.dp2px(15), true));
                                        mRecyclerView.setLayoutManager(manager);
                                        mRecyclerView.setAdapter(adapter);
                                    } else {
                                        // entityList has already been changed in place above, so a
                                        // full notify is enough to redraw.
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            } else {
                                String msg = jsonObject.optString("msg");
                                Toasty.info(getContext(), msg).show();
                            }
                            // Reached after both the 200 and the non-200 branch, so the header is
                            // finished in either case.
                            if (isRefresh) {
                                isRefresh = false;
                                mSmartRefreshLayout.finishRefresh();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A parse failure goes through onFail, so the refresh is ended and a
                            // message is shown the same way as for a failed request.
                            onFail(-1, "数据解析失败");
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        // Clearing the flag here as well means a later response outside a refresh
                        // appends instead of replacing.
                        if (isRefresh) {
                            isRefresh = false;
                            mSmartRefreshLayout.finishRefresh();
                        }
                        // An errMsg equal to "NETWORK_ERROR" is replaced by a fixed message; any
                        // other text, including the parse message from onSuccess, is shown as
                        // received.
                        if ("NETWORK_ERROR".equals(errMsg)) {
                            Toasty.info(getContext(), "网络连接失败").show();
                        } else {
                            Toasty.info(getContext(), errMsg).show();
                        }
                        Log.e("施工中列表请求失败==", errCode + ",errorMsg:" + errMsg);
                    }
                });
    }

    @Override
    protected void processClick(View view) {

    }

    @Override
    public void onHiddenChanged(boolean hidden) {

    }

    @Override
    public boolean isRegisterEvent() {
        return true;
    }

    /**
     * Delivered on the main thread because it touches the adapter and the refresh layout.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UpdateDataEvent event) {
        // The rows are shown empty at once, and autoRefresh then fires the refresh listener, which
        // sets isRefresh and calls initData.
        entityList.clear();
        // the adapter only exists once a first list has loaded
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        mSmartRefreshLayout.autoRefresh();
    }
}
