/*
 * Starts the Xtify SDK as the event message helper, using the given key or a bundled default, plus
 * the bundled project number.
 */
package com.pelvivio.endurance.spectatorapp.model.event;

import android.content.Context;
import android.text.TextUtils;

import com.pelvivio.endurance.spectatorapp.R;
import com.xtify.sdk.api.XtifySDK;

public class XtifyMessageHelper implements IEventMessageHelper {

    @Override
    public boolean registerMessageServer(Context context, String messageKey) {
        startXtify(context, messageKey);
        // Returns false whatever the outcome of starting the SDK.
        return false;
    }

    private void startXtify(Context context, String xtifyAppKey) {
        if (TextUtils.isEmpty(xtifyAppKey)) {
            xtifyAppKey = context.getString(R.string.xtify_app_key); // default app key.
        }
        XtifySDK.start(context, xtifyAppKey, context.getString(R.string.project_num));
    }

}
