/*
 * Draws participants as markers with accuracy circles on a Google map and keeps each marker moving
 * until its location is gone. showParticipant merges a participant into the id-keyed cache, draws
 * its marker and starts a timer that calls onParticipantTrack every three seconds to move the
 * marker and, when following, the camera. Participants with active timing but no splits are first
 * sent to ParticipantManager for full details, which come back through onNext on the main thread
 * and are shown the same way. A drawn marker has entries in mMarkerCache, mMarkerParticipantCache
 * and mParticipantTrackers, and clear cancels all timers and removes all markers. Context and map
 * are held weakly, and steps that need them are skipped once they are collected.
 */
package com.pelvivio.endurance.spectatorapp.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.endurance.spectatorapp.model.event.ParticipantManager;
import com.pelvivio.endurance.spectatorapp.model.map.GeolocationMarker;
import com.pelvivio.endurance.spectatorapp.model.map.GeolocationMarkerOptions;
import com.pelvivio.endurance.spectatorapp.model.pojo.ParticipantEntity;
import com.pelvivio.endurance.spectatorapp.model.services.ParticipantTrackTimerTask;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;

public class CourseMap implements OnParticipantTrackListener, Observer<List<ParticipantEntity>> {

  private static final String TAG = CourseMap.class.getSimpleName();

  /**
   * Tracking timer period: one marker update every 3 seconds.
   */
  private static final int TRACK_INTERVAL = 3000; //ms

  private WeakReference<Context> mContext;
  private WeakReference<GoogleMap> mGoogleMap;
  /**
   * Participant id to its tracking timer; a null value means the marker was removed and may be
   * drawn again.
   */
  private Map<String, Timer> mParticipantTrackers;
  /**
   * key: participantId
   */
  private Map<String, GeolocationMarker> mMarkerCache;
  /**
   * Participant id to the one Participant object that markers refer to; updates are merged into it
   * rather than replacing it.
   */
  private Map<String, Participant> mParticipantCache;
  /**
   * When set, the camera follows a marker, but only while it is the only one on the map.
   */
  private boolean mIsFollowed;
  /**
   * Reverse lookup from a tapped marker to its participant, used by getParticipantIdByMarker.
   */
  private Map<Marker, Participant> mMarkerParticipantCache;

  /**
   * While true, every tracking tick returns at once without moving or removing markers; the timers
   * keep running.
   */
  private boolean mIsPauseTracking;

  public CourseMap(Context context, GoogleMap googleMap) {
    this(context, googleMap, false);
  }

  public CourseMap(Context context, GoogleMap googleMap, boolean isFollowAction) {
    mContext = new WeakReference<Context>(context);
    mGoogleMap = new WeakReference<GoogleMap>(googleMap);
    mParticipantTrackers = new HashMap<>();
    mMarkerCache = new HashMap<>();
    mParticipantCache = new HashMap<>();
    mMarkerParticipantCache = new HashMap<>();
    mIsFollowed = isFollowAction;
  }

  /**
   * A participant with timing active and a null or empty split list is not drawn now but fetched
   * in one batch; everyone else is shown at once. With three participants, one of them timing
   * without splits, two are drawn and one id is fetched.
   */
  public void showParticipants(List<Participant> participants) {

    List<String> updateParticipantIds = new ArrayList<>();
    for (Participant participant : participants) {
      List<ParticipantEntity.SplitsEntity> splits = participant.getSplits();

      if (participant.isTimingActive() && (splits == null || splits.isEmpty())) {

        updateParticipantIds.add(participant.getParticipantId());
      } else {

        showParticipant(participant);
      }
    }

    if (!updateParticipantIds.isEmpty()) {

      fetchSplitsForParticipantsByIds(updateParticipantIds);
    }
  }

  private void fetchSplitsForParticipantsByIds(List<String> updateParticipantIds) {
    Context context = mContext.get();
    if (context != null) {
      Observable<List<ParticipantEntity>> observable =
          ParticipantManager.loadParticipantDetails(context, updateParticipantIds);
      // Results are delivered on the main thread so onNext can touch the map; this instance is the
      // observer.
      observable.observeOn(AndroidSchedulers.mainThread()).subscribe(this);
    }
  }

  public void showParticipantsOnCourse(List<Location> courseLocations) {
    showParticipantsOnCourseByIds(courseLocations, null);
  }

  /**
   * With a null or empty id list, every stored participant is loaded. After merging, all cached
   * participants are shown, including ones from earlier calls, not only those just loaded.
   */
  public void showParticipantsOnCourseByIds(List<Location> courseLocations, List<String> participantIds) {
    if (courseLocations != null && !courseLocations.isEmpty()) {
      Context context = mContext.get();
      if (context != null) {
        List<Participant> participants;
        if (participantIds != null && !participantIds.isEmpty()) {
          participants = ParticipantManager.loadParticipantsFromStorageByIds(context, participantIds);
        } else {
          participants = ParticipantManager.loadParticipantsFromStorage(context);
        }
        if (participants != null && !participants.isEmpty()) {
          buildParticipants(courseLocations, participants);
          List<Participant> toShowParticipants = new ArrayList<>(mParticipantCache.values());
          showParticipants(toShowParticipants);
        }
      }
    }
  }

