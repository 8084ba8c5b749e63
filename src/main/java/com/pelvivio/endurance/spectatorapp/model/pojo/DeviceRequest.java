/*
 * Builds the request bodies the app sends about this device. Three constructor groups fill partly
 * overlapping field sets: registration (event id, device uuid, app name, OS type, notification
 * token, Facebook id, locale), binding (device uuid and enterprise person id), and location upload
 * (participant id, Facebook id, location). The static factories collect these values from the
 * ConfigurationManager, DeviceManager, FriendManager, LanguageManager, ParticipantManager and
 * ActivePassportManager helpers and call the matching constructor. Fields a constructor does not
 * set stay null, and the location factories return null when given no Location.
 */
package com.pelvivio.endurance.spectatorapp.model.pojo;

import android.content.Context;
import android.location.Location;

import com.pelvivio.endurance.spectatorapp.model.event.ActivePassportManager;
import com.pelvivio.endurance.spectatorapp.model.event.ConfigurationManager;
import com.pelvivio.endurance.spectatorapp.model.event.DeviceManager;
import com.pelvivio.endurance.spectatorapp.model.event.FriendManager;
import com.pelvivio.endurance.spectatorapp.model.event.LanguageManager;
import com.pelvivio.endurance.spectatorapp.model.event.ParticipantManager;

public class DeviceRequest {

    private String deviceAppUuid;
    private String appName;
    private String eventId;
    private String enterprisePersonId;
    private String participantId;


    // device OS type, e.g. android
    private String deviceOSType;

    // device gcm/xtify token
    private String notificationToken;

    // user facebook id
    private String facebookUserId;

    private String locale;

    /**
     * Binding form: sets only deviceAppUuid and enterprisePersonId; createBindRequest is the
     * factory that uses it.
     */
    public DeviceRequest(String deviceAppUuid, String enterprisePersonId) {
        this.deviceAppUuid = deviceAppUuid;
        this.enterprisePersonId = enterprisePersonId;
    }

    /**
     * Location form: either id may be null, because the participant and friend factories each pass
     * null for the id they do not use.
     */
    public DeviceRequest(String participantId, String facebookUserId, LocationEntity location) {
        this.participantId = participantId;
        this.facebookUserId = facebookUserId;
        this.location = location;
    }

    /**
     * Delegates with a null locale, so a request built through this overload carries no locale
     * unless setLocale is called afterwards.
     */
    public DeviceRequest(String eventId, String deviceAppUuid, String appName, String deviceOSType, String notificationToken, String facebookUserId) {
       this(eventId, deviceAppUuid, appName, deviceOSType, notificationToken, facebookUserId, null);
    }

    public DeviceRequest(String eventId, String deviceAppUuid, String appName, String deviceOSType, String notificationToken, String facebookUserId,String locale) {
        this.eventId = eventId;
        this.deviceAppUuid = deviceAppUuid;
        this.appName = appName;
        this.deviceOSType = deviceOSType;
        this.notificationToken = notificationToken;
        this.facebookUserId = facebookUserId;
        this.locale = locale;
    }

