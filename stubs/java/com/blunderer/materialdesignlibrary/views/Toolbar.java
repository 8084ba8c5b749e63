// Stand-in for the material design library (com.blunderer.materialdesignlibrary): a container
// holding the support Toolbar that becomes the activity's action bar.
package com.blunderer.materialdesignlibrary.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.blunderer.materialdesignlibrary.utils.Views;

public abstract class Toolbar extends FrameLayout {

    private final android.support.v7.widget.Toolbar mToolbar;

    public Toolbar(Context context) {
        this(context, null);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mToolbar = new android.support.v7.widget.Toolbar(context);
        addView(mToolbar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, actionBarSize(context)));
    }

    public android.support.v7.widget.Toolbar getToolbar() {
        return mToolbar;
    }

    static int actionBarSize(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int size = a.getDimensionPixelSize(0, Views.dp(context, 56));
        a.recycle();
        return size;
    }
}
