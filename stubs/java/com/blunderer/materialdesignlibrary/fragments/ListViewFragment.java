// Stand-in for the material design library (com.blunderer.materialdesignlibrary): a fragment
// showing the subclass's adapter in a ListView with pull-to-refresh and an empty view.
package com.blunderer.materialdesignlibrary.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.blunderer.materialdesignlibrary.views.ListViewLayout;

public abstract class ListViewFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, SwipeRefreshLayout.OnRefreshListener {

    protected ListView mListView;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected View mEmptyView;

    public abstract ListAdapter getListAdapter();

    public abstract boolean useCustomContentView();

    public abstract int getCustomContentView();

    public abstract boolean pullToRefreshEnabled();

    public abstract int[] getPullToRefreshColorResources();

    /**
     * Layout shown by mListView.setEmptyView(mEmptyView); 0 for none.
     */
    protected int getEmptyResource() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListViewLayout layout = new ListViewLayout(getActivity(), inflater,
                useCustomContentView() ? getCustomContentView() : 0, getEmptyResource());
        mListView = layout.getListView();
        mSwipeRefreshLayout = layout.getSwipeRefreshLayout();
        mEmptyView = layout.getEmptyView();
        layout.setUp(getListAdapter(), this, this, pullToRefreshEnabled(),
                getPullToRefreshColorResources(), this);
        return layout;
    }
}
