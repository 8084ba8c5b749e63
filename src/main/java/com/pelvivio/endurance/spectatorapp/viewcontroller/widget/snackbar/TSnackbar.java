/*
 * Builds a top-aligned bar of one TextView inside a LinearLayout, attaches it to the container
 * chosen by make(), slides it in on show() and removes it after a delay posted on the main looper.
 * show() and dismiss() share mHandler and mHideRunnable: show() reposts the timed hide, dismiss()
 * cancels it and detaches the view. The views are built once per instance, so the same instance
 * can be shown again after a dismiss.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.widget.snackbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A snackbar shown at the top of an anchor container. The anchor itself receives the bar when it
 * is a ViewGroup, otherwise its parent does. The bar hides itself after its duration.
 */
public final class TSnackbar {

    /**
     * Zero stands for the default long delay, so a duration of 0 ms cannot be asked for; any other
     * value is taken as milliseconds.
     */
    public static final int LENGTH_LONG = 0;

    private static final int LONG_DURATION_MS = 2750;
    private static final int ANIMATION_DURATION_MS = 250;
    private static final int PADDING_DP = 12;
    private static final int TEXT_SIZE_SP = 14;

    private final ViewGroup mParent;
    private final LinearLayout mView;
    private final TextView mMessageView;
    private final int mDuration;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private TSnackbar(ViewGroup parent, CharSequence text, int duration) {
        mParent = parent;
        mDuration = duration;
        Context context = parent.getContext();
        int padding = dp(context, PADDING_DP);

        mView = new LinearLayout(context);
        mView.setOrientation(LinearLayout.HORIZONTAL);
        mView.setGravity(Gravity.CENTER_VERTICAL);
        mView.setPadding(padding, padding, padding, padding);
        // Clickable so taps on the bar are consumed instead of reaching the views under it.
        mView.setClickable(true);

        mMessageView = new TextView(context);
        mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        mMessageView.setGravity(Gravity.CENTER_VERTICAL);
        mMessageView.setCompoundDrawablePadding(padding);
        mMessageView.setText(text);
        mView.addView(mMessageView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The duration is LENGTH_LONG or a time in milliseconds.
     */
    public static TSnackbar make(View anchor, @StringRes int resId, int duration) {
        // A non-ViewGroup anchor that is not attached has no parent, which is refused below.
        ViewGroup parent = anchor instanceof ViewGroup ? (ViewGroup) anchor : (ViewGroup) anchor.getParent();
        if (parent == null) {
            throw new IllegalArgumentException("The anchor has no container to show a snackbar in.");
        }
        return new TSnackbar(parent, anchor.getResources().getText(resId), duration);
    }

    public TSnackbar setTextColor(int color) {
        mMessageView.setTextColor(color);
        return this;
    }

    public TSnackbar setBackgroundResource(@DrawableRes int resId) {
        mView.setBackgroundResource(resId);
        return this;
    }

    /**
     * Puts the icon, sized to sizePx square, to the left of the text.
     */
    public TSnackbar addIcon(@DrawableRes int resId, int sizePx) {
        Drawable icon = ContextCompat.getDrawable(mView.getContext(), resId);
        if (icon != null) {
            icon.setBounds(0, 0, sizePx, sizePx);
        }
        // A resource that yields no drawable leaves the left slot null, which clears any earlier
        // icon.
        mMessageView.setCompoundDrawables(icon, null, null, null);
        return this;
    }

    public void show() {
        // Dropping the pending hide first means a second show() restarts the delay instead of
        // adding a second hide.
        mHandler.removeCallbacks(mHideRunnable);
        if (mView.getParent() == null) {
            // Gravity.TOP is honoured by FrameLayout parents; only an unattached bar is added, so
            // repeated show() calls don't add it twice.
            mParent.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            mView.bringToFront();
            // Slides from one own height above its place (-1 relative to self) down to 0 over 250
            // ms.
            Animation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
            slideIn.setDuration(ANIMATION_DURATION_MS);
            mView.startAnimation(slideIn);
        }
        // LENGTH_LONG hides after 2750 ms; a duration of 1500 hides after 1500 ms.
        mHandler.postDelayed(mHideRunnable, mDuration == LENGTH_LONG ? LONG_DURATION_MS : mDuration);
    }

    /**
     * True from show() until the bar hides itself or is dismissed.
     */
    public boolean isShown() {
        return mView.getParent() != null;
    }

    /**
     * Hides the bar at once and drops its timed hide, like dismiss().
     */
    public void cancel() {
        dismiss();
    }

    public void dismiss() {
        mHandler.removeCallbacks(mHideRunnable);
        // Clearing the animation lets the view go at once even mid slide-in; a second dismiss()
        // finds no parent and only drops the callback.
        mView.clearAnimation();
        ViewGroup parent = (ViewGroup) mView.getParent();
        if (parent != null) {
            parent.removeView(mView);
        }
    }

    private static int dp(Context context, int value) {
        // Scales by display density and truncates: 12 dp at density 1.5 gives 18 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
