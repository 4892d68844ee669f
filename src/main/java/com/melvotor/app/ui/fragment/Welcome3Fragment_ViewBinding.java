package com.melvotor.app.ui.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melvotor.app.R;

public class Welcome3Fragment_ViewBinding implements Unbinder {
  private Welcome3Fragment target;

  @UiThread
  public Welcome3Fragment_ViewBinding(Welcome3Fragment target, View source) {
    this.target = target;

    target.mTvStart = Utils.findRequiredViewAsType(source, R.id.tv_start, "field 'mTvStart'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Welcome3Fragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvStart = null;
  }
}