  public void updateParticipants(List<ParticipantEntity> participantEntities) {
    if (participantEntities != null && !participantEntities.isEmpty()) {
      for (ParticipantEntity participantEntity : participantEntities) {
        if (participantEntity != null) {
          Participant participant = new Participant(participantEntity);
          showParticipant(participant);
        }
      }
    }
  }

  private void buildParticipants(List<Location> courseLocations, List<Participant> participants) {
    for (Participant newParticipant : participants) {

      newParticipant.setCourse(courseLocations);

      String id = newParticipant.getParticipantId();
      Participant oldParticipant = mParticipantCache.get(id);
      // A cached participant is updated in place so the map entries that hold it stay valid; its
      // previous location is carried over when the new data has none.
      if (oldParticipant != null) {

        if (newParticipant.getLocationEntity() == null) {
          newParticipant.setLocationEntity(oldParticipant.getLocationEntity());
        }

        oldParticipant.update(newParticipant);
        oldParticipant.setCourse(courseLocations);
      } else {

        mParticipantCache.put(id, newParticipant);
      }
    }
  }

  /**
   * Participants with an empty id are ignored. The cached object, not the argument, is drawn, and
   * a tracking pass runs right away.
   */
  public void showParticipant(Participant participant) {
    if (participant != null) {
      String participantId = participant.getParticipantId();

      if (!TextUtils.isEmpty(participantId)) {

        Participant existParticipant = mParticipantCache.get(participantId);
        if (existParticipant != null) {
          existParticipant.update(participant);
        } else {
          mParticipantCache.put(participantId, participant);
        }

        showMarker(mParticipantCache.get(participantId));
        onParticipantTrack(participantId);
      }
    }
  }

  /**
   * Show participant avatar on the map
   */
  private void showMarker(Participant participant) {
    if (participant != null) {
      Context context = mContext.get();
      if (context != null) {
        Location currentLocation = participant.getLocation(context);
        String id = participant.getParticipantId();
        // A marker is drawn only with a known location and when no live timer exists for the id,
        // so repeated calls do not stack markers; once onParticipantTrack stores null for a
        // removed marker, it can be drawn again.
        if (currentLocation != null && (mParticipantTrackers == null || mParticipantTrackers.get(id) == null)) {
          Bitmap markerIcon = participant.getAvatarIcon(context);
          GeolocationMarker markerEn =
              addGeolocationMarker(currentLocation, markerIcon, participant.getName(), "BIB: " + participant.getBibNumber());
          if (markerEn != null) {
            mMarkerCache.put(id, markerEn);
            mMarkerParticipantCache.put(markerEn.getMarker(), participant);
            trackParticipant(participant);
          }
        }
      }
    }
  }

  private GeolocationMarker addGeolocationMarker(Location currentLocation, Bitmap markerIcon, String title, String snippet) {
    GeolocationMarker result = null;
    if (currentLocation != null) {
      GoogleMap map = mGoogleMap.get();
      if (map != null) {
        GeolocationMarkerOptions options = new GeolocationMarkerOptions()
            .location(currentLocation)
            .icon(markerIcon)
            .title(title)
            .snippet(snippet);
        MarkerOptions markerOptions = options.getMarkerOptions();
        Marker marker = map.addMarker(markerOptions);
        CircleOptions circleOptions = options.getCircleOptions();
        Circle circle = map.addCircle(circleOptions);

        result = new GeolocationMarker(marker, circle);
      }
    }

    return result;
  }

  private void trackParticipant(Participant participant) {
    // Non-daemon timer with no initial delay, repeating every TRACK_INTERVAL ms; fixed-rate
    // scheduling runs missed ticks in quick succession after a stall.
    Timer trackTimer = new Timer("TrackParticipantTimer", false);
    // The handler binds to the looper of the thread calling trackParticipant, so its messages are
    // handled there, not on the timer's own thread.
    TimerTask trackTask = new ParticipantTrackTimerTask(new ParticipantTrackHandler(participant.getParticipantId(), this));
    trackTimer.scheduleAtFixedRate(trackTask, 0, TRACK_INTERVAL);
    mParticipantTrackers.put(participant.getParticipantId(), trackTimer);
  }

  /**
   * Pause tracking marker
   */
  public void pauseTracking() {

    mIsPauseTracking = true;
  }

  /**
   * Resume tracking marker
   */
  public void resumeTracking() {

    mIsPauseTracking = false;
  }

