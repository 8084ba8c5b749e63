// Stand-in for the material design library (com.blunderer.materialdesignlibrary): holds the search
// settings a subclass hands to its ToolbarSearch in build().
package com.blunderer.materialdesignlibrary.handlers;

import android.content.Context;

import com.blunderer.materialdesignlibrary.listeners.OnSearchDynamicListener;
import com.blunderer.materialdesignlibrary.listeners.OnSearchListener;
import com.blunderer.materialdesignlibrary.views.ToolbarSearch;

import java.util.ArrayList;
import java.util.List;

public abstract class ActionBarSearchHandler extends ActionBarHandler {

    protected boolean mAutoCompletionEnabled;
    protected boolean mAutoCompletionDynamic;
    protected List<String> mAutoCompletionSuggestions = new ArrayList<>();
    protected ToolbarSearch.AutoCompletionMode mAutoCompletionMode = ToolbarSearch.AutoCompletionMode.STARTS_WITH;
    protected int mThreshold = 1;
    protected OnSearchListener mOnSearchListener;
    protected OnSearchDynamicListener mOnSearchDynamicListener;

    public ActionBarSearchHandler(Context context, OnSearchListener onSearchListener) {
        super(context);
        mOnSearchListener = onSearchListener;
    }
}
