/*
 * Shows a progress dialog in the SpinnerProgress style whose spinner_progress text takes the
 * configured theme colour.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.Configuration;

public class SpinnerDialog extends Dialog {

    private Context mContext;

    public SpinnerDialog(Context context) {
        super(context, R.style.SpinnerProgress);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spinner);
        TextView tv = (TextView) findViewById(R.id.spinner_progress);
        // The colour is read through the constructor's context when the dialog is created; the
        // layout must contain spinner_progress as a TextView, since it is used with no null check.
        tv.setTextColor(Configuration.getThemeColor(mContext));
    }
}
