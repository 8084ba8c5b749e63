// Stand-in for the material design library (com.blunderer.materialdesignlibrary): draws the rows of
// the navigation drawer (icon markup, title, badge or unread dot) and marks the selected one.
package com.blunderer.materialdesignlibrary.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.widget.TextViewCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blunderer.materialdesignlibrary.models.ListItem;
import com.blunderer.materialdesignlibrary.models.NavigationDrawerListItemTopFragment;
import com.blunderer.materialdesignlibrary.models.NavigationDrawerListItemTopIntent;
import com.blunderer.materialdesignlibrary.utils.Views;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.List;

public class NavigationDrawerAdapter extends ArrayAdapter<ListItem> {

    private static final int DEFAULT_TEXT_COLOR = 0xDE000000;

    private int mSelectedPosition = -1;

    /**
     * Shows the rows of the given list itself, so changes to it show after notifyDataSetChanged.
     */
    public NavigationDrawerAdapter(Context context, List<ListItem> items) {
        super(context, 0, items);
    }

    public void setNavigationDrawerSelectedItemPosition(int position) {
        mSelectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Row row = convertView != null ? (Row) convertView.getTag() : new Row(getContext());
        ListItem item = getItem(position);
        row.mIcon.setText(item.getIcon() != null ? item.getIcon() : "");
        row.mTitle.setText(item.getTitle());
        row.mIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        row.mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        Drawable badge = null;
        if (item instanceof NavigationDrawerListItemTopFragment) {
            NavigationDrawerListItemTopFragment fragmentItem = (NavigationDrawerListItemTopFragment) item;
            boolean selected = position == mSelectedPosition;
            int textColor = selected ? fragmentItem.getFontColor() : DEFAULT_TEXT_COLOR;
            row.mView.setBackgroundColor(selected ? fragmentItem.getThemeColor() : Color.TRANSPARENT);
            row.mIcon.setTextColor(textColor);
            row.mTitle.setTextColor(textColor);
            badge = fragmentItem.getUnreadBadge();
            if (badge == null && fragmentItem.hasUnread()) {
                GradientDrawable dot = new GradientDrawable();
                dot.setShape(GradientDrawable.OVAL);
                dot.setColor(selected ? fragmentItem.getFontColor() : fragmentItem.getThemeColor());
                int size = Views.dp(getContext(), 10);
                dot.setSize(size, size);
                badge = dot;
            }
        } else if (item instanceof NavigationDrawerListItemTopIntent) {
            NavigationDrawerListItemTopIntent intentItem = (NavigationDrawerListItemTopIntent) item;
            row.mIcon.setTextColor(DEFAULT_TEXT_COLOR);
            row.mTitle.setTextColor(DEFAULT_TEXT_COLOR);
            if (intentItem.getIconTextStyle() != 0) {
                TextViewCompat.setTextAppearance(row.mIcon, intentItem.getIconTextStyle());
            }
            if (intentItem.getTitleTextStyle() != 0) {
                TextViewCompat.setTextAppearance(row.mTitle, intentItem.getTitleTextStyle());
            }
            if (intentItem.getRowSelector() != 0) {
                row.mView.setBackgroundResource(intentItem.getRowSelector());
            } else {
                row.mView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        row.mBadge.setImageDrawable(badge);
        row.mBadge.setVisibility(badge != null ? View.VISIBLE : View.GONE);
        return row.mView;
    }

    private static class Row {

        final LinearLayout mView;
        final TextView mIcon;
        final TextView mTitle;
        final ImageView mBadge;

        Row(Context context) {
            int padding = Views.dp(context, 16);
            mView = new LinearLayout(context);
            mView.setOrientation(LinearLayout.HORIZONTAL);
            mView.setGravity(Gravity.CENTER_VERTICAL);
            mView.setMinimumHeight(Views.dp(context, 48));
            mView.setPadding(padding, 0, padding, 0);
            mIcon = new IconTextView(context);
            mIcon.setGravity(Gravity.CENTER_VERTICAL);
            mView.addView(mIcon, new LinearLayout.LayoutParams(Views.dp(context, 40), ViewGroup.LayoutParams.WRAP_CONTENT));
            mTitle = new TextView(context);
            mTitle.setSingleLine();
            mView.addView(mTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            mBadge = new ImageView(context);
            mBadge.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            int badgeSize = Views.dp(context, 24);
            mView.addView(mBadge, new LinearLayout.LayoutParams(badgeSize, badgeSize));
            mView.setTag(this);
        }
    }
}
