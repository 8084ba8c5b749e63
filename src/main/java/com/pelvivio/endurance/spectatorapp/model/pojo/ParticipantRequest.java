/*
 * Builds participant request bodies for adding or deleting, searching, matching contacts and
 * loading details. Each static factory fills only the inherited fields that its request type needs
 * and leaves the rest unset. The add/delete, search and match factories read the device app UUID
 * from ConfigurationManager through the given Context. The details request instead carries the
 * stored event id and always asks for all splits.
 */
package com.pelvivio.endurance.spectatorapp.model.pojo;

import android.content.Context;

import com.pelvivio.endurance.spectatorapp.model.event.ConfigurationManager;

import java.util.List;

public class ParticipantRequest extends BaseParticipantRequest<List<String>> {
    public ParticipantRequest() {
        // GSon
    }

    public ParticipantRequest(String deviceAppUuid) {
        this.deviceAppUuid = deviceAppUuid;
    }

    public ParticipantRequest(String deviceAppUuid, String keywords) {
        this.deviceAppUuid = deviceAppUuid;
        this.keywords = keywords;
    }

    public ParticipantRequest(String deviceAppUuid, List<String> participantIds) {
        this.deviceAppUuid = deviceAppUuid;
        this.participantIds = participantIds;
    }

    /**
     * Sets the list-valued participantId field, not participantIds, and leaves deviceAppUuid
     * unset.
     */
    public ParticipantRequest(String eventId, List<String> participantId, Boolean includeAllSplits) {
        this.eventId = eventId;
        this.participantId = participantId;
        this.includeAllSplits = includeAllSplits;
    }

    public static ParticipantRequest createAddOrDeleteRequest(Context context, List<String> participantIds) {
        return new ParticipantRequest(ConfigurationManager.loadDeviceAppUuid(context), participantIds);
    }

    public static ParticipantRequest createSearchRequest(Context context, String keywords) {
        return new ParticipantRequest(ConfigurationManager.loadDeviceAppUuid(context), keywords);
    }

    public static ParticipantRequest createMatchContactsRequest(Context context, List<String> contacts) {
        // No constructor takes contacts, so they go through the setter after the device UUID is
        // set.
        ParticipantRequest requestData = new ParticipantRequest(ConfigurationManager.loadDeviceAppUuid(context));
        requestData.setContacts(contacts);
        return requestData;
    }

    public static ParticipantRequest createDetailsRequest(Context context, List<String> participantIds) {
        // Starts from the empty constructor, so a details request carries no device app UUID, only
        // event id, participant list and the splits flag.
        ParticipantRequest requestData = new ParticipantRequest();
        requestData.setEventId(ConfigurationManager.loadEventId(context));
        requestData.setParticipantId(participantIds);
        requestData.setIncludeAllSplits(true);
        return requestData;
    }
}
