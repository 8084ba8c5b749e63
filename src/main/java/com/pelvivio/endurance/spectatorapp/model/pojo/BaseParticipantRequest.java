package com.pelvivio.endurance.spectatorapp.model.pojo;

import java.util.List;

/**
 * Fields shared by the participant request bodies; participantId is a list or a single id. The
 * field names are the JSON keys, and unset fields are left out.
 */
public class BaseParticipantRequest<T> {
    protected String deviceAppUuid;
    protected String keywords;
    protected List<String> participantIds;
    protected String eventId;
    protected T participantId;
    protected Boolean includeAllSplits;
    protected String trackingCode;
    protected String enterprisePersonId;
    protected Boolean enableTracking;
    protected List<String> contacts;

    public void setContacts(List<String> contacts) {
        this.contacts = contacts;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setParticipantId(T participantId) {
        this.participantId = participantId;
    }

    public void setIncludeAllSplits(Boolean includeAllSplits) {
        this.includeAllSplits = includeAllSplits;
    }

    public void setEnterprisePersonId(String enterprisePersonId) {
        this.enterprisePersonId = enterprisePersonId;
    }
}
