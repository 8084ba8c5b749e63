package com.pelvivio.endurance.spectatorapp.model;

/**
 * Called on each tracking tick of a followed participant.
 */
public interface OnParticipantTrackListener {
    void onParticipantTrack(String participantId);
}
