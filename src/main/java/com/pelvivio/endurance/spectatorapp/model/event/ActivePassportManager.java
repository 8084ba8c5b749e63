/*
 * Keeps one ActivePassport client, built lazily from the server configuration and shared by every
 * caller, and reads the cached passport session to tell whether a user is signed in and who it is.
 * loadActivePassports asks EventService for the participants matching the stored event id and the
 * signed-in user's enterprise person id. It turns each participant into a PassportInfo card with
 * the event name, date, location and a QR code URL from the configuration. It also relays sign-in
 * and logout events from the RxBus to a HomeActivity, and stores a login-alert flag.
 */
package com.pelvivio.endurance.spectatorapp.model.event;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.pelvivio.endurance.spectatorapp.model.Configuration;
import com.pelvivio.endurance.spectatorapp.model.Event;
import com.pelvivio.endurance.spectatorapp.model.buildConfigure.ServerConfigure;
import com.pelvivio.endurance.spectatorapp.model.buildConfigure.ServerConfigureManager;
import com.pelvivio.endurance.spectatorapp.model.pojo.ParticipantEntity;
import com.pelvivio.endurance.spectatorapp.model.pojo.ParticipantRequest;
import com.pelvivio.endurance.spectatorapp.model.pojo.PassportInfo;
import com.pelvivio.endurance.spectatorapp.utils.FaceBookHelper;
import com.pelvivio.endurance.spectatorapp.utils.RxBus;
import com.pelvivio.endurance.spectatorapp.utils.StorageUtils;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.HomeActivity;
import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.data.MobileUser;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.event.PassportEvent;
import com.pelvivio.passport.network.PassportNetwork;

import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Func1;

public class ActivePassportManager {

    private static final String TAG = ActivePassportManager.class.getSimpleName();

    /**
     * Null until getActivePassport is first called with a non-null context; after that the same
     * instance is returned for the life of the process.
     */
    private static ActivePassport sActivePassport;

    /**
     * Returns null when no client exists yet and context is null. Otherwise it builds the client
     * once and keeps returning it, so later changes to the server configuration do not reach it.
     * The context is only checked for null and is not passed to the client.
     */
    public static ActivePassport getActivePassport(Context context) {
        if (sActivePassport == null && context != null) {
            ServerConfigure config = getServerConfig();
            String appId = config.getActivePassportAppId();
            String appSecret = config.getActivePassportAppSecret();
            String redirectUrl = config.getActivePassportRedirectUrl();
            ActivePassport.ENV env = config.getActivePassportEnv();
            // The queue's network hands passport's 3xx answers to the requests.
            sActivePassport = new ActivePassport(PassportNetwork.newRequestQueue(), env, appId,
                    appSecret, redirectUrl, true);
            // Each new client gets the Facebook permissions from the helper's default array as
            // optional permissions.
            sActivePassport.setOptionalFacebookPermissions(Arrays.asList(FaceBookHelper.DEFAULT_FACEBOOK_PERMISSIONS));
        }
        return sActivePassport;
    }

    /**
     * Builds the client ahead of its first use; nothing happens once a client exists or when
     * context is null.
     */
    public static void initActivePassport(Context context) {
        if (sActivePassport == null) {
            sActivePassport = getActivePassport(context);
        }
    }

    private static ServerConfigure getServerConfig() {
        return ServerConfigureManager.getInstance().getServerConfigure();
    }

    /**
     * Each call returns a new stream of the bus events whose type is PassportEvent.
     */
    public static Observable<PassportEvent> receivePassportEvent() {
        return RxBus.receive(PassportEvent.class);
    }

