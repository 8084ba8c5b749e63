/*
 * Polls for friend notifications once a minute while the service exists and shows each returned
 * friend as a system notification that opens HomeActivity. onCreate starts a static Timer running
 * a PollNotificationTask, and onDestroy cancels it. The task loads notifications through
 * FriendManager and receives the list on the main thread as its own Observer. It then posts one
 * notification per friend, keyed by the friend id. The task holds the application context only
 * weakly and skips its work once the context is gone.
 */
package com.pelvivio.endurance.spectatorapp.model.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.Friend;
import com.pelvivio.endurance.spectatorapp.model.event.FriendManager;
import com.pelvivio.endurance.spectatorapp.model.pojo.FriendEntity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.HomeActivity;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;

public class PollNotificationService extends Service {
    public static final String TAG = PollNotificationService.class.getSimpleName();

    /**
     * Milliseconds in one minute; multiplied by INTERVAL_MINUTES it gives the poll period, 60000
     * ms for the value 1.
     */
    private static final long ONE_MINUTE = 60 * 1000;
    private static final int INTERVAL_MINUTES = 1;
    private static final String POLL_NOTIFICATION_TIMER = "PollNotificationTimer";

    /**
     * Static, and initTimer cancels any earlier timer before creating a new one, so only one poll
     * timer is referenced across service instances.
     */
    private static Timer sPollNotificationTimer;
    private PollNotificationTask mTask;

    @Override
    public void onCreate() {
        initTimer();
    }

    @Override
    public void onDestroy() {
        destroyTimer();
    }

    private void initTimer() {
        // Cancelling first stops a leftover timer from polling alongside the new one.
        destroyTimer();
        mTask = new PollNotificationTask(getApplicationContext());
        long interval = ONE_MINUTE * INTERVAL_MINUTES;
        sPollNotificationTimer = new Timer(POLL_NOTIFICATION_TIMER, false);
        // The first poll runs at once (delay 0) and then every interval. Fixed-rate scheduling
        // follows a late run with quicker ones to catch up with the schedule.
        sPollNotificationTimer.scheduleAtFixedRate(mTask, 0, interval);
        Log.d(TAG, TAG + " schedule poll notification in period = " + interval);
    }

    private void destroyTimer() {
        if (sPollNotificationTimer != null) {
            sPollNotificationTimer.cancel();
            // cancel ends the timer thread, purge drops cancelled tasks from its queue, and
            // clearing the field lets a later initTimer start fresh.
            sPollNotificationTimer.purge();
            sPollNotificationTimer = null;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static class PollNotificationTask extends TimerTask implements Observer<List<FriendEntity>> {
        /**
         * Weak, so a pending task does not keep the context alive.
         */
        private WeakReference<Context> mContext;

        public PollNotificationTask(Context context) {
            mContext = new WeakReference<>(context);
        }

        @Override
        public void run() {
            Context context = mContext.get();
            if (context != null) {
                // run executes on the timer thread; observeOn moves the callbacks to the main
                // thread, where the notifications are posted. Each tick subscribes anew, so a slow
                // load can overlap the next one.
                FriendManager.loadNotifications(context).observeOn(AndroidSchedulers.mainThread()).subscribe(this);
            }
        }

        private void showFriendNotification(FriendEntity friendEntity) {
            Context context = mContext.get();
            if (context != null) {
                Friend friend = new Friend(friendEntity);
                String content = friend.getNotificationContent(context);
                // A friend with no notification text is skipped.
                if (!TextUtils.isEmpty(content)) {
                    // The cast keeps only the low 32 bits of the id, e.g. 4294967297 becomes 1. A
                    // repeated id replaces the notification already shown instead of adding
                    // another.
                    long id = Long.valueOf(friend.getId());
                    String title = context.getString(R.string.app_name);
                    showNotification(context, (int) id, title, content);
                }
            }
        }

        private void showNotification(Context context, int id, String title, String content) {
            NotificationCompat.Builder builder = createNotificationBuilder(context, title, content);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(id, builder.build());
        }

        private NotificationCompat.Builder createNotificationBuilder(Context context, String title, String content) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.default_notification)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setAutoCancel(true);

            // The PendingIntent to launch our activity if the user selects this notification
            Intent resultIntent = new Intent(context, HomeActivity.class);
            resultIntent.putExtra("module", "MyFavorite");
            resultIntent.putExtra("SelectedTab", context.getString(R.string.tab_friend_finder));
            // Every notification uses request code 0 and an equal Intent, so they share one
            // PendingIntent; FLAG_UPDATE_CURRENT refreshes its extras instead of keeping the old
            // ones.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(resultPendingIntent);
            return builder;
        }

        @Override
        public void onCompleted() {
            Log.d(TAG, "Poll friend notifications complete");
        }

        @Override
        public void onError(Throwable e) {
            // The error is only logged; the next tick polls again.
            Log.d(TAG, "Poll friend notifications error: ", e);
        }

        @Override
        public void onNext(List<FriendEntity> data) {
            showFriendNotifications(data);
        }

        private void showFriendNotifications(List<FriendEntity> data) {
            // A null or empty list shows nothing.
            if (data != null && !data.isEmpty()) {
                for (FriendEntity friend : data) {
                    showFriendNotification(friend);
                }
            }
        }
    }
}
