/*
 * Renders a list of construction entries in a RecyclerView with three row kinds: one placeholder
 * row when the list is empty, a heading row for entries whose type is 1, and a detail row for all
 * others. getItemCount and getItemViewType both count an empty list as one row. onCreateViewHolder
 * then inflates the placeholder layout for it. onBindViewHolder fills only heading and detail
 * holders, so it leaves the placeholder untouched. Detail rows build their text from the entry's
 * fields plus its unit and hide each optional line whose source value is missing. The list passed
 * to the constructor is kept by reference and read on every bind.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvotor.app.R;
import com.melvotor.app.entity.ConstructionEntity;
import com.vise.xsnow.loader.GlideLoader;

import java.util.List;

public class ConstructionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<ConstructionEntity> data;
    private Context mContext;
    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder; they must
     * stay distinct from each other.
     */
    private static int TYPE_EMPTY=0;
    private static int TYPE_TITLE=1;
    private static int TYPE_CONTENT=2;

    public ConstructionAdapter(List<ConstructionEntity> data, Context mContext) {
        this.data = data;
        this.mContext = mContext;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == TYPE_EMPTY) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.layout_enpty, viewGroup, false);
            holder = new EmptyViewHolder(view);
        } else if (viewType == TYPE_TITLE) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_construction_title, viewGroup, false);
            holder = new TitleViewHolder(view);
        } else {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_construction, viewGroup, false);
            holder = new ViewHolder(view);
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // An empty list reports TYPE_EMPTY for its single placeholder position, so data.get is
        // never reached on an empty list. Otherwise an entry whose type is 1 becomes a title, and
        // every other type value, such as 0 or 2, becomes content.
        return data.size() == 0 ? TYPE_EMPTY : data.get(position).getType() == 1 ? TYPE_TITLE : TYPE_CONTENT;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Dispatch is by holder class, not view type; EmptyViewHolder matches neither branch and
        // needs no binding.
        if (viewHolder instanceof TitleViewHolder) {
            TitleViewHolder holder = (TitleViewHolder) viewHolder;
            ConstructionEntity entity = data.get(position);
            if (entity != null) {
                String name = entity.getTitle();
                holder.mTvTitle.setText(name);
            }
        } else if (viewHolder instanceof ViewHolder) {
            ViewHolder holder = (ViewHolder) viewHolder;
            ConstructionEntity entity = data.get(position);
            if (entity != null) {
                String name = entity.getName();
                // Start and end are joined with a hyphen and the unit is appended once, e.g. start
                // "10", end "20", unit "km" gives "10-20km".
                String mileage = entity.getStart() + "-" + entity.getEnd()+entity.getUnit();
                String length = entity.getLength() + entity.getUnit();
                String week = entity.getWeek() + entity.getUnit();
                String total = entity.getTotal() + entity.getUnit();
                int progress = entity.getProgress();
                String remarks = entity.getRemarks();
                // The image address is a fixed server prefix followed by the entry's relative
                // image path; it is only used when that path is non-empty.
                final String imageUrl = "http://203.0.113.10:9005/CM" + entity.getImgUrl();
                // Each optional field is hidden when a value it is built from is empty or the
                // literal text "null". Both branches set visibility because a recycled holder may
                // still hold a previous row's state.
                if (TextUtils.isEmpty(name)||"null".equals(name)) {
                    holder.mTvName.setVisibility(View.GONE);
                } else {
                    holder.mTvName.setVisibility(View.VISIBLE);
                    holder.mTvName.setText(name);
                }
                // Mileage is hidden when either endpoint is missing, since the joined text needs
                // both.
                if (isMissing(entity.getStart()) || isMissing(entity.getEnd())) {
                    holder.mTvMileage.setVisibility(View.GONE);
                } else {
                    holder.mTvMileage.setVisibility(View.VISIBLE);
                    holder.mTvMileage.setText("起止里程：" + mileage);
                }
                if (isMissing(entity.getLength())) {
                    holder.mTvLength.setVisibility(View.GONE);
                } else {
                    holder.mTvLength.setVisibility(View.VISIBLE);
                    holder.mTvLength.setText("设计长度：" + length);
                }
                if (isMissing(entity.getWeek())) {
                    holder.mTvWeek.setVisibility(View.GONE);
                } else {
                    holder.mTvWeek.setVisibility(View.VISIBLE);
                    holder.mTvWeek.setText("今日完成：" + week);
                }
                if (isMissing(entity.getTotal())) {
                    holder.mTvTotal.setVisibility(View.GONE);
                } else {
                    holder.mTvTotal.setVisibility(View.VISIBLE);
                    holder.mTvTotal.setText("开累完成：" + total);
                }
                // Remarks are set on every bind with no visibility check, so this view is always
                // shown.
                holder.mTvRemarks.setText("备注：" + remarks);
                // The check uses the raw relative path, not imageUrl, because imageUrl always
                // carries the fixed prefix and is never empty.
                if (!TextUtils.isEmpty(entity.getImgUrl())) {
                    holder.mIvRemarks.setVisibility(View.VISIBLE);
                    new GlideLoader().loadNet(holder.mIvRemarks, imageUrl, null);
                }else{
                    holder.mIvRemarks.setVisibility(View.GONE);
                }
                // A progress of -1 hides the whole bar row. Any other value goes to the bar and to
                // a percent label, e.g. 45 shows "45%".
                if (progress == -1) {
                    holder.mLlProgressBar.setVisibility(View.GONE);
                } else {
                    holder.mLlProgressBar.setVisibility(View.VISIBLE);
                    holder.mProgressBar.setProgress(progress);
                    holder.mTvProgress.setText(progress + "%");
                }
                holder.mRlContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        }

    }

    /**
     * Counts null, an empty string and the literal text "null" as absent, so a value reading
     * "null" hides its row the same way an empty one does.
     */
    private static boolean isMissing(String value) {
        return TextUtils.isEmpty(value) || "null".equals(value);
    }

    @Override
    public int getItemCount() {
        // Reserves one row for the placeholder when the list is empty, matching getItemViewType;
        // otherwise one row per entry.
        return data.size() == 0 ? 1 : data.size();
    }

    class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    class TitleViewHolder extends RecyclerView.ViewHolder {

        TextView mTvTitle;

        public TitleViewHolder(@NonNull View itemView) {
            super(itemView);
            mTvTitle = itemView.findViewById(R.id.tv_title);
        }
    }

    /**
     * Holds the detail row's views, looked up once per inflated view so that binding does not
     * search the view tree again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView mTvMileage, mTvName, mTvLength, mTvWeek, mTvTotal, mTvProgress, mTvRemarks;
        ImageView mIvRemarks;
        LinearLayout mLlProgressBar;
        ProgressBar mProgressBar;
        RelativeLayout mRlContent;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mTvMileage = itemView.findViewById(R.id.tv_mileage);
            mTvName = itemView.findViewById(R.id.tv_name);
            mTvLength = itemView.findViewById(R.id.tv_length);
            mTvWeek = itemView.findViewById(R.id.tv_week);
            mTvTotal = itemView.findViewById(R.id.tv_total);
            mTvProgress = itemView.findViewById(R.id.tv_progress);
            mTvRemarks = itemView.findViewById(R.id.tv_remarks);
            mIvRemarks = itemView.findViewById(R.id.img_remarks);
            mLlProgressBar = itemView.findViewById(R.id.ll_progressBar);
            mProgressBar = itemView.findViewById(R.id.progressBar);
            mRlContent = itemView.findViewById(R.id.rl_content);

        }
    }
}
