/*
 * Holds one friend in the friend finder data, listed in FriendFinderEntity.friends and wrapped by
 * FavoriteListItem for a list row. Only the last location date and the location have setters, so a
 * newer position can be written onto a friend already held.
 */
package com.pelvivio.endurance.spectatorapp.model.pojo;

import java.util.List;

/**
 * A Facebook friend in the friend finder. location is [longitude, latitude, accuracy] and
 * lastLocDate an ISO date; status is the lower-case FriendFinderStatus name.
 */
public class FriendEntity {
    private String id;
    private String name;
    private String lastName;
    /**
     * userId, not id, is the value FavoriteListItem takes as the row key for a friend.
     */
    private String userId;
    private String picture;
    private boolean enabledLocation;
    private String lastLocDate;
    private String status;
    private List<Double> location;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLastName() {
        return lastName;
    }

    public String getUserId() {
        return userId;
    }

    public String getPicture() {
        return picture;
    }

    public boolean isEnabledLocation() {
        return enabledLocation;
    }

    public String getLastLocDate() {
        return lastLocDate;
    }

    public void setLastLocDate(String lastLocDate) {
        this.lastLocDate = lastLocDate;
    }

    public String getStatus() {
        return status;
    }

    public List<Double> getLocation() {
        return location;
    }

    public void setLocation(List<Double> location) {
        this.location = location;
    }
}
