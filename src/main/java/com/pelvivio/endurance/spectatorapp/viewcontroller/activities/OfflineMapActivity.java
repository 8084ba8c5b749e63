/*
 * Shows a locally stored map image in a zoomable view and offers to replace it when a newer one is
 * available. onCreate builds the OfflineMap from the "OfflineMapUri" extra, then the UI, then
 * loads the local image. Each onStart asks whether a new map exists and, if so, shows a confirm
 * dialog. Accepting starts updateOfflineMap with this activity as listener and shows a spinner,
 * which onUpdateComplete or onUpdateFailed dismisses. One AlertDialog instance is reused for the
 * new-map prompt and for the failure message.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.Configuration;
import com.pelvivio.endurance.spectatorapp.model.OfflineMap;
import com.pelvivio.endurance.spectatorapp.model.UpdateOfflineMapListener;
import com.pelvivio.endurance.spectatorapp.viewcontroller.handlers.CloseActionBarHandler;
import com.pelvivio.endurance.spectatorapp.viewcontroller.widget.SpinnerDialog;
import com.blunderer.materialdesignlibrary.handlers.ActionBarHandler;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

public class OfflineMapActivity extends BackActionBarActivity implements UpdateOfflineMapListener {

    private OfflineMap mOfflineMap;

    private SubsamplingScaleImageView mOfflineMapView;

    private SpinnerDialog mProgressDialog;
    private TextView mProgressText;

    private AlertDialog mAlertDialog;

    @Override
    protected int getContentView() {
        return R.layout.activity_offline_map;
    }

    @Override
    protected ActionBarHandler getActionBarHandler() {
        return new CloseActionBarHandler(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // loadOfflineMap needs both mOfflineMap and mOfflineMapView, so it must follow both init
        // calls.
        initOfflineMap();
        initUi();

        loadOfflineMap();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs after onCreate and on every return to the foreground, so the prompt reappears each
        // time while hasNewMap reports true.
        checkNewOfflineMap();
    }

    private void initUi() {
        setColorTitle(R.string.offline_map_title);

        mProgressDialog = new SpinnerDialog(this);
        // Not cancelable, so the spinner closes only through the update listener callbacks.
        mProgressDialog.setCancelable(false);

        mProgressText = (TextView) findViewById(R.id.spinner_progress);
        mProgressText.setTextColor(Configuration.getThemeColor(this));

        mOfflineMapView = (SubsamplingScaleImageView) findViewById(R.id.offline_map);

        // The same dialog also shows the failure message, so pressing OK there starts another
        // update attempt.
        mAlertDialog = new AlertDialog.Builder(this)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        mOfflineMap.updateOfflineMap(OfflineMapActivity.this);
                        // The progress text is hidden, so the spinner shows without it.
                        mProgressText.setVisibility(View.GONE);
                        mProgressDialog.show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    private void initOfflineMap() {
        String offlineMapUri = getIntent().getStringExtra("OfflineMapUri");

        mOfflineMap = new OfflineMap(this, offlineMapUri);
    }

    private void checkNewOfflineMap() {
        if (mOfflineMap.hasNewMap()) {
            mAlertDialog.setTitle(R.string.offline_map_new_title);
            mAlertDialog.setMessage(getString(R.string.offline_map_new_message));
            mAlertDialog.show();
        }
    }

    private void loadOfflineMap() {
        String uri = mOfflineMap.getLocalPath();

        mOfflineMapView.setImage(ImageSource.uri(uri));
    }

    @Override
    public void onUpdateComplete() {
        mProgressDialog.dismiss();

        // Reloads from getLocalPath so the view picks up the updated image.
        loadOfflineMap();
    }

    @Override
    public void onUpdateFailed() {
        mProgressDialog.dismiss();

        mAlertDialog.setTitle(R.string.offline_map_update_failed_title);
        mAlertDialog.setMessage(getString(R.string.offline_map_update_failed_message));
        mAlertDialog.show();
    }
}
