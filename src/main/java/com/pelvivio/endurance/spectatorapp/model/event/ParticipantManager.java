/*
 * Keeps participants on the device in step with the event server, storing them as favorites,
 * tracking which ones belong to the signed-in user, and marking which have unread notifications.
 * Server calls go through EventService and return RxJava 1 Observables. Most chains end by writing
 * results into StorageUtils, either by replacing the stored list through syncLocalParticipants or
 * by merging through saveOrUpdateParticipants. Three id lists kept in storage under the keys
 * MyParticipantId, MyGpsTracking and UnreadParticipantIds are read and rewritten as whole lists.
 * Location polling reads the stored participants to choose which ids to request, then merges fresh
 * locations back into storage.
 */
package com.pelvivio.endurance.spectatorapp.model.event;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.EventNotification;
import com.pelvivio.endurance.spectatorapp.model.FavoriteListItem;
import com.pelvivio.endurance.spectatorapp.model.Participant;
import com.pelvivio.endurance.spectatorapp.model.pojo.ParticipantEntity;
import com.pelvivio.endurance.spectatorapp.model.pojo.ParticipantRequest;
import com.pelvivio.endurance.spectatorapp.model.pojo.TrackParticipantRequest;
import com.pelvivio.endurance.spectatorapp.utils.JavaBeanConverter;
import com.pelvivio.endurance.spectatorapp.utils.StorageUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

/**
 * Every member is static and the class has no instance state, so all shared state lives in
 * StorageUtils: the stored participant list and the three id lists that the load and save helpers
 * read and rewrite.
 */
public class ParticipantManager {
    public static final String ENTITY = "entity";
    public static final String ACTION = "action";
    public static final int ERROR_OVER_LIMIT = 1001;
    /**
     * MIME type set on the share intent in shareTrackingCode, so receivers treat the tracking code
     * as plain text.
     */
    private static final String TEXT_PLAIN = "text/plain";
    private static final String TAG = ParticipantManager.class.getSimpleName();
    /**
     * Storage key for the unread id list that saveUnreadParticipantId, loadUnreadParticipantIds
     * and updateUnreadByIds read and write.
     */
    private static final String UNREAD_PARTICIPANT_IDS = "UnreadParticipantIds";
    private static final String ID = "id";

    /**
     * Stores the list as favorite maps through buildParticipantEntities, then brings the
     * MyGpsTracking list in line with each of the user's own entities. The second step is what
     * separates this overload from the three-argument one, which only saves.
     */
    public static void syncLocalParticipants(Context context, List<ParticipantEntity> data) {
        Log.d(TAG, "Sync participants: " + new Gson().toJson(data));
        StorageUtils.saveParticipants(context, buildParticipantEntities(context, data));
        syncMyGpsTrackingIds(context, data);
    }

    /**
     * Sync GPS tracking enabled info of my participants to local storage
     */
    private static void syncMyGpsTrackingIds(Context context, List<ParticipantEntity> data) {
        // Runs only for a signed-in user. Each entity reloads the MyParticipantId list through
        // isMyParticipantId, so n entities cost n storage reads and up to n rewrites of
        // MyGpsTracking.
        if (data != null && !data.isEmpty() && ActivePassportManager.isUserLogin(context)) {
            for (ParticipantEntity entity : data) {
                String participantId = entity.getParticipantId();

                if (isMyParticipantId(context, participantId)) {
                    // Adds or removes the id in MyGpsTracking to match the server flag. Example:
                    // if MyParticipantId holds p1 and the server sends p1 with GPS tracking
                    // disabled, p1 is removed from MyGpsTracking even though it was enabled
                    // earlier on this device.
                    setMyGpsTrackingEnabled(
                            context, entity.isTrackingByGpsEnabled(), participantId
                    );
                }
            }
        }
    }

    /**
     * Saves the list with the contacts-match flag passed on to StorageUtils, and does not touch
     * MyGpsTracking. matchParticipantsInContacts calls it with true.
     */
    public static void syncLocalParticipants(Context context, List<ParticipantEntity> data, boolean isMatchedByContacts) {
        Log.d(TAG, "Sync participants: " + new Gson().toJson(data));
        StorageUtils.saveParticipants(context, buildParticipantEntities(context, data), isMatchedByContacts);
    }

    /**
     * A null participant is ignored. Otherwise its entity goes through the single-entity overload,
     * which wraps it in a one-item list.
     */
    public static void saveOrUpdateParticipant(Context context, Participant participant) {
        if (participant != null) {
            saveOrUpdateParticipant(context, participant.getParticipantEntity());
        }
    }

    public static void saveOrUpdateParticipant(Context context, ParticipantEntity data) {
        if (data != null) {
            saveOrUpdateParticipants(context, Arrays.asList(data));
        }
    }

    /**
     * Merges rather than replaces through StorageUtils.saveOrUpdateParticipants. A null or empty
     * list returns without any storage call.
     */
    public static void saveOrUpdateParticipants(Context context, List<ParticipantEntity> data) {
        if (data != null && !data.isEmpty()) {
            StorageUtils.saveOrUpdateParticipants(context, buildParticipantEntities(context, data));
        }
    }

    /**
     * Overwrites the whole MyParticipantId list. The order matters, because loadMyParticipantId
     * and loadMyParticipant use the first element as the primary participant.
     */
    public static void saveMyParticipantIds(Context context, List<String> myParticipantIds) {
        Log.d(TAG, "save my participant ids: " + new Gson().toJson(myParticipantIds));
        StorageUtils.save(context, "MyParticipantId", myParticipantIds);
    }

