package com.pelvivio.endurance.spectatorapp.model.pojo;

import java.util.List;

/**
 * The friend finder state: whether my location is shared, and my friends.
 */
public class FriendFinderEntity {
    private boolean enabledLocation;
    private List<FriendEntity> friends;

    public boolean isEnabledLocation() {
        return enabledLocation;
    }

    public List<FriendEntity> getFriends() {
        return friends;
    }

    public void setFriends(List<FriendEntity> friends) {
        this.friends = friends;
    }
}
