/*
 * Popup that centers itself on screen and inflates popup_clear_cache as its content; callers find
 * its inner views by id after construction.
 */
package com.melvotor.app.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.melvotor.app.R;

import razerdp.basepopup.BasePopupWindow;

public class ClearCachePopup extends BasePopupWindow {
    public ClearCachePopup(Context context) {
        super(context);
        setPopupGravity(Gravity.CENTER);
    }

    @Override
    public View onCreateContentView() {
        return createPopupById(R.layout.popup_clear_cache);
    }

}
