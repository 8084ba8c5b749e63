/*
 * Read-only holder of an event's dates, time zone values, address and texts. Every field has only
 * a getter, so nothing in this class changes a value once it is filled, and an instance made with
 * new keeps null strings and zero offsets.
 */
package com.pelvivio.endurance.spectatorapp.model.pojo;

/**
 * Event details. Dates are ISO strings; the offset and daylight saving values are milliseconds.
 */
public class EventDetailEntity {
    private String startDate;
    private String endDate;
    private int timeZoneOffset;
    /**
     * The two daylight saving amounts are ints in milliseconds, one for the start date and one for
     * the end date; each stays 0 when never set.
     */
    private int startDayLightSaving;
    private int endDayLightSaving;
    private AddressEntity address;
    private String description;
    private String detail;

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public int getStartDayLightSaving() {
        return startDayLightSaving;
    }

    public int getEndDayLightSaving() {
        return endDayLightSaving;
    }

    public AddressEntity getAddress() {
        return address;
    }

    public String getDescription() {
        return description;
    }

    public String getDetail() {
        return detail;
    }

    /**
     * The event's postal address split into parts; each part is a string that stays null when not
     * set, so code joining them into one line must skip nulls.
     */
    public static class AddressEntity {
        private String line1;
        private String line2;
        private String city;
        private String stateProvince;
        private String postalCode;
        private String country;

        public String getLine1() {
            return line1;
        }

        public String getLine2() {
            return line2;
        }

        public String getCity() {
            return city;
        }

        public String getStateProvince() {
            return stateProvince;
        }

        public String getPostalCode() {
            return postalCode;
        }

        public String getCountry() {
            return country;
        }
    }
}
