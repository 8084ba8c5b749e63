// Part of the RxPermissions stand-in: a see-through screen that asks Android for one request's permissions,
// hands the answer to RxPermissions and closes.
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;

public class PermissionsActivity extends Activity {

    static final String EXTRA_ID = "rxpermissions_id";
    static final String EXTRA_PERMISSIONS = "rxpermissions_permissions";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        RxPermissions.onRequestPermissionsResult(getIntent().getIntExtra(EXTRA_ID, 0), grantResults);
        finish();
    }
}