    public void setDeviceAppUuid(String deviceAppUuid) {
        this.deviceAppUuid = deviceAppUuid;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getParticipantId() {
        return participantId;
    }

    public void setParticipantId(String participantId) {
        this.participantId = participantId;
    }

    public void setDeviceOSType(String deviceOSType) {
        this.deviceOSType = deviceOSType;
    }

    public void setNotificationToken(String notificationToken) {
        this.notificationToken = notificationToken;
    }

    public String getDeviceAppUuid() {
        return deviceAppUuid;
    }

    public String getAppName() {
        return appName;
    }

    public String getEventId() {
        return eventId;
    }

    public String getDeviceOSType() {
        return deviceOSType;
    }

    public String getNotificationToken() {
        return notificationToken;
    }

    public String getFacebookUserId() {
        return facebookUserId;
    }

    public void setFacebookUserId(String fbUserId) {

        this.facebookUserId = fbUserId;
    }

    public String getLocale() {
        return locale;
    }

    public LocationEntity getLocation() {
        return location;
    }

    public void setLocation(LocationEntity location) {
        this.location = location;
    }

    /**
     * Declared here among the methods rather than with the other fields; only the location
     * constructor and setLocation assign it.
     */
    private LocationEntity location;
    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * Uses the app's package name as appName and the fixed string "android" as the OS type; the
     * Facebook id is read without a Context, while every other value is loaded through the
     * Context.
     */
    public static DeviceRequest createRegisterRequest(Context context) {

        String appPackageName = context.getPackageName();
        String eventId = ConfigurationManager.loadEventId(context);
        String deviceUuid = ConfigurationManager.loadDeviceAppUuid(context);
        String OSType = "android";
        // xtify or gcm token
        String gcmToken = DeviceManager.loadGcmToken(context);
        String fbUserId =  FriendManager.loadFacebookUserId();
        // The locale comes from the server language code, and the seven-argument constructor is
        // called so that it is included in the request.
        String localeString = LanguageManager.loadServerLanguageCode(context);

        return new DeviceRequest(eventId, deviceUuid, appPackageName, OSType, gcmToken, fbUserId, localeString);
    }


    public String getEnterprisePersonId() {
        return enterprisePersonId;
    }

    public void setEnterprisePersonId(String enterprisePersonId) {
        this.enterprisePersonId = enterprisePersonId;
    }

    /**
     * Pairs the stored device uuid with the enterprise person uuid, so the request carries only
     * these two values.
     */
    public static DeviceRequest createBindRequest(Context context) {

        String deviceUuid = ConfigurationManager.loadDeviceAppUuid(context);
        String enterprisePersonUuId  = ActivePassportManager.loadEnterprisePersonUuId(context);

        return new DeviceRequest(deviceUuid, enterprisePersonUuId);
    }

    /**
     * Loads both the participant id and the Facebook id and then delegates, so this variant fills
     * both ids, unlike the participant-only and friend-only variants below.
     */
    public static DeviceRequest createUploadLocationRequest(Context context, Location location) {

        String participantId = ParticipantManager.loadMyParticipantId(context);
        String fbUserId = FriendManager.loadFacebookUserId();
        return createUploadLocationRequest( participantId, fbUserId, location);
    }

    public static DeviceRequest createUploadLocationRequest(
            String participantId, String fbUserId, Location location) {
        // A missing location produces no request at all rather than one without coordinates, so
        // every caller of the location factories must handle a null return.
        if (location == null) {
            return null;
        }
        // Copies four values from the Android Location: latitude and longitude in degrees, the fix
        // time in milliseconds since the epoch as geoTime, and accuracy in metres; altitude, speed
        // and bearing are not carried over.
        LocationEntity locationEntity = new LocationEntity();
        locationEntity.setLatitude(location.getLatitude());
        locationEntity.setLongitude(location.getLongitude());
        locationEntity.setGeoTime(location.getTime());
        locationEntity.setAccuracy(location.getAccuracy());

        return new DeviceRequest(participantId, fbUserId, locationEntity);
    }

    /**
     * Passes a null Facebook id, so the request identifies the sender only by the stored
     * participant id.
     */
    public static DeviceRequest createParticipantUploadLocationRequest(Context context, Location location){

        String participantId = ParticipantManager.loadMyParticipantId(context);
        String fbUserId = null;
        return createUploadLocationRequest( participantId, fbUserId, location);

    }

    /**
     * Needs no Context because only the Facebook id is loaded; the participant id is null.
     */
    public static DeviceRequest createFriendUploadLocationRequest( Location location){

        String participantId = null;
        String fbUserId = FriendManager.loadFacebookUserId();
        return createUploadLocationRequest( participantId, fbUserId, location);
    }
}
