/*
 * Builds every server endpoint URL once, at construction, by chaining string resources. The
 * subclass picks the host resource, the root API path is appended to the host, and each endpoint
 * path is appended to that root. The getters then return these stored strings, sometimes with ids
 * or query parameters added. The same Resources object serves the identifier, Active Passport,
 * Flurry and passport environment getters. Their defaults here are QA values, which subclasses may
 * override.
 */
package com.pelvivio.endurance.spectatorapp.model.buildConfigure;

import android.content.res.Resources;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.passport.ActivePassport;

public abstract class ServerConfigure {

    /**
     * These markers are replaced in the friend finder notifications path. A path that lacks them
     * comes back unchanged.
     */
    private static final String PLACE_HOLDER_EVENT_ID = "{eventId}";
    private static final String PLACE_HOLDER_USER_ID = "{userId}";

    private final String mHostUrl;
    /**
     * Kept for the object's lifetime because the getString helpers and the non-URL getters resolve
     * resources on every call.
     */
    private Resources mResource;

    // Config URLs.
    private final String mAppConfigUrl;

    // Spectators URLs
    private final String mApiRootUrl;
    private final String mEventRegisterUrl;
    private final String mEventDetailUrl;
    private final String mDeviceRegisterUrl;
    private final String mParticipantFavoriteUrl;
    private final String mParticipantFavoriteDeleteUrl;
    private final String mParticipantSearchByContactUrl;
    private final String mParticipantSearchByKeywordsUrl;
    private final String mParticipantSearchByIdUrl;
    private final String mFriendFinderRefreshUrl;
    private final String mFriendFinderListUrl;
    private final String mFriendFinderRelateUrl;
    private final String mFriendFinderLocationUrl;
    private final String mFriendFinderLocationEnableUrl;
    private final String mFriendFinderNotificationsUrl;

    /**
     * Order matters here, because each step concatenates onto the one before it. mResource must be
     * set before any lookup, mHostUrl before the root URL, and the root URL before every endpoint.
     * getHostUrl calls the abstract getHostUrlResource while the subclass is still being built, so
     * an override must return a constant and must not read subclass fields, which are not yet
     * assigned.
     */
    protected ServerConfigure(Resources res) {
        mResource = res;

        mHostUrl = getHostUrl();

        // api root and app config
        mApiRootUrl = getUrlByResource(R.string.event_api_root_path);
        // The config URL is built on the API root, like the endpoints below, not on the host.
        mAppConfigUrl = getApiUrlByResource(R.string.config_path);

        // spectators api
        mEventRegisterUrl = getApiUrlByResource(R.string.event_api_event_register);
        mEventDetailUrl = getApiUrlByResource(R.string.event_api_event_detail);
        mDeviceRegisterUrl = getApiUrlByResource(R.string.event_api_device_register);
        mParticipantFavoriteUrl = getApiUrlByResource(R.string.event_api_participant_favorite);
        mParticipantFavoriteDeleteUrl = getApiUrlByResource(R.string.event_api_participant_favorite_delete);
        mParticipantSearchByContactUrl = getApiUrlByResource(R.string.event_api_participant_search_by_contact);
        mParticipantSearchByKeywordsUrl = getApiUrlByResource(R.string.event_api_participant_search_by_keywords);
        mParticipantSearchByIdUrl = getApiUrlByResource(R.string.event_api_participant_search_by_id);
        mFriendFinderRefreshUrl = getApiUrlByResource(R.string.event_api_friend_finder_refresh);
        mFriendFinderListUrl = getApiUrlByResource(R.string.event_api_friend_finder_list);
        mFriendFinderRelateUrl = getApiUrlByResource(R.string.event_api_friend_finder_relate);
        mFriendFinderLocationUrl = getApiUrlByResource(R.string.event_api_friend_finder_location);
        mFriendFinderLocationEnableUrl = getApiUrlByResource(R.string.event_api_friend_finder_location_enable);
        mFriendFinderNotificationsUrl = getApiUrlByResource(R.string.event_api_friend_finder_notifications);
    }

    protected String getString(int resourceId){
        return mResource.getString(resourceId);
    }

    protected String getString(int resourceId, Object... formatArgs){
        return mResource.getString(resourceId, formatArgs);
    }

    protected abstract int getHostUrlResource();

    /**
     * Looks up the resource again on every call instead of reading mHostUrl. The constructor uses
     * it to set mHostUrl.
     */
    public String getHostUrl() {
        return getString(getHostUrlResource());
    }