    /**
     * Writes empty lists under both keys instead of removing them. Later loads therefore return
     * empty lists, and both isMyParticipantId and isGpsTrackingEnabled report false.
     */
    public static void clearMyParticipantIds(Context context) {
        saveMyParticipantIds(context, new ArrayList<String>());
        saveMyGpsTrackingIds(context, new ArrayList<String>());
    }

    public static List<String> loadMyParticipantIds(Context context) {
        // The anonymous TypeToken subclass keeps the generic List<String> type at runtime, so the
        // stored JSON is read back as a list of strings.
        Type type = new TypeToken<List<String>>() {
        }.getType();
        return StorageUtils.load(context, "MyParticipantId", type);
    }

    public static boolean isMyParticipantId(Context context, String participantId) {
        List<String> myParticipantIds = loadMyParticipantIds(context);
        // A null or empty list counts as not mine. Only an exact string match in the stored list
        // returns true.
        return (myParticipantIds != null && !myParticipantIds.isEmpty()) ? myParticipantIds.contains(participantId) : false;
    }

    public static String loadMyParticipantId(Context context) {
        List<String> participantIds = loadMyParticipantIds(context);
        // Takes the first stored id as the user's primary participant. It returns null when
        // nothing is stored, and loadMyParticipant then returns null without reading the
        // participant list.
        return (participantIds != null && participantIds.size() > 0) ? participantIds.get(0) : null;
    }

    public static Participant loadMyParticipant(Context context) {
        return loadParticipantFromStorageById(context, loadMyParticipantId(context));
    }

    public static List<Participant> loadMyParticipants(Context context) {
        // The result follows the order of the stored participant list, not the order of
        // MyParticipantId, because the lookup scans storage.
        return loadParticipantsFromStorageByIds(context, loadMyParticipantIds(context));
    }

    public static String loadMyTrackingParticipantId(Context context) {
        // Same rule as loadMyParticipantId, applied to the MyGpsTracking list. Because
        // setMyGpsTrackingEnabled appends, the first id is the earliest still enabled.
        List<String> participantIds = loadMyTrackingParticipantIds(context);
        return (participantIds != null && participantIds.size() > 0) ? participantIds.get(0) : null;
    }

    public static Participant loadMyTrackingParticipant(Context context) {
        return loadParticipantFromStorageById(context, loadMyTrackingParticipantId(context));
    }

    public static List<Participant> loadMyTrackingParticipants(Context context) {
        return loadParticipantsFromStorageByIds(context, loadMyTrackingParticipantIds(context));
    }

    /**
     * Build list data of favorite to store local
     */
    private static List<Map<String, Object>> buildParticipantEntities(Context context, List<ParticipantEntity> data) {
        // Each entity is wrapped first in Participant, then in FavoriteListItem, then converted to
        // a property map by JavaBeanConverter. The description gets the bib label string and a
        // space in front; if the label were Bib and getDesc gave 1234, the stored text would be
        // Bib 1234.
        List<Object> favorites = new ArrayList<>();
        if (data != null && !data.isEmpty()) {
            for (ParticipantEntity participantEntity : data) {
                FavoriteListItem item = new FavoriteListItem(new Participant(participantEntity));
                item.setDesc(context.getString(R.string.participant_details_bib) + " " + item.getDesc());
                favorites.add(item);
            }
        }
        return JavaBeanConverter.convertToMapList(favorites);
    }

    /**
     * Same conversion as buildParticipantEntities, but it starts from Participant objects already
     * loaded from storage, so it is used to rebuild display maps rather than to store them.
     */
    private static List<Map<String, Object>> buildParticipants(Context context, List<Participant> data) {
        List<Object> favorites = new ArrayList<>();
        if (data != null && !data.isEmpty()) {
            for (Participant participant : data) {
                FavoriteListItem item = new FavoriteListItem(participant);
                item.setDesc(context.getString(R.string.participant_details_bib) + " " + item.getDesc());
                favorites.add(item);
            }
        }
        return JavaBeanConverter.convertToMapList(favorites);
    }


    /**
     * Returns the stored map rows directly from StorageUtils. The sibling method instead loads
     * Participant objects and rebuilds the rows, prefixing the bib label again.
     */
    public static List<Map<String, Object>> loadParticipantListDataFromStorage(Context context) {
        return StorageUtils.getParticipantListData(context);
    }

    public static List<Map<String, Object>> loadParticipantListFromStorage(Context context) {
        List<Participant> participants = loadParticipantsFromStorage(context);
        return buildParticipants(context, participants);
    }

    public static List<Participant> loadParticipantsFromStorage(Context context) {
        return StorageUtils.getParticipants(context);
    }

    /**
     * An empty or null id returns null without touching storage. Otherwise it runs the list lookup
     * with one id and takes the first match, so if storage held two entries with the same id, the
     * earlier one wins.
     */
    public static Participant loadParticipantFromStorageById(Context context, String id) {
        List<Participant> data = null;
        if (!TextUtils.isEmpty(id)) {
            List<String> ids = new ArrayList<>();
            ids.add(id);
            data = loadParticipantsFromStorageByIds(context, ids);
        }
        return (data == null || data.isEmpty()) ? null : data.get(0);
    }

