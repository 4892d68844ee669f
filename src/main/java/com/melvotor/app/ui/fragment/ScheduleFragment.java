/*
 * Hosts three child fragments (NoStartFragment, ConstructionFragment, CompleteFragment) in one
 * container and switches between them with three text tabs. initView adds all three to
 * R.id.frameLayout at once and shows only the one named by flag, so later switches are plain hide
 * and show calls that keep each child's view and loaded data. A tab click stores the new tab name
 * in flag and then calls hideFragment and showFragment in that order; flag is the only record of
 * the selected tab. A selected tab gets its *_select background and white text, and a normal tab
 * gets its *_normal background and colorName text.
 */
package com.melvotor.app.ui.fragment;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import com.melvotor.app.R;
import com.melvotor.app.base.BaseFragment;

public class ScheduleFragment extends BaseFragment {

    @BindView(R.id.tv_no)
    TextView mTvNoStart;
    @BindView(R.id.tv_construction)
    TextView mTvConstruction;
    @BindView(R.id.tv_complete)
    TextView mTvComplete;

    /**
     * Name of the selected tab: one of construction, complete or nostart. It starts as
     * construction, so initView opens on the construction page.
     */
    private String flag = "construction";

    /**
     * hideFragment and showFragment dereference all three children, so they must not run before
     * initView creates them.
     */
    private CompleteFragment completeFragment;
    private ConstructionFragment constructionFragment;
    private NoStartFragment noStartFragment;

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_schedule;
    }

    @Override
    protected void initView(View view) {

        // All three children are created before any transaction, since every branch below adds all
        // of them.
        constructionFragment = new ConstructionFragment();
        completeFragment = new CompleteFragment();
        noStartFragment = new NoStartFragment();

        FragmentManager fragmentManager = getFragmentManager();
        // Each branch adds all three children to the same container, shows one and hides the other
        // two in the same transaction as its add, and colours the tabs to match.
        if ("nostart".equals(flag)) {
            fragmentManager.beginTransaction().show(noStartFragment).add(R.id.frameLayout, noStartFragment).commit();
            fragmentManager.beginTransaction().hide(completeFragment).add(R.id.frameLayout, completeFragment).commit();
            fragmentManager.beginTransaction().hide(constructionFragment).add(R.id.frameLayout, constructionFragment).commit();

            mTvNoStart.setBackgroundResource(R.drawable.schedule_no_select);
            mTvNoStart.setTextColor(getResources().getColor(R.color.colorWhite));

            mTvConstruction.setBackgroundResource(R.drawable.schedule_doing_normal);
            mTvConstruction.setTextColor(getResources().getColor(R.color.colorName));

            mTvComplete.setBackgroundResource(R.drawable.schedule_complete_normal);
            mTvComplete.setTextColor(getResources().getColor(R.color.colorName));
        } else if ("construction".equals(flag)) {
            fragmentManager.beginTransaction().hide(noStartFragment).add(R.id.frameLayout, noStartFragment).commit();
            fragmentManager.beginTransaction().hide(completeFragment).add(R.id.frameLayout, completeFragment).commit();
            fragmentManager.beginTransaction().show(constructionFragment).add(R.id.frameLayout, constructionFragment).commit();

            mTvNoStart.setBackgroundResource(R.drawable.schedule_no_normal);
            mTvNoStart.setTextColor(getResources().getColor(R.color.colorName));

            mTvConstruction.setBackgroundResource(R.drawable.schedule_doing_select);
            mTvConstruction.setTextColor(getResources().getColor(R.color.colorWhite));

            mTvComplete.setBackgroundResource(R.drawable.schedule_complete_normal);
            mTvComplete.setTextColor(getResources().getColor(R.color.colorName));
        } else {
            fragmentManager.beginTransaction().hide(noStartFragment).add(R.id.frameLayout, noStartFragment).commit();
            fragmentManager.beginTransaction().show(completeFragment).add(R.id.frameLayout, completeFragment).commit();
            fragmentManager.beginTransaction().hide(constructionFragment).add(R.id.frameLayout, constructionFragment).commit();

            mTvNoStart.setBackgroundResource(R.drawable.schedule_no_normal);
            mTvNoStart.setTextColor(getResources().getColor(R.color.colorName));

            mTvConstruction.setBackgroundResource(R.drawable.schedule_doing_normal);
            mTvConstruction.setTextColor(getResources().getColor(R.color.colorName));

            mTvComplete.setBackgroundResource(R.drawable.schedule_complete_select);
            mTvComplete.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    @Override
    protected void bindEvent() {
        // The three tabs share processClick, which tells them apart by view id.
        addClickListener(mTvConstruction);
        addClickListener(mTvComplete);
        addClickListener(mTvNoStart);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void processClick(View view) {
        // Each case records its tab name in flag and then hides the other two pages before showing
        // its own, so both helpers always see the new name.
        switch (view.getId()) {
            case R.id.tv_construction:
                // Tapping the already selected construction tab while its page is visible does
                // nothing, which avoids redundant transactions.
                if ("construction".equals(flag) && constructionFragment.isVisible()) {
                    return;
                }

                flag = "construction";
                hideFragment(flag);
                showFragment(flag);
                break;
            case R.id.tv_complete:
                if ("complete".equals(flag) && constructionFragment.isVisible()) {
                    return;
                }
                flag = "complete";
                hideFragment(flag);
                showFragment(flag);
                break;
            case R.id.tv_no:
                if ("nostart".equals(flag) && constructionFragment.isVisible()) {
                    return;
                }
                flag = "nostart";
                hideFragment(flag);
                showFragment(flag);
                break;
            default:
                break;
        }
    }

    /**
     * Hides the two pages other than tag and resets their tabs to the normal style; nothing
     * happens when both are already hidden. For example, moving from construction to complete
     * hides constructionFragment and noStartFragment and unhighlights their two tabs, leaving the
     * complete tab's style to showFragment.
     */
    private void hideFragment(String tag) {
        FragmentManager fragmentManager = getFragmentManager();
        if ("construction".equals(tag)) {
            if (!completeFragment.isHidden() || !noStartFragment.isHidden()) {
                fragmentManager.beginTransaction().hide(completeFragment).commit();
                fragmentManager.beginTransaction().hide(noStartFragment).commit();

                mTvNoStart.setBackgroundResource(R.drawable.schedule_no_normal);
                mTvNoStart.setTextColor(getResources().getColor(R.color.colorName));
                mTvComplete.setBackgroundResource(R.drawable.schedule_complete_normal);
                mTvComplete.setTextColor(getResources().getColor(R.color.colorName));
            }
        } else if ("complete".equals(tag)) {
            if (!constructionFragment.isHidden() || !noStartFragment.isHidden()) {
                fragmentManager.beginTransaction().hide(constructionFragment).commit();
                fragmentManager.beginTransaction().hide(noStartFragment).commit();

                mTvNoStart.setBackgroundResource(R.drawable.schedule_no_normal);
                mTvNoStart.setTextColor(getResources().getColor(R.color.colorName));
                mTvConstruction.setBackgroundResource(R.drawable.schedule_doing_normal);
                mTvConstruction.setTextColor(getResources().getColor(R.color.colorName));
            }
        } else if ("nostart".equals(tag)){
            if (!completeFragment.isHidden() || !constructionFragment.isHidden()) {
                fragmentManager.beginTransaction().hide(completeFragment).commit();
                fragmentManager.beginTransaction().hide(constructionFragment).commit();

                mTvComplete.setBackgroundResource(R.drawable.schedule_complete_normal);
                mTvComplete.setTextColor(getResources().getColor(R.color.colorName));
                mTvConstruction.setBackgroundResource(R.drawable.schedule_doing_normal);
                mTvConstruction.setTextColor(getResources().getColor(R.color.colorName));
            }

        }
    }

    /**
     * Shows the page named by tag and highlights its tab, skipping both when isVisible already
     * reports true; a tag other than the three names changes nothing.
     */
    private void showFragment(String tag) {
        FragmentManager fragmentManager = getFragmentManager();
        if ("construction".equals(tag)) {
            if (!constructionFragment.isVisible()) {
                fragmentManager.beginTransaction().show(constructionFragment).commit();

                mTvConstruction.setBackgroundResource(R.drawable.schedule_doing_select);
                mTvConstruction.setTextColor(getResources().getColor(R.color.colorWhite));
            }
        } else if ("complete".equals(tag)) {
            if (!completeFragment.isVisible()) {
                fragmentManager.beginTransaction().show(completeFragment).commit();

                mTvComplete.setBackgroundResource(R.drawable.schedule_complete_select);
                mTvComplete.setTextColor(getResources().getColor(R.color.colorWhite));
            }
        }else if ("nostart".equals(tag)){
            if (!noStartFragment.isVisible()) {
                fragmentManager.beginTransaction().show(noStartFragment).commit();

                mTvNoStart.setBackgroundResource(R.drawable.schedule_no_select);
                mTvNoStart.setTextColor(getResources().getColor(R.color.colorWhite));
            }
        }
    }
}