  private void saveParticipants() {
    if (mParticipantCache != null) {
      Collection<Participant> participants = mParticipantCache.values();
      if (!participants.isEmpty()) {
        List<ParticipantEntity> participantEntityList = new ArrayList<>();
        ParticipantEntity participantEntity;
        for (Participant participant : participants) {
          if (participant != null) {
            participantEntity = participant.getParticipantEntity();
            if (participantEntity != null) {
              participantEntityList.add(participantEntity);
            }
          }
        }

        ParticipantManager.saveOrUpdateParticipants(mContext.get(), participantEntityList);
      }
    }
  }

  @Override
  public void onParticipantTrack(String participantId) {
    Context context = mContext.get();
    if (context != null && !mIsPauseTracking) {
      Participant participant = mParticipantCache.get(participantId);
      if (participant != null) {

        GeolocationMarker markerEn = mMarkerCache.get(participantId);
        // No marker yet, for example because no location was known earlier: try drawing one now.
        if (markerEn == null) {
          showMarker(participant);
        } else {

          Location location = participant.getLocation(context);
          // Location lost: the marker and circle come off the map, both lookups drop it and its
          // timer is cancelled. The id stays mapped to null so the check in showMarker lets a
          // later call draw it again.
          if (location == null) {
            markerEn.remove();
            mMarkerCache.remove(participantId);
            mMarkerParticipantCache.remove(markerEn.getMarker());
            Timer timer = mParticipantTrackers.get(participantId);
            if (timer != null) {
              timer.cancel();
            }
            mParticipantTrackers.put(participantId, null);
          } else {
            markerEn.setLocation(location);
            markerEn.setIcon(participant.getAvatarIcon(context));

            if (mIsFollowed) {
              GoogleMap map = mGoogleMap.get();
              // Follows only when this is the single marker shown; with two or more markers the
              // camera stays put.
              if (map != null && mMarkerParticipantCache.size() == 1 && mMarkerParticipantCache.containsKey(markerEn.getMarker())) {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
                map.animateCamera(cameraUpdate);
              }
            }
          }
        }
      }
    }
  }

  @Override
  public void onCompleted() {
    Log.d(TAG, "Update participant complete");
  }

  @Override
  public void onError(Throwable e) {
    Log.d(TAG, "Update participant error");
  }

  @Override
  public void onNext(List<ParticipantEntity> participantEntities) {
    updateParticipantsWithSplits(participantEntities);
  }

  /**
   * Full details replace a participant's data only if it is cached, the result carries a split
   * list, its timing is active and tracking is off for it; other entries in the batch are ignored.
   */
  private void updateParticipantsWithSplits(List<ParticipantEntity> fullParticipantEntities) {
    if (fullParticipantEntities != null && !fullParticipantEntities.isEmpty()) {
      Context context = mContext.get();
      if (context != null) {
        Participant participant;
        for (ParticipantEntity fullParticipantEntity : fullParticipantEntities) {

          participant = mParticipantCache.get(fullParticipantEntity.getParticipantId());
          List<ParticipantEntity.SplitsEntity> splits = fullParticipantEntity.getSplits();
          if (participant != null &&
              splits != null &&
              participant.isTimingActive() &&
              !participant.isTrackingEnabled(context)) {

            participant.setParticipantEntity(fullParticipantEntity);
            showParticipant(participant);
          }
        }
      }
    }
  }

  /**
   * Any tick still pending after this finds no cached participant and does nothing.
   */
  public void clear() {
    if (mParticipantTrackers != null && !mParticipantTrackers.isEmpty()) {
      for (Timer timer : mParticipantTrackers.values()) {
        if (timer != null) {
          timer.cancel();
        }
      }

      mParticipantTrackers.clear();
    }

    // Each shown marker goes with its accuracy circle.
    for (GeolocationMarker markerEn : mMarkerCache.values()) {
      markerEn.remove();
    }

    mMarkerParticipantCache.clear();
    mParticipantCache.clear();
    mMarkerCache.clear();
  }

  /**
   * Returns an empty string, never null, for a null or unknown marker.
   */
  public String getParticipantIdByMarker(Marker marker) {
    String participantId = "";

    if (marker != null && mMarkerParticipantCache != null && !mMarkerParticipantCache.isEmpty()) {
      Participant participant = mMarkerParticipantCache.get(marker);
      participantId = participant == null ? "" : participant.getParticipantId();
    }

    return participantId;
  }

  /**
   * Holds the listener weakly, so a pending timer does not keep the CourseMap reachable; ticks
   * after it is collected do nothing.
   */
  private static class ParticipantTrackHandler extends Handler {
    private WeakReference<OnParticipantTrackListener> mListener;
    private String mParticipantId;

    public ParticipantTrackHandler(String participantId, OnParticipantTrackListener listener) {
      mParticipantId = participantId;
      mListener = new WeakReference<OnParticipantTrackListener>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
      OnParticipantTrackListener listener = mListener.get();
      if (listener != null) {
        listener.onParticipantTrack(mParticipantId);
      }
      super.handleMessage(msg);
    }
  }
}
