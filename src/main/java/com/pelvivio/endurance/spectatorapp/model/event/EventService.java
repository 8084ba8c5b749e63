/*
 * Static facade over the remote event API: each public method fetches the current IEventService
 * from EventServiceManager, calls the endpoint of the same name, and passes the returned
 * Observable of Result wrappers through getDataFrom. ResultTransformer unwraps each Result,
 * emitting its data on success and an EventError carrying the server's message and code on
 * failure, so subscribers see plain payloads or EventError. The service is looked up when the
 * static method runs, not when the Observable is subscribed, so a server switch applies only to
 * Observables created after it.
 */
package com.pelvivio.endurance.spectatorapp.model.event;

import com.pelvivio.endurance.spectatorapp.model.internet.EventError;
import com.pelvivio.endurance.spectatorapp.model.internet.Result;
import com.pelvivio.endurance.spectatorapp.model.pojo.DeviceRequest;
import com.pelvivio.endurance.spectatorapp.model.pojo.EventDetailEntity;
import com.pelvivio.endurance.spectatorapp.model.pojo.FriendEntity;
import com.pelvivio.endurance.spectatorapp.model.pojo.FriendFinderEntity;
import com.pelvivio.endurance.spectatorapp.model.pojo.FriendFinderRequest;
import com.pelvivio.endurance.spectatorapp.model.pojo.LocationEntity;
import com.pelvivio.endurance.spectatorapp.model.pojo.ParticipantEntity;
import com.pelvivio.endurance.spectatorapp.model.pojo.ParticipantRequest;
import com.pelvivio.endurance.spectatorapp.model.pojo.PeopleEntity;
import com.pelvivio.endurance.spectatorapp.model.pojo.PhotoEntity;
import com.pelvivio.endurance.spectatorapp.model.pojo.TrackParticipantRequest;
import com.pelvivio.endurance.spectatorapp.model.pojo.VersionConfigEntity;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class EventService {
    private static final String TAG = EventService.class.getSimpleName();

    private static final String NETWORK_ERROR = "network error: ";

    /**
     * Converts a stream of Result wrappers into a stream of their payloads; it holds no state, so
     * getDataFrom can create a fresh one per call.
     */
    private static class ResultTransformer<T> implements Observable.Transformer<Result<T>, T> {
        @Override
        public Observable<T> call(Observable<Result<T>> httpResultObservable) {
            return httpResultObservable.flatMap(new Func1<Result<T>, Observable<T>>() {
                @Override
                public Observable<T> call(Result<T> result) {
                    // A failed Result becomes an error Observable, and because flatMap forwards
                    // inner errors the whole stream ends with onError; for example, a Result whose
                    // isSuccess is false produces no onNext at all, only an EventError built from
                    // that Result's message and code. For Void endpoints the emitted value is
                    // whatever getData returns.
                    return result.isSuccess() ? Observable.just(result.getData())
                            : Observable.<T>error(new EventError(result.getErrorMessage(), result.getErrorCode()));
                }
            });
        }
    }

    /**
     * Shared by every public method; T is inferred from the endpoint's Result type, so each
     * wrapper's return type has to match the one IEventService declares or the call will not
     * compile.
     */
    private static <T> Observable<T> getDataFrom(Observable<Result<T>> httpResult) {
        return httpResult.compose(new ResultTransformer<T>());
    }

    public static Observable<VersionConfigEntity> getConfig(String eventId, String lastUpdateTime) {
        // Fetched on every call rather than kept in a field, since EventServiceManager may rebuild
        // the service after the server type changes.
        IEventService eventServiceManager = EventServiceManager.getEventService();
        return getDataFrom(eventServiceManager.getConfig(eventId, lastUpdateTime));
    }

    public static Observable<EventDetailEntity> getEventDetails(String eventId) {
        IEventService eventServiceManager = EventServiceManager.getEventService();
        return getDataFrom(eventServiceManager.getEventDetails(eventId));
    }

    public static Observable<List<PhotoEntity>> getPhotos(String eventId, String tag, int count, String lastPhotoId) {
        IEventService eventServiceManager = EventServiceManager.getEventService();
        return getDataFrom(eventServiceManager.getPhotos(eventId, tag, count, lastPhotoId));
    }

    public static Observable<List<ParticipantEntity>> getFavoriteParticipants(String deviceAppUuid, String facebookUserId) {
        IEventService eventServiceManager = EventServiceManager.getEventService();
        return getDataFrom(eventServiceManager.getFavoriteParticipants(deviceAppUuid, facebookUserId));
    }

    public static Observable<Integer> addFavoriteParticipants(ParticipantRequest participantRequest) {
        IEventService eventServiceManager = EventServiceManager.getEventService();
        return getDataFrom(eventServiceManager.addFavoriteParticipants(participantRequest));
    }

    public static Observable<Integer> deleteFavoriteParticipants(ParticipantRequest participantRequest) {
        IEventService eventServiceManager = EventServiceManager.getEventService();
        return getDataFrom(eventServiceManager.deleteFavoriteParticipants(participantRequest));
    }

    public static Observable<String> trackParticipant(TrackParticipantRequest trackParticipantRequest) {
        IEventService eventServiceManager = EventServiceManager.getEventService();
        return getDataFrom(eventServiceManager.trackParticipant(trackParticipantRequest));
    }

    /**
     * The payload is typed as Void, so the useful signals for a subscriber are completion and
     * onError.
     */
    public static Observable<Void> untrackParticipant(String deviceAppUuid, String followId) {
        IEventService eventServiceManager = EventServiceManager.getEventService();
        return getDataFrom(eventServiceManager.untrackParticipant(deviceAppUuid, followId));
    }

    public static Observable<List<ParticipantEntity>> matchParticipantsWithContacts(ParticipantRequest participantRequest) {
        IEventService eventServiceManager = EventServiceManager.getEventService();
        return getDataFrom(eventServiceManager.matchParticipantsWithContacts(participantRequest));
    }

    public static Observable<List<ParticipantEntity>> searchParticipants(ParticipantRequest participantRequest) {
        IEventService eventServiceManager = EventServiceManager.getEventService();
        return getDataFrom(eventServiceManager.searchParticipants(participantRequest));
    }

    public static Observable<List<ParticipantEntity>> findParticipants(ParticipantRequest participantRequest) {
        IEventService eventServiceManager = EventServiceManager.getEventService();
        return getDataFrom(eventServiceManager.findParticipants(participantRequest));
    }

    /**
     * The varargs ids are passed on as one array; a call with no ids passes an empty array to the
     * endpoint.
     */
    public static Observable<List<ParticipantEntity>> getParticipantLocation(String... participantIds) {
        IEventService eventServiceManager = EventServiceManager.getEventService();
        return getDataFrom(eventServiceManager.getParticipantLocation(participantIds));
    }

    public static Observable<List<ParticipantEntity>> getParticipantDetails(ParticipantRequest participantRequest) {
        IEventService eventServiceManager = EventServiceManager.getEventService();
        return getDataFrom(eventServiceManager.getParticipantDetails(participantRequest));
    }

    public static Observable<Void> registerDevice(DeviceRequest deviceRequest) {
        IEventService eventServiceManager = EventServiceManager.getEventService();
        return getDataFrom(eventServiceManager.registerDevice(deviceRequest));
    }

    /**
     * Overloaded with the FriendFinderRequest version below; Java picks one by the static type of
     * the argument, and this one emits Void while the other emits a FriendFinderEntity.
     */
    public static Observable<Void> uploadLocation(DeviceRequest deviceRequest) {
        IEventService eventServiceManager = EventServiceManager.getEventService();
        return getDataFrom(eventServiceManager.uploadLocation(deviceRequest));
    }

    public static Observable<List<String>> bindDevice(DeviceRequest deviceRequest) {
        IEventService eventServiceManager = EventServiceManager.getEventService();
        return getDataFrom(eventServiceManager.bindDevice(deviceRequest));
    }

    /**
     * refreshFriends, getFriends, relateFriend, the FriendFinderRequest uploadLocation and
     * switchLocationEnabled all emit a FriendFinderEntity, so each friend-finder action gives the
     * caller the same payload type.
     */
    public static Observable<FriendFinderEntity> refreshFriends(FriendFinderRequest friendFinderRequest) {
        IEventService eventServiceManager = EventServiceManager.getEventService();
        return getDataFrom(eventServiceManager.refreshFriends(friendFinderRequest));
    }

    public static Observable<FriendFinderEntity> getFriends(FriendFinderRequest friendFinderRequest) {
        IEventService eventServiceManager = EventServiceManager.getEventService();
        return getDataFrom(eventServiceManager.getFriends(friendFinderRequest));
    }

    public static Observable<FriendFinderEntity> relateFriend(FriendFinderRequest friendFinderRequest) {
        IEventService eventServiceManager = EventServiceManager.getEventService();
        return getDataFrom(eventServiceManager.relateFriend(friendFinderRequest));
    }

    /**
     * Shares its name with the DeviceRequest overload, so a call with a bare null argument would
     * be ambiguous and fail to compile.
     */
    public static Observable<FriendFinderEntity> uploadLocation(FriendFinderRequest friendFinderRequest) {
        IEventService eventServiceManager = EventServiceManager.getEventService();
        return getDataFrom(eventServiceManager.uploadLocation(friendFinderRequest));
    }

    public static Observable<FriendFinderEntity> switchLocationEnabled(FriendFinderRequest request) {
        IEventService eventServiceManager = EventServiceManager.getEventService();
        return getDataFrom(eventServiceManager.switchLocationEnabled(request));
    }

    public static Observable<List<FriendEntity>> loadNotifications(String eventId, String userId) {
        IEventService eventServiceManager = EventServiceManager.getEventService();
        return getDataFrom(eventServiceManager.loadNotifications(eventId, userId));
    }

    /**
     * As with getParticipantLocation, the varargs ids reach the endpoint as one array.
     */
    public static Observable<List<PeopleEntity<LocationEntity>>> getFriendLocation(String... facebookIds) {
        IEventService eventServiceManager = EventServiceManager.getEventService();
        return getDataFrom(eventServiceManager.getFriendLocation(facebookIds));
    }
}
