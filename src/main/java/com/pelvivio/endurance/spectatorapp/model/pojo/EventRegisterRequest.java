/*
 * Carries an application id, an application event id and an agency id for an event registration
 * call, as plain fields with getters and setters.
 */
package com.pelvivio.endurance.spectatorapp.model.pojo;

public class EventRegisterRequest {

    private String applicationId;
    private String applicationEventId;
    private String agencyId;

    /**
     * Delegates with "" as the agency id, so agencyId is an empty string rather than null unless
     * setAgencyId later stores null.
     */
    public EventRegisterRequest(String applicationId, String applicationEventId) {
        this(applicationId,applicationEventId,"");
    }
    public EventRegisterRequest(String applicationId, String applicationEventId, String agencyId) {
        this.applicationId = applicationId;
        this.applicationEventId = applicationEventId;
        this.agencyId = agencyId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationEventId() {
        return applicationEventId;
    }

    public void setApplicationEventId(String applicationEventId) {
        this.applicationEventId = applicationEventId;
    }

    public String getAgencyId() {
        return agencyId;
    }

    public void setAgencyId(String agencyId) {
        this.agencyId = agencyId;
    }
}
