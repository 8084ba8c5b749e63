// Stand-in for RxPermissions 0.7 (com.tbruyelle.rxpermissions, RxJava 1): request() checks the permissions and,
// when some are missing, asks for them at once through its own screen (PermissionsActivity, opened over
// whatever is showing) and emits whether all were granted.
package com.tbruyelle.rxpermissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;

public class RxPermissions {

    private static RxPermissions sInstance;

    private final Context mContext;
    // Requests asked and not yet answered, by id.
    private final Map<Integer, Request> mAsked = new HashMap<>();
    private int mLastId;

    public static synchronized RxPermissions getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != application) {
            sInstance = new RxPermissions(application);
        }
        return sInstance;
    }

    private RxPermissions(Context context) {
        mContext = context;
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                if (isGranted(permissions)) {
                    subscriber.onNext(true);
                    subscriber.onCompleted();
                    return;
                }
                // Each subscription opens its own permission screen, even while the same
                // permissions are already being asked; the real library shares one pending request
                // per permission.
                int id;
                synchronized (mAsked) {
                    id = ++mLastId;
                    mAsked.put(id, new Request(permissions, subscriber));
                }
                mContext.startActivity(new Intent(mContext, PermissionsActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(PermissionsActivity.EXTRA_ID, id)
                        .putExtra(PermissionsActivity.EXTRA_PERMISSIONS, permissions));
            }
        });
    }

    private boolean isGranted(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    static void onRequestPermissionsResult(int id, int[] grantResults) {
        Request request;
        synchronized (sInstance.mAsked) {
            request = sInstance.mAsked.remove(id);
        }
        if (request == null) {
            return;
        }
        boolean granted = grantResults.length == request.mPermissions.length;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (!request.mSubscriber.isUnsubscribed()) {
            request.mSubscriber.onNext(granted);
            request.mSubscriber.onCompleted();
        }
    }

    private static final class Request {
        final String[] mPermissions;
        final Subscriber<? super Boolean> mSubscriber;

        Request(String[] permissions, Subscriber<? super Boolean> subscriber) {
            mPermissions = permissions;
            mSubscriber = subscriber;
        }
    }
}
