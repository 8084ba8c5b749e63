/*
 * Notification kinds named by a push message's action; Unknown covers unmatched names.
 */
package com.pelvivio.endurance.spectatorapp.model;

public enum EventNotificationAction {
    ParticipantDetail,
    FacebookFriend,
    Unknown
}
