/*
 * Shows a three-column grid of photos for the hashtag passed in the arguments: it loads the first
 * page on creation, more pages as the user scrolls near the end, and a fresh first page on
 * pull-to-refresh. loadPage sets mIsLoading and dispatches to one of three loaders. Each loader
 * subscribes a PhotoObserver tagged with its PageType, and the observer's onNext hands the list to
 * showPhotos. showPhotos clears the loading flag, adjusts the footer and refresh state, appends to
 * or replaces mData, and records the last photo id as the cursor for the next page. The scroll
 * listener reads mIsLoading through isLoading, so no second page request starts while one is
 * pending.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.event.EventManager;
import com.pelvivio.endurance.spectatorapp.model.instagram.PageType;
import com.pelvivio.endurance.spectatorapp.model.pojo.PhotoEntity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.adapters.InternetGalleryAdapter;

import java.util.List;

import rx.Observer;

public class GalleryPagerItemFragment extends SwipeRefreshFragment<RecyclerView> {

    private static final String TAG = GalleryPagerItemFragment.class.getSimpleName();
    /**
     * Used as the grid span count, as the adapter's column count and as the span width of the
     * footer row, so these three always agree.
     */
    private static final int mColumnCount = 3;
    public static final String ITEM_POSITION = "item_position";
    public static final String PHOTO_DATA = "photo_data";

    private InternetGalleryAdapter mAdapter;
    private Context mContext;
    private RecyclerView mGallery;
    private List<PhotoEntity> mData;
    protected String mTitle;
    /**
     * Cursor for paging: the id of the last photo in the most recent non-empty page; Next pages
     * are requested only while it is non-empty.
     */
    private String mLastPhotoId;
    /**
     * Set by loadPage and cleared by showPhotos or PhotoObserver.onError; it gates both onLoadMore
     * and the scroll listener's end check.
     */
    private boolean mIsLoading;
    /**
     * Stays empty when the argument is empty, so the loaders are always given a non-null tag.
     */
    private String mTag = "";

    @Override
    void onRefresh() {
        loadPage(PageType.Refresh);
    }

    @Override
    int getCustomContentView() {
        return R.layout.fragment_instagram_gallery;
    }

    @Override
    int[] getPullToRefreshColorResources() {
        return new int[] { R.color.default_color_primary };
    }

    @Override
    boolean pullToRefreshEnabled() {
        return true;
    }

    @Override
    protected void initEmptyView(final View rootView) {
        super.initEmptyView(rootView);
        if (mEmptyView != null) {
            TextView icon = (TextView) mEmptyView.findViewById(R.id.empty_icon);
            icon.setText(R.string.instagram_empty_icon);
            TextView description = (TextView) mEmptyView.findViewById(R.id.empty_description);
            description.setText(R.string.instagram_empty_description);
        }
    }

    @Override
    protected void onCreateCustomContentView(final LayoutInflater inflater, final RecyclerView contentView, final Bundle savedInstanceState) {

        // The arguments must carry a non-null "hash_tag" string, because it is upper-cased before
        // the emptiness check.
        final String hashTag = getArguments().getString("hash_tag");
        mTitle = hashTag.toUpperCase();
        if (!TextUtils.isEmpty(hashTag)) {
            mTag = hashTag;
        }

        mContext = getActivity();
        mGallery = contentView;
        mGallery.setHasFixedSize(true);
        mAdapter = new InternetGalleryAdapter(mContext, null, mColumnCount);
        mGallery.setAdapter(mAdapter);
        RecyclerView.LayoutManager lm = getLayoutManager();
        mGallery.setLayoutManager(lm);
        // The cast holds because GridLayoutManager is a LinearLayoutManager, which gives the
        // listener the item count and the first visible position it needs.
        mGallery.addOnScrollListener(new EndlessRecyclerOnScrollListener((LinearLayoutManager) lm) {
            @Override
            public void onLoadMore(final int current_page) {
                if (!mIsLoading) {
                    if (!TextUtils.isEmpty(mLastPhotoId)) {
                        // Load next data
                        loadPage(PageType.Next);
                    }
                }
            }

            @Override
            public boolean isLoading() {
                return mIsLoading;
            }
        });

        // Runs after the listener is attached, so the Init request sets mIsLoading before any
        // scroll event can ask for more.
        loadPage(PageType.Init);
    }

    private RecyclerView.LayoutManager getLayoutManager() {
        GridLayoutManager glManager = new GridLayoutManager(mContext, mColumnCount, GridLayoutManager.VERTICAL, false);
        glManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // The footer spans the whole row
                return mAdapter.getItemViewType(position) == InternetGalleryAdapter.TYPE_FOOTER ? mColumnCount : 1;
            }
        });
        return glManager;
    }

    public void showPhotos(final PageType pageType, final List<PhotoEntity> data) {
        mIsLoading = false;
        if (isRefreshing()) {
            setRefreshing(false);
        }
        // Hide footer if needed
        if (!PageType.Refresh.equals(pageType)) {
            mAdapter.setFooterEnable(false);
        }
        // Enable SwipeRefresh
        if (PageType.Init.equals(pageType)) {
            setRefreshEnabled(true);
        }
        if (data != null && !data.isEmpty()) {
            // Remember all items
            if (mData != null && (pageType != PageType.Refresh)) {
                mData.addAll(data);
            } else {
                mData = data;
            }
            // Display data
            if (mData != null && !mData.isEmpty()) {
                hideEmptyView();
                mAdapter.setData(mData);
                mAdapter.notifyDataSetChanged();
                // Taken from the page that just arrived rather than from mData. After an append
                // both end with the same photo.
                PhotoEntity lastPhoto = data.get(data.size() - 1);
                if (lastPhoto != null) {
                    mLastPhotoId = lastPhoto.getId();
                }
            } else {
                showEmptyView();
            }
        } else {
            // An empty or null page leaves mData and the cursor unchanged; the empty view appears
            // only if no photos were stored before.
            showEmptyView();
        }
    }

    private void showEmptyView() {
        // Guards with isEmptyData so that a failed or empty later page never hides photos already
        // shown.
        if (mEmptyView != null && isEmptyData()) {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isEmptyData() {
        return mData == null || mData.isEmpty();
    }

    private void hideEmptyView() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    private void loadPage(final PageType pageType) {
        mIsLoading = true;
        switch (pageType) {
            case Init:
                // Loaders are asynchronous; mIsLoading stays true until showPhotos or onError
                // runs.
                loadFirstPage();
                break;
            case Refresh:
                refreshPage();
                break;
            case Next:
                loadNextPage();
                break;
            default:
                break;
        }
    }

    /**
     * Pull-to-refresh stays off until the Init request ends, in showPhotos or in
     * PhotoObserver.onError.
     */
    private void loadFirstPage() {
        // Disable SwipeRefresh
        setRefreshEnabled(false);

        // Enable footer
        mAdapter.setFooterEnable(true);
        bindOnUI(EventManager.loadEventPhotos(mContext, mTag)).subscribe(new PhotoObserver(PageType.Init));
    }

    private void loadNextPage() {
        // Load more only if we have parameter
        if (!TextUtils.isEmpty(mLastPhotoId)) {
            // Requests photos after mLastPhotoId; if the cursor is empty, nothing is subscribed.
            bindOnUI(EventManager.loadEventPhotos(mContext, mTag, mLastPhotoId)).subscribe(new PhotoObserver(PageType.Next));
        }
    }

    private void refreshPage() {
        // Disable footer
        mAdapter.setFooterEnable(false);
        bindOnUI(EventManager.loadEventPhotos(mContext, mTag)).subscribe(new PhotoObserver(PageType.Refresh));
    }

    private class PhotoObserver implements Observer<List<PhotoEntity>> {

        private PageType mPageType;

        public PhotoObserver(final PageType pageType) {
            mPageType = pageType;
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(final Throwable e) {
            // Re-enables pull-to-refresh, which loadFirstPage turned off, and leaves any loaded
            // photos visible because showEmptyView checks mData.
            showEmptyView();
            mIsLoading = false;
            setRefreshing(false);
            setRefreshEnabled(true);
            mAdapter.setFooterEnable(false);

            if (mAdapter != null) {
                mAdapter.setFooterEnable(false);
            }
        }

        @Override
        public void onNext(final List<PhotoEntity> data) {
            showPhotos(mPageType, data);
        }
    }

    /**
     * Calls onLoadMore when the user scrolls within visibleThreshold items of the end and the
     * owner reports no load in progress.
     */
    private static abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {
        private int previousTotal = 0; // The total number of items in the dataset after the last load
        private boolean loading = false;
        private int visibleThreshold = 1; // The minimum amount of items to have below your current scroll position before loading more.
        int firstVisibleItem, visibleItemCount, totalItemCount;

        private int current_page = 1;

        private LinearLayoutManager mLinearLayoutManager;

        public EndlessRecyclerOnScrollListener(LinearLayoutManager linearLayoutManager) {
            this.mLinearLayoutManager = linearLayoutManager;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            visibleItemCount = recyclerView.getChildCount();
            totalItemCount = mLinearLayoutManager.getItemCount();
            firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

            if (isLoading()) {
                if (totalItemCount > previousTotal) {
                    previousTotal = totalItemCount;
                }
            }
            // Example: with 30 items (footer included), 12 on screen and the first visible at 18,
            // 30 - 12 = 18 <= 18 + 1, so the next page is requested.
            if (!isLoading() && totalItemCount > visibleItemCount && totalItemCount - visibleItemCount <= (firstVisibleItem + visibleThreshold)) {
                // End has been reached
                current_page++;

                onLoadMore(current_page);

            }
        }

        public abstract boolean isLoading();

        public abstract void onLoadMore(int current_page);
    }
}
