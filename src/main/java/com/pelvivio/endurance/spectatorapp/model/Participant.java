/*
 * Wraps a participant record plus an optional course polyline and works out where to draw the
 * participant and how to label their tracking state. A live GPS position is used when
 * getTrackingStatus gives "GPS on" or "Tracking". Otherwise, while timing is active, the position
 * is estimated in three steps: sum the distances of the splits up to the last one with a utcTime,
 * add the distance covered since that time at its average speed, then walk that many meters along
 * the course. Splits must be in sequence order, because "finished" is judged by scanning the list
 * for non-empty utcTime values. The same split data also gives an estimated finish time.
 */
package com.pelvivio.endurance.spectatorapp.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.event.ActivePassportManager;
import com.pelvivio.endurance.spectatorapp.model.event.ParticipantManager;
import com.pelvivio.endurance.spectatorapp.model.pojo.LocationEntity;
import com.pelvivio.endurance.spectatorapp.model.pojo.ParticipantEntity;
import com.pelvivio.endurance.spectatorapp.model.pojo.ParticipantEntity.ExtProfileEntity;
import com.pelvivio.endurance.spectatorapp.model.pojo.ParticipantEntity.ResultEntity;
import com.pelvivio.endurance.spectatorapp.model.pojo.ParticipantEntity.SplitsEntity;
import com.pelvivio.endurance.spectatorapp.utils.IconUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Participant {

    public static final String ID = "ParticipantId";
    public static final String NAME = "ParticipantName";
    public static final String RESULT = "ParticipantResult";
    public static final String STATUS_FINISHED = "StatusFinished";

    /**
     * Raw tracking states from getTrackingStatus; only GPS on and Tracking count as having a live
     * position, and getTrackingLabel maps each one to a string resource.
     */
    public static final String ACTION_GPS_ON = "GPS on";
    public static final String ACTION_GPS_OFF = "GPS off";
    public static final String ACTION_TRACKING = "Tracking";
    public static final String ACTION_TRACK_BY_GPS = "Track by GPS";

    // 60 seconds
    public static final int EXPIRED_TIME = 60;

    /**
     * Filled with the initials from getAbbrName, e.g. "JD" becomes "{abbrIcon-JD}".
     */
    private static final String AVATAR_TEMPLATE = "{abbrIcon-%s}";


    public static final List<String> TRACKING_ACTIONS = Arrays.asList(ACTION_GPS_ON, ACTION_GPS_OFF, ACTION_TRACKING, ACTION_TRACK_BY_GPS);

    private static final String TAG = Participant.class.getSimpleName();
    private static final String UNIT_MI = "mi";
    private static final String UNIT_KM = "km";

    /**
     * Conversion factors to meters, chosen by getMetersOfUnit from a split's unit text.
     */
    private static final double KM = 1000; // Meters
    private static final double MI = 1609.344; // Meters

    private ParticipantEntity mParticipantEntity = new ParticipantEntity();
    /**
     * Course polyline for placing timing estimates; it stays null until a non-empty list is given,
     * and moveAlongPath then returns null.
     */
    private List<Location> mCourse;
    private String mAction;

    public Participant() {
    }

    public Participant(ParticipantEntity entity) {
        mParticipantEntity = entity;
    }

    public Participant(ParticipantEntity entity, List<Location> course) {
        this.mParticipantEntity = entity;
        initCourse(course);
    }

    public Participant(List<Location> course) {
        initCourse(course);
    }

    /**
     * Null or empty input is ignored, so setCourse with an empty list keeps any course already set
     * instead of clearing it.
     */
    private void initCourse(List<Location> course) {
        if (course == null || course.isEmpty()) {
            return;
        }

        mCourse = course;
    }

    private Location moveTowards(Location start, Location end, double distance) {
        double startLatitude = Math.toRadians(start.getLatitude());
        double startLongitude = Math.toRadians(start.getLongitude());
        double endLatitude = Math.toRadians(end.getLatitude());
        double endLongitude = Math.toRadians(end.getLongitude());
        double longitudeDiff = endLongitude - startLongitude;
        double bearingY = Math.sin(longitudeDiff) * Math.cos(endLatitude);
        double bearingX = Math.cos(startLatitude) * Math.sin(endLatitude) - Math.sin(startLatitude) * Math.cos(endLatitude) * Math.cos(longitudeDiff);
        double bearing = Math.atan2(bearingY, bearingX);

        double radian = distance / (6378137);
        endLatitude = Math.asin(Math.sin(startLatitude) * Math.cos(radian) + Math.cos(startLatitude) * Math.sin(radian) * Math.cos(bearing));

        startLongitude += Math.atan2(Math.sin(bearing) * Math.sin(radian) * Math.cos(startLatitude), Math.cos(radian) - Math.sin(startLatitude) * Math.sin(endLatitude));
        Location returnLocation = new Location("");
        returnLocation.setLatitude(Math.toDegrees(endLatitude));
        returnLocation.setLongitude(Math.toDegrees(startLongitude));
        return returnLocation;
    }

    /**
     * Subtracts each segment's great-circle length from the distance until the rest fits inside
     * one segment, then interpolates within it. Example: segments of 300 m and 500 m with distance
     * 450 give a point 150/500 = 0.3 of the way along the second segment. The result is null for
     * fewer than two points or a distance past the end of the path.
     */
    private Location moveAlongPath(List<Location> path, double distance) {
        if (path == null || path.isEmpty()) {
            return null;
        }

        for (int i = 0; i < path.size(); i++) {
            Location start = path.get(i);

            // The last point starts no segment, so reaching it means the distance runs beyond the
            // course.
            if ((i + 1) >= path.size()) {
                return null;
            }

            Location end = path.get(i + 1);
            LatLng startLatLng = convert(start);
            LatLng endLatLng = convert(end);
            double segmentLength = 0;
            if (startLatLng != null && endLatLng != null) {
                segmentLength = SphericalUtil.computeDistanceBetween(startLatLng, endLatLng);
            }
            if (distance <= segmentLength) {
                LatLng result = SphericalUtil.interpolate(startLatLng, endLatLng, (distance / segmentLength));
                return convert(result);
            }

            distance -= segmentLength;
        }

        return null;
    }

    private Location moveAlongPath(double distance) {
        return moveAlongPath(mCourse, distance);
    }

    /**
     * A finished participant, or one whose estimated distance is 0, gets no estimated position.
     */
    public Location getTimingLocation() {
        if (this.isFinished()) {
            return null;
        }

        if (!canBeTracked()) {
            return null;
        }

        return calculateLocation();
    }

    /**
     * The GPS branch wins whenever tracking is enabled and returns its result even if it is null;
     * it does not fall back to the timing estimate.
     */
    public Location getLocation(Context context) {
        if (isTrackingEnabled(context)) {
            return getGpsLocation();

        } else if(isTimingActive()){
            return getTimingLocation();
        }

        return null;
    }

    public boolean isStarted() {
        List<SplitsEntity> splits = this.getSplits();
        return (splits != null && !splits.isEmpty());
    }

    /**
     * A move distance of 0, as when no split has a utcTime yet, leaves nothing to place on the
     * course.
     */
    public boolean canBeTracked() {
        return (isTimingActive() && calculateMoveDistance() != 0);
    }

    /**
     * A published finish time counts as finished. Without one, the last split must carry a
     * utcTime, and a list with a single split never counts as finished this way.
     */
    public boolean isFinished() {
        if(!isTimingActive()){
            return false;
        }

        if (isPublished()) {
            return true;
        }

        List<SplitsEntity> splits = this.getSplits();
        if (splits == null || splits.size() <= 1) {
            return false;
        }

        SplitsEntity lastSplitsEntity = splits.get(splits.size() - 1);
        String utcTime = lastSplitsEntity.getUtcTime();
        return !TextUtils.isEmpty(utcTime);
    }

    public boolean isPublished() {
        ResultEntity resultEntity = getResult();
        if (resultEntity == null) {
            return false;
        }
        String finishTimeText = resultEntity.getFinishTime();
        return !TextUtils.isEmpty(finishTimeText);
    }

    private Location calculateLocation() {
        double distance = calculateMoveDistance();
        return moveAlongPath(distance);
    }

    private double calculateMoveDistance() {
        double finishedDistance = calculateFinishedDistance();
        double estimatedDistance = calculateEstimatedDistance();
        return (finishedDistance + estimatedDistance);
    }

    /**
     * Example: an average speed of 12 km/h gives 12 * 1000 / 3600 ≈ 3.33 m/s, and 90 s since the
     * last split time gives 300 m. If the next split is 0.2 km, the result is capped at 200 m. The
     * cap and the floor at 0 are applied only when a next split exists.
     */
    private double calculateEstimatedDistance() {
        double estimatedDistance = 0;

        List<SplitsEntity> splits = this.getSplits();
        if (splits == null || splits.isEmpty()) {
            return estimatedDistance;
        }

        SplitsEntity lastSplitsEntity = this.getLastFinishedSplit();
        if (lastSplitsEntity == null) {
            return estimatedDistance;
        }

        double speed = lastSplitsEntity.getAverageSpeed();
        double metersPerSecond = speed * KM / TimeUnit.HOURS.toSeconds(1); // Meters per second

        if (metersPerSecond == 0) {
            return estimatedDistance;
        }

        String utcTime = lastSplitsEntity.getUtcTime();
        // An utcTime that Joda cannot parse throws out of this method, and from there out of
        // getTimingLocation.
        DateTime utcDateTime = DateTime.parse(utcTime);
        long currentTimeMillis  = System.currentTimeMillis();
        long elapsedMillis = currentTimeMillis - utcDateTime.getMillis();

        // Elapsed time is cut down to whole seconds before it is multiplied by the speed.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(elapsedMillis);
        estimatedDistance = metersPerSecond * seconds; // Meters

        SplitsEntity nextSplitsEntity = this.getNextPendingSplit();
        if(nextSplitsEntity != null){
            String unit = nextSplitsEntity.getUnit(); // Unit
            double unitCoeff = getMetersOfUnit(unit);
            double distance = nextSplitsEntity.getDistance() * unitCoeff; // Meters

            estimatedDistance = Math.min(estimatedDistance, distance);
            estimatedDistance = Math.max(estimatedDistance, 0);
        }

        return estimatedDistance;
    }

    private double getSpeedFromSplit(SplitsEntity split) {
        if (split == null) {
            return 0;
        }

        String pace = split.getPace(); // 00:14:43

        if (TextUtils.isEmpty(pace)) {
            return 0;
        }

        String[] paceParts = pace.split(":");
        if (paceParts.length < 3) {
            return 0;
        }

        int hours = Integer.valueOf(paceParts[0]);
        int minutes = Integer.valueOf(paceParts[1]);
        int seconds = Integer.valueOf(paceParts[2]);
        long totalSeconds =
                TimeUnit.HOURS.toSeconds(hours) +
                        TimeUnit.MINUTES.toSeconds(minutes) +
                        seconds;
        if (totalSeconds == 0) {
            return 0;
        }

        String unit = split.getUnit(); // Unit
        double unitCoeff = getMetersOfUnit(unit);
        return unitCoeff / totalSeconds; // Meters per second
    }

    /**
     * Matches on a case-insensitive prefix, so "KM" and "km" both give 1000 and "Miles" gives
     * 1609.344. Any other or empty unit gives 1, which means the distance is taken as meters.
     */
    private double getMetersOfUnit(String unit){
        double coefficient = 1;
        if (!TextUtils.isEmpty(unit)) {
            unit = unit.toLowerCase();

            if (unit.startsWith(UNIT_KM)) {
                coefficient = KM;

            } else if (unit.startsWith(UNIT_MI)) {
                coefficient = MI;
            }
        }
        return coefficient;
    }
    
    /**
     * Adds the distances of splits in list order up to and including the last finished split's
     * sequence, stopping at the first larger sequence. Example: 5 km, 5 km, 2 mi with the second
     * split finished gives 10000 m.
     */
    private double calculateFinishedDistance() {
        double distance = 0;

        SplitsEntity lastSplitsEntity = this.getLastFinishedSplit();
        if (lastSplitsEntity == null) {
            return distance;
        }
        int sequence = lastSplitsEntity.getSequnce();

        List<SplitsEntity> splits = this.getSplits();
        if (splits == null || splits.isEmpty()) {
            return distance;
        }

        for (SplitsEntity entity : splits) {
            int currSequence = entity.getSequnce();
            if (currSequence > sequence) {
                break;
            }

            String unit = entity.getUnit(); // Unit
            double unitCoeff = getMetersOfUnit(unit);
            distance += entity.getDistance() * unitCoeff; // Meters
        }

        return distance;
    }

    public ParticipantEntity getParticipantEntity() {
        return mParticipantEntity;
    }

    public void setParticipantEntity(ParticipantEntity mParticipantEntity) {
        this.mParticipantEntity = mParticipantEntity;
    }

    public String getName() {
        return mParticipantEntity.getName();
    }

    public List<Location> getCourse() {
        return mCourse;
    }

    public void setCourse(List<Location> course) {
        initCourse(course);
    }

    /**
     * Takes the first letter of the first and last names; it returns "" when both are empty, and
     * getAvatar then returns "" as well.
     */
    private String getAbbrName() {
        String abbrName = "";

        String firstName = getFirstName();
        if (!TextUtils.isEmpty(firstName)) {
            abbrName += firstName.substring(0, 1);
        }
        String lastName = this.getLastName();
        if (!TextUtils.isEmpty(lastName)) {
            abbrName += lastName.substring(0, 1);
        }
        return abbrName;
    }

    public String getAvatar() {
        String abbrName = getAbbrName();
        if (TextUtils.isEmpty(abbrName)) {
            return "";
        }

        return String.format(AVATAR_TEMPLATE, abbrName);
    }

    public String getStatus() {
        return isFinished() ? STATUS_FINISHED : "";
    }

    /**
     * The icon is marked expired when there is no location or the GPS fix is older than
     * EXPIRED_TIME seconds.
     */
    public Bitmap getAvatarIcon(Context context) {
        return IconUtils.buildAvatarImage(context, getAbbrName(), isExpired(context));
    }

    /**
     * Timing estimates come from convert and carry time 0, so they never expire by age; only a
     * missing location or an old GPS fix does.
     */
    private boolean isExpired(Context context) {
        Location location = getLocation(context);
        if (location == null) {
            return true;
        }

        long geoTime = location.getTime();
        return isExpired(geoTime);
    }

    /**
     * A time of 0 means the time is unknown and counts as fresh. A fix taken at 12:00:00 counts as
     * expired from just after 12:01:00.
     */
    private boolean isExpired(long geoTime) {
        if ( geoTime == 0) {
            return false;
        }

        DateTime expiredTime = new DateTime(geoTime)
                .plusSeconds(EXPIRED_TIME);
        return expiredTime.isBeforeNow();
    }

    public String getId() {
        return mParticipantEntity.getId();
    }

    public String getParticipantId() {
        return mParticipantEntity.getParticipantId();
    }

    public String getFirstName() {
        return mParticipantEntity.getFirstName();
    }

    public String getLastName() {
        return mParticipantEntity.getLastName();
    }

    public String getPhoneNumber() {
        return mParticipantEntity.getPhoneNumber();
    }

    public String getBibNumber() {
        return mParticipantEntity.getBibNumber();
    }

    public String getGender() {
        return mParticipantEntity.getGender();
    }

    public ExtProfileEntity getExtProfile() {
        return mParticipantEntity.getExtProfile();
    }

    public ResultEntity getResult() {
        return mParticipantEntity.getResult();
    }

    public List<SplitsEntity> getSplits() {
        return mParticipantEntity.getSplits();
    }

    public void setSplits(List<SplitsEntity> splits) {
        mParticipantEntity.setSplits(splits);
    }

    public String getAction() {
        return mAction;
    }

    public void setTrackingByGpsEnabled(boolean isTrackingByGpsEnabled) {
        mParticipantEntity.setTrackingByGpsEnabled(isTrackingByGpsEnabled);
    }

    public void setTrackingByGpsCodeValid(boolean isTrackingByGpsCodeValid) {
        mParticipantEntity.setTrackingByGpsCodeValid(isTrackingByGpsCodeValid);
    }

    /**
     * My own participant (signed in): "GPS on" while the id is in the stored GPS tracking list, else
     * "GPS off". Someone else: "Tracking" once this device follows them with a valid code, "Track by
     * GPS" while their GPS tracking is on, else "".
     */
    public String getTrackingStatus(Context context) {
        String participantId = getParticipantId();
        if (ActivePassportManager.isUserLogin(context) && ParticipantManager.isMyParticipantId(context, participantId)) {
            List<String> trackingIds = ParticipantManager.loadMyTrackingParticipantIds(context);
            // A null stored list is treated the same as a list without this id, which gives GPS
            // off.
            return trackingIds != null && trackingIds.contains(participantId) ? ACTION_GPS_ON : ACTION_GPS_OFF;
        }
        if (mParticipantEntity.isTrackingByGpsCodeValid()) {
            return ACTION_TRACKING;
        }
        return mParticipantEntity.isTrackingByGpsEnabled() ? ACTION_TRACK_BY_GPS : "";
    }

    public String getTrackingLabel(Context context) {
        String action = this.getTrackingStatus(context);
        return getTrackingLabel(context, action);
    }

    /**
     * Any action outside the four known states maps to "".
     */
    public String getTrackingLabel(Context context, String action){
        String action2Label = "";
        switch (action) {
            case ACTION_GPS_OFF: {
                action2Label = context.getString(R.string.gps_off_label);
                break;
            }
            case ACTION_GPS_ON: {
                action2Label = context.getString(R.string.gps_on_label);
                break;
            }
            case ACTION_TRACKING: {
                action2Label = context.getString(R.string.tracking_label);
                break;
            }
            case ACTION_TRACK_BY_GPS: {
                action2Label = context.getString(R.string.track_by_gps_label);
                break;
            }
        }

        return action2Label;
    }
    
    public String getTrackingCode() {
        return mParticipantEntity.getTrackingByGpsCode();
    }

    public void setTrackingCode(String code) {
        mParticipantEntity.setTrackingByGpsCode(code);
    }

    /**
     * Each call works out the status again, which includes the stored-preference lookups when this
     * is the signed-in user's own participant.
     */
    public boolean isTrackingEnabled(Context context) {
        String action = getTrackingStatus(context);
        return isTrackingEnabled(action);
    }

    public boolean isTrackingEnabled(String action) {
        switch (action) {
            case ACTION_GPS_ON:
            case ACTION_TRACKING: {
                return true;
            }

            default: {
                return false;
            }
        }
    }

    public void setAction(String action) {
        this.mAction = action;
    }

    public void update(Participant participant) {
        ParticipantEntity participantEntity = participant.getParticipantEntity();
        update(participantEntity);
    }

    /**
     * Replaces the whole entity, so tracking fields and location set earlier through setters are
     * lost unless the new entity carries them.
     */
    public void update(ParticipantEntity entity) {
        mParticipantEntity = entity;
    }

    /**
     * Adds the time needed for the remaining meters at the last finished split's average speed to
     * that split's utcTime, then converts to the device's default zone. Example: 4200 m left at
     * 12.6 km/h (3.5 m/s) is 1200 s, so the result is 20 minutes after the split time. Any
     * exception is logged and null is returned.
     */
    public DateTime getEstimatedFinishTime() {
        DateTime estimatedDateTime = null;

        SplitsEntity lastSplitsEntity = getLastFinishedSplit();
        if (lastSplitsEntity == null) {
            return estimatedDateTime;
        }

        try {
            int seconds = getPendingSeconds(lastSplitsEntity);

            String utcTime = lastSplitsEntity.getUtcTime();
            DateTime utcDateTime = DateTime.parse(utcTime);
            estimatedDateTime = utcDateTime.plusSeconds(seconds);

            estimatedDateTime = estimatedDateTime.toDateTime(DateTimeZone.getDefault());

        } catch (Exception ex) {
            Log.d(TAG, "Error estimated finish time: ", ex);
        }

        return estimatedDateTime;
    }

    @SuppressWarnings("ConstantConditions")
    private int getPendingTime(SplitsEntity lastSubmitSplitsEntity) {
        int pendingTime = 0;
        if (lastSubmitSplitsEntity == null) {
            return pendingTime;
        }

        String pace = lastSubmitSplitsEntity.getPace();
        if (TextUtils.isEmpty(pace)) {
            return pendingTime;
        }

        int hours = 0;
        int minutes = 0;
        int seconds = 0;
        String[] paceParts = pace.split(":");
        if (paceParts.length >= 3) {
            hours = Integer.valueOf(paceParts[0]);
            minutes = Integer.valueOf(paceParts[1]);
            seconds = Integer.valueOf(paceParts[2]);
        }
        long totalSeconds = TimeUnit.HOURS.toSeconds(hours) +
                TimeUnit.MINUTES.toSeconds(minutes) +
                seconds;
        double distance = this.getPendingDistance();
        pendingTime = (int) (totalSeconds * distance);
        return pendingTime;
    }

    /**
     * With an average speed of 0 this returns 0 seconds, so the estimate equals the last split
     * time; the result is truncated to whole seconds.
     */
    private int getPendingSeconds(SplitsEntity lastFinishedSplo) {
        int pendingSeconds = 0;
        if (lastFinishedSplo == null) {
            return pendingSeconds;
        }

        double distance = this.getPendingMeters(); // Meters
        double speed = lastFinishedSplo.getAverageSpeed(); // Km/h
        double metersPerSecond = speed * KM / TimeUnit.HOURS.toSeconds(1); // Meters per second

        if (metersPerSecond != 0) {
            pendingSeconds = (int) (distance / metersPerSecond); // Seconds
        }
        return pendingSeconds;
    }

    private double getPendingDistance() {
        double distance = 0;

        SplitsEntity lastSplitsEntity = this.getLastFinishedSplit();
        if (lastSplitsEntity == null) {
            return distance;
        }
        int sequence = lastSplitsEntity.getSequnce();

        List<SplitsEntity> splits = this.getSplits();
        if (splits == null || splits.isEmpty()) {
            return distance;
        }

        for (SplitsEntity entity : splits) {
            int currSequence = entity.getSequnce();
            if (currSequence > sequence) {
                distance += entity.getDistance();
            }
        }

        return distance;
    }

    /**
     * Adds every split whose sequence is greater than the last finished one's, converted to meters
     * by unit, wherever it sits in the list.
     */
    private double getPendingMeters() {
        double distance = 0;

        SplitsEntity lastSplitsEntity = this.getLastFinishedSplit();
        if (lastSplitsEntity == null) {
            return distance;
        }
        int sequence = lastSplitsEntity.getSequnce();

        List<SplitsEntity> splits = this.getSplits();
        if (splits == null || splits.isEmpty()) {
            return distance;
        }

        for (SplitsEntity entity : splits) {
            int currSequence = entity.getSequnce();
            if (currSequence > sequence) {
                String unit = entity.getUnit(); // Unit
                double unitCoeff = getMetersOfUnit(unit);

                distance += entity.getDistance() * unitCoeff; // Meters
            }
        }

        return distance;
    }

    /**
     * Scans from the end, so it returns the last split in list order that has a non-empty utcTime,
     * or null if none has.
     */
    private SplitsEntity getLastFinishedSplit() {
        List<SplitsEntity> splits = this.getSplits();
        if (splits == null || splits.isEmpty()) {
            return null;
        }

        for (int i = splits.size() - 1; i >= 0; i--) {
            SplitsEntity entity = splits.get(i);

            String utcTime = entity.getUtcTime();
            if (!TextUtils.isEmpty(utcTime)) {
                return entity;
            }
        }

        return null;
    }

    /**
     * Returns the split right after the last timed one; it is null when no split is timed or the
     * last timed split is also the last in the list.
     */
    private SplitsEntity getNextPendingSplit() {
        List<SplitsEntity> splits = this.getSplits();
        if (splits == null || splits.isEmpty()) {
            return null;
        }

        for (int i = splits.size() - 1; i >= 0; i--) {
            SplitsEntity entity = splits.get(i);

            String utcTime = entity.getUtcTime();
            if (TextUtils.isEmpty(utcTime)) {
                continue;
            }

            int nextIndex = i+1;
            if(nextIndex < splits.size()){
                return splits.get(nextIndex);
            } else {
                return null;
            }
        }

        return null;
    }

    private String getFirstSplitUtcTime() {
        String utcTime;

        List<SplitsEntity> splits = this.getSplits();
        if (splits == null || splits.isEmpty()) {
            return null;
        }

        for (SplitsEntity entity : splits) {
            utcTime = entity.getUtcTime();
            if (!TextUtils.isEmpty(utcTime)) {
                return utcTime;
            }
        }

        return null;
    }

    /**
     * Uses the published finish time first, then the totalTime of the last split in the list; it
     * returns "" when there are no splits and no result.
     */
    public String getFinishTime() {
        String finishTimeText = "";

        ResultEntity resultEntity = this.getResult();
        if (resultEntity != null) {
            finishTimeText = resultEntity.getFinishTime();
        }

        if (TextUtils.isEmpty(finishTimeText)) {
            List<SplitsEntity> splits = this.getSplits();
            if (splits != null && !splits.isEmpty()) {
                SplitsEntity splitsEntity = splits.get(splits.size() - 1);
                finishTimeText = splitsEntity.getTotalTime();
            }
        }

        return finishTimeText;
    }

    private LatLng convert(Location location) {
        return location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * The created Location has an empty provider and time 0, which isExpired treats as never
     * stale.
     */
    private Location convert(LatLng latLng) {
        if (latLng == null) {
            return null;
        }

        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    /**
     * Copies only the four GPS tracking fields and leaves splits, result and location untouched,
     * unlike update, which swaps the whole entity.
     */
    public void updateTrackingInfo(ParticipantEntity entity) {
        mParticipantEntity.setTrackingByGpsCode(entity.getTrackingByGpsCode());
        mParticipantEntity.setTrackingByGpsCodeValid(entity.isTrackingByGpsCodeValid());
        mParticipantEntity.setTrackingByGpsEnabled(entity.isTrackingByGpsEnabled());
        mParticipantEntity.setGpsEnabled(entity.isGpsEnabled());
    }

    public void updateLocation(ParticipantEntity entity) {
        mParticipantEntity.setLocation(entity.getLocation());
    }

    public void setLocationEntity(LocationEntity location) {
        mParticipantEntity.setLocation(location);
    }

    public LocationEntity getLocationEntity() {
        return mParticipantEntity.getLocation();
    }

    public boolean isTimingActive() {
        return mParticipantEntity.isTimingActive();
    }

    /**
     * Once the fix is older than EXPIRED_TIME, the accuracy is set to 0; a geoTime of 0 keeps the
     * reported accuracy.
     */
    private Location getGpsLocation() {
        LocationEntity locationEntity = mParticipantEntity.getLocation();
        if (locationEntity == null) {
            return null;

        } else {
            Location gpsLocation = new Location("GPS");
            gpsLocation.setLatitude(locationEntity.getLatitude());
            gpsLocation.setLongitude(locationEntity.getLongitude());

            long geoTime = locationEntity.getGeoTime();
            gpsLocation.setTime(geoTime);
            gpsLocation.setAccuracy(isExpired(geoTime) ? 0 : (float) locationEntity.getAccuracy());
            return gpsLocation;
        }
    }
}
