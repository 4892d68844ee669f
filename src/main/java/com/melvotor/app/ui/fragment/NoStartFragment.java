/*
 * Shows a pull-to-refresh list of section titles and the items under each, fetched from the
 * statisticsList endpoint with the stored project id and a type of 2. initData posts the request,
 * and its callback parses the JSON into a flat list of ConstructionEntity rows: type 1 for a
 * section name, type 2 for each entry in that section's subjectVo array. The first result builds
 * the RecyclerView, and later results only notify the adapter. A pull-down refresh, or an
 * UpdateDataEvent that triggers one, sets isRefresh so the next successful result replaces the
 * list instead of adding to it and the refresh header is finished.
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

public class NoStartFragment extends BaseFragment {

    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;

    /**
     * Flat row list for the adapter; it is created once in initView and afterwards only cleared
     * and refilled, never reassigned.
     */
    private List<ConstructionEntity> entityList;
    /**
     * Null until the first successful response with a data array; that branch also sets up the
     * layout manager and spacing decoration, so they are added only once.
     */
    private ConstructionAdapter adapter;
    @BindView(R.id.smartRefreshLayout)
    SmartRefreshLayout mSmartRefreshLayout;

    /**
     * True only between a pull-down refresh starting and its response or failure; it tells
     * onSuccess to clear old rows and both callbacks to call finishRefresh.
     */
    private boolean isRefresh = false;

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_complete;
    }

    @Override
    protected void initView(View view) {
        entityList = new ArrayList<>();

        initSmartRefresh();
    }

    /**
     * Load-more is off, so the list is only ever reloaded whole by a pull-down refresh, never
     * paged.
     */
    private void initSmartRefresh() {
        mSmartRefreshLayout.setEnableRefresh(true);
        mSmartRefreshLayout.setEnableLoadMore(false);
        mSmartRefreshLayout.setEnableOverScrollBounce(true);

        mSmartRefreshLayout.setHeaderInsetStart(0);
        mSmartRefreshLayout.setHeaderMaxDragRate(2f);
        mSmartRefreshLayout.setHeaderTriggerRate(1f);

        mSmartRefreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));

        mSmartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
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
        // The project id comes from the value stored under projectId; the request always carries
        // type 2 alongside it.
        Map<String, String> map = new HashMap<>();
        map.put("id", (String) SPUtils.get(getContext(),"projectId",""));
        map.put("type", "2");

        ViseHttp.POST("CM/login/statisticsList")
                .baseUrl("http://203.0.113.10:9005/")
                .addParams(map)
                .request(new ACallback<String>() {
                    @Override
                    public void onSuccess(String data) {
                        try {
                            JSONObject jsonObject = new JSONObject(data);

                            int code = jsonObject.optInt("code");

                            // Any code other than 200 shows the server's msg as a toast and leaves
                            // the list untouched.
                            if (200 == code) {

                                JSONArray array = jsonObject.optJSONArray("data");

                                // A missing data array leaves both the list and the adapter
                                // unchanged; the refresh is still finished below.
                                if (array != null) {

                                    // Only a refresh clears the old rows; a load without isRefresh
                                    // appends to whatever is already in the list.
                                    if (isRefresh) {
                                        entityList.clear();
                                    }

                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object = array.optJSONObject(i);


                                        // Each section becomes one title row followed by one row
                                        // per entry in its subjectVo array, so a response with two
                                        // sections of three entries each gives eight rows in that
                                        // order.
                                        if (object != null) {
                                            // section title row
                                            ConstructionEntity entity = new ConstructionEntity();
                                            entity.setTitle(object.optString("name"));
                                            entity.setType(1);
                                            entityList.add(entity);

                                            JSONArray jsonArray = object.optJSONArray("subjectVo");
                                            if (jsonArray != null) {
                                                for (int j = 0; j < jsonArray.length(); j++) {
                                                    JSONObject projectObject = jsonArray.optJSONObject(j);
                                                    if (projectObject != null) {
                                                        ConstructionEntity constructionEntity = new ConstructionEntity();
                                                        constructionEntity.setId(projectObject.optString("id"));
                                                        constructionEntity.setName(projectObject.optString("name"));
                                                        constructionEntity.setLength(projectObject.optString("projectsum"));
                                                        constructionEntity.setWeek(projectObject.optString("todaycom"));
                                                        constructionEntity.setTotal(projectObject.optString("acccom"));
                                                        constructionEntity.setStart(projectObject.optString("startnum"));
                                                        constructionEntity.setEnd(projectObject.optString("endnum"));
                                                        constructionEntity.setImgUrl(projectObject.optString("image"));
                                                        constructionEntity.setUnit(projectObject.optString("unit"));
                                                        constructionEntity.setRemarks(projectObject.optString("content"));
                                                        // speed is a fraction turned into a whole percent.
                                                        // BigDecimal.valueOf uses the decimal text of the
                                                        // double, so 0.29 becomes 29, whereas 0.29 * 100 in
                                                        // double arithmetic would truncate to 28. A speed of
                                                        // 0.875 becomes 87.5, and intValue truncates that to
                                                        // 87; a missing speed gives 0.
                                                        constructionEntity.setProgress(BigDecimal.valueOf(projectObject.optDouble("speed", 0)).movePointRight(2).intValue());
                                                        constructionEntity.setType(2);

                                                        entityList.add(constructionEntity);
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // The adapter is built lazily, so the RecyclerView has no
                                    // adapter until data arrives; later results only call
                                    // notifyDataSetChanged after refilling the same entityList.
                                    if (adapter == null) {
                                        adapter = new ConstructionAdapter(entityList, getContext());
                                        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
                                        mRecyclerView.setLayoutManager(layoutManager);
                                        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(1, DensityUtil.dp2px(15), true));
                                        mRecyclerView.setAdapter(adapter);
                                    } else {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            } else {
                                String msg = jsonObject.optString("msg");
                                Toasty.info(getContext(), msg).show();
                            }

                            // Reached for both 200 and non-200 codes, so a pulled header always
                            // stops spinning once a response is parsed.
                            if (isRefresh) {
                                isRefresh = false;
                                mSmartRefreshLayout.finishRefresh();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Parse errors are routed through onFail so the refresh header is
                            // finished and a message is shown the same way as for a request
                            // failure.
                            onFail(-1, "数据解析失败");
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errorMsg) {
                        if (isRefresh) {
                            isRefresh = false;
                            mSmartRefreshLayout.finishRefresh();
                        }

                        // The NETWORK_ERROR marker is replaced with a fixed connection-failure
                        // message; any other errorMsg is shown as received.
                        if ("NETWORK_ERROR".equals(errorMsg)) {
                            Toasty.info(getContext(), "网络连接失败").show();
                        } else {
                            Toasty.info(getContext(), errorMsg).show();
                        }

                        Log.e("未开始成列表请求失败==", errCode + ",errorMsg:" + errorMsg);
                    }
                });

    }

    @Override
    protected void processClick(View view) {

    }

    /**
     * Answers true to BaseFragment's isRegisterEvent query; onEvent below is an EventBus
     * subscriber and only receives UpdateDataEvent while this fragment is registered.
     */
    @Override
    public boolean isRegisterEvent() {
        return true;
    }

    /**
     * Runs on the main thread because it touches the adapter and the refresh layout. Clearing and
     * notifying first empties the screen at once. autoRefresh then runs the refresh listener,
     * which sets isRefresh and calls initData for fresh rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UpdateDataEvent event) {
        entityList.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        mSmartRefreshLayout.autoRefresh();
    }
}
