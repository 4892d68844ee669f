/*
 * Centered popup whose content is the popup_project_select layout; LoginActivity looks up its
 * RecyclerView by id and attaches the project adapter.
 */
package com.melvotor.app.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.melvotor.app.R;

import razerdp.basepopup.BasePopupWindow;

public class ProjectSelectPopup extends BasePopupWindow {
    public ProjectSelectPopup(Context context) {
        super(context);
        setPopupGravity(Gravity.CENTER);
    }

    @Override
    public View onCreateContentView() {
        return createPopupById(R.layout.popup_project_select);
    }

}
