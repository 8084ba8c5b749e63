/*
 * Registers the device with the Xtify push service and keeps the Xtify identifiers in local
 * storage. The registration request combines the stored app key, the device UUID, the push type
 * and the GCM token. It is sent through XtifyServiceManager as an Observable the caller subscribes
 * to. The stored xid and app key are later joined into rich-notification URLs, so both must be
 * saved before those URLs are built.
 */
package com.pelvivio.endurance.spectatorapp.model.event;

import android.content.Context;

import com.pelvivio.endurance.spectatorapp.model.pojo.XtifyRequest;
import com.pelvivio.endurance.spectatorapp.model.pojo.XtifyResult;
import com.pelvivio.endurance.spectatorapp.model.xtify.XtifyServiceManager;
import com.pelvivio.endurance.spectatorapp.utils.StorageUtils;
import com.xtify.sdk.api.XtifySDK;

import java.util.TimeZone;

import rx.Observable;

public class XtifyManager {

    private static final String TAG = XtifyManager.class.getSimpleName();

    private static final String XID = "XtifyXid";

    private static final String APP_KEY = "XtifyAppKey";

    private static final String REGISTRATION_COMPLETE = "XtifyRegistrationComplete";

    /**
     * Rich url
     */
    private static final String RICH_URL_PREFIX = "https://sdk.api.xtify.com/2.0/rn/";

    private static final String REGISTRATION_URL = "https://api.xtify.com/2.0/users/register";

    private static final String SERVER_TYPE = "GCM";

    /**
     * Register the device with Xtify
     */
    public static Observable<XtifyResult> registerXtify(Context context) {
        XtifyRequest requestData = createRegisterRequest(context);
        return XtifyServiceManager.getService().register(requestData);
    }

    private static XtifyRequest createRegisterRequest(Context context) {
        String appKey = getAppKey(context);
        String deviceId = ConfigurationManager.loadDeviceAppUuid(context);
        String pushType = SERVER_TYPE;
        String pushToken = getRegistrationId(context);
        // getRawOffset is the zone's standard offset from UTC in milliseconds, ignoring daylight
        // saving; UTC+1 gives 3600000.
        int utcOffset = TimeZone.getDefault().getRawOffset();
        return new XtifyRequest(appKey, deviceId, pushType, pushToken, utcOffset);
    }

    private static String getRegistrationId(Context context) {
        // Without a usable GCM setup the token is null, and the request carries no push token.
        return DeviceManager.checkGcm(context) ? DeviceManager.loadGcmToken(context) : null;
    }


    public static boolean isXtifyRegistered(Context context) {
        return StorageUtils.loadBoolean(context, REGISTRATION_COMPLETE);
    }

    public static void setXtifyRegistered(Context context, boolean isRegistered) {
        StorageUtils.saveBoolean(context, REGISTRATION_COMPLETE, isRegistered);
    }

    public static void setXtifyId(Context context, String xid) {
        StorageUtils.saveString(context, XID, xid);
    }

    public static String getXid(Context context) {
        return StorageUtils.loadString(context, XID);
    }

    public static void setAppKey(Context context, String appKey) {
        StorageUtils.saveString(context, APP_KEY, appKey);
    }

    public static String getAppKey(Context context) {
        return StorageUtils.loadString(context, APP_KEY);
    }

    public static String getRichContentUrlById(Context context, String mid) {
        String xid = getXid(context);
        String appKey = getAppKey(context);
        // Joins prefix, xid and "/details", then appKey and mid as query parameters. Values are
        // inserted as they are, without encoding.
        return RICH_URL_PREFIX + xid + "/details" + "?appKey=" + appKey + "&mid=" + mid;
    }

    public static String getRichListUrl(Context context) {
        String xid = getXid(context);
        String appKey = getAppKey(context);
        // Same pattern as the details URL but for the "/pending" list, with only the app key as a
        // parameter.
        return RICH_URL_PREFIX + xid + "/pending" + "?appKey=" + appKey;
    }

    public static void setNotificationIcon(Context context, int iconID) {
        XtifySDK.setNotificationIcon(iconID, context);
    }

}
