/*
 * Shows the project list as rows of names, each with a marker image that is visible only for
 * entries flagged as chosen. The adapter owns its list: setData replaces the contents with the
 * given items and redraws every row. A tap on a name is passed to the registered TextClickListener
 * as a row index. The adapter never changes the chosen flag itself; that is left to the caller.
 */
package com.melvotor.app.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvotor.app.R;
import com.melvotor.app.entity.ProjectEntity;

import java.util.ArrayList;
import java.util.List;

public class MyProjectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private static int PROJECT_TOP = 1;
    private static int PROJECT_CONTENT = 2;

    private List<ProjectEntity.DataBean> dataBeanList;
    private TextClickListener mTextClickListener;

    public void setTextClickListener(TextClickListener mTextClickListener) {
        this.mTextClickListener = mTextClickListener;
    }

    public MyProjectAdapter(Context mContext) {
        this.mContext = mContext;
        dataBeanList = new ArrayList<>();
    }

    /**
     * Clears first and then copies the items into the adapter's own list, so later changes to the
     * caller's list are not seen until the next call. notifyDataSetChanged then rebinds every row.
     */
    public void setData(List<ProjectEntity.DataBean> list) {
        dataBeanList.clear();
        dataBeanList.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the content layout, as getItemViewType has a single result.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_project_content, parent, false);
        return new ContViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ContViewHolder) {
            ContViewHolder contViewHolder = (ContViewHolder) holder;
            ProjectEntity.DataBean dataBean = dataBeanList.get(position);
            if (dataBean != null) {
                contViewHolder.mTvName.setText(dataBean.getName());
                boolean isChoose = dataBean.isChoose();
                if (isChoose) {
                    // Visibility is set on both paths so a reused row never keeps another
                    // project's marker.
                    contViewHolder.mIvChoose.setVisibility(View.VISIBLE);
                } else {
                    contViewHolder.mIvChoose.setVisibility(View.GONE);
                }
                // The listener field is read at click time, so a listener set after binding still
                // gets clicks; with none set, taps do nothing.
                contViewHolder.mTvName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mTextClickListener != null) {
                            mTextClickListener.onTextClick(position);
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return dataBeanList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return PROJECT_CONTENT;
    }

    class ContViewHolder extends RecyclerView.ViewHolder {

        TextView mTvName;
        ImageView mIvChoose;

        public ContViewHolder(@NonNull View itemView) {
            super(itemView);
            mTvName = itemView.findViewById(R.id.tv_name);
            mIvChoose = itemView.findViewById(R.id.img_choose);
        }
    }

    /**
     * Callback for a tap on a row's name, receiving the adapter position the row was bound at.
     */
    public interface TextClickListener {
        void onTextClick(int position);
    }
}
