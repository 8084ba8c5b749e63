// Stand-in for the material design library (com.blunderer.materialdesignlibrary): the list layout
// of ListViewActivity and ListViewFragment, a ListView in a SwipeRefreshLayout with an empty view.
package com.blunderer.materialdesignlibrary.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewLayout extends FrameLayout {

    private final SwipeRefreshLayout mSwipeRefreshLayout;
    private final ListView mListView;
    private View mEmptyView;

    /**
     * A customContentView other than 0 is inflated into the refresh layout and must hold a
     * ListView with the id android.R.id.list. The emptyResource view, if any, starts hidden;
     * ListView.setEmptyView shows it.
     */
    public ListViewLayout(Context context, LayoutInflater inflater, int customContentView, int emptyResource) {
        super(context);
        mSwipeRefreshLayout = new SwipeRefreshLayout(context);
        if (customContentView != 0) {
            inflater.inflate(customContentView, mSwipeRefreshLayout, true);
            mListView = (ListView) mSwipeRefreshLayout.findViewById(android.R.id.list);
        } else {
            mListView = new ListView(context);
            mListView.setId(android.R.id.list);
            mSwipeRefreshLayout.addView(mListView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        addView(mSwipeRefreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (emptyResource != 0) {
            mEmptyView = inflater.inflate(emptyResource, this, false);
            mEmptyView.setVisibility(View.GONE);
            addView(mEmptyView);
        }
    }

    /**
     * Shows the adapter's rows, if there is an adapter, and wires clicks and pull-to-refresh.
     */
    public void setUp(ListAdapter adapter, AdapterView.OnItemClickListener onItemClick,
            AdapterView.OnItemLongClickListener onItemLongClick, boolean pullToRefreshEnabled,
            int[] colorResources, SwipeRefreshLayout.OnRefreshListener onRefresh) {
        if (adapter != null) {
            mListView.setAdapter(adapter);
            mListView.setOnItemClickListener(onItemClick);
            mListView.setOnItemLongClickListener(onItemLongClick);
        }
        mSwipeRefreshLayout.setEnabled(pullToRefreshEnabled);
        if (pullToRefreshEnabled) {
            mSwipeRefreshLayout.setOnRefreshListener(onRefresh);
            if (colorResources != null && colorResources.length > 0) {
                mSwipeRefreshLayout.setColorSchemeResources(colorResources);
            }
        }
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    public ListView getListView() {
        return mListView;
    }

    public View getEmptyView() {
        return mEmptyView;
    }
}
