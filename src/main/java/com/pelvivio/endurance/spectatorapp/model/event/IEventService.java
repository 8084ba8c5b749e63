package com.pelvivio.endurance.spectatorapp.model.event;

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

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Retrofit service. Paths are relative to the base URL, and most responses are wrapped in Result.
 */
public interface IEventService {

    /**
     * These are query and path parameter names, so changing one changes the request sent to the
     * server.
     */
    static final String VERSION = "v";
    static final String EVENT_ID = "eventId";
    static final String PARTICIPANT_ID = "participantId";
    static final String FACEBOOK_USER_ID = "facebookUserId";
    static final String USER_ID = "userId";
    static final String ID = "id";
    static final String UUID = "deviceAppUuid";

    /*
     * Config
     */
    static final String PATH_CONFIG = "event/{eventId}/config";

    /**
     * Config
     */
    @GET(PATH_CONFIG)
    Observable<Result<VersionConfigEntity>> getConfig(@Path(EVENT_ID) String eventId, @Query(VERSION) String version);

    /*
     * Event details
     */
    static final String PATH_EVENT_DETAILS = "event/{eventId}";

    /**
     * Event details
     */
    @GET(PATH_EVENT_DETAILS)
    Observable<Result<EventDetailEntity>> getEventDetails(@Path(EVENT_ID) String eventId);

    /*
     * Participant
     */
    static final String PATH_PARTICIPANT = "participant";

    /**
     * Participant
     */
    @POST(PATH_PARTICIPANT)
    Observable<Result<List<ParticipantEntity>>> getParticipantDetails(@Body ParticipantRequest postData);

    @POST("participant/search")
    Observable<Result<List<ParticipantEntity>>> searchParticipants(@Body ParticipantRequest postData);

    /**
     * Participant
     */
    @GET("participant/location")
    Observable<Result<List<ParticipantEntity>>> getParticipantLocation(@Query(ID) String... idArray);

    /*
     * Participant tracking
     */
    static final String PATH_PARTICIPANT_TRACK = "participant/track";

    /**
     * Participant tracking
     */
    @POST(PATH_PARTICIPANT_TRACK)
    Observable<Result<String>> trackParticipant(@Body TrackParticipantRequest postData);

    /**
     * Participant untracking
     */
    @DELETE(PATH_PARTICIPANT_TRACK)
    Observable<Result<Void>> untrackParticipant(@Query(UUID) String uuid, @Query(PARTICIPANT_ID) String id);

    @POST("participant/find")
    Observable<Result<List<ParticipantEntity>>> findParticipants(@Body ParticipantRequest postData);

    @POST("participant/contact")
    Observable<Result<List<ParticipantEntity>>> matchParticipantsWithContacts(@Body ParticipantRequest postData);

    static final String PATH_PARTICIPANT_FAVOR = "participant/favorite";

    @POST("participant/favorite")
    Observable<Result<Integer>> addFavoriteParticipants(@Body ParticipantRequest postData);

    /**
     * Deletion goes through POST with a body rather than DELETE.
     */
    @POST("participant/favorite/batchdelete")
    Observable<Result<Integer>> deleteFavoriteParticipants(@Body ParticipantRequest postData);

    /**
     * Retrofit omits a query parameter whose value is null.
     */
    @GET("participant/favorite")
    Observable<Result<List<ParticipantEntity>>> getFavoriteParticipants(@Query(UUID) String uuid, @Query(FACEBOOK_USER_ID) String facebookUserId);

    /**
     * All four values are sent as query parameters; a null lastId or tag is left out.
     */
    @GET("event/photo")
    Observable<Result<List<PhotoEntity>>> getPhotos(@Query(EVENT_ID) String eventId, @Query("tag") String tag, @Query("count") int count, @Query("lastId") String lastId);

    @POST("device/bind")
    Observable<Result<List<String>>> bindDevice(@Body DeviceRequest postData);

    @POST("device")
    Observable<Result<Void>> registerDevice(@Body DeviceRequest postData);

    /**
     * This overload is chosen by body type: a DeviceRequest posts to device/location, while a
     * FriendFinderRequest posts to friendfinder/location.
     */
    @POST("device/location")
    Observable<Result<Void>> uploadLocation(@Body DeviceRequest postData);

    /* Friend Finder*/
    String PATH_FRIEND_FINDER = "friendfinder";
    String PATH_DEVICE = "device";
    String PATH_EVENT_PHOTOS = "event/photo";

    @POST(PATH_FRIEND_FINDER + "/refresh")
    Observable<Result<FriendFinderEntity>> refreshFriends(@Body FriendFinderRequest postData);

    @POST(PATH_FRIEND_FINDER + "/list")
    Observable<Result<FriendFinderEntity>> getFriends(@Body FriendFinderRequest postData);

    /**
     * Each id becomes its own query parameter, so ids "a" and "b" give
     * friendfinder/location?id=a&id=b. POST on the same path is a different call.
     */
    @GET(PATH_FRIEND_FINDER + "/location")//"friendfinder/location"
    Observable<Result<List<PeopleEntity<LocationEntity>>>> getFriendLocation(@Query(ID) String... idAttay);

    @POST("friendfinder/location")
    Observable<Result<FriendFinderEntity>> uploadLocation(@Body FriendFinderRequest postData);

    @POST("friendfinder/enabledlocation")
    Observable<Result<FriendFinderEntity>> switchLocationEnabled(@Body FriendFinderRequest postData);

    @POST("friendfinder/relate")
    Observable<Result<FriendFinderEntity>> relateFriend(@Body FriendFinderRequest postData);

    static final String PATH_NOTIFICATIONS = "friendfinder/{eventId}/{userId}/notifications";

    /**
     * notifications
     */
    @GET(PATH_NOTIFICATIONS)
    Observable<Result<List<FriendEntity>>> loadNotifications(@Path(EVENT_ID) String eventId, @Path(USER_ID) String userId);

}
