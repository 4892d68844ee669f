/*
 * Lists update items followed by a footer that either offers a report action or shows an
 * alternative text. With no items the list shows one placeholder row; otherwise it shows one row
 * per item, plus the footer at the last position. update replaces the items with a copy and
 * redraws every row. Tapping an item's update label opens UpdateActivity with that item as a
 * serialized extra, while the footer's report tap goes to ReportClickListener. Both the per-row
 * label and the footer depend on each item's status, with 0 and 3 grouped together.
 */
package com.melvotor.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvotor.app.R;
import com.melvotor.app.entity.UpdateProjectListEntity;
import com.melvotor.app.ui.activity.UpdateActivity;
import com.vise.xsnow.loader.GlideLoader;

import java.util.ArrayList;
import java.util.List;

public class UpdateListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes shared by getItemViewType and onCreateViewHolder; they must stay distinct.
     */
    private static int TYPE_EMPTY = 0;

    private static int TYPE_CONTENT = 1;

    private static int TYPE_FOOTER = 2;

    private Context mContext;
    private List<UpdateProjectListEntity.DataBean> dataBeanList;
    private int status;
    private ReportClickListener mReportClickListener;

    public UpdateListAdapter(Context mContext) {
        this.mContext = mContext;
        dataBeanList = new ArrayList<>();
    }

    /**
     * Copies the items into the adapter's own list before notifying, so the caller's list can
     * change afterwards without affecting what is shown.
     */
    public void update(List<UpdateProjectListEntity.DataBean> dataBeanList,int status) {
        this.status=status;
        this.dataBeanList.clear();
        this.dataBeanList.addAll(dataBeanList);
        notifyDataSetChanged();
    }
    public void setReportClickListener(ReportClickListener mReportClickListener) {
        this.mReportClickListener = mReportClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == TYPE_EMPTY) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.layout_enpty, parent, false);
            holder = new EmptyViewHolder(view);
        } else if (viewType == TYPE_CONTENT) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_update_project, parent, false);
            holder = new ViewHolder(view);
        } else {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_update_footer, parent, false);
            holder = new FooterViewHolder(view);
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // With items, the footer sits one past the last item, e.g. three items give content at
        // positions 0 to 2 and the footer at 3. With no items, position 0 is the placeholder.
        return dataBeanList.size() == 0 ? TYPE_EMPTY : position == dataBeanList.size() ? TYPE_FOOTER : TYPE_CONTENT;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            final UpdateProjectListEntity.DataBean dataBean = dataBeanList.get(position);
            if (dataBean != null) {
                viewHolder.mTvName.setText(dataBean.getName());
                // These labels concatenate raw getter values and are never hidden; only the image
                // has a visibility check.
                viewHolder.mTvMileage.setText("起止里程：" + dataBean.getStartnum() + "-" + dataBean.getEndnum());
                viewHolder.mTvLength.setText("设计长度：" + dataBean.getProjectsum() + dataBean.getUnit());
                viewHolder.mTvToday.setText("今日完成：" + dataBean.getTodaycom() + dataBean.getUnit());
                viewHolder.mTvTotal.setText("累计完成：" + dataBean.getAcccom() + dataBean.getUnit());
                viewHolder.mTvRemarks.setText("备注：" + dataBean.getContent());
                String url = dataBean.getImage();
                if (TextUtils.isEmpty(url)) {
                    viewHolder.mIvPreview.setVisibility(View.GONE);
                } else {
                    viewHolder.mIvPreview.setVisibility(View.VISIBLE);
                    // The relative image path is appended to a fixed server prefix.
                    new GlideLoader().loadNet(viewHolder.mIvPreview, "http://203.0.113.10:9005/CM" + url, null);
                }
                int status = dataBean.getStatus();
                // The update label is hidden for status 0 or 3 and shown for any other value. It
                // is set on both paths so a reused row is reset.
                if (0 == status||3==status) {
                    viewHolder.mTvUpdate.setVisibility(View.GONE);
                } else {
                    viewHolder.mTvUpdate.setVisibility(View.VISIBLE);
                }
                // The handler captures this row's bean; it stays attached while the label is
                // hidden, but a GONE view cannot be tapped.
                viewHolder.mTvUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item is passed under the key "update" through putSerializable, which
                        // needs the bean type to implement Serializable to compile.
                        Intent intent = new Intent(mContext, UpdateActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("update", dataBean);
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);
                    }
                });
            }
        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder viewHolder = (FooterViewHolder) holder;
            boolean isUpdate=true;
            // isUpdate stays true only when every item's status is 0 or 3. For example, statuses
            // [0, 3, 0] give true and [1, 0, 3] give false.
            for(int j=0;j<dataBeanList.size();j++){
                UpdateProjectListEntity.DataBean dataBean=dataBeanList.get(j);
                int status = dataBean.getStatus();
                if (0 != status && 3 != status) {
                    isUpdate = false;
                }
            }
            // When isUpdate holds, the report button and hint are hidden and the alternative text
            // view is shown; otherwise the reverse, with the report listener attached.
            if(isUpdate){
                viewHolder.mTvReport.setVisibility(View.GONE);
                viewHolder.mTvHint.setVisibility(View.GONE);
                viewHolder.mTvReportYes.setVisibility(View.VISIBLE);
            }else{
                viewHolder.mTvReport.setVisibility(View.VISIBLE);
                viewHolder.mTvHint.setVisibility(View.VISIBLE);
                viewHolder.mTvReportYes.setVisibility(View.GONE);
                viewHolder.mTvReport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A null listener makes the report tap do nothing.
                        if (mReportClickListener != null)
                            mReportClickListener.onReportClick();
                    }
                });
            }

        }
    }

    @Override
    public int getItemCount() {
        // One placeholder row when empty, otherwise the items plus one footer, e.g. 4 items give 5
        // rows; this must agree with getItemViewType.
        return dataBeanList.size() == 0 ? 1 : dataBeanList.size() + 1;
    }

    class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {

        TextView mTvReport;
        TextView mTvReportYes;
        TextView mTvHint;

        public FooterViewHolder(@NonNull View itemView) {
            super(itemView);
            mTvReport = itemView.findViewById(R.id.tv_report);
            mTvReportYes=itemView.findViewById(R.id.tv_report_y);
            mTvHint=itemView.findViewById(R.id.tv_hint);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView mTvName, mTvMileage, mTvLength, mTvToday, mTvTotal, mTvRemarks, mTvUpdate;
        ImageView mIvPreview;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mTvName = itemView.findViewById(R.id.tv_name);
            mTvMileage = itemView.findViewById(R.id.tv_mileage);
            mTvLength = itemView.findViewById(R.id.tv_length);
            mTvToday = itemView.findViewById(R.id.tv_today);
            mTvTotal = itemView.findViewById(R.id.tv_total);
            mTvRemarks = itemView.findViewById(R.id.tv_remarks);
            mTvUpdate = itemView.findViewById(R.id.tv_update);
            mIvPreview = itemView.findViewById(R.id.img_preview);
        }
    }

    /**
     * Called when the footer's report button is tapped; it carries no arguments.
     */
    public interface ReportClickListener {
        void onReportClick();
    }
}
