/*
 * Customises the library search toolbar: the search bar's back button gets a black back glyph and
 * finishes the hosting activity when tapped, and the search field gets a people-finder hint.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.utils.IconUtils;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fonts.ActivityCloudIcons;
import com.blunderer.materialdesignlibrary.views.ToolbarSearch;

public class SearchToolbar extends ToolbarSearch {

    /**
     * Size passed to IconUtils.buildTextIcon for the back glyph.
     */
    private static final int ICON_SIZE_BACK = 17;

    public SearchToolbar(Context context) {
        super(context);
    }

    public SearchToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initBackButton(ViewGroup searchBar) {
        // The first child of the search bar must be an ImageView, or this cast fails.
        mSearchBarBackButton = (ImageView) searchBar.getChildAt(0);
        mSearchBarBackButton.setImageDrawable(IconUtils.buildTextIcon(getContext(), ActivityCloudIcons.ac_icon_back, Color.BLACK, ICON_SIZE_BACK));
        mSearchBarBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // When mActivity is null the tap does nothing.
                if (mActivity != null) {
                    mActivity.finish();
                }
            }
        });
    }

    @Override
    protected void initSearchEditText(ViewGroup searchBar) {
        // The hint is set after the inherited setup of the search field has run.
        super.initSearchEditText(searchBar);
        mSearchBarEditText.setHint(R.string.people_finder_search_hint);
    }
}
