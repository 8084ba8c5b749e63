/*
 * Wraps a `FriendEntity` for lists, maps and notifications. Status comes from the entity's status
 * string only while location sharing is enabled; otherwise it is Disabled. That status decides the
 * action icon text and the related `FriendFinderMethod`. Location is kept in the entity as a list
 * of longitude, latitude and accuracy, plus a last-location date string. `getPosition` and
 * `getLocation` read it, and `setLocation` writes it. `isOnline` compares that date with now.
 */
package com.pelvivio.endurance.spectatorapp.model;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.event.FriendManager;
import com.pelvivio.endurance.spectatorapp.model.friendfinder.FriendFinderMethod;
import com.pelvivio.endurance.spectatorapp.model.friendfinder.FriendFinderStatus;
import com.pelvivio.endurance.spectatorapp.model.pojo.FriendEntity;
import com.pelvivio.endurance.spectatorapp.model.pojo.LocationEntity;
import com.pelvivio.endurance.spectatorapp.utils.ResourceUtils;
import com.pelvivio.endurance.spectatorapp.utils.StringUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class Friend {
    /**
     * Extra keys also used by the friend broadcast in `EventNotification`.
     */
    public static final String ID = "FriendId";
    public static final String METHOD = "FriendMethod";

    private static final String STATUS_RESOURCE_PREFIX = "friend_status_";
    /**
     * Icon text tokens returned by `getAction`.
     */
    private static final String TEXT_ICON_ADD = "{ac-icon-add}";
    private static final String TEXT_ICON_MINUS = "{ac-icon-minus}";

    /**
     * Every getter dereferences this entity, so a null entity makes them throw.
     */
    private FriendEntity mFriendEntity;

    public Friend(FriendEntity entity) {
        this.mFriendEntity = entity;
    }

    public FriendEntity getFriendEntity() {
        return mFriendEntity;
    }

    public void setFriendEntity(FriendEntity friendEntity) {
        this.mFriendEntity = friendEntity;
    }

    public String getId() {
        return mFriendEntity.getId();
    }

    public String getName() {
        return mFriendEntity.getName();
    }

    public String getLastName() {
        return mFriendEntity.getLastName();
    }

    public String getUserId() {
        return mFriendEntity.getUserId();
    }

    public String getPicture() {
        return mFriendEntity.getPicture();
    }

    public boolean isEnabledLocation() {
        return mFriendEntity.isEnabledLocation();
    }

    public String getLastLocDate() {
        return mFriendEntity.getLastLocDate();
    }

    /**
     * Returns the enum constant's name, for example "Disabled" when location sharing is off.
     */
    public String getStatus() {
        return getStatusType().toString();
    }

    /**
     * Builds a resource key from the prefix plus the lower-cased status name passed through
     * `StringUtils.spaceToUnderscore`. For example, Connected becomes "friend_status_connected".
     * If the lookup gives an empty string, the plain enum name is returned.
     */
    public String getStatus(Context context) {
        String status = getStatus();
        String statusKey = STATUS_RESOURCE_PREFIX + StringUtils.spaceToUnderscore(status.toLowerCase());
        String localizedStatus = ResourceUtils.getString(context, statusKey);

        if (!TextUtils.isEmpty(localizedStatus)) {
            status = localizedStatus;
        }

        return status;
    }

    public FriendFinderStatus getStatusType() {
        FriendFinderStatus statusType;
        // Disabled overrides any status the entity holds.
        if (isEnabledLocation()) {
            statusType = getStatusType(mFriendEntity.getStatus());
        } else {
            statusType = FriendFinderStatus.Disabled;
        }
        return statusType;
    }

    /**
     * Unmatched or missing status names map to Unknown.
     */
    private FriendFinderStatus getStatusType(String statusString) {
        FriendFinderStatus status;
        try {
            statusString = StringUtils.capitalize(statusString);
            status = FriendFinderStatus.valueOf(statusString);
        }
        catch (IllegalArgumentException | NullPointerException ex) {
            status = FriendFinderStatus.Unknown;
        }
        return status;
    }

    /**
     * Reads index 1 as latitude and index 0 as longitude. A list with fewer than two entries, or a
     * null coordinate, gives null.
     */
    public LatLng getPosition() {
        LatLng position = null;

        // Stored as [longitude, latitude, accuracy]
        List<Double> location = mFriendEntity.getLocation();
        if (location != null && location.size() >= 2) {
            Double lat = location.get(1);
            Double lng = location.get(0);

            if (lat != null && lng != null) {
                position = new LatLng(lat, lng);
            }
        }

        return position;
    }

    public Location getLocation() {
        Location location = null;

        LatLng position = getPosition();

        if (position != null) {
            // The provider is always "GPS", whatever produced the data.
            location = new Location("GPS");

            location.setLatitude(position.latitude);
            location.setLongitude(position.longitude);
            // The stored accuracy is reported only while the friend is online; otherwise it is 0.
            location.setAccuracy(isOnline() ? getAccuracy() : 0);

            String lastLocDate = getLastLocDate();
            if (!TextUtils.isEmpty(lastLocDate)) {
                // Without a last-location date, the Location keeps its default time.
                location.setTime(DateTime.parse(lastLocDate).getMillis());
            }
        }

        return location;
    }

    /**
     * Third list entry; 0 when it is absent or null.
     */
    private float getAccuracy() {
        float accuracy = 0;

        List<Double> location = mFriendEntity.getLocation();
        if (location != null && location.size() >= 3) {
            Double value = location.get(2);
            if (value != null) {
                accuracy = value.floatValue();
            }
        }

        return accuracy;
    }

    /**
     * A null Location clears both the stored position and the last-location date.
     */
    public void setLocation(Location location) {
        LocationEntity locationEntity = null;
        if (location != null) {
            locationEntity = new LocationEntity();
            locationEntity.setLatitude(location.getLatitude());
            locationEntity.setLongitude(location.getLongitude());
            locationEntity.setGeoTime(location.getTime());
            locationEntity.setAccuracy(location.getAccuracy());
        }

        setLocation(locationEntity);
    }

    public void setLocation(LocationEntity entity) {
        if (entity == null) {
            // With both cleared, `getPosition` returns null and `isOnline` returns false.
            mFriendEntity.setLocation(null);
            mFriendEntity.setLastLocDate(null);
        }
        else {
            // The order must match what `getPosition` and `getAccuracy` read: longitude first,
            // latitude second, accuracy third.
            List<Double> location = new ArrayList<>();
            location.add(entity.getLongitude());    // Longitude
            location.add(entity.getLatitude());     // Latitude
            location.add(entity.getAccuracy());
            mFriendEntity.setLocation(location);

            // Joda-Time reads the geo time as epoch milliseconds. `toString` stores an ISO string
            // that `getLocation` and `isOnline` parse back.
            DateTime locationDate = new DateTime(entity.getGeoTime());
            mFriendEntity.setLastLocDate(locationDate.toString());
        }
    }

    public String getAvatar() {
        return getPicture();
    }

    /**
     * Waiting and Available get the add icon, Pending and Connected the minus icon, and Disabled
     * or Unknown get null.
     */
    public String getAction() {
        FriendFinderStatus status = getStatusType();
        String action;
        switch (status) {
            case Waiting:
            case Available:
                action = TEXT_ICON_ADD;
                break;
            case Pending:
            case Connected:
                action = TEXT_ICON_MINUS;
                break;
            default:
                action = null;
                break;
        }
        return action;
    }

    /**
     * Uses the same status groups as `getAction`: Available sends a request, Waiting accepts,
     * Connected and Pending remove.
     */
    public FriendFinderMethod getRalatedMethod() {
        FriendFinderStatus status = getStatusType();
        FriendFinderMethod method;
        switch (status) {
            case Available:
                method = FriendFinderMethod.Request;
                break;
            case Connected:
            case Pending:
                method = FriendFinderMethod.Remove;
                break;
            case Waiting:
                method = FriendFinderMethod.Accept;
                break;
            default:
                method = FriendFinderMethod.Unknown;
                break;
        }
        return method;
    }

    public String getNotificationContent(Context context) {
        String notificationMessage = "";
        // Reads the raw entity status, not `getStatusType()`, so the message ignores whether
        // location sharing is enabled.
        FriendFinderStatus friendStatus = getStatusType(mFriendEntity.getStatus());
        int messageId = 0;
        switch (friendStatus) {
            case Connected:
                messageId = R.string.notification_accepted;
                break;
            case Waiting:
                messageId = R.string.notification_received;
                break;
        }

        // Only Connected and Waiting produce a message, with the friend's name formatted in. Every
        // other status returns "".
        if (messageId != 0) {
            notificationMessage = context.getString(messageId, getName());
        }

        return notificationMessage;
    }

    public boolean isOnline() {
        boolean isOnline = false;
        // A missing last-location date counts as offline.
        String lastLocDate = getLastLocDate();
        if (!TextUtils.isEmpty(lastLocDate)) {
            // Online while the last location is at most 30 seconds old
            isOnline = !DateTime.parse(lastLocDate).plusSeconds(FriendManager.ONLINE_INTERVAL).isBeforeNow();
        }
        return isOnline;
    }
}
