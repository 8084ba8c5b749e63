// Stand-in for RxPermissions 0.7 (com.tbruyelle.rxpermissions, RxJava 1): request() checks the permissions and,
// when some are missing, asks for them through the resumed activity (a headless support fragment takes the
// answer) and emits whether all were granted. A request made while no activity is resumed waits for the next.
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;

public class RxPermissions {

    private static final String FRAGMENT_TAG = "RxPermissions";
    private static final int REQUEST_CODE = 42;

    private static RxPermissions sInstance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    // Both only touched on the main thread.
    private final List<Request> mWaiting = new ArrayList<>();
    private final Map<Integer, Request> mAsked = new HashMap<>();
    private FragmentActivity mResumedActivity;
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
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(new ActivityTracker());
        }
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
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mWaiting.add(new Request(permissions, subscriber));
                        askWaiting();
                    }
                });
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

    private void askWaiting() {
        FragmentActivity activity = mResumedActivity;
        while (activity != null && !mWaiting.isEmpty()) {
            Request request = mWaiting.get(0);
            if (request.mSubscriber.isUnsubscribed()) {
                mWaiting.remove(0);
                continue;
            }
            int id = ++mLastId;
            PermissionsFragment fragment = new PermissionsFragment();
            Bundle arguments = new Bundle();
            arguments.putInt(PermissionsFragment.ARG_ID, id);
            fragment.setArguments(arguments);
            try {
                activity.getSupportFragmentManager().beginTransaction()
                        .add(fragment, FRAGMENT_TAG + id)
                        .commitNowAllowingStateLoss();
            } catch (IllegalStateException e) {
                // the activity is going away; the request waits for the next one
                return;
            }
            mWaiting.remove(0);
            mAsked.put(id, request);
            fragment.requestPermissions(request.mPermissions, REQUEST_CODE);
        }
    }

    void onRequestPermissionsResult(int id, int[] grantResults) {
        Request request = mAsked.remove(id);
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

    /** Headless fragment that asks for the permissions and takes the answer. */
    public static class PermissionsFragment extends Fragment {
        static final String ARG_ID = "rxpermissions_id";

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            RxPermissions rxPermissions = sInstance;
            if (rxPermissions != null && getArguments() != null) {
                rxPermissions.onRequestPermissionsResult(getArguments().getInt(ARG_ID), grantResults);
            }
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }

    private final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            if (activity instanceof FragmentActivity) {
                mResumedActivity = (FragmentActivity) activity;
                askWaiting();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity == mResumedActivity) {
                mResumedActivity = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
