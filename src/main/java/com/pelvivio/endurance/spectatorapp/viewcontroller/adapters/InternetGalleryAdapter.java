/*
 * Backs a grid of remote photos in square cells, followed by a single footer holding a progress
 * spinner. Positions 0 to n-1 show mData entries and position n is the footer. The count is
 * therefore one more than the list size, and an empty or null list shows only the footer. The
 * footer view is remembered when created so setFooterEnable can animate it in or out later.
 * Tapping a photo opens the details screen with the whole list and the tapped position.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.Configuration;
import com.pelvivio.endurance.spectatorapp.model.pojo.PhotoEntity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.IntagramDetailsActivity;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.List;

public class InternetGalleryAdapter extends RecyclerView.Adapter<InternetGalleryAdapter.ViewHolder> {

    /**
     * Type ids 0 and 1; the footer is always the last position.
     */
    public static final int TYPE_FOOTER = 0;
    public static final int TYPE_CONTENT = TYPE_FOOTER + 1;
    private Context mContext;
    private LayoutInflater mInflater;
    private List<PhotoEntity> mData;
    private int mColumnCount;
    private final int mItemSideLength;
    /**
     * The most recently created footer view; null until RecyclerView creates one.
     */
    private View mFooter;

    public InternetGalleryAdapter(Context context, List<PhotoEntity> data, int columnCount) {
        mContext = context;
        mData = data;
        mInflater = LayoutInflater.from(mContext);
        mColumnCount = columnCount;
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mItemSideLength = wm.getDefaultDisplay().getWidth() / columnCount;
    }

    private PhotoEntity getItem(int index) {
        // Null for a missing list or for an index past its end, such as the footer position.
        return null != mData && index < mData.size() ? mData.get(index) : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case TYPE_FOOTER:
                view = mInflater.inflate(R.layout.progress_bar, null);
                TextView progress = (TextView) view.findViewById(R.id.spinner_progress);
                progress.setTextColor(Configuration.getThemeColor(mContext));
                // The footer plays the scale-in animation as soon as its view is created.
                view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.scale_in));
                mFooter = view;
                break;
            case TYPE_CONTENT:
                view = mInflater.inflate(R.layout.instagram_thumbnail, null);
                //crop the view into square
                view.setLayoutParams(new ViewGroup.LayoutParams(mItemSideLength, mItemSideLength));
                break;
        }
        return new ViewHolder(view, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        // With five photos the count is 6 and position 5 is the footer; with no data, position 0
        // is.
        return position == getItemCount() - 1 ? TYPE_FOOTER : TYPE_CONTENT;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Footer holders need no binding; only content cells are filled.
        switch (getItemViewType(position)) {
            case TYPE_CONTENT:
                buildContent(holder, position);
                break;
        }
    }

    private void buildContent(ViewHolder holder, final int position) {
        final PhotoEntity data = getItem(position);
        if (null == data) {
            return;
        }
        String url;
        try {
            url = data.getSmallUrl();
            // An empty address loads nothing and clears the cell, where Picasso would throw.
            Picasso.with(mContext)
                    .load(TextUtils.isEmpty(url) ? null : url)
                    .into(holder.thumbnail);
            // The click sends the whole list and this position, so the details screen can page
            // through all photos starting at the tapped one. The cast requires the list to be
            // Serializable.
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, IntagramDetailsActivity.class);
                    intent.putExtra("photo_data", (Serializable) mData);
                    intent.putExtra("item_position", position);
                    mContext.startActivity(intent);
                }
            });
        } catch (Exception ex) {
            // Any failure while loading or wiring the cell is printed and the cell is left as it
            // was. The click handler itself runs later, outside this try.
            ex.printStackTrace();
        }
    }

    @Override
    public long getItemId(int position) {
        // Item ids are simply positions.
        return position;
    }

    @Override
    public int getItemCount() {
        return null == mData ? 1 : mData.size() + 1;
    }

    public void setData(List<PhotoEntity> data) {
        // Swaps the list reference only; the RecyclerView is not notified here.
        this.mData = data;
    }

    public void setFooterEnable(boolean isEnabled) {
        // Nothing to toggle before the footer has been created.
        if (null == mFooter) {
            return;
        }
        // isShown is true only if the view and all its ancestors are visible. A request matching
        // the current state is skipped, so the animation does not replay.
        if (isEnabled == mFooter.isShown()) {
            return;
        }
        mFooter.startAnimation(isEnabled ?
                AnimationUtils.loadAnimation(mContext, R.anim.scale_in) :
                AnimationUtils.loadAnimation(mContext, R.anim.scale_out));
        // Visibility is set after the animation starts; GONE also frees the footer's space.
        mFooter.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
    }

    static class ViewHolder
            extends RecyclerView.ViewHolder {
        View footer;
        ImageView thumbnail;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            switch (viewType) {
                case TYPE_FOOTER:
                    footer = itemView;
                    break;
                case TYPE_CONTENT:
                    thumbnail = (ImageView) itemView.findViewById(R.id.instagram_thumbnail);
                    break;
            }
        }
    }
}
