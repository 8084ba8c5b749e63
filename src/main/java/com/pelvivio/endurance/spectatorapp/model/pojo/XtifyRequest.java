/*
 * Holds the push registration fields: app key, install id, type, registration id and offset.
 * isComplete reports whether all of them are present. The object is filled either by Gson through
 * the empty constructor or at once by the full constructor, and can be adjusted later with
 * setters.
 */
package com.pelvivio.endurance.spectatorapp.model.pojo;

import android.text.TextUtils;

public class XtifyRequest {
    private String appKey;

    private String installID;

    private String type;

    private String registrationID;

    /**
     * Boxed so that a missing offset stays null and isComplete can tell it apart from an offset of
     * 0.
     */
    private Integer offset;

    public XtifyRequest() {
        // GSon
    }

    public XtifyRequest(String appKey, String installID,
                        String type,
                        String registrationID,
                        int offset) {
        this.appKey = appKey;
        this.installID = installID;
        this.type = type;
        this.registrationID = registrationID;
        this.offset = offset;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setInstallID(String installID) {
        this.installID = installID;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setRegistrationID(String registrationID) {
        this.registrationID = registrationID;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getInstallID() {
        return installID;
    }

    public String getType() {
        return type;
    }

    public String getRegistrationID() {
        return registrationID;
    }

    public Integer getOffset() {
        return offset;
    }

    /**
     * True only when all four strings are non-null and non-empty and offset is set. For example,
     * an empty type, or a Gson-built object with no offset, gives false. An offset of 0 counts as
     * present.
     */
    public boolean isComplete() {
        return !(TextUtils.isEmpty(appKey)
                || TextUtils.isEmpty(installID)
                || TextUtils.isEmpty(type)
                || TextUtils.isEmpty(registrationID)
                || offset == null);
    }
}
