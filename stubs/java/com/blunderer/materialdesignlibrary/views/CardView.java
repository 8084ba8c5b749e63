// Stand-in for the material design library (com.blunderer.materialdesignlibrary): a card with an
// image (app id "thumbnail"), a description and an unread mark (app id "unread").
package com.blunderer.materialdesignlibrary.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blunderer.materialdesignlibrary.utils.Views;

public class CardView extends android.support.v7.widget.CardView {

    /**
     * Image position that puts the image above the description; any other puts it at the start.
     */
    public static final int IMAGE_POSITION_TOP = 2;

    private final LinearLayout mContent;
    private final ImageView mThumbnail;
    private final TextView mDescription;

    public CardView(Context context) {
        super(context);
        int padding = Views.dp(context, 8);
        mContent = new LinearLayout(context);
        mContent.setGravity(Gravity.CENTER);
        mContent.setPadding(padding, padding, padding, padding);
        mThumbnail = new ImageView(context);
        mThumbnail.setId(Views.appId(context, "thumbnail"));
        mThumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mThumbnail.setAdjustViewBounds(true);
        mContent.addView(mThumbnail);
        mDescription = new TextView(context);
        mDescription.setGravity(Gravity.CENTER);
        mDescription.setTextColor(Color.DKGRAY);
        mContent.addView(mDescription);
        addView(mContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView unread = new ImageView(context);
        unread.setId(Views.appId(context, "unread"));
        unread.setVisibility(View.GONE);
        FrameLayout.LayoutParams unreadParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        unreadParams.setMargins(padding, padding, padding, padding);
        addView(unread, unreadParams);
        setImagePosition(IMAGE_POSITION_TOP);
    }

    public void setDescription(String description) {
        mDescription.setText(description);
    }

    public void setImagePosition(int position) {
        boolean top = position == IMAGE_POSITION_TOP;
        mContent.setOrientation(top ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        mThumbnail.setLayoutParams(top
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        mDescription.setLayoutParams(new LinearLayout.LayoutParams(
                top ? ViewGroup.LayoutParams.MATCH_PARENT : 0, ViewGroup.LayoutParams.WRAP_CONTENT, top ? 0f : 2f));
    }
}
