// Stand-in for the material design library (com.blunderer.materialdesignlibrary): an activity
// showing the subclass's layout under the toolbar.
package com.blunderer.materialdesignlibrary.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.blunderer.materialdesignlibrary.views.Toolbar;

public abstract class Activity extends AActivity {

    protected abstract int getContentView();

    @Override
    protected View createContentView(Toolbar toolbar) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout content = new FrameLayout(this);
        getLayoutInflater().inflate(getContentView(), content, true);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }
}
