package com.pelvivio.endurance.spectatorapp.model.event;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.EventNotification;
import com.pelvivio.endurance.spectatorapp.model.friendfinder.FriendFinderMethod;
import com.pelvivio.endurance.spectatorapp.model.pojo.DeviceRequest;
import com.pelvivio.endurance.spectatorapp.model.pojo.FriendEntity;
import com.pelvivio.endurance.spectatorapp.model.pojo.FriendFinderEntity;
import com.pelvivio.endurance.spectatorapp.model.pojo.FriendFinderRequest;
import com.pelvivio.endurance.spectatorapp.model.pojo.LocationEntity;
import com.pelvivio.endurance.spectatorapp.model.pojo.PeopleEntity;
import com.pelvivio.endurance.spectatorapp.utils.StorageUtils;
import com.pelvivio.endurance.spectatorapp.utils.StringUtils;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.FriendFinderAddActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.HomeActivity;
import com.facebook.AccessToken;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import rx.Observable;
import rx.functions.Func1;

/**
 * Friend-finder helpers. The static calls build a request from the stored event id and the current
 * Facebook token or user id, and return an empty Observable when there is no access token.
 * Instance methods keep per-type lists of unread friend ids in storage and clear the matching
 * notifications.
 */
public class FriendManager {
    private static final String TAG = FriendManager.class.getSimpleName();

    /**
     * In seconds. isGeoTimeExpired treats a friend location older than this as stale.
     */
    public static final int ONLINE_INTERVAL = 30;

    private Context mContext;

    public FriendManager(Context context) {
        mContext = context;
    }

    public static Observable<FriendFinderEntity> refreshFriends(Context context) {
        Observable<FriendFinderEntity> observable;
        // Observable.empty() completes without emitting, so subscribers get only onCompleted when
        // logged out.
        if (!isFacebookLogin()) {
            observable = Observable.empty();
        } else {
            String eventId = ConfigurationManager.loadEventId(context);
            String facebookToken = FriendManager.loadFacebookToken();
            FriendFinderRequest postData = FriendFinderRequest.createRefreshRequest(eventId, facebookToken);
            observable = EventService.refreshFriends(postData);
        }
        return observable;
    }

    public static Observable<FriendFinderEntity> loadFriends(Context context) {
        return loadFriends(context, false);
    }

    public static Observable<FriendFinderEntity> loadFriends(Context context, boolean onlyConnected) {
        Observable<FriendFinderEntity> observable;
        if (!isFacebookLogin()) {
            observable = Observable.empty();
        } else {
            String eventId = ConfigurationManager.loadEventId(context);
            String facebookId = loadFacebookUserId();
            FriendFinderRequest postData = FriendFinderRequest.createLoadRequest(eventId, facebookId, onlyConnected);
            observable = EventService.getFriends(postData);
        }
        return observable;
    }

    public static Observable<FriendFinderEntity> relateFriend(Context context, FriendFinderMethod method, String userId) {
        // The method is sent as the uncapitalized enum name. getMethodType capitalizes before
        // valueOf, so the two must stay inverse.
        return relateFriend(context, StringUtils.uncapitalize(method.toString()), userId);
    }

    private static Observable<FriendFinderEntity> relateFriend(final Context context, String method, String userId) {
        Observable observable;
        if (!isFacebookLogin()) {
            observable = Observable.empty();
        } else {
            String eventId = ConfigurationManager.loadEventId(context);
            String facebookUserId = loadFacebookUserId();
            FriendFinderRequest postData = FriendFinderRequest.createRelateRequest(eventId, facebookUserId, method, userId);
            // The relate response is discarded. Subscribers instead get the full friend list (not
            // only connected friends) from a fresh loadFriends call, which is empty if the token
            // is gone by then.
            observable = EventService.relateFriend(postData)
                    .flatMap(new Func1<FriendFinderEntity, Observable<FriendFinderEntity>>() {
                        @Override
                        public Observable<FriendFinderEntity> call(FriendFinderEntity entity) {
                            return loadFriends(context);
                        }
                    });
        }
        return observable;
    }

    public static Observable<FriendFinderEntity> switchLocationEnabled(Context context, boolean enabled) {
        Observable<FriendFinderEntity> observable;
        if (!isFacebookLogin()) {
            observable = Observable.empty();
        } else {
            String eventId = ConfigurationManager.loadEventId(context);
            String facebookId = loadFacebookUserId();
            FriendFinderRequest postData = FriendFinderRequest.createSwitchLocationRequest(eventId, facebookId, enabled);
            observable = EventService.switchLocationEnabled(postData);
        }
        return observable;
    }

