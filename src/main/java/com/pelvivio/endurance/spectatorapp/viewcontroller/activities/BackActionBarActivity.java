/*
 * Base for screens with a back-style action bar: the navigation button finishes the activity, the
 * action bar comes from BackActionBarHandler, and its shadow is turned off. The click listener is
 * attached only after the parent's onCreate has run.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.activities;

import android.os.Bundle;
import android.view.View;

import com.pelvivio.endurance.spectatorapp.viewcontroller.handlers.BackActionBarHandler;
import com.blunderer.materialdesignlibrary.handlers.ActionBarHandler;

public abstract class BackActionBarActivity extends BaseEventActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getMaterialDesignActionBar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected boolean enableActionBarShadow() {
        return false;
    }

    @Override
    protected ActionBarHandler getActionBarHandler() {
        return new BackActionBarHandler(this);
    }

}
