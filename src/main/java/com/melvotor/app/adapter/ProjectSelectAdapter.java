/*
 * Lists projects for selection; each row shows a name and a selected or unselected icon chosen
 * from the entry's chosen flag. A tap anywhere on the row's container reports its position to
 * SelectProjectListener. The adapter never changes the flag and never notifies on its own, so the
 * icon changes only after the caller updates the entries and refreshes the adapter. The list given
 * to the constructor is used directly.
 */
package com.melvotor.app.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvotor.app.R;
import com.melvotor.app.entity.ProjectEntity;

import java.util.List;

public class ProjectSelectAdapter extends RecyclerView.Adapter<ProjectSelectAdapter.ViewHolder> {

    private List<ProjectEntity.DataBean> dataBeanList;
    private Context mContext;
    private SelectProjectListener mSelectProjectListener;

    public ProjectSelectAdapter(Context mContext, List<ProjectEntity.DataBean> dataBeanList) {
        this.mContext = mContext;
        this.dataBeanList = dataBeanList;
    }

    public void setSelectProjectListener(SelectProjectListener mSelectProjectListener) {
        this.mSelectProjectListener = mSelectProjectListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v= LayoutInflater.from(mContext).inflate(R.layout.item_project_select,parent,false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        ProjectEntity.DataBean dataBean=dataBeanList.get(position);
        if(dataBean!=null){
            holder.mTvName.setText(dataBean.getName());
            boolean isChoose=dataBean.isChoose();
            // The drawable is set on both paths so a reused row's icon is always reset to this
            // entry's state.
            if(isChoose){
                holder.mIvSelect.setImageResource(R.drawable.ic_project_select_y);
            }else{
                holder.mIvSelect.setImageResource(R.drawable.ic_project_select_n);
            }
            // A fresh listener is attached on each bind so the captured position matches the row
            // now being shown.
            holder.mRLContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mSelectProjectListener!=null){
                        mSelectProjectListener.onSelectProject(position);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so onBindViewHolder is never asked to read from it.
        return dataBeanList!=null?dataBeanList.size():0;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView mTvName;
        ImageView mIvSelect;
        RelativeLayout mRLContent;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mTvName=itemView.findViewById(R.id.tv_name);
            mIvSelect=itemView.findViewById(R.id.img_choose);
            mRLContent=itemView.findViewById(R.id.rl_content);
        }
    }
    /**
     * Receives the adapter position of the tapped row.
     */
    public interface SelectProjectListener{
        void onSelectProject(int position);
    }
}
