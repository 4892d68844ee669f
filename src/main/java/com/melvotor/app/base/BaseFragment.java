/*
 * Gives every fragment one view setup. onCreateView inflates getLayoutID() without attaching it
 * and binds the ButterKnife views against that root. It registers with the default EventBus when
 * isRegisterEvent() is true, then runs initView with the root, bindEvent and initData.
 * Registration and binding follow the view's life: onDestroyView undoes both, and a fragment
 * coming back from the back stack redoes them in its next onCreateView.
 */
package com.melvotor.app.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * Base of the construction app's fragments: inflates getLayoutID(), binds the views, then runs
 * initView, bindEvent and initData; views passed to addClickListener() send their clicks to
 * processClick.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    protected Context mContext;
    private Unbinder unbinder;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mContext is set here, before onCreateView, so initView, bindEvent and initData can all
        // use it.
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(getLayoutID(), container, false);
        // Binding goes against the inflated root, since the fragment's views are not yet inside
        // any window.
        unbinder = ButterKnife.bind(this, view);
        if (isRegisterEvent() && !EventBus.getDefault().isRegistered(this)) {
            try {
                EventBus.getDefault().register(this);
            } catch (EventBusException e) {
                // a fragment without @Subscribe methods has nothing to receive
            }
        }
        initView(view);
        bindEvent();
        initData();
        return view;
    }

    protected abstract int getLayoutID();

    protected abstract void initView(View view);

    protected abstract void bindEvent();

    protected abstract void initData();

    protected abstract void processClick(View view);

    /** Whether this fragment receives EventBus events through its @Subscribe methods. */
    public boolean isRegisterEvent() {
        return false;
    }

    protected void addClickListener(View view) {
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        processClick(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        if (unbinder != null) unbinder.unbind();
    }
}