    public static Observable<FriendFinderEntity> uploadLocation(Context context, Location location) {
        Observable<FriendFinderEntity> observable;
        if (location == null) {
            observable = Observable.empty();
        } else {
            // Longitude first, then latitude. updateFriendFinderLocations builds friend locations
            // in the same order.
            List<Double> locationList = new ArrayList<>();
            locationList.add(location.getLongitude());
            locationList.add(location.getLatitude());
            observable = uploadLocation(context, locationList);
        }
        return observable;
    }

    private static Observable<FriendFinderEntity> uploadLocation(Context context, List<Double> location) {
        Observable<FriendFinderEntity> observable;
        if (!isFacebookLogin()) {
            observable = Observable.empty();
        } else {
            String eventId = ConfigurationManager.loadEventId(context);
            String facebookId = loadFacebookUserId();
            FriendFinderRequest postData = FriendFinderRequest.createUploadLocationRequest(eventId, facebookId, location);
            observable = EventService.uploadLocation(postData);
        }
        return observable;
    }

    public static Observable<List<FriendEntity>> loadNotifications(Context context) {
        String eventId = ConfigurationManager.loadEventId(context);
        // Unlike the other calls, there is no isFacebookLogin check here. facebookId is null when
        // there is no current access token.
        String facebookId = loadFacebookUserId();
        return EventService.loadNotifications(eventId, facebookId);
    }

    private static final String UNREAD_REQUEST_FRIEND_IDS = "UnreadRequestFriendIds";
    private static final String UNREAD_ACCEPT_FRIEND_IDS = "UnreadAcceptFriendIds";

    public void saveUnreadFriendIdByMethod(String friendId, String method) {
        // Only Request and Accept are stored; any other method, including Unknown, is ignored.
        switch (getMethodType(method)) {
            case Request:
                saveUnreadRequest(friendId);
                break;
            case Accept:
                saveUnreadAccept(friendId);
                break;
        }
    }

    /**
     * Read-modify-write on one storage key. Ids are appended without checking for duplicates, so
     * the same id can appear more than once.
     */
    private void saveUnreadFriendId(String friendId, String prefKey) {
        List<String> friendIds = loadUnreadIdsByType(prefKey);
        if (friendIds == null) {
            friendIds = new ArrayList<>();
        }
        friendIds.add(friendId);
        StorageUtils.save(mContext, prefKey, friendIds);
    }

    public synchronized void saveUnreadRequest(String friendId) {
        saveUnreadFriendId(friendId, UNREAD_REQUEST_FRIEND_IDS);
    }

    public synchronized void saveUnreadAccept(String friendId) {
        saveUnreadFriendId(friendId, UNREAD_ACCEPT_FRIEND_IDS);
    }

    /**
     * The type is the storage key. The result may be null when nothing is stored, and callers
     * treat null as empty.
     */
    public List<String> loadUnreadIdsByType(String type) {
        Type listType = new TypeToken<ArrayList<String>>() {
        }.getType();
        return StorageUtils.load(mContext, type, listType);
    }

    /**
     * Removes the id from the stored list first, then cancels its notification.
     */
    private void readFriend(String friendId, String type) {
        updateUnreadIdByType(friendId, type);
        cancelNotificationById(friendId);
    }

    public void readFriendRequest(String friendId) {
        readFriend(friendId, UNREAD_REQUEST_FRIEND_IDS);
    }

    public void readFriendAccept(String friendId) {
        readFriend(friendId, UNREAD_ACCEPT_FRIEND_IDS);
    }

    public void readAllFriendsRequest() {
        readAllFriendsByType(UNREAD_REQUEST_FRIEND_IDS);
    }

    public void readAllFriendsAccept() {
        readAllFriendsByType(UNREAD_ACCEPT_FRIEND_IDS);
    }

    /**
     * Cancels the notification for every stored id, then saves an empty list rather than removing
     * the key.
     */
    private void readAllFriendsByType(String type) {
        List<String> unreadIds = loadUnreadIdsByType(type);
        if (unreadIds != null && !unreadIds.isEmpty()) {
            for (String item : unreadIds) {
                cancelNotificationById(item);
            }
        }
        clearUnreadByType(type);
    }

    private void clearUnreadByType(String type) {
        StorageUtils.save(mContext, type, new ArrayList<String>());
    }

