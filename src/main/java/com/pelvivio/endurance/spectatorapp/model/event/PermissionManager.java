/*
 * Requests Android runtime permissions through RxPermissions bound to the application object. The
 * result comes either as an Observable of the grant result or through a callback with allow and
 * deny branches. Every overload rejects null or empty input before asking, and the callback
 * variants all funnel into the String array overload.
 */
package com.pelvivio.endurance.spectatorapp.model.event;

import android.text.TextUtils;

import com.pelvivio.endurance.spectatorapp.EventApp;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.List;

import rx.Observable;
import rx.Observer;

public class PermissionManager {

    public static Observable<Boolean> requestPermission(String... permissions) {
        // No permissions yields an Observable that completes without emitting.
        if(permissions == null || permissions.length == 0) {
            return Observable.empty();
        }

        return RxPermissions.getInstance(EventApp.getApplication())
            .request(permissions);
    }

    public static void requestPermission(String permission, final PermissionCallback callback) {
        if(TextUtils.isEmpty(permission)) {
            return;
        }
        requestPermission(new String[]{ permission }, callback);
    }

    public static void requestPermission(List<String> permissionList, final PermissionCallback callback) {
        if(permissionList == null || permissionList.isEmpty()) {
            return;
        }
        String[] permissions = permissionList.toArray(new String[permissionList.size()]);
        requestPermission(permissions, callback);
    }

    public static void requestPermission(String[] permissions, final PermissionCallback callback) {
        if(permissions == null || permissions.length == 0) {
            return;
        }

        // Each emitted result maps true to onAllow and false to onDeny. Errors and completion
        // produce no callback, and a null callback drops the result.
        requestPermission(permissions)
            .subscribe(new Observer<Boolean>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable throwable) {
                }

                @Override
                public void onNext(Boolean isGranted) {
                    if(callback == null) {
                        return;
                    }
                    if (isGranted) {
                        callback.onAllow();
                    } else {
                        callback.onDeny();
                    }
                }
            });
    }

    public static interface PermissionCallback {

        void onAllow();

        void onDeny();
    }

    /**
     * Supplies an empty onDeny so callers only implement onAllow.
     */
    public abstract static class PermissionAllowCallback implements PermissionCallback {

        @Override
        public void onDeny() {
        }
    }
}
