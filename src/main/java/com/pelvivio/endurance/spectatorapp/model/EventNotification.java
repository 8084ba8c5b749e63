/*
 * Turns a push message's extras into a system notification and a local broadcast. The constructor
 * copies string fields out of the bundle. `getActionType` maps the "action" string to an
 * `EventNotificationAction`, and `send` dispatches on it. A participant-detail message marks the
 * participant unread, posts a notification that opens `ParticipantDetailsActivity`, and broadcasts
 * an update. A friend message marks the friend unread through `FriendManager`, posts a
 * notification only if `FriendManager` builds an intent, and broadcasts. The notification id and
 * tag both come from the action type, so each participant or friend has one replaceable
 * notification slot.
 */
package com.pelvivio.endurance.spectatorapp.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.event.FriendManager;
import com.pelvivio.endurance.spectatorapp.model.event.ParticipantManager;
import com.pelvivio.endurance.spectatorapp.utils.StringUtils;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.ParticipantDetailsActivity;

import java.util.Random;

public class EventNotification {
    /**
     * Id for unrecognized actions. `send` never reaches `notify` for them.
     */
    public static final int UNKNOWN = -1;
    /**
     * These ids are the same for every participant or friend; the tag (the participant or friend
     * id) is what keeps their notifications apart.
     */
    public static final int PARTICIPANT_NOTIFICATION_ID = 10000;
    public static final int FRIEND_NOTIFICATION_ID = 20000;

    private Context mContext;
    private String mTitle;
    private String mMessage;
    private String mAction;
    private String mParticipantId;
    private String mMethod;
    private String mFriendId;

    /**
     * `extras` must be non-null. Keys absent from the bundle leave the matching field null.
     */
    public EventNotification(Context context, Bundle extras) {
        this.mContext = context;
        this.mTitle = extras.getString("title");
        this.mMessage = extras.getString("message");
        this.mAction = extras.getString("action");
        this.mParticipantId = extras.getString("participantId");
        this.mMethod = extras.getString("method");
        this.mFriendId = extras.getString("friendId");
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getAction() {
        return mAction;
    }

    public String getParticipantId() {
        return mParticipantId;
    }

    public String getMethod() {
        return mMethod;
    }

    public String getFriendId() {
        return mFriendId;
    }

    /**
     * The name goes through `StringUtils.capitalize` before `valueOf`, which needs an exact
     * constant name. Empty names and names with no matching constant both yield Unknown.
     */
    public EventNotificationAction getActionType() {
        EventNotificationAction action;
        try {
            String actionName = getAction();
            if (TextUtils.isEmpty(actionName)) {
                action = EventNotificationAction.Unknown;
            }
            else {
                actionName = StringUtils.capitalize(actionName);
                action = EventNotificationAction.valueOf(actionName);
            }
        }
        catch (IllegalArgumentException ex) {
            action = EventNotificationAction.Unknown;
        }
        return action;
    }

    /**
     * Unknown actions are ignored: nothing is saved, shown or broadcast.
     */
    public void send() {
        switch (getActionType()) {
            case ParticipantDetail:
                notifyParticipantDetail();
                break;
            case FacebookFriend:
                notifyFacebookFriend();
                break;
        }
    }

    private void notifyParticipantDetail() {
        ParticipantManager.saveUnreadParticipantId(mContext, getParticipantId());
        Log.i("notifyParticipantDetai:", this.mParticipantId);
        Notification notification = buildParticipantDetailNotification();
        notify(notification);
        broadcastParticipantUpdate();
    }

    private void notifyFacebookFriend() {
        FriendManager friendManager = new FriendManager(mContext);
        friendManager.saveUnreadFriendIdByMethod(getFriendId(), getMethod());
        Intent intent = friendManager.buildIntent(getFriendId(), getMethod());
        // Without an intent no notification is shown, but the unread id is still saved and the
        // broadcast still sent.
        if (intent != null) {
            Notification notification = buildNotificationByIntent(intent);
            notify(notification);
        }
        broadcastFriendUpdate();
    }

    private void broadcastParticipantUpdate() {
        Intent intent = new Intent("com.pelvivio.broadcast.update_participant");
        // Receivers get the id under the same "ParticipantId" key the activity intent uses.
        intent.putExtra("ParticipantId", getParticipantId());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void broadcastFriendUpdate() {
        Intent intent = new Intent("com.pelvivio.broadcast.update_friend");
        // Uses the key constants from `Friend`, so receivers read them through `Friend.ID` and
        // `Friend.METHOD`.
        intent.putExtra(Friend.ID, getFriendId());
        intent.putExtra(Friend.METHOD, getMethod());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private Notification buildParticipantDetailNotification() {
        Intent intent = new Intent(mContext, ParticipantDetailsActivity.class);
        intent.putExtra("ParticipantId", getParticipantId());
        // If `ParticipantDetailsActivity` is already on top, it receives this intent instead of a
        // new instance being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return buildNotificationByIntent(intent);
    }

    private Notification buildNotificationByIntent(Intent intent) {
        // PendingIntents are matched on request code plus intent, with extras ignored. A random
        // request code keeps `FLAG_UPDATE_CURRENT` from overwriting the extras of an earlier
        // notification's intent, though two equal random codes would still collide.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.default_notification)
                .setContentTitle(getTitle())
                .setContentText(getMessage())
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent);
        return notificationBuilder.build();
    }

    private void notify(Notification notification) {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the same tag and id replaces the earlier notification. A second message
        // for the same participant therefore updates one entry, while different participants get
        // separate entries.
        notificationManager.notify(getNotificationTag(), getNotificationId(), notification);
    }

    private int getNotificationId() {
        int id;
        EventNotificationAction action = getActionType();
        switch (action) {
            case ParticipantDetail:
                id = PARTICIPANT_NOTIFICATION_ID;
                break;
            case FacebookFriend:
                id = FRIEND_NOTIFICATION_ID;
                break;
            default:
                id = UNKNOWN;
                break;
        }
        return id;
    }

    private String getNotificationTag() {
        String tag;
        EventNotificationAction action = getActionType();
        switch (action) {
            case ParticipantDetail:
                tag = getParticipantId();
                break;
            case FacebookFriend:
                tag = getFriendId();
                break;
            default:
                // Unknown actions get a null tag and, from the method above, the `UNKNOWN` id.
                tag = null;
                break;
        }
        return tag;
    }
}