    /**
     * Drops every occurrence of friendId. Nothing is written when the list is missing or empty.
     */
    private void updateUnreadIdByType(String friendId, String type) {
        List<String> unreadIds = loadUnreadIdsByType(type);
        if (unreadIds == null || unreadIds.isEmpty()) {
            return;
        }

        List<String> newUnreadIds = new ArrayList<>();
        for (String item : unreadIds) {
            if (!item.equals(friendId)) {
                newUnreadIds.add(item);
            }
        }

        StorageUtils.save(mContext, type, newUnreadIds);
    }

    /**
     * Cancels only a notification posted with tag friendId and id FRIEND_NOTIFICATION_ID. Any other
     * tag or id is left alone.
     */
    private void cancelNotificationById(String friendId) {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        //cancel the last notification with the same friendId
        notificationManager.cancel(friendId, EventNotification.FRIEND_NOTIFICATION_ID);
    }

    public boolean hasUnreadFriend() {
        return hasUnreadFriendRequest() || hasUnreadFriendAccept();
    }

    public boolean hasUnreadFriendRequest() {
        return hasUnreadFriendByType(UNREAD_REQUEST_FRIEND_IDS);
    }

    public boolean hasUnreadFriendAccept() {
        return hasUnreadFriendByType(UNREAD_ACCEPT_FRIEND_IDS);
    }

    public boolean hasUnreadFriendByType(String type) {
        List<String> unreadIds = loadUnreadIdsByType(type);
        return unreadIds != null && !unreadIds.isEmpty();
    }

    /**
     * Any name that does not match an enum constant after capitalizing, or none, maps to Unknown.
     */
    public static FriendFinderMethod getMethodType(String method) {
        FriendFinderMethod type;
        try {
            type = FriendFinderMethod.valueOf(StringUtils.capitalize(method));
        } catch (IllegalArgumentException | NullPointerException e) {
            type = FriendFinderMethod.Unknown;
        }
        return type;
    }

    public Intent buildIntent(String friendId, String method) {
        Intent intent = null;
        // Request opens the add screen, while Accept, Enabled and Disabled open the friend-finder
        // tab on home. Every other type returns null, so callers must handle null.
        switch (getMethodType(method)) {
            case Request:
                intent = buildEditIntentById(friendId);
                break;
            case Accept:
            case Enabled:
            case Disabled:
                intent = buildListIntentById(friendId);
                break;
        }
        return intent;
    }

    public Intent buildEditIntentById(String friendId) {
        Intent intent = new Intent(mContext, FriendFinderAddActivity.class);
        intent.putExtra("FriendId", friendId);
        // With SINGLE_TOP, an instance already on top receives the intent through onNewIntent
        // instead of a new instance being started.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public Intent buildListIntentById(String friendId) {
        Intent intent = new Intent(mContext, HomeActivity.class);
        intent.putExtra("module", "MyFavorite");
        intent.putExtra("SelectedTab", mContext.getString(R.string.tab_friend_finder));
        intent.putExtra("FriendId", friendId);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public static boolean isFriendFinderEnabled(Context context) {
        return StorageUtils.loadBoolean(context, "FriendFinderEnabled");
    }

    /**
     * Null when there is no current access token.
     */
    public static String loadFacebookUserId() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null ? accessToken.getUserId() : null;
    }

