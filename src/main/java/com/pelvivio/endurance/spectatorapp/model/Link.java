/*
 * Navigation entry whose entity is a URL string. Its target is an intent that opens
 * `BrowserActivity` with that URL under "LoadUrl" and a fixed "flurry_event" label.
 */
package com.pelvivio.endurance.spectatorapp.model;

import android.content.Context;
import android.content.Intent;

import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.BrowserActivity;

public class Link extends Navigation<String, Intent> {
    private Context mContext;

    public Link(String entity, Context context) {
        super(entity);
        // Context must be set before `buildIntent`, which reads it.
        this.mContext = context;
        mTarget = buildIntent();
    }

    private Intent buildIntent() {
        Intent intent = new Intent(mContext, BrowserActivity.class);
        intent.putExtra("LoadUrl", mEntity);
        intent.putExtra("flurry_event", "Open Register Link");
        return intent;
    }
}
