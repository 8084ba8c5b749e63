// Stand-in for Google Play services' GcmReceiver (com.google.android.gms.gcm): the manifest receiver for
// com.google.android.c2dm.intent.RECEIVE; it starts the app's service that handles the same action.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public class GcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent.getAction());
        service.setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveService(service, 0);
        if (info == null || info.serviceInfo == null) {
            return;
        }
        service.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        context.startService(service);
    }
}
