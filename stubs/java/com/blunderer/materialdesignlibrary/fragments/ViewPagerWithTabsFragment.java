// Stand-in for the material design library (com.blunderer.materialdesignlibrary): a fragment
// showing the ViewPagerHandler's pages in a ViewPager under a row of tabs.
package com.blunderer.materialdesignlibrary.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.blunderer.materialdesignlibrary.handlers.ViewPagerHandler;
import com.blunderer.materialdesignlibrary.models.ViewPagerItem;
import com.blunderer.materialdesignlibrary.utils.Views;
import com.blunderer.materialdesignlibrary.views.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public abstract class ViewPagerWithTabsFragment extends Fragment {

    protected ViewPager mViewPager;

    private List<ViewPagerItem> mViewPagerItems = new ArrayList<>();
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    private PagerSlidingTabStrip mTabs;
    private int mViewPagerId;

    public abstract ViewPagerHandler getViewPagerHandler();

    /**
     * Page shown first; called once mViewPager holds the pages. Out of range keeps page 0.
     */
    public abstract int defaultViewPagerPageSelectedPosition();

    /**
     * True: the tabs share the width; false: each is as wide as its title.
     */
    protected boolean expandTabs() {
        return false;
    }

    /**
     * Called once the tabs are built, to style them.
     */
    protected void setCustomTabsStyle(PagerSlidingTabStrip tabs) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPagerHandler handler = getViewPagerHandler();
        mViewPagerItems = handler != null ? handler.getViewPagerItems() : new ArrayList<ViewPagerItem>();
        // Kept for the fragment's life, so a new view finds the pages already added under it.
        mViewPagerId = View.generateViewId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        mTabs = new PagerSlidingTabStrip(getActivity());
        root.addView(mTabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Views.dp(getActivity(), 48)));
        mViewPager = new ViewPager(getActivity());
        mViewPager.setId(mViewPagerId);
        root.addView(mViewPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mViewPagerItems.get(position).getFragment();
            }

            @Override
            public int getCount() {
                return mViewPagerItems.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return mViewPagerItems.get(position).getTitle();
            }
        });
        mTabs.setShouldExpand(expandTabs());
        mTabs.setViewPager(mViewPager);
        mTabs.setOnPageChangeListener(mOnPageChangeListener);
        setCustomTabsStyle(mTabs);

        int position = defaultViewPagerPageSelectedPosition();
        if (position >= 0 && position < mViewPagerItems.size()) {
            mViewPager.setCurrentItem(position);
        }
        return root;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
        if (mTabs != null) {
            mTabs.setOnPageChangeListener(listener);
        }
    }

    /**
     * Hands the result on to the page shown, since the pages' requests are started by this
     * fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mViewPager != null && mViewPager.getCurrentItem() < mViewPagerItems.size()) {
            mViewPagerItems.get(mViewPager.getCurrentItem()).getFragment().onActivityResult(requestCode, resultCode, data);
        }
    }
}
