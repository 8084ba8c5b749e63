/*
 * Builds request bodies for friend-finder calls. Each static factory chooses one of five
 * constructors, and each constructor sets eventId plus its own fields: a Facebook token for
 * refresh, a user id and only-connected flag for loading, a user id and enabled flag for switching
 * location sharing, a user id, method and friend id for relating, or a user id and coordinate list
 * for uploading a location. Every other field stays null, so each request holds only the values
 * its call needs.
 */
package com.pelvivio.endurance.spectatorapp.model.pojo;

import java.util.List;

public class FriendFinderRequest {

    private String eventId;
    private String facebookToken;
    private String userId;
    private String friendId;
    /**
     * These flags are Boolean wrappers rather than primitives, so they stay null on requests built
     * by constructors that do not set them.
     */
    private Boolean onlyConnected;
    private String method;
    private Boolean enabled;
    private List<Double> location;

    public FriendFinderRequest(String eventId, String facebookToken) {
        this.eventId = eventId;
        this.facebookToken = facebookToken;
    }

    /**
     * This overload and the next differ only in parameter order, (String, String, boolean) versus
     * (String, boolean, String); swapping the arguments selects the other constructor and sets
     * enabled instead of onlyConnected.
     */
    public FriendFinderRequest(String eventId, String userId, boolean isOnlyConnected) {
        this.eventId = eventId;
        this.userId = userId;
        this.onlyConnected = isOnlyConnected;
    }

    public FriendFinderRequest(String eventId, boolean enabled, String userId) {
        this.eventId = eventId;
        this.enabled = enabled;
        this.userId = userId;
    }

    public FriendFinderRequest(String eventId, String userId, String method, String friendId) {
        this.eventId = eventId;
        this.userId = userId;
        this.method = method;
        this.friendId = friendId;
    }

    public FriendFinderRequest(String eventId, String userId, List<Double> location) {
        this.eventId = eventId;
        this.userId = userId;
        this.location = location;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }

    public void setOnlyConnected(boolean onlyConnected) {
        this.onlyConnected = onlyConnected;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLocation(List<Double> location) {
        this.location = location;
    }

    public String getEventId() {
        return eventId;
    }

    public String getFacebookToken() {
        return facebookToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getFriendId() {
        return friendId;
    }

    /**
     * Unboxes the wrapper, so it throws NullPointerException on any request that never set
     * onlyConnected; call it only on load requests or after setOnlyConnected.
     */
    public boolean isOnlyConnected() {
        return onlyConnected;
    }

    public String getMethod() {
        return method;
    }

    /**
     * Unboxes enabled in the same way, so call it only on switch-location requests or after
     * setEnabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public List<Double> getLocation() {
        return location;
    }

    /**
     * The access token is stored in the facebookToken field, and the request carries nothing else
     * besides the event id.
     */
    public static FriendFinderRequest createRefreshRequest(String eventId, String accessToken) {
        return new FriendFinderRequest(eventId, accessToken);
    }

    /**
     * The caller's Facebook id becomes userId in the request.
     */
    public static FriendFinderRequest createLoadRequest(String eventId, String myFacebookId, boolean isOnlyConnected) {
        return new FriendFinderRequest(eventId, myFacebookId, isOnlyConnected);
    }


    /**
     * The friend-finder code is stored in the friendId field, alongside the user id and the method
     * string.
     */
    public static FriendFinderRequest createRelateRequest(
            String eventId, String userId, String method, String friendFinderCode) {
        return new FriendFinderRequest(eventId, userId, method, friendFinderCode);
    }

    /**
     * Passes the boolean second so that the (String, boolean, String) constructor runs and sets
     * enabled rather than onlyConnected.
     */
    public static FriendFinderRequest createSwitchLocationRequest(String eventId, String userId, boolean switchSettings) {
        return new FriendFinderRequest(eventId, switchSettings, userId);
    }

    /**
     * The coordinate list is stored as given, with no check of its size or element order.
     */
    public static FriendFinderRequest createUploadLocationRequest(String eventId, String userId, List<Double> location) {
        return new FriendFinderRequest(eventId, userId, location);
    }
}
