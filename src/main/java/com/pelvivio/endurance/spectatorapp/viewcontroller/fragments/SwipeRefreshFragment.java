/*
 * Base class for fragments whose content sits inside a pull-to-refresh layout. onCreateView
 * inflates a shared shell, fills its ViewStub with the subclass layout, keeps the inflated view
 * cast to T, and, when enabled, wires the refresh gesture to the subclass's onRefresh. Subclasses
 * supply the layout id, the spinner colours and the refresh behaviour, then fill the content in
 * onCreateCustomContentView. bindOnUI ties an Observable to the fragment lifecycle and delivers
 * results on the main thread.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.pelvivio.endurance.spectatorapp.R;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public abstract class SwipeRefreshFragment<T> extends RxFragment {

    /**
     * Reference to this fragment that the anonymous refresh listener calls. It is set in onCreate,
     * which runs before onCreateView.
     */
    private SwipeRefreshFragment mFragment;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected View mEmptyView;
    protected T mContentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_swipe_refresh, container, false);

        ViewStub stub = (ViewStub) root.findViewById(R.id.fragment_refresh_stub);
        // ViewStub throws IllegalArgumentException when given an unusable layout resource. The
        // exception is rethrown with a message aimed at subclasses.
        try {
            stub.setLayoutResource(getCustomContentView());
            View inflatedView = stub.inflate();
            if (inflatedView != null) {
                // Unchecked cast. Because of erasure, a T that does not match the inflated root
                // type fails only where mContentView is used.
                mContentView = (T) inflatedView;
            }
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("CustomContentView must have " +
                    "a valid layoutResource");
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id
                .fragment_swipe_refresh);

        if (pullToRefreshEnabled()) {
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    mFragment.onRefresh();
                }
            });
            mSwipeRefreshLayout.setColorSchemeResources(getPullToRefreshColorResources());
        } else {
            // A disabled layout ignores the pull gesture entirely.
            mSwipeRefreshLayout.setEnabled(false);
        }

        if (mContentView != null) {
            // Called only when the stub produced a view, and only after the refresh layout is
            // configured.
            onCreateCustomContentView(inflater, mContentView, savedInstanceState);
        }

        initEmptyView(root);

        return root;
    }

    abstract void onRefresh();

    abstract boolean pullToRefreshEnabled();

    abstract int getCustomContentView();

    protected abstract void onCreateCustomContentView(LayoutInflater inflater, T view,
                                                      Bundle savedInstanceState);

    abstract int[] getPullToRefreshColorResources();

    protected void initEmptyView(View currentView) {
        mEmptyView = currentView.findViewById(R.id.empty_view);
    }

    public boolean isRefreshing() {
        // Reports false before the view exists.
        return (mSwipeRefreshLayout != null) ? mSwipeRefreshLayout.isRefreshing() : false;
    }

    public void setRefreshing(boolean refreshing) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    public void setRefreshEnabled(boolean enabled) {
        // Unlike setRefreshing, this has no null guard, so it must only be called after
        // onCreateView.
        mSwipeRefreshLayout.setEnabled(enabled);
    }

    /**
     * The method's T shadows the class's T. The lifecycle transformer ends the stream at the
     * fragment lifecycle event matching the one at subscription, and observeOn moves delivery to
     * the main thread.
     */
    protected <T> Observable<T> bindOnUI(Observable<T> action) {
        return action
                .compose(this.<T>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