    /**
     * The subscriber holds the activity until the returned Subscription is unsubscribed, so the
     * caller owns that Subscription and its lifetime.
     */
    public static Subscription createPassportSubscription(final Activity activity) {
        return receivePassportEvent().subscribe(new Subscriber<PassportEvent>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // Errors are only logged; under the Rx contract no more events arrive after
                // onError, so refreshes stop for this subscription.
                Log.d(TAG, "error: ", e);
            }

            @Override
            public void onNext(PassportEvent passportEvent) {
                // Only sign-in and logout events trigger a refresh; every other PassportEvent
                // subtype is ignored.
                if (passportEvent != null && (passportEvent instanceof PassportEvent.SignInEvent
                        || passportEvent instanceof PassportEvent.LogoutEvent)) {
                    // For an activity that is not a HomeActivity, the subscription receives events
                    // but does nothing with them.
                    if (activity != null && activity instanceof HomeActivity) {
                        ((HomeActivity) activity).refreshSignIn();
                    }
                }
            }
        });
    }

    /**
     * Decided locally from the cached session: signed in means a session exists and its auth has
     * not expired, with no network call.
     */
    public static boolean isUserLogin(Context context) {
        PassportSession passportSession = getPassportSession(context);
        return passportSession != null && !passportSession.isAuthExpired();
    }

    public static PassportSession getPassportSession(Context context) {
        return PassportSession.getSessionFromCache(context);
    }

    public static MobileUser getAccount(Context context) {
        PassportSession passportSession = getPassportSession(context);
        // Null when no session is cached.
        return passportSession != null ? passportSession.getMobileUser() : null;
    }

    /**
     * Both ids are read from local storage. When no user is signed in, the enterprise person id is
     * null and the request is still sent with it. The event name and one Event object are read
     * once and shared by every participant mapped below.
     */
    public static Observable<List<PassportInfo>> loadActivePassports(Context context) {
        String eventId = ConfigurationManager.loadEventId(context);
        String enterprisePersonId = loadEnterprisePersonUuId(context);

        ParticipantRequest request = new ParticipantRequest();
        request.setEventId(eventId);
        request.setEnterprisePersonId(enterprisePersonId);

        String eventName = Configuration.getEventName(context);
        final Event event = new Event(context);
        return buildPassports(EventService.findParticipants(request), eventName, event);
    }

    public static String loadEnterprisePersonUuId(Context context) {
        MobileUser account = getAccount(context);
        return account != null ? account.getEnterprisePersonUuid() : null;
    }

    /**
     * Flattens each emitted list into single participants, maps each one to a PassportInfo and
     * collects them into one list, emitted when the source completes. For example, a source
     * emitting [a, b] and completing yields [infoA, infoB]. An empty participant list yields an
     * empty list, and several emitted lists are merged into one.
     */
    private static Observable<List<PassportInfo>> buildPassports(Observable<List<ParticipantEntity>> data, final String eventName, final Event event) {
        return data.flatMapIterable(new Func1<List<ParticipantEntity>, List<ParticipantEntity>>() {
            @Override
            public List<ParticipantEntity> call(List<ParticipantEntity> participants) {
                return participants;
            }
        }).map(new Func1<ParticipantEntity, PassportInfo>() {
            @Override
            public PassportInfo call(ParticipantEntity participant) {
                return buildPassportInfo(participant, eventName, event);
            }
        }).toList();
    }

    @NonNull
    private static PassportInfo buildPassportInfo(ParticipantEntity participant, String eventName, Event event) {
        // Date and location are read from the shared Event again for each participant.
        String eventDate = event.getEventDate();
        String eventLocation = event.getEventLocation();

        String customRegNo = participant.getRegistrationId();
        ServerConfigure config = getServerConfig();
        // The QR code URL is derived by the server configuration from the participant's
        // registration id.
        String qrCodeUrl = config.getActivePassporQrCodeUrl(customRegNo);

        PassportInfo passportInfo = new PassportInfo();
        passportInfo.setEventName(eventName);
        passportInfo.setEventDate(eventDate);
        passportInfo.setEventLocation(eventLocation);
        passportInfo.setRegistrationCategory(participant.getCategoryName());
        passportInfo.setPriceType(participant.getPriceName());
        // Joined with one space, for example "Ana" and "Li" give "Ana Li"; a null part appears as
        // the text "null" through string concatenation.
        passportInfo.setRegistrationName(participant.getFirstName() + " " + participant.getLastName());
        passportInfo.setQrCodeUrl(qrCodeUrl);
        return passportInfo;
    }

    public static void setLoginAlertOff(Context context, boolean isAlert) {
        // Stored as given, so passing true makes isLoginAlertOff return true.
        StorageUtils.saveBoolean(context, "PassportLoginAlertOff", isAlert);
    }

    public static boolean isLoginAlertOff(Context context) {
        return StorageUtils.loadBoolean(context, "PassportLoginAlertOff");
    }

    /**
     * When no client can be obtained (context null and none built yet), nothing happens and the
     * listener is never called.
     */
    public static void logout(Context context, ActivePassport.PassportEventListener listener) {
        ActivePassport passport = getActivePassport(context);
        if (passport != null) {
            passport.logoutFromPassport(context, listener);
        }
    }
}
