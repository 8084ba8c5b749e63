package com.pelvivio.endurance.spectatorapp.model.friendfinder;

/**
 * Friend finder actions; sent and pushed as the name with a lower-case first letter.
 */
public enum FriendFinderMethod {
    Request, Accept, Remove, Enabled, Disabled, Unknown
}
