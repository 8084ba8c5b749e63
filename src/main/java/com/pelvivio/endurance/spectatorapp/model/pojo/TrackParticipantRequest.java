/*
 * Builds single-participant tracking request bodies for turning the user's own GPS tracking on or
 * off and for validating a tracking code. Every factory reads the device app UUID from
 * ConfigurationManager. The two GPS toggles also read the enterprise person id from
 * ActivePassportManager. The constructors chain, so the device UUID and participant id are always
 * set first and the extra fields are layered on top.
 */
package com.pelvivio.endurance.spectatorapp.model.pojo;

import android.content.Context;

import com.pelvivio.endurance.spectatorapp.model.event.ActivePassportManager;
import com.pelvivio.endurance.spectatorapp.model.event.ConfigurationManager;

public class TrackParticipantRequest extends BaseParticipantRequest<String> {
    public TrackParticipantRequest(String deviceAppUuid, String participantId) {
        this.deviceAppUuid = deviceAppUuid;
        this.participantId = participantId;
    }

    public TrackParticipantRequest(String deviceAppUuid, String participantId, String trackingCode) {
        this(deviceAppUuid, participantId);
        this.trackingCode = trackingCode;
    }

    public TrackParticipantRequest(String deviceAppUuid, String participantId, String enterprisePersonId, boolean isEnabled) {
        this(deviceAppUuid, participantId);
        // Upper-cased with the default locale, e.g. "ab12" becomes "AB12"; a null id stays null
        // instead of throwing.
        this.enterprisePersonId = enterprisePersonId != null ? enterprisePersonId.toUpperCase() : null;
        enableTracking = isEnabled;
    }

    public static TrackParticipantRequest createEnableMyGpsTrackingRequest(Context context, String participantId) {
        return new TrackParticipantRequest(
                ConfigurationManager.loadDeviceAppUuid(context),
                participantId,
                ActivePassportManager.loadEnterprisePersonUuId(context),
                true);
    }

    /**
     * Same request as the enable factory with the tracking flag set to false.
     */
    public static TrackParticipantRequest createdisableMyGpsTrackingRequest(Context context, String participantId) {
        return new TrackParticipantRequest(
                ConfigurationManager.loadDeviceAppUuid(context),
                participantId,
                ActivePassportManager.loadEnterprisePersonUuId(context),
                false);
    }

    /**
     * Goes through the three-argument constructor, so enterprisePersonId and the tracking flag are
     * left unset on a validate request.
     */
    public static TrackParticipantRequest createValidateRequest(Context context, String participantId, String trackingCode) {
        return new TrackParticipantRequest(
                ConfigurationManager.loadDeviceAppUuid(context),
                participantId,
                trackingCode);
    }
}