    /**
     * Loads the whole stored list and keeps the entries whose id is in ids, checked with
     * List.contains. The result keeps storage order and is never null; it is empty when ids is
     * null or empty or nothing matches.
     */
    public static List<Participant> loadParticipantsFromStorageByIds(Context context, List<String> ids) {
        List<Participant> data = new ArrayList<>();
        if (ids != null && !ids.isEmpty()) {
            List<Participant> participants = loadParticipantsFromStorage(context);
            if (participants != null && !participants.isEmpty()) {
                for (Participant participant : participants) {
                    if (ids.contains(participant.getParticipantId())) {
                        data.add(participant);
                    }
                }
            }
        }
        return data;
    }

    /**
     * Synchronized on the class, like updateUnreadByIds, so the read, modify and write of the
     * unread list in one cannot interleave with the other. The id is appended even if it is
     * already present.
     */
    public static synchronized void saveUnreadParticipantId(Context context, String participantId) {
        List<String> participantIds = loadUnreadParticipantIds(context);
        if (participantIds == null) {
            participantIds = new ArrayList<>();
        }
        Log.i("load unread :", participantIds.toString());
        participantIds.add(participantId);
        // Uses saveSync here, while updateUnreadByIds uses save.
        StorageUtils.saveSync(context, UNREAD_PARTICIPANT_IDS, participantIds);
        Log.i("save unread :", participantIds.toString());
    }

    public static List<String> loadUnreadParticipantIds(Context context) {
        // The TypeToken asks for ArrayList<String>, so the loaded list can take add in
        // saveUnreadParticipantId.
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        return StorageUtils.load(context, UNREAD_PARTICIPANT_IDS, type);
    }

    /**
     * Remove unread status and cancel notification
     */
    public static void readParticipantById(Context context, String participantId) {
        List<String> participantIds = new ArrayList<>();
        participantIds.add(participantId);
        readParticipantByIds(context, participantIds);
    }

    /**
     * Storage is updated before notifications are cancelled. Both steps do nothing for a null or
     * empty list.
     */
    public static void readParticipantByIds(Context context, List<String> participantIds) {
        updateUnreadByIds(context, participantIds);
        cancelNotificationByIds(context, participantIds);
    }

    /**
     * Rebuilds the unread list without any id found in participantIds, removing every copy.
     * Example: unread [a, b, a] and read [a] saves [b]. When the stored unread list is null or
     * empty, nothing is written.
     */
    private static synchronized void updateUnreadByIds(Context context, List<String> participantIds) {
        if (participantIds != null && !participantIds.isEmpty()) {
            List<String> unreadParticipantIds = loadUnreadParticipantIds(context);

            if (unreadParticipantIds != null && !unreadParticipantIds.isEmpty()) {
                List<String> newUnreadParticipantIds = new ArrayList<>();
                boolean unread;
                for (String unreadParticipantId : unreadParticipantIds) {
                    unread = true;
                    for (String participantId : participantIds) {
                        if (unreadParticipantId.equals(participantId)) {
                            unread = false;
                            break;
                        }
                    }
                    if (unread) {
                        newUnreadParticipantIds.add(unreadParticipantId);
                    }
                }

                StorageUtils.save(context, UNREAD_PARTICIPANT_IDS, newUnreadParticipantIds);
            }
        }
    }

