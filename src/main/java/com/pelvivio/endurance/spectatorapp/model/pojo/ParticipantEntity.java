/*
 * Holds one participant's record: identifiers and bib number, registration, category and price
 * names, GPS-tracking flags, an extended profile, a result, and a list of splits. It extends
 * PeopleEntity with LocationEntity as its type argument. The nested classes mirror JSON object
 * shapes, as the sample values in their doc comments show. Getters return values as stored, with
 * no conversion, except in ResultEntity, where a missing disqualified value reads as false and
 * qualified is derived as its negation.
 */
package com.pelvivio.endurance.spectatorapp.model.pojo;

import java.util.List;

public class ParticipantEntity extends PeopleEntity<LocationEntity> {

    /**
     * The String fields start as "", so getters on an instance whose values were never set return
     * an empty string rather than null; the setters can still store null.
     */
    private String participantId = "" ;
    private String bibNumber  = "" ;
    /**
     * The object and list fields have no initializer, so extProfile, result and splits are null
     * until set, and callers must check before reading into them.
     */
    private ExtProfileEntity extProfile;
    private ResultEntity result;
    private String registrationId  = "" ;
    /**
     * The primitive flags default to false when never set.
     */
    private boolean timingActive;
    private List<SplitsEntity> splits;
    private String categoryName = "";
    private String priceName = "";
    /**
     * The tracking code and its enabled and valid flags are independent fields, and nothing here
     * keeps the two flags consistent with the code string.
     */
    private String trackingByGpsCode = "";
    private boolean trackingByGpsEnabled;
    private boolean trackingByGpsCodeValid;
    private boolean gpsEnabled;

    public void setParticipantId(String participantId) {
        this.participantId = participantId;
    }

    public void setBibNumber(String bibNumber) {
        this.bibNumber = bibNumber;
    }

    public void setExtProfile(ExtProfileEntity extProfile) {
        this.extProfile = extProfile;
    }

    public void setResult(ResultEntity result) {
        this.result = result;
    }

    public void setSplits(List<SplitsEntity> splits) {
        this.splits = splits;
    }

    public String getParticipantId() {
        return participantId;
    }

