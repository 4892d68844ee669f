/* Stand-in for SmartRefreshLayout 1.x's ClassicsHeader: a text line shown while refreshing. */
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class ClassicsHeader extends TextView {
    public ClassicsHeader(Context context) {
        super(context);
        // Fixed text; the real header also shows arrow icons.
        setText("正在刷新...");
        setGravity(Gravity.CENTER);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(0, pad, 0, pad);
    }
}
