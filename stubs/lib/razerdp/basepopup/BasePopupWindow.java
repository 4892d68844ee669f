/*
 * Stand-in for BasePopup 2.x's BasePopupWindow. The served 3.x releases (3.1.0, 3.1.8) dropped the
 * onCreateContentView() that this project's popups override, so they do not compile against it.
 * The popup is a dialog holding the content view, placed by the given gravity.
 */
package razerdp.basepopup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public abstract class BasePopupWindow {
    private final Context context;
    private final Dialog dialog;
    private final View contentView;

    public BasePopupWindow(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        contentView = onCreateContentView();
        dialog.setContentView(contentView, contentView.getLayoutParams());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public abstract View onCreateContentView();

    public View createPopupById(int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, new FrameLayout(context), false);
    }

    public BasePopupWindow setPopupGravity(int gravity) {
        dialog.getWindow().setGravity(gravity);
        return this;
    }

    public <T extends View> T findViewById(int id) {
        return contentView.findViewById(id);
    }

    public void showPopupWindow() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
