// Stand-in for the material design library (com.blunderer.materialdesignlibrary): base activity
// whose support action bar is the toolbar built by the subclass's ActionBarHandler.
package com.blunderer.materialdesignlibrary.activities;

import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.blunderer.materialdesignlibrary.handlers.ActionBarHandler;
import com.blunderer.materialdesignlibrary.utils.Views;
import com.blunderer.materialdesignlibrary.views.Toolbar;
import com.blunderer.materialdesignlibrary.views.ToolbarDefault;

public abstract class AActivity extends AppCompatActivity {

    private Toolbar mMaterialDesignToolbar;

    /**
     * Builds the toolbar, lays out the screen around it, then makes it the support action bar
     * (which takes over its navigation click listener; subclasses set theirs after this).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBarHandler handler = getActionBarHandler();
        mMaterialDesignToolbar = handler != null ? handler.build() : new ToolbarDefault(this);
        if (enableActionBarShadow()) {
            ViewCompat.setElevation(mMaterialDesignToolbar, Views.dp(this, 4));
        }
        setContentView(createContentView(mMaterialDesignToolbar));
        setSupportActionBar(mMaterialDesignToolbar.getToolbar());
    }

    public android.support.v7.widget.Toolbar getMaterialDesignActionBar() {
        return mMaterialDesignToolbar.getToolbar();
    }

    /**
     * The whole screen, with the given toolbar placed in it.
     */
    protected abstract View createContentView(Toolbar toolbar);

    protected abstract boolean enableActionBarShadow();

    protected abstract ActionBarHandler getActionBarHandler();
}