    private static void cancelNotificationByIds(Context context, List<String> participantIds) {
        if (participantIds != null && !participantIds.isEmpty()) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE
            );
            if (notificationManager != null) {
                for (String participantId : participantIds) {
                    // The tag is the participant id and the id is PARTICIPANT_NOTIFICATION_ID. Both
                    // must match the values used when the notification was posted, or cancel has no
                    // effect.
                    notificationManager.cancel(participantId, EventNotification.PARTICIPANT_NOTIFICATION_ID);
                }
            }
        }
    }

    /**
     * True when at least one unread id is stored, duplicates included. The ids are not checked
     * against the stored participant list.
     */
    public static boolean hasUnreadParticipant(Context context) {
        List<String> participantIds = loadUnreadParticipantIds(context);
        return (participantIds != null && !participantIds.isEmpty());
    }

    /**
     * Matches contacts without saving the results locally.
     */
    public static Observable<List<ParticipantEntity>> matchParticipantsInContacts(final Context context) {
        return matchParticipantsInContacts(context, false);
    }

    public static Observable<List<ParticipantEntity>> matchParticipantsInContacts(final Context context, final boolean isSyncData) {
        // Contact numbers load first. The match request is built per emission, so each list of
        // numbers the loader emits starts its own server call.
        return StorageUtils.loadContactNumbers(context).flatMap(new Func1<List<String>, Observable<List<ParticipantEntity>>>() {
            @Override
            public Observable<List<ParticipantEntity>> call(List<String> phoneNumbers) {
                Observable<List<ParticipantEntity>> data;
                if (phoneNumbers == null || phoneNumbers.isEmpty()) {
                    // With no numbers the chain completes without emitting, rather than emitting
                    // an empty list. Subscribers waiting for onNext get only onCompleted.
                    data = Observable.empty();
                } else {
                    data = matchParticipantsInContacts(context, phoneNumbers);
                    // When syncing, the matched list is saved with the contacts flag before it
                    // reaches the subscriber. Storage is therefore updated even if the subscriber
                    // drops the value.
                    if (isSyncData) {
                        data = data.map(new Func1<List<ParticipantEntity>, List<ParticipantEntity>>() {
                            @Override
                            public List<ParticipantEntity> call(List<ParticipantEntity> data) {
                                syncLocalParticipants(context, data, true);
                                return data;
                            }
                        });
                    }
                }
                return data;
            }
        });
    }

    /**
     * Builds a contacts-match request from the phone numbers and returns the server call
     * unchanged.
     */
    private static Observable<List<ParticipantEntity>> matchParticipantsInContacts(Context context, List<String> phoneNumbers) {
        ParticipantRequest requestData = ParticipantRequest.createMatchContactsRequest(context, phoneNumbers);
        return EventService.matchParticipantsWithContacts(requestData);
    }

    public static Observable<List<ParticipantEntity>> matchParticipantsInFacebook(Context context) {
        return matchParticipantsInFacebook(context, FriendManager.loadFacebookUserId());
    }

    public static Observable<List<ParticipantEntity>> matchParticipantsInFacebook(Context context, String facebookId) {
        // No Facebook id gives a chain that completes with no emission. Otherwise this runs the
        // same favorites request as loadFavoriteParticipants, passing the Facebook id.
        return TextUtils.isEmpty(facebookId) ? Observable.<List<ParticipantEntity>>empty() : loadFavoriteParticipants(context, facebookId);
    }

    public static Observable<List<ParticipantEntity>> searchParticipants(Context context, String keywords) {
        // Builds a keyword search request and returns the server results without saving them.
        ParticipantRequest requestData = ParticipantRequest.createSearchRequest(context, keywords);
        return EventService.searchParticipants(requestData);
    }

    public static Observable<List<ParticipantEntity>> loadFavoriteParticipants(Context context) {
        // Requests favorites with a null Facebook id, which filters by device only.
        return loadFavoriteParticipants(context, null);
    }

    private static Observable<List<ParticipantEntity>> loadFavoriteParticipants(Context context, String faceBookId) {
        // Favorites are keyed by the device's app UUID from ConfigurationManager.
        String appUuid = ConfigurationManager.loadDeviceAppUuid(context);
        return loadFavoriteParticipants(appUuid, faceBookId);
    }

    private static Observable<List<ParticipantEntity>> loadFavoriteParticipants(String appUuid, String faceBookId) {
        // If no app UUID is stored, the chain completes with no emission and no request is sent.
        return (TextUtils.isEmpty(appUuid) ? Observable.<List<ParticipantEntity>>empty() :
                EventService.getFavoriteParticipants(appUuid, faceBookId));
    }

    /**
     * With isWithDetails, each favorites list is followed by a details request; without it, the
     * summary list is emitted as is.
     */
    public static Observable<List<ParticipantEntity>> loadFavoriteParticipants(Context context, boolean isWithDetails) {
        Observable<List<ParticipantEntity>> data = loadFavoriteParticipants(context);
        if (isWithDetails) {
            data = addDetailsInfo(context, data);
        }
        return data;
    }

    private static Observable<List<ParticipantEntity>> addDetailsInfo(final Context context, Observable<List<ParticipantEntity>> data) {
        // One request object is created up front and shared by every emission. setParticipantId
        // overwrites its id list each time before the details call, so emissions from a single
        // upstream reuse the same object.
        final ParticipantRequest requestData = ParticipantRequest.createDetailsRequest(context, new ArrayList<String>());
        return data.flatMap(new Func1<List<ParticipantEntity>, Observable<List<ParticipantEntity>>>() {
            @Override
            public Observable<List<ParticipantEntity>> call(List<ParticipantEntity> participants) {
                Observable<List<ParticipantEntity>> data;
                if (participants != null && !participants.isEmpty()) {
                    // The summary list becomes both the ids to request and the map that
                    // loadParticipantDetails uses to bring tracking info into the detailed
                    // results.
                    requestData.setParticipantId(getParticipantIds(participants));
                    data = loadParticipantDetails(requestData, convertToMap(participants));
                } else {
                    // An empty or null favorites list emits an empty list without a details
                    // request, so downstream map steps such as syncFavoriteParticipants still run
                    // and can clear storage.
                    data = Observable.<List<ParticipantEntity>>just(new ArrayList<ParticipantEntity>());
                }
                return data;
            }
        });
    }

    /**
     * Keeps input order and duplicates. A null id from an entity is added as null.
     */
    private static List<String> getParticipantIds(List<ParticipantEntity> participants) {
        List<String> participantIds = new ArrayList<>();
        if (participants != null && !participants.isEmpty()) {
            String participantId;
            for (ParticipantEntity participant : participants) {
                participantId = participant.getParticipantId();
                participantIds.add(participantId);
            }
        }
        return participantIds;
    }

    /**
     * Keys entities by participant id in a HashMap. With duplicate ids, the later entity replaces
     * the earlier one, and a null id is a legal key.
     */
    private static Map<String, ParticipantEntity> convertToMap(List<ParticipantEntity> participantEntities) {
        Map<String, ParticipantEntity> data = new HashMap<>();
        if (participantEntities != null && !participantEntities.isEmpty()) {
            String participantId;
            for (ParticipantEntity participant : participantEntities) {
                participantId = participant.getParticipantId();
                data.put(participantId, participant);
            }
        }
        return data;
    }

    public static Observable<List<ParticipantEntity>> loadParticipantDetails(Context context, String participantId) {
        List<String> participantIds = new ArrayList<>();
        participantIds.add(participantId);
        return loadParticipantDetails(context, participantIds);
    }

    /**
     * The entities already stored for these ids act as the summary map. Ids not stored locally
     * still get details but receive no tracking merge.
     */
    public static Observable<List<ParticipantEntity>> loadParticipantDetails(Context context, List<String> participantIds) {
        ParticipantRequest requestData = ParticipantRequest.createDetailsRequest(context, participantIds);
        List<Participant> localParticipants = loadParticipantsFromStorageByIds(context, participantIds);
        return loadParticipantDetails(requestData, convertToMap(getParticipantEntities(localParticipants)));
    }

    /**
     * Unwraps every stored Participant into its entity, keeping storage order.
     */
    public static List<ParticipantEntity> loadParticipantEntitiesFromStorage(Context context) {
        return getParticipantEntities(loadParticipantsFromStorage(context));
    }

    public static List<ParticipantEntity> loadParticipantEntitiesFromStorage(Context context, List<String> participantIds) {
        return getParticipantEntities(loadParticipantsFromStorageByIds(context, participantIds));
    }

    /**
     * Returns a new list of the entities held by the participants. It is empty, never null, for
     * null or empty input.
     */
    private static List<ParticipantEntity> getParticipantEntities(List<Participant> participants) {
        List<ParticipantEntity> data = new ArrayList<>();
        if (participants != null && !participants.isEmpty()) {
            for (Participant participant : participants) {
                data.add(participant.getParticipantEntity());
            }
        }
        return data;
    }

    /**
     * Requests details from the server, then matches each result to a summary entity by id.
     */
    private static Observable<List<ParticipantEntity>> loadParticipantDetails(
            ParticipantRequest requestData,
            final Map<String, ParticipantEntity> summaryParticipantMap) {
        return EventService.getParticipantDetails(requestData)
                .map(new Func1<List<ParticipantEntity>, List<ParticipantEntity>>() {
                    @Override
                    public List<ParticipantEntity> call(List<ParticipantEntity> detailParticipants) {
                        ParticipantEntity summaryParticipant;
                        String participantId;
                        Participant participant;
                        if (detailParticipants != null && !detailParticipants.isEmpty()) {
                            for (ParticipantEntity detailParticipant : detailParticipants) {
                                participantId = detailParticipant.getParticipantId();
                                summaryParticipant = summaryParticipantMap.get(participantId);
                                // For each detail entity whose id is in the summary map,
                                // updateTrackingInfo runs with the summary entity on a Participant
                                // built from that detail entity. The detail list itself is what is
                                // returned.
                                if (summaryParticipant != null) {
                                    participant = new Participant(detailParticipant);
                                    participant.updateTrackingInfo(summaryParticipant);
                                }
                            }
                        } else {
                            // A null or empty server result becomes an empty list, so callers
                            // never receive null.
                            detailParticipants = new ArrayList<>();
                        }
                        return detailParticipants;
                    }
                });
    }

    /**
     * @param isWithDetails whether load participant with details or not.
     */
    public static Observable<Void> syncFavoriteParticipants(final Context context, final boolean isWithDetails) {
        // Each favorites list from the server becomes one Void emission after the local store has
        // been replaced.
        return loadFavoriteParticipants(context, isWithDetails)
                .map(new Func1<List<ParticipantEntity>, Void>() {
                    @Override
                    public Void call(List<ParticipantEntity> data) {
                        // Retain tracking info if not with details
                        List<ParticipantEntity> participants = isWithDetails ? data : updateLocalTrackingInfo(context, data);
                        // Uses the overload that also syncs MyGpsTracking.
                        syncLocalParticipants(context, participants);
                        return null;
                    }
                });
    }

    /**
     * Only favorites already stored survive. Each stored Participant takes the fresh tracking info
     * and is stored again as an entity. Example: server [a, b] with only a stored gives [a with
     * new tracking info]; b is dropped, and the later full save through syncLocalParticipants
     * receives only a.
     */
    private static List<ParticipantEntity> updateLocalTrackingInfo(Context context, List<ParticipantEntity> data) {
        List<ParticipantEntity> participantEntities = new ArrayList<>();

        if (data != null && !data.isEmpty()) {
            List<String> participantIds = getParticipantIds(data);
            Map<String, Participant> localParticipantMap = getLocalParticipantMap(context, participantIds);
            Participant participant;
            for (ParticipantEntity entity : data) {
                participant = localParticipantMap.get(entity.getParticipantId());
                if (participant != null) {
                    participant.updateTrackingInfo(entity);
                    participantEntities.add(participant.getParticipantEntity());
                }
            }
        }

        return participantEntities;
    }

    /**
     * Returns the stored entities for localParticipantIds unchanged when the response is empty or
     * none of them are stored. Otherwise it builds a list ordered like the response: a stored
     * entity with the new location copied in, or the response entity itself when the id is not
     * stored. Example: stored [A, B, C] and response [A, D] gives [A with new location, D]; B and
     * C are not in the result.
     */
    private static List<ParticipantEntity> updateLocalParticipantsLocation(
            Context context, List<ParticipantEntity> newParticipantLocations, List<String> localParticipantIds) {
        List<ParticipantEntity> data = loadParticipantEntitiesFromStorage(context, localParticipantIds);

        if (newParticipantLocations != null && !newParticipantLocations.isEmpty()) {
            Map<String, ParticipantEntity> localParticipantMap = convertToMap(data);
            if (localParticipantMap != null && !localParticipantMap.isEmpty()) {
                ParticipantEntity oldParticipant;
                ParticipantEntity newParticipant;
                String participantId;
                data = new ArrayList<>();
                for (ParticipantEntity entity : newParticipantLocations) {
                    participantId = entity.getParticipantId();
                    newParticipant = entity;
                    oldParticipant = localParticipantMap.get(participantId);
                    if (oldParticipant != null) {
                        oldParticipant.setLocation(newParticipant.getLocation());
                        data.add(oldParticipant);
                    } else {
                        data.add(newParticipant);
                    }
                }
            }
        }

        return data;
    }

    /**
     * Maps each stored participant for the given ids by id. A later duplicate replaces an earlier
     * one.
     */
    private static Map<String, Participant> getLocalParticipantMap(Context context, List<String> participantIds) {
        Map<String, Participant> data = new HashMap<>();
        List<Participant> localParticipants = loadParticipantsFromStorageByIds(context, participantIds);
        if (localParticipants != null && !localParticipants.isEmpty()) {
            String participantId;
            for (Participant local : localParticipants) {
                participantId = local.getParticipantId();
                data.put(participantId, local);
            }
        }
        return data;
    }

    /**
     * Defaults to the details path, which addSyncData also uses after adding or deleting
     * favorites.
     */
    public static Observable<Void> syncFavoriteParticipants(final Context context) {
        return syncFavoriteParticipants(context, true);
    }

    /**
     * Loads details only for the given ids, then replaces the stored list with that result through
     * syncLocalParticipants, which also updates MyGpsTracking.
     */
    public static Observable<Void> syncFavoriteParticipants(final Context context, List<String> participantIds) {
        return loadParticipantDetails(context, participantIds)
                .map(new Func1<List<ParticipantEntity>, Void>() {
                    @Override
                    public Void call(List<ParticipantEntity> data) {
                        syncLocalParticipants(context, data);
                        return null;
                    }
                });
    }

    public static Observable<Integer> addFavoriteParticipants(Context context, String... participantIds) {
        // Varargs convenience that never syncs local storage.
        return addFavoriteParticipants(context, Arrays.asList(participantIds));
    }


    public static Observable<Integer> addFavoriteParticipants(Context context, List<String> participantIds) {
        return addFavoriteParticipants(context, participantIds, false);
    }

    /**
     * {@code ParticipantManager.addFavoriteParticipants(context, ids)} or
     * {@code ParticipantManager.addFavoriteParticipants(context, ids, true)} to Sync data automatically
     */
    public static Observable<Integer> addFavoriteParticipants(final Context context, List<String> participantIds, boolean isSyncData) {
        // Add and delete use the same request shape; the EventService method chosen decides the
        // operation. The emitted Integer is the count reported by the server.
        ParticipantRequest requestData = ParticipantRequest.createAddOrDeleteRequest(context, participantIds);
        Observable<Integer> data = EventService.addFavoriteParticipants(requestData);
        if (isSyncData) {
            data = addSyncData(context, data);
        }
        return data;
    }

    public static Observable<Participant> addFavoriteParticipantAndTracking(
            final Context context, final String participantId, final String trackingCode) {
        // Adds the favorite without a local sync, then validates the tracking code. A null or
        // non-positive count ends the chain with no emission and no validation call.
        return addFavoriteParticipants(context, participantId).flatMap(new Func1<Integer, Observable<Participant>>() {
            @Override
            public Observable<Participant> call(Integer count) {
                return (count == null || count <= 0) ? Observable.<Participant>empty() : addTrackingParticipant(context, participantId, trackingCode);
            }
        });
    }

    /**
     * Sync favorite participant data to local
     */
    private static Observable<Integer> addSyncData(final Context context, Observable<Integer> data) {
        // After the server emits a count, runs a full favorites sync with details and re-emits
        // that same count once for each sync emission. If the sync completes without emitting, the
        // count is never passed on; if it fails, the error replaces the count.
        return data.flatMap(new Func1<Integer, Observable<Integer>>() {
            @Override
            public Observable<Integer> call(final Integer count) {
                return ParticipantManager.syncFavoriteParticipants(context).map(new Func1<Void, Integer>() {
                    @Override
                    public Integer call(Void aVoid) {
                        return count;
                    }
                });
            }
        });
    }

    /**
     * Delete favorite participants and clear notification
     */
    public static Observable<Integer> deleteFavoriteParticipants(Context context, List<String> participantIds) {
        return deleteFavoriteParticipants(context, participantIds, false);
    }

    /**
     * Delete favorite participants and clear notification
     */
    public static Observable<Integer> deleteFavoriteParticipants(final Context context, final List<String> participantIds, boolean isSyncData) {
        // Unread cleanup runs after the optional sync, and only when a count is emitted. An error
        // from the server or the sync skips it.
        ParticipantRequest requestData = ParticipantRequest.createAddOrDeleteRequest(context, participantIds);
        Observable<Integer> data = EventService.deleteFavoriteParticipants(requestData);
        if (isSyncData) {
            data = addSyncData(context, data);
        }
        return data.map(new Func1<Integer, Integer>() {
            @Override
            public Integer call(Integer data) {
                // Removes the deleted ids from the unread list and cancels their participant
                // notifications before passing the count through.
                readParticipantByIds(context, participantIds);
                return data;
            }
        });
    }

    public static Observable<Participant> enableMyGpsTracking(final Context context, final String participantId) {
        TrackParticipantRequest requestData = TrackParticipantRequest.createEnableMyGpsTrackingRequest(context, participantId);
        // The server returns the tracking code as a String. The participant must already be in
        // local storage for anything to be saved.
        return EventService.trackParticipant(requestData).map(new Func1<String, Participant>() {
            @Override
            public Participant call(String trackingCode) {
                Participant participant = loadParticipantFromStorageById(context, participantId);
                // When the participant is not stored, no local field changes, MyGpsTracking stays
                // as it is, the upload service is not started, and the chain emits null.
                if (participant != null) {
                    // Save tracking info in local
                    participant.setTrackingCode(trackingCode);
                    participant.setTrackingByGpsEnabled(true);
                    saveOrUpdateParticipant(context, participant);
                    setMyGpsTrackingEnabled(context, true, participantId);
                    // The upload service starts only after the stored participant and the
                    // MyGpsTracking list both show tracking enabled.
                    DeviceManager.startUploadLocationService(context);
                }
                return participant;
            }
        });
    }

    public static Observable<Participant> disableMyGpsTracking(final Context context, final String participantId) {
        TrackParticipantRequest requestData = TrackParticipantRequest.createdisableMyGpsTrackingRequest(context, participantId);
        // The server response is ignored. Only the stored GPS flag and the MyGpsTracking list
        // change, and only when the participant is stored locally.
        return EventService.trackParticipant(requestData).map(new Func1<String, Participant>() {
            @Override
            public Participant call(String data) {
                Participant participant = loadParticipantFromStorageById(context, participantId);
                if (participant != null) {
                    participant.setTrackingByGpsEnabled(false);
                    saveOrUpdateParticipant(context, participant);
                    setMyGpsTrackingEnabled(context, false, participantId);
                }
                return participant;
            }
        });
    }

    public static Observable<Participant> addTrackingParticipant(final Context context, final String participantId, final String trackingCode) {
        // Sends the tracking code for validation. A successful response marks the stored
        // participant's code as valid, while a failed call ends in onError with storage unchanged.
        TrackParticipantRequest requestData = TrackParticipantRequest.createValidateRequest(context, participantId, trackingCode);
        return EventService.trackParticipant(requestData).map(new Func1<String, Participant>() {
            @Override
            public Participant call(String data) {
                Participant participant = loadParticipantFromStorageById(context, participantId);
                if (participant != null) {
                    participant.setTrackingByGpsCodeValid(true);
                    saveOrUpdateParticipant(context, participant);
                }
                return participant;
            }
        });
    }

    public static Observable<Participant> deleteTrackingParticipant(final Context context, final String participantId) {
        // Untracking is keyed by the device's app UUID and the participant id, not by the tracking
        // code.
        final String deviceUuid = ConfigurationManager.loadDeviceAppUuid(context);
        return EventService.untrackParticipant(deviceUuid, participantId).map(new Func1<Void, Participant>() {
            @Override
            public Participant call(Void data) {
                Participant participant = loadParticipantFromStorageById(context, participantId);
                if (participant != null) {
                    participant.setTrackingByGpsCodeValid(false);
                    saveOrUpdateParticipant(context, participant);
                }
                return participant;
            }
        });
    }

    /**
     * Passing no ids makes every poll use all stored participant ids.
     */
    public static Observable<List<ParticipantEntity>> trackParticipantLocation(final Context context) {
        return trackParticipantLocation(context, new String[0]);
    }

    public static Observable<List<ParticipantEntity>> trackParticipantLocation(final Context context, final String... participantIds) {
        // Emits immediately and then every 10 seconds until unsubscribed. flatMap merges the
        // requests, so a poll slower than 10 seconds can overlap the next one and results may
        // arrive out of order.
        return Observable.interval(0, 10, TimeUnit.SECONDS)
                .flatMap(new Func1<Long, Observable<List<ParticipantEntity>>>() {
                    @Override
                    public Observable<List<ParticipantEntity>> call(Long data) {
                        // The choice between all stored ids and the given ids is made on every
                        // tick. With no ids given, participants added to storage between ticks are
                        // picked up.
                        return (participantIds == null || participantIds.length == 0) ?
                                loadParticipantsLocation(context) : loadParticipantsLocation(context, participantIds);
                    }
                });
    }

    public static Observable<List<ParticipantEntity>> loadParticipantsLocation(Context context) {
        // Collects the ids of every stored participant, tracking-enabled or not, and filters them
        // later.
        return loadParticipantsLocation(context, loadLocalParticipantIds(context));
    }

    public static Observable<List<ParticipantEntity>> loadParticipantsLocation(Context context, List<String> participantIds) {
        return loadParticipantsLocation(context, participantIds.toArray(new String[participantIds.size()]));
    }

    /**
     * An empty id array emits an empty list. Otherwise only the ids whose stored participants
     * report tracking enabled are sent to the server; the others keep their stored data.
     */
    public static Observable<List<ParticipantEntity>> loadParticipantsLocation(final Context context, final String... participantIds) {
        Observable<List<ParticipantEntity>> data;

        if (participantIds == null || participantIds.length == 0) {
            data = Observable.<List<ParticipantEntity>>just(new ArrayList<ParticipantEntity>());
        } else {
            final List<String> totalIds = Arrays.asList(participantIds);
            // Read before any request, so this snapshot is what gets emitted when nothing is
            // tracking-enabled or the server returns no locations.
            final List<ParticipantEntity> localParticipants = loadParticipantEntitiesFromStorage(context, totalIds);
            List<String> trackingEnabledIds = new ArrayList<>();

            // Scans the whole stored list and keeps ids whose participant reports tracking enabled
            // for this context. Ids not in storage can never pass this filter.
            List<String> allTrackingIds = loadTrackingEnabledIds(context);
            if (allTrackingIds != null && !allTrackingIds.isEmpty()) {
                for (String participantId : participantIds) {
                    if (allTrackingIds.contains(participantId)) {
                        trackingEnabledIds.add(participantId);
                    }
                }
            }

            if (trackingEnabledIds.isEmpty()) {
                // No server call is made. The stored entities are emitted once and the Observable
                // completes.
                data = Observable.just(localParticipants);
            } else {
                String[] requestParticipantIds = trackingEnabledIds.toArray(new String[trackingEnabledIds.size()]);
                data = EventService.getParticipantLocation(requestParticipantIds).map(new Func1<List<ParticipantEntity>, List<ParticipantEntity>>() {
                    @Override
                    public List<ParticipantEntity> call(List<ParticipantEntity> data) {
                        List<ParticipantEntity> participants = localParticipants;
                        if (data != null && !data.isEmpty()) {
                            for (ParticipantEntity entity : data) {
                                // Location results arrive with their identifier in the id field,
                                // so it is copied into participantId before they are merged with
                                // stored entities by that key.
                                entity.setParticipantId(entity.getId());
                            }

                            // Update local participants location
                            // find corresponding old participants information and set latest locations
                            participants = updateLocalParticipantsLocation(context, data, totalIds);
                            // Update data with new location
                            saveOrUpdateParticipants(context, participants);
                        }
                        return participants;
                    }
                });
            }
        }

        return data;
    }

    /**
     * Sends the code through an ACTION_SEND text/plain intent without a chooser. It starts from
     * the given context without FLAG_ACTIVITY_NEW_TASK, so the context must be an Activity.
     */
    public static void shareTrackingCode(Context context, String trackingCode) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, trackingCode);
        sendIntent.setType(TEXT_PLAIN);
        context.startActivity(sendIntent);
    }

    /**
     * An empty id returns without reading or writing storage. Otherwise the list is rewritten on
     * every call, even when nothing changed. Example: [p1, p2] enabled for p3 becomes [p1, p2,
     * p3]; enabled for p1 it stays [p1, p2]; disabled for p2 it becomes [p1, p3].
     */
    private static void setMyGpsTrackingEnabled(Context context, boolean isEnabled, String participantId) {
        if (!TextUtils.isEmpty(participantId)) {
            List<String> participantIds = loadMyTrackingParticipantIds(context);
            if (participantIds == null) {
                participantIds = new ArrayList<>();
            }

            // Enabling appends the id once. Disabling removes every occurrence of the id.
            if (isEnabled) {
                if (!participantIds.contains(participantId)) {
                    participantIds.add(participantId);
                }
            } else {
                if (!participantIds.isEmpty()) {
                    List<String> newParticipantIds = new ArrayList<>();
                    for (String Id : participantIds) {
                        if (!participantId.equals(Id)) {
                            newParticipantIds.add(Id);
                        }
                    }
                    participantIds = newParticipantIds;
                }
            }

            saveMyGpsTrackingIds(context, participantIds);
        }
    }

    /**
     * Replaces the whole MyGpsTracking list. clearMyParticipantIds and setMyGpsTrackingEnabled
     * both write through here.
     */
    private static void saveMyGpsTrackingIds(Context context, List<String> ids) {
        StorageUtils.save(context, "MyGpsTracking", ids);
    }

    public static List<String> loadMyTrackingParticipantIds(final Context context) {
        Type type = new TypeToken<List<String>>() {
        }.getType();
        return StorageUtils.load(context, "MyGpsTracking", type);
    }

    /**
     * True only for a signed-in user with at least one id in MyGpsTracking. Ids left in storage
     * after sign-out are ignored while signed out.
     */
    public static boolean isGpsTrackingEnabled(final Context context) {
        boolean isEnable = false;
        if (ActivePassportManager.isUserLogin(context)) {
            List<String> trackingIds = loadMyTrackingParticipantIds(context);
            if (trackingIds != null && !trackingIds.isEmpty()) {
                isEnable = true;
            }
        }
        return isEnable;
    }

    /**
     * The tracking check runs per participant through Participant.isTrackingEnabled, so the result
     * can depend on context state as well as stored fields. Order follows storage order.
     */
    public static List<String> loadTrackingEnabledIds(Context context) {
        List<String> participantIds = new ArrayList<>();
        List<Participant> participants = loadParticipantsFromStorage(context);
        if (participants != null && !participants.isEmpty()) {
            for (Participant participant : participants) {
                if (participant.isTrackingEnabled(context)) {
                    participantIds.add(participant.getParticipantId());
                }
            }
        }
        return participantIds;
    }

    /**
     * Returns every stored id in storage order, including duplicates and nulls, with no tracking
     * filter.
     */
    public static List<String> loadLocalParticipantIds(Context context) {
        List<String> participantIds = new ArrayList<>();
        List<Participant> participants = loadParticipantsFromStorage(context);
        if (participants != null && !participants.isEmpty()) {
            for (Participant participant : participants) {
                participantIds.add(participant.getParticipantId());
            }
        }
        return participantIds;
    }

    public static boolean isVipTrackEnabled(String participantId, String trackingCode) {
        // Both values must contain something other than whitespace. For example, an id of three
        // spaces with any code returns false, and a null value returns false before trim is
        // called.
        return !TextUtils.isEmpty(participantId) && !TextUtils.isEmpty(participantId.trim()) && !TextUtils.isEmpty(trackingCode) && !TextUtils.isEmpty(trackingCode.trim());
    }
}
