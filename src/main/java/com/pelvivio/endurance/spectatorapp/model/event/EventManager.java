/*
 * Fetches event details and pages of event photos from EventService, always for the event id held
 * in storage.
 */
package com.pelvivio.endurance.spectatorapp.model.event;

import android.content.Context;

import com.pelvivio.endurance.spectatorapp.model.pojo.EventDetailEntity;
import com.pelvivio.endurance.spectatorapp.model.pojo.PhotoEntity;

import java.util.List;

import rx.Observable;

public class EventManager {

    /**
     * Page size used when the caller gives no limit.
     */
    private static final int ONE_PAGE_COUNT = 18;

    public static Observable<EventDetailEntity> loadEventDetails(Context context) {
        String eventId = ConfigurationManager.loadEventId(context);
        return EventService.getEventDetails(eventId);
    }

    public static Observable<List<PhotoEntity>> loadEventPhotos(Context context, String contentType) {
        // Uses an empty lastPhotoId and the default page size of 18.
        return loadEventPhotos(context, contentType, "");
    }

    public static Observable<List<PhotoEntity>> loadEventPhotos(Context context, String contentType, String lastPhotoId) {
        return loadEventPhotos(context, contentType, ONE_PAGE_COUNT, lastPhotoId);
    }

    /**
     * The limit and lastPhotoId are passed to EventService unchanged, together with the stored
     * event id.
     */
    public static Observable<List<PhotoEntity>> loadEventPhotos(Context context, String contentType, int limit,
                                                                String lastPhotoId) {
        String eventId = ConfigurationManager.loadEventId(context);
        return EventService.getPhotos(eventId, contentType, limit, lastPhotoId);
    }
}