    public String getBibNumber() {
        return bibNumber;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getPriceName() {
        return priceName;
    }

    public void setPriceName(String priceName) {
        this.priceName = priceName;
    }

    public String getTrackingByGpsCode() {
        return trackingByGpsCode;
    }

    public void setTrackingByGpsCode(String trackingByGpsCode) {
        this.trackingByGpsCode = trackingByGpsCode;
    }

    public boolean isTrackingByGpsEnabled() {
        return trackingByGpsEnabled;
    }

    public void setTrackingByGpsEnabled(boolean trackingByGpsEnabled) {
        this.trackingByGpsEnabled = trackingByGpsEnabled;
    }

    public boolean isTrackingByGpsCodeValid() {
        return trackingByGpsCodeValid;
    }

    public void setTrackingByGpsCodeValid(boolean trackingByGpsCodeValid) {
        this.trackingByGpsCodeValid = trackingByGpsCodeValid;
    }

    public boolean isGpsEnabled() {
        return gpsEnabled;
    }

    public void setGpsEnabled(boolean gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
    }

    public boolean isTimingActive() {
        return timingActive;
    }

    public void setTimingActive(boolean timingActive) {
        this.timingActive = timingActive;
    }

    public ExtProfileEntity getExtProfile() {

        return extProfile;
    }

    public ResultEntity getResult() {
        return result;
    }

    public List<SplitsEntity> getSplits() {
        return splits;
    }

    /**
     * Describes one timing point on the course. The times are strings in the HH:MM:SS form shown
     * in the sample and are not parsed here; distance is a number whose unit comes from the
     * separate unit string, so 6.21 with "Km" must be read together.
     */
    public static class SplitsEntity {
        /**
         * sequnce : 1
         * name : split1
         * distance : 6.21
         * unit : Km
         * averageSpeed : 10
         * totalTime : 00:35:35
         * splitTime : 00:35:35
         * utcTime : 0001-01-01T00:00:00
         */


        private String unit;
        /**
         * The field and its JSON key are spelled sequnce, matching getSequnce and setSequnce; it
         * reads as 0 when never set.
         */
        private int sequnce;
        private String name;
        private double distance;
        private String splitTime;
        private String totalTime;
        /**
         * pace and displayPace are separate strings with separate accessors, and neither is
         * computed from distance or time here.
         */
        private String pace;
        private String displayPace;
        /**
         * A double that defaults to 0.0 when never set; the sample gives 10.
         */
        private double averageSpeed;
        private String utcTime;

        public void setName(String name) {
            this.name = name;
        }

        public void setSequnce(int sequnce) {
            this.sequnce = sequnce;
        }

        public void setPace(String pace) {
            this.pace = pace;
        }

        public void setDistance(double distance) {
            this.distance = distance;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public void setTotalTime(String totalTime) {
            this.totalTime = totalTime;
        }

        public void setSplitTime(String splitTime) {
            this.splitTime = splitTime;
        }

        public void setUtcTime(String utcTime) {
            this.utcTime = utcTime;
        }

        public String getName() {
            return name;
        }

        public int getSequnce() {
            return sequnce;
        }

        public String getPace() {
            return pace;
        }


        public double getDistance() {
            return distance;
        }

        public String getUnit() {
            return unit;
        }

        public String getTotalTime() {
            return totalTime;
        }

        public String getSplitTime() {
            return splitTime;
        }

        public String getUtcTime() {
            return utcTime;
        }

        public String getDisplayPace() {
            return displayPace;
        }

        public void setDisplayPace(String displayPace) {
            this.displayPace = displayPace;
        }

        public double getAverageSpeed() {
            return averageSpeed;
        }

        public void setAverageSpeed(double averageSpeed) {
            this.averageSpeed = averageSpeed;
        }
    }

    /**
     * Holds the participant's wave name, a chip-time switch and a list of division names.
     */
    public static class ExtProfileEntity {
        /**
         * wave : Wave A
         * useChipTime : true
         * divisions : []
         */

        private String wave;
        /**
         * A primitive, so it reads as false when never set; divisions has no initializer and is
         * null until set, whereas the sample shows an empty list.
         */
        private boolean useChipTime;
        private List<String> divisions;

        public void setWave(String wave) {
            this.wave = wave;
        }


        public void setDivisions(List<String> divisions) {
            this.divisions = divisions;
        }

        public String getWave() {
            return wave;
        }

        public List<String> getDivisions() {
            return divisions;
        }

        public boolean isUseChipTime() {
            return useChipTime;
        }

        public void setUseChipTime(boolean useChipTime) {
            this.useChipTime = useChipTime;
        }

    }

    /**
     * Holds the finish, gun, chip and estimated times as strings, a disqualified flag, and one
     * DivisionPlaceEntity per ranking.
     */
    public static class ResultEntity {
        /**
         * disqualified : false
         * finishTime : 04:05:04
         * gunTime : 04:05:04
         * chipTime : 05:06:07
         * estimateTime : 00:00:00
         * divisionPlace : [{"name":"gender","place":0,"total":0},{"name":"division","place":0,"total":0}]
         */

        private Boolean disqualified;
        private String finishTime;
        private String gunTime;
        private String chipTime;
        private String estimateTime;
        /**
         * Each entry is one ranking, such as the gender and division entries in the sample; the
         * list is null until set.
         */
        private List<DivisionPlaceEntity> divisionPlace;

        public String getGunTime() {
            return gunTime;
        }

        public void setGunTime(String gunTime) {
            this.gunTime = gunTime;
        }

        public String getChipTime() {
            return chipTime;
        }

        public void setChipTime(String chipTime) {
            this.chipTime = chipTime;
        }

        public void setFinishTime(String finishTime) {
            this.finishTime = finishTime;
        }

        public void setDivisionPlace(List<DivisionPlaceEntity> divisionPlace) {
            this.divisionPlace = divisionPlace;
        }

        public String getFinishTime() {
            return finishTime;
        }

        public List<DivisionPlaceEntity> getDivisionPlace() {
            return divisionPlace;
        }

        public String getEstimateTime() {
            return estimateTime;
        }

        public void setEstimateTime(String estimateTime) {
            this.estimateTime = estimateTime;
        }

        /**
         * Negates getDisqualified, so it never returns null: a disqualified value of null gives
         * getDisqualified false and therefore qualified true, while a value of true gives false.
         */
        public Boolean getQualified() {
            return !getDisqualified();
        }

        /**
         * Stores the negation, so setQualified(true) stores disqualified as false; the ! operator
         * unboxes its argument, so a null argument throws NullPointerException and callers must
         * pass a non-null value.
         */
        public void setQualified(Boolean qualified) {
            disqualified = !qualified;
        }

        /**
         * Maps null to false, so callers never see null; setDisqualified(null) is accepted and
         * then reads back as false.
         */
        public Boolean getDisqualified() {
            return disqualified == null ? false : disqualified;
        }

        public void setDisqualified(Boolean disqualified) {
            this.disqualified = disqualified;
        }


        /**
         * One ranking line: name identifies the ranking, as in "gender" or "division", and place
         * and total are ints that default to 0 when never set.
         */
        public static class DivisionPlaceEntity {
            /**
             * name : gender
             * place : 0
             * total : 0
             */

            private String name;
            private int total;
            private int place;

            public void setName(String name) {
                this.name = name;
            }

            public void setTotal(int total) {
                this.total = total;
            }

            public void setPlace(int place) {
                this.place = place;
            }

            public String getName() {
                return name;
            }

            public int getTotal() {
                return total;
            }

            public int getPlace() {
                return place;
            }
        }
    }
}
