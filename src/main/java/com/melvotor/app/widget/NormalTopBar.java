/*
 * Custom title bar: the constructor inflates its layout into this RelativeLayout and reads the
 * title attribute. Taps on the left image and on the title are forwarded to the one
 * normalTopClickListener set through setTopClickListener.
 */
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
 * The construction app's title bar: a back button on the left and the title (attribute title) in the
 * middle.
 */
public class NormalTopBar extends RelativeLayout {

    private final TextView mTvTitle;
    private final ImageView mIvLeft;
    private normalTopClickListener listener;

    public NormalTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot true makes the inflated children part of this bar, which is why the
        // findViewById calls on it find them.
        LayoutInflater.from(context).inflate(R.layout.layout_normal_top_bar, this, true);
        mIvLeft = findViewById(R.id.img_left);
        mTvTitle = findViewById(R.id.tv_top_title);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NormalTopBar);
        mTvTitle.setText(a.getString(R.styleable.NormalTopBar_title));
        // The TypedArray is recycled right after reading, as obtainStyledAttributes requires.
        a.recycle();
        mIvLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time, so it can be set after construction; taps
                // before then are dropped.
                if (listener != null) {
                    listener.onLeftClick(v);
                }
            }
        });
        mTvTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTitleClick(v);
                }
            }
        });
    }

    public void setTitleTextSize(float sp) {
        // SP units make the size follow the user's font scale.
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
