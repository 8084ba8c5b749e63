package com.pelvivio.endurance.spectatorapp.model.friendfinder;

/**
 * How the friend list is fetched: refreshed from Facebook, or listed from the server.
 */
public enum FriendFinderAction {
    Refresh, List
}
