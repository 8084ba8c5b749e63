// Stand-in for the material design library (com.blunderer.materialdesignlibrary): the plain toolbar.
package com.blunderer.materialdesignlibrary.views;

import android.content.Context;

public class ToolbarDefault extends Toolbar {

    public ToolbarDefault(Context context) {
        super(context);
    }
}
