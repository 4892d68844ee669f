/*
 * Displays one project's details as a single-row list. The row holds an optional image loaded from
 * the server, several text fields taken from the bean, and a combined block of staff names. The
 * bean is fixed at construction, so every bind reads the same object and it cannot be swapped
 * later. When the bean is null, the row is inflated but none of its views are filled.
 */
package com.melvotor.app.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvotor.app.R;
import com.melvotor.app.entity.ProjectDetailEntity;
import com.vise.xsnow.loader.GlideLoader;

public class ProjectDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private ProjectDetailEntity.DataBean dataBean;

    public ProjectDetailsAdapter(Context mContext, ProjectDetailEntity.DataBean dataBean) {
        this.mContext = mContext;
        this.dataBean = dataBean;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_project_details, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            if (dataBean != null) {
                String imageUrl=dataBean.getImage();
                if(TextUtils.isEmpty(imageUrl)){
                    viewHolder.mIvProject.setVisibility(View.GONE);
                }else {
                    viewHolder.mIvProject.setVisibility(View.VISIBLE);
                }
                viewHolder.mTvSurvey.setText(dataBean.getProjectview());
                // The image is loaded only for a non-empty path, appended to a fixed server
                // prefix; an empty path leaves the view hidden.
                if(!TextUtils.isEmpty(imageUrl)){
                    viewHolder.mIvProject.setVisibility(View.VISIBLE);
                    new GlideLoader().loadNet(viewHolder.mIvProject,"http://203.0.113.10:9005/CM"+imageUrl,null);
                }else{
                    viewHolder.mIvProject.setVisibility(View.GONE);
                }
                viewHolder.mTvQuantity.setText(dataBean.getOevolume());
                viewHolder.mTvAgreement.setText(dataBean.getCduration());
                // Builds four newline-separated lines: a fixed first line, then three labelled
                // names from the bean. A null getter result is appended as the text "null" by
                // string concatenation.
                viewHolder.mTvTotal.setText("合同总额：\n"+"项目经理："+dataBean.getProjectmanager()+"\n总工程师："+dataBean.getChiefengineer()+"\n现场经理："+dataBean.getPromanager());
            }
        }
    }

    @Override
    public int getItemCount() {
        // Always exactly one row, whether or not the bean is null.
        return 1;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView mTvSurvey;
        TextView mTvQuantity;
        TextView mTvAgreement;
        TextView mTvTotal;
        ImageView mIvProject;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mTvSurvey = itemView.findViewById(R.id.tv_survey);
            mTvQuantity = itemView.findViewById(R.id.tv_quantity);
            mTvAgreement = itemView.findViewById(R.id.tv_agreement);
            mTvTotal = itemView.findViewById(R.id.tv_total);
            mIvProject=itemView.findViewById(R.id.img_project);
        }
    }
}
