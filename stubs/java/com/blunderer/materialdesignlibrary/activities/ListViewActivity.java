// Stand-in for the material design library (com.blunderer.materialdesignlibrary): an activity
// showing the subclass's adapter in a ListView under the toolbar, with pull-to-refresh, an empty
// view and an empty container (app id "snack_bar_anchor") over the top of the list.
package com.blunderer.materialdesignlibrary.activities;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.blunderer.materialdesignlibrary.utils.Views;
import com.blunderer.materialdesignlibrary.views.ListViewLayout;
import com.blunderer.materialdesignlibrary.views.Toolbar;

public abstract class ListViewActivity extends AActivity implements AdapterView.OnItemClickListener,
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

    public void setRefreshing(boolean refreshing) {
        mSwipeRefreshLayout.setRefreshing(refreshing);
    }

    @Override
    protected View createContentView(Toolbar toolbar) {
        ListViewLayout layout = new ListViewLayout(this, getLayoutInflater(),
                useCustomContentView() ? getCustomContentView() : 0, getEmptyResource());
        mListView = layout.getListView();
        mSwipeRefreshLayout = layout.getSwipeRefreshLayout();
        mEmptyView = layout.getEmptyView();
        layout.setUp(getListAdapter(), this, this, pullToRefreshEnabled(),
                getPullToRefreshColorResources(), this);

        FrameLayout snackBarAnchor = new FrameLayout(this);
        snackBarAnchor.setId(Views.appId(this, "snack_bar_anchor"));
        layout.addView(snackBarAnchor, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }
}