    /**
     * Null when there is no current access token.
     */
    public static String loadFacebookToken() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null ? accessToken.getToken() : null;
    }

    public static boolean isFacebookLogin() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    /**
     * Loads only connected friends, collects their non-empty user ids, fetches those locations and
     * merges them in. It completes empty for a null entity or an empty friend list.
     */
    public static Observable<FriendFinderEntity> loadFriendLocation(Context context) {
        return loadFriends(context, true)
                .flatMap(new Func1<FriendFinderEntity, Observable<FriendFinderEntity>>() {
                    @Override
                    public Observable<FriendFinderEntity> call(final FriendFinderEntity friendFinderEntity) {
                        Observable<FriendFinderEntity> observable;
                        if (friendFinderEntity == null) {
                            observable = Observable.empty();
                        } else {
                            List<FriendEntity> friendEntityList = friendFinderEntity.getFriends();
                            if (friendEntityList == null || friendEntityList.isEmpty()) {
                                observable = Observable.empty();
                            } else {
                                //build params
                                List<String> facebookUserIdList = new ArrayList<>();
                                for (FriendEntity item : friendEntityList) {
                                    String peopleId = item.getUserId();
                                    if (!TextUtils.isEmpty(peopleId)) {
                                        facebookUserIdList.add(peopleId);
                                    }
                                }

                                observable = loadFriendLocation(facebookUserIdList)
                                        .map(new Func1<List<PeopleEntity<LocationEntity>>, FriendFinderEntity>() {
                                            @Override
                                            public FriendFinderEntity call(List<PeopleEntity<LocationEntity>> peopleEntities) {
                                                // If no locations come back, the entity is emitted
                                                // unchanged.
                                                FriendFinderEntity result = friendFinderEntity;
                                                if (peopleEntities != null && !peopleEntities.isEmpty()) {
                                                    result = updateFriendFinderLocations(friendFinderEntity, peopleEntities);

                                                }
                                                return result;
                                            }
                                        });
                            }
                        }
                        return observable;
                    }
                });
    }

    /**
     * Mutates the given entity and its FriendEntity objects in place. Friends without a matching
     * location are kept as they were, and if people ids repeat, the last entry wins in the map.
     */
    private static FriendFinderEntity updateFriendFinderLocations(FriendFinderEntity friendFinderEntity, List<PeopleEntity<LocationEntity>> peopleEntityList) {

        if (peopleEntityList == null || peopleEntityList.isEmpty()) {
            return friendFinderEntity;
        }

        List<FriendEntity> friendEntityList = friendFinderEntity.getFriends();
        if (friendEntityList == null || friendEntityList.isEmpty()) {
            return friendFinderEntity;
        }

        //convert to map
        Map<String, LocationEntity> peopleMap = new HashMap<>();
        for (PeopleEntity<LocationEntity> peopleEntity : peopleEntityList) {
            peopleMap.put(peopleEntity.getId(), peopleEntity.getLocation());
        }

        //update data
        List<FriendEntity> friendListUpdated = new ArrayList<>();
        for (FriendEntity friendEntity : friendEntityList) {
            LocationEntity locationEntity = peopleMap.get(friendEntity.getUserId());
            if (locationEntity != null) {
                // Stored as [longitude, latitude, accuracy], for example [-117.16, 32.72, 10.0].
                List<Double> locationList = new ArrayList<>();
                locationList.add(locationEntity.getLongitude());
                locationList.add(locationEntity.getLatitude());
                locationList.add(locationEntity.getAccuracy());
                friendEntity.setLocation(locationList);

                DateTime locationTime = new DateTime(locationEntity.getGeoTime());
                // Joda's DateTime.toString() gives ISO-8601 text in the default time zone.
                String locationTimeText = locationTime.toString();
                friendEntity.setLastLocDate(locationTimeText);
            }
            friendListUpdated.add(friendEntity);
        }
        friendFinderEntity.setFriends(friendListUpdated);

        return friendFinderEntity;
    }

    /**
     * @param userIdList list of userId
     */
    public static Observable<List<PeopleEntity<LocationEntity>>> loadFriendLocation(List<String> userIdList) {
        // Keeps list order; an empty list becomes an empty array.
        return loadFriendLocation(userIdList.toArray(new String[userIdList.size()]));
    }

    public static Observable<List<PeopleEntity<LocationEntity>>> loadFriendLocation(String... userIdArray) {
        return EventService.getFriendLocation(userIdArray);
    }

    public static Observable<Void> uploadLocation(Location location) {
        DeviceRequest requestData = DeviceRequest.createFriendUploadLocationRequest(location);
        return EventService.uploadLocation(requestData);
    }

    /**
     * A non-positive time always counts as expired. Otherwise the value is epoch millis, and it
     * expires 30 seconds later: a geoTime of 1,000,000 is stale once now passes 1,030,000.
     */
    public static boolean isGeoTimeExpired(long geoTime) {
        if (geoTime <= 0) {
            return true;
        }

        DateTime friendLocTime = new DateTime(geoTime);
        DateTime expirationTime = friendLocTime.plusSeconds(ONLINE_INTERVAL);
        return expirationTime.isBeforeNow();
    }

    /**
     * Returns null, not an empty list, for null or empty input. Entries whose "id" value is not a
     * String are skipped, so [{id:"a"},{id:5}] gives ["a"].
     */
    public static List<String> buildFriendIds(List<Map<String, Object>> condition) {
        List<String> friendIds = null;
        if (condition != null && !condition.isEmpty()) {
            friendIds = new ArrayList<>();
            for (Map<String, Object> item : condition) {
                Object id = item.get(IEventService.ID);
                if (id != null && id instanceof String) {
                    friendIds.add((String) id);
                }
            }
        }
        return friendIds;
    }

}
