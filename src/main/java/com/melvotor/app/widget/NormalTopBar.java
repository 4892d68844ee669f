package com.melvotor.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvotor.app.R;

/**
 * The construction app's title bar: a back button on the left, the title (attribute title) in the
 * middle and an optional right text (attribute rightText).
 */
public class NormalTopBar extends RelativeLayout {

    private final TextView mTvTitle;
    private final TextView mTvRight;
    private final ImageView mIvLeft;
    private normalTopClickListener listener;

    public NormalTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_normal_top_bar, this, true);
        mIvLeft = findViewById(R.id.img_left);
        mTvTitle = findViewById(R.id.tv_top_title);
        mTvRight = findViewById(R.id.tv_right);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NormalTopBar);
        mTvTitle.setText(a.getString(R.styleable.NormalTopBar_title));
        mTvRight.setText(a.getString(R.styleable.NormalTopBar_rightText));
        a.recycle();
        mIvLeft.setOnClickListener(v -> {
            if (listener != null) listener.onLeftClick(v);
        });
        mTvRight.setOnClickListener(v -> {
            if (listener != null) listener.onRightClick(v);
        });
        mTvTitle.setOnClickListener(v -> {
            if (listener != null) listener.onTitleClick(v);
        });
    }

    public void setTitleTextSize(float sp) {
        mTvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    public void setTopClickListener(normalTopClickListener listener) {
        this.listener = listener;
    }

    public interface normalTopClickListener {
        void onLeftClick(View view);

        void onRightClick(View view);

        void onTitleClick(View view);
    }
}
