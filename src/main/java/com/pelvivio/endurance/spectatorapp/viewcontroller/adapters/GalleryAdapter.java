/*
 * Backs a grid of square cells whose first cell is a camera button and whose other cells show
 * local image paths. Position 0 has type CAMERA_BUTTON, and each later position p shows
 * mData[p-1], so the count is always one more than the list size. Clicks go to the hosting
 * GalleryActivity: the camera cell calls takePhoto and a thumbnail cell calls editPhoto with its
 * path. With any other context, clicks do nothing.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.Configuration;
import com.pelvivio.endurance.spectatorapp.utils.IconUtils;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.GalleryActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fonts.ActivityCloudIcons;
import com.bumptech.glide.Glide;

import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

    private static final String TAG = GalleryAdapter.class.getSimpleName();
    /**
     * View type ids; THUMBNAIL is derived as 2, so the two never collide.
     */
    private static final int CAMERA_BUTTON = 1;
    private static final int THUMBNAIL = CAMERA_BUTTON + 1;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Cell side in pixels: the screen width split evenly among the columns, e.g. 1080 / 3 = 360.
     */
    private int mItemSideLength;
    private List<String> mData;

    public GalleryAdapter(Context context, List<String> data, int columnCount) {
        mContext = context;
        mData = data;
        mInflater = LayoutInflater.from(mContext);
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mItemSideLength = wm.getDefaultDisplay().getWidth() / columnCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first position is the camera button, whatever the list holds.
        return 0 == position ? CAMERA_BUTTON : THUMBNAIL;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the layout's own root size is dropped; the next line sets
        // both width and height to mItemSideLength.
        View view = mInflater.inflate(R.layout.gallery_thumbnail, null);
        //crop the view into square
        view.setLayoutParams(new ViewGroup.LayoutParams(mItemSideLength, mItemSideLength));
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Empty for position 0; only the thumbnail branch uses it.
        final String path = getPhotoPath(position);
        ImageView thumbnail = holder.thumbnail;
        View galleryItem = holder.galleryItem;
        View.OnClickListener listener = null;
        // Switches on the type stored when the holder was created, which RecyclerView matches to
        // getItemViewType for this position.
        switch (holder.viewType) {
            case CAMERA_BUTTON:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        takePhoto();
                    }
                };
                if (thumbnail != null) {
                    setCameraButton(thumbnail);
                }
                break;
            case THUMBNAIL:
                //If path is null or empty, do not show
                if (TextUtils.isEmpty(path)) {
                    return;
                }
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editPhoto(path);
                    }
                };
                if (thumbnail != null) {
                    // Glide loads the file path asynchronously into the cell's image view.
                    Glide.with(mContext)
                            .load(path)
                            .into(thumbnail);
                }
                break;
        }
        // Both are null-checked because the holder's views come from findViewById.
        if (galleryItem != null && listener != null) {
            galleryItem.setOnClickListener(listener);
        }
    }

    private void setCameraButton(ImageView thumbnail) {
        Drawable icon = IconUtils.buildMenuIcon(mContext, ActivityCloudIcons.ac_icon_photo_solid);
        int padding = mContext.getResources().getDimensionPixelSize(R.dimen.gallery_camera_padding);
        thumbnail.setPadding(padding, padding, padding, padding);
        thumbnail.setImageDrawable(icon);
        // The camera cell is painted in the configured theme color and padded so the icon sits
        // inside it.
        thumbnail.setBackgroundColor(Configuration.getThemeColor(mContext));
    }

    private void editPhoto(String path) {
        if (mContext instanceof GalleryActivity) {
            GalleryActivity gallery = (GalleryActivity) mContext;
            gallery.editPhoto(path);
        }
    }

    @Override
    public int getItemCount() {
        // Null data still yields one item, the camera button.
        return null == mData ? 1 : mData.size() + 1;
    }

    private String getPhotoPath(int position) {
        // Maps position p to list index p-1. Position 0, or anything at or beyond getItemCount,
        // gives an empty string. With three paths, position 2 returns mData.get(1).
        return null != mData
                && position > 0 && position < getItemCount()
                ? mData.get(position - 1) : "";
    }

    private void takePhoto() {
        if (mContext instanceof GalleryActivity) {
            GalleryActivity gallery = (GalleryActivity) mContext;
            gallery.takePhoto();
        }
    }

    class ViewHolder
            extends RecyclerView.ViewHolder {
        /**
         * Kept so onBindViewHolder can branch without recomputing the type.
         */
        int viewType;
        View galleryItem;
        ImageView thumbnail;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            if (null != itemView) {
                galleryItem = itemView.findViewById(R.id.gallery_item);
                thumbnail = (ImageView) itemView.findViewById(R.id.gallery_thumbnail);
            }
        }
    }
}