    private String getUrlByResource(int resourceId){
        return mHostUrl + getString(resourceId);
    }

    private String getApiUrlByResource(int resourceId){
        return mApiRootUrl + getString(resourceId);
    }

    public String getAppConfigUrl() {
        return mAppConfigUrl;
    }

    /**
     * For id 7 and version 3, this returns the config URL followed by /7/config?v=3. Both values
     * are inserted as given, with no encoding.
     */
    public String getAppConfigUrlByEvent(String id, String version) {
        return mAppConfigUrl + "/" + id + "/config?v=" + version;
    }

    public String getApiRootUrl() {
        return mApiRootUrl;
    }

    public String getEventRegisterUrl() {
        return mEventRegisterUrl;
    }

    public String getEventDetailUrlById(String id) {
        return mEventDetailUrl + "/" + id;
    }

    public String getDeviceRegisterUrl() {
        return mDeviceRegisterUrl;
    }

    public String getParticipantFavoriteUrl() {
        return mParticipantFavoriteUrl;
    }

    public String getParticipantFavoriteDeleteUrl() {
        return mParticipantFavoriteDeleteUrl;
    }

    public String getParticipantFavoriteUrlById(final String deviceAppUuid) {
        // Yields the favorite URL followed by /?deviceAppUuid= and the uuid, so the query follows
        // a trailing slash. The uuid is not encoded.
        return mParticipantFavoriteUrl + "/" + "?deviceAppUuid=" + deviceAppUuid;
    }

    /**
     * Same as the one-argument form, with &facebookUserId= and the second value added. A null
     * argument is appended as the text null.
     */
    public String getParticipantFavoriteUrlById(final String deviceAppUuid, final String facebookUserId) {
        return mParticipantFavoriteUrl + "/" + "?deviceAppUuid=" + deviceAppUuid + "&facebookUserId=" + facebookUserId;
    }

    public String getParticipantSearchByContactUrl() {
        return mParticipantSearchByContactUrl;
    }

    public String getParticipantSearchByKeywordsUrl() {
        return mParticipantSearchByKeywordsUrl;
    }

    public String getParticipantSearchByIdUrl() {
        return mParticipantSearchByIdUrl;
    }

    public String getFriendFinderRefreshUrl() {
        return mFriendFinderRefreshUrl;
    }

    public String getFriendFinderListUrl() {
        return mFriendFinderListUrl;
    }

    public String getFriendFinderRelateUrl() {
        return mFriendFinderRelateUrl;
    }

    public String getFriendFinderLocationUrl() {
        return mFriendFinderLocationUrl;
    }

    public String getFriendFinderLocationEnableUrl() {
        return mFriendFinderLocationEnableUrl;
    }

    /**
     * String.replace swaps every occurrence of each marker, eventId first and then userId. For
     * eventId 5 and userId 9, a path /{eventId}/u/{userId} becomes /5/u/9. A null argument throws
     * NullPointerException.
     */
    public String getFriendFinderNotificationsUrlById(final String eventId, final String userId) {
        return mFriendFinderNotificationsUrl.replace(PLACE_HOLDER_EVENT_ID, eventId).replace(PLACE_HOLDER_USER_ID, userId);
    }

    /**
     * This default of 1 applies to all three identifier getters, while the environment subclasses
     * return string resource identifiers instead.
     */
    public int getAppId() {
        return 1;
    }

    public int getAppEventId() {
        return 1;
    }

    public int getEventId() {
        return 1;
    }

    /**
     * The Active Passport getters default to QA-suffixed resources, and ProductionServerConfigure
     * is the only subclass that overrides them.
     */
    public String getActivePassportAppId() {
        return getString(R.string.active_passport_app_id_qa);
    }

    public String getActivePassportAppName() {
        return getString(R.string.active_passport_app_name_qa);
    }

    public String getActivePassportAppSecret() {
        return getString(R.string.active_passport_app_secret_qa);
    }

    public String getActivePassportRedirectUrl() {
        return getString(R.string.active_passport_redirect_url_qa);
    }

    public String getActivePassporQrCodeUrl(String registrationId) {
        // Passes the registration id twice to fill both arguments of the QA template.
        return getString(R.string.active_passport_qr_code_url_template_qa, registrationId, registrationId);
    }

    /**
     * The base Flurry key is kept by dev, int and stage, while QA and production supply their own.
     */
    public String getFlurryKey() {
        return getString(R.string.flurry_api_key);
    }

    public ActivePassport.ENV getActivePassportEnv() {
        return ActivePassport.ENV.QA;
    }
}
