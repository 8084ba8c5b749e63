/*
 * Supplies ViewPager pages of remote photos, each a square image at screen width with a view count
 * and an HTML caption. instantiateItem builds a page once per position and stores it in mCache.
 * destroyItem only detaches it from the container, so returning to a page re-adds the same view
 * with its already loaded image. While the large image loads, a themed progress text is shown;
 * PageCallback scales that text out on success and then fades the image in. The context is held
 * weakly, and no page is built once it is gone.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.Configuration;
import com.pelvivio.endurance.spectatorapp.model.pojo.PhotoEntity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InternetPagerAdapter
        extends PagerAdapter {

    /**
     * Weak, so the adapter does not keep the context alive; instantiateItem checks it on each
     * call.
     */
    private WeakReference<Context> mContext;
    private List<PhotoEntity> mData;
    /**
     * Page views by position, kept after destroyItem so they can be reused.
     */
    private Map<Integer, View> mCache;
    private final int mGallerySideLength;
    /**
     * One fade-in animation shared by every page's callback.
     */
    private Animation mFadeIn;

    public InternetPagerAdapter(Context context, List<PhotoEntity> data) {
        mContext = new WeakReference<>(context);
        mData = data;
        mCache = new HashMap<>();
        mFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The gallery area is a square whose side is the screen width, e.g. 1080x1080 on a screen
        // 1080 pixels wide.
        mGallerySideLength = wm.getDefaultDisplay().getWidth();
    }

    @Override
    public int getCount() {
        return null == mData ? 0 : mData.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their own view, since instantiateItem returns it.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View item = null;
        Object result = null;
        Context context = mContext.get();
        if (null == context) {
            // Without a context, no page can be inflated.
            return null;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        // Built only on the first visit to a position.
        if (null != mCache && null == mCache.get(position)) {
            item = inflater.inflate(R.layout.instagram_details_item, null);
            View gallery = item.findViewById(R.id.instagram_details_item_gallery);
            gallery.setLayoutParams(new LinearLayout.LayoutParams(mGallerySideLength, mGallerySideLength));
            TextView progress = (TextView) item.findViewById(R.id.spinner_progress);
            progress.setTextColor(Configuration.getThemeColor(context));
            ImageView thumbnail = (ImageView) item.findViewById(R.id.instagram_details_item_thumbnail);
            TextView viewCountView = (TextView) item.findViewById(R.id.instagram_details_item_view_count);
            TextView captionTextView = (TextView) item.findViewById(R.id.instagram_details_item_caption_text);
            PhotoEntity data = mData.get(position);
            String url = data.getLargeUrl();
            // The large image URL loads into the thumbnail, and the callback handles the switch
            // from progress text to image.
            Picasso.with(context)
                    .load(url)
                    .into(thumbnail, new PageCallback(context, progress, thumbnail));
            int viewCount = data.getViews();
            // The text is the count, a space and the upper-cased resource string, e.g. 42 followed
            // by that word.
            String views = " " + context.getString(R.string.instagram_description_views).toUpperCase();
            viewCountView.setText(viewCount + views);
            String description = data.getDescription();
            // The description is parsed as HTML so its markup renders as styled text.
            captionTextView.setText(Html.fromHtml(description));
            mCache.put(position, item);
        }
        if (null != mCache) {
            // Cached or new, the same view is added to the pager and returned as the page key.
            container.addView(mCache.get(position));
            result = mCache.get(position);
        }

        return result;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view from the pager but leaves it in mCache.
        container.removeView(mCache.get(position));
    }

    /**
     * Picasso's callback for one page: onSuccess and onAnimationEnd act on that page's views.
     */
    private class PageCallback implements Callback, Animation.AnimationListener {
        /**
         * Loaded per callback rather than shared. This callback installs itself as the animation's
         * listener, so a shared instance would report only to the last page.
         */
        private Animation mScaleOut;
        /**
         * Weak references; if a view has been collected, the related step is skipped.
         */
        private WeakReference<TextView> mProgress;
        private WeakReference<ImageView> mThumbnail;

        PageCallback(Context context, TextView progress, ImageView thumbnail) {
            mScaleOut = AnimationUtils.loadAnimation(context, R.anim.scale_out);
            mProgress = new WeakReference<>(progress);
            mThumbnail = new WeakReference<>(thumbnail);
        }

        @Override
        public void onSuccess() {
            // The listener is set before starting, so onAnimationEnd runs when the scale-out
            // finishes.
            mScaleOut.setAnimationListener(this);
            TextView progress = mProgress.get();
            if (null != progress) {
                progress.startAnimation(mScaleOut);
            }
        }

        @Override
        public void onError() {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            TextView progress = mProgress.get();
            if (null != progress) {
                progress.setVisibility(View.GONE);
            }
            ImageView thumbnail = mThumbnail.get();
            if (null != thumbnail) {
                // The image is revealed only after the progress text has gone.
                thumbnail.startAnimation(mFadeIn);
                thumbnail.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
}
