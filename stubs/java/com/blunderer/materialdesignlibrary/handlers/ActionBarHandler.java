// Stand-in for the material design library (com.blunderer.materialdesignlibrary): builds the
// toolbar that AActivity makes its support action bar.
package com.blunderer.materialdesignlibrary.handlers;

import android.content.Context;

import com.blunderer.materialdesignlibrary.views.Toolbar;

public abstract class ActionBarHandler {

    protected final Context mContext;

    public ActionBarHandler(Context context) {
        mContext = context;
    }

    public abstract Toolbar build();
}
