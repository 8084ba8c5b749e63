package com.pelvivio.endurance.spectatorapp.model.friendfinder;

/**
 * Relation to a friend; the server sends the name with a lower-case first letter.
 */
public enum FriendFinderStatus {
    Connected, Waiting, Available, Pending, Disabled, Unknown
}
