/*
 * Shows a list of projects and lets the user pick the active one. The list comes from a
 * Serializable "project" extra, or from a POST to the project-list endpoint with the stored token
 * when that extra is missing or empty. Fetched entries are marked chosen when their id equals the
 * stored "projectId". When the adapter reports a tap through onTextClick, the entry's company,
 * areas, name and id are saved through SPUtils and MainActivity is started. Positions from the
 * adapter are used directly as indices into dataBeanList, so the adapter must show that same list.
 */
package com.melvotor.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.BindView;

import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.melvotor.app.R;
import com.melvotor.app.adapter.MyProjectAdapter;
import com.melvotor.app.base.BaseActivity;
import com.melvotor.app.entity.ProjectEntity;
import com.melvotor.app.utils.DensityUtil;
import com.melvotor.app.utils.GridSpacingItemDecoration;
import com.melvotor.app.utils.SPUtils;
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

public class MyProjectActivity extends BaseActivity implements MyProjectAdapter.TextClickListener{
    @BindView(R.id.topBar)
    QMUITopBarLayout mTopBar;
    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;

    private MyProjectAdapter adapter;

    /**
     * Backing data for the adapter. It is filled once, either in onCreate from the extra or in
     * analysisData from the server reply, and is not cleared here.
     */
    private List<ProjectEntity.DataBean> dataBeanList = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            // The extra must hold a List of ProjectEntity.DataBean. Its choose flags are kept
            // exactly as the sender set them and are not recomputed against the stored projectId.
            dataBeanList.addAll((List<ProjectEntity.DataBean>) bundle.getSerializable("project"));
        }
        setContentView(R.layout.activity_myproject);
    }

    @Override
    protected void initView() {
        initTopBar();
        //设置沉浸式状态栏
        QMUIStatusBarHelper.translucent(this);
        //设置状态栏字体颜色
        QMUIStatusBarHelper.setStatusBarLightMode(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        // One-column spacing of 1dp, converted to pixels, between rows.
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(1, DensityUtil.dp2px(1.0f), true));
        adapter = new MyProjectAdapter(this);
        adapter.setTextClickListener(this);
        mRecyclerView.setAdapter(adapter);

    }

    private void initTopBar() {
        mTopBar.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        mTopBar.addLeftImageButton(R.drawable.ic_back, R.id.qmui_topbar_item_left_back)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //切换回字体颜色
                        QMUIStatusBarHelper.setStatusBarDarkMode(MyProjectActivity.this);
                        finish();
                    }
                });
        mTopBar.setTitle("选择项目");
    }

    @Override
    protected void bindEvent() {

    }

    @Override
    protected void initData() {
        // A non-empty list means the caller already supplied the projects, so no request is made.
        // A missing or empty extra falls through to the network fetch.
        if(dataBeanList.size()>0){
            adapter.setData(dataBeanList);
        }else {
            getDataList();
        }
    }

    /**
     * 获取项目列表
     */
    private void getDataList() {
        // If no token is stored, the empty default is still sent as the token parameter.
        String token = (String) SPUtils.get(this,"token","");
        Map<String,String> map = new HashMap<>();
        map.put("token",token);
        ViseHttp.
                POST("CM/login/getProjectList")
                .baseUrl("http://203.0.113.1:9005/")
                .addParams(map)
                .request(new ACallback<String>() {
                    @Override
                    public void onSuccess(String data) {
                        analysisData(data);
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        // The "NETWORK_ERROR" message is replaced with a connection-failure text;
                        // any other message is shown as received.
                        if("NETWORK_ERROR".equals(errMsg)){
                            Toasty.info(MyProjectActivity.this,"网络连接失败").show();
                        }else {
                            Toasty.info(MyProjectActivity.this,errMsg).show();
                        }
                    }
                });
    }

    private void analysisData(String data) {
        // The stored projectId decides which parsed entry starts out chosen.
        String project_id = (String) SPUtils.get(this,"projectId","");
        try {
            JSONObject jsonObject = new JSONObject(data);
            // Only code 200 counts as success. Any other code, including a missing one (optInt
            // gives 0), shows the server's msg instead.
            int code = jsonObject.optInt("code");
            if(200 == code){
                JSONArray array = jsonObject.optJSONArray("data");
                // If "data" is missing or is not an array, setData still runs with whatever the
                // list already holds. Null elements in the array are skipped.
                if(array != null){
                    for (int i=0;i<array.length();i++){
                        JSONObject object = array.optJSONObject(i);
                        if(object != null){
                            ProjectEntity.DataBean dataBean = new ProjectEntity.DataBean();
                            // optString returns an empty string for a missing field, so id is
                            // never null and the equals call below cannot throw.
                            String id = object.optString("id");
                            dataBean.setComname(object.optString("comname"));
                            dataBean.setName(object.optString("name"));
                            dataBean.setId(id);
                            dataBean.setAreas(object.optString("areas"));
                            if(id.equals(project_id)){
                                dataBean.setChoose(true);
                            }else {
                                dataBean.setChoose(false);
                            }
                            dataBeanList.add(dataBean);
                        }
                    }
                }
                adapter.setData(dataBeanList);
            }else {
                String msg = jsonObject.optString("msg");
                Toasty.info(this,msg).show();
            }
        } catch (JSONException e) {
            // Malformed JSON is only printed; the list stays empty and no message is shown.
            e.printStackTrace();
        }

    }

    @Override
    protected void processClick(View view) {

    }

    @Override
    public void onTextClick(int position) {
        // position must be a valid index into dataBeanList, which holds as long as the adapter
        // shows the list passed to setData.
        ProjectEntity.DataBean bean = dataBeanList.get(position);
        String project_id = (String) SPUtils.get(this,"projectId","");
        String id = bean.getId();
        // Picking the project that is already active only shows a hint and stays on this screen;
        // nothing is saved.
        if(id.equals(project_id)){
            //点击的是当前选中项目
            Toasty.info(this,"当前项目已选中").show();
        }else {
            //标记选中
            for (int i=0;i<dataBeanList.size();i++){
                ProjectEntity.DataBean dataBean = dataBeanList.get(i);
                if(position == i){
                    dataBean.setChoose(true);
                }else {
                    dataBean.setChoose(false);
                }
                adapter.notifyDataSetChanged();
            }
            if(bean != null){
                String company = bean != null ? bean.getComname() : "";
                String areas = bean != null ? bean.getAreas() : "";
                String projectName = bean != null ? bean.getName() : "";
                String projectId = bean != null ? bean.getId() : "";
                //保存数据
                SPUtils.put(this,"company",company);
                SPUtils.put(this,"areas",areas);
                SPUtils.put(this,"projectName",projectName);
                SPUtils.put(this,"projectId",projectId);
                //跳转到首页
                Intent intent = new Intent(this,MainActivity.class);
                startActivity(intent);
                finish();
            }

        }

    }
}
