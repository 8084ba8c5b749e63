/*
 * Holds one event's details and turns them into display strings. `Event(Context)` first asks
 * StorageUtils for saved details. If that returns null, it parses the bundled asset file and saves
 * whatever it gets. `Event(Context, EventDetailEntity)` takes details from the caller and saves
 * them at once. The date getters parse the start and end strings with Joda-Time, shift them by the
 * stored offsets and format them. The address getters join the non-empty address parts with a
 * chosen divider.
 */
package com.pelvivio.endurance.spectatorapp.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.internet.Result;
import com.pelvivio.endurance.spectatorapp.model.pojo.EventDetailEntity;
import com.pelvivio.endurance.spectatorapp.utils.StorageUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class Event {
    private static final String TAG = Event.class.getSimpleName();

    /**
     * Joda-Time pattern: full weekday name, full month name, unpadded day of month and four-digit
     * year.
     */
    private static final String DATE_FORMAT = "EEEE, MMMM d yyyy";
    private static final String BREAK_LINE = "<br />";
    private static final String COMMA = ", ";
    private static final String SPACE = " ";
    private static final String DEFAULT_FILE = "event_details.json";

    private Context mContext;

    private EventDetailEntity mEventDetails;

    /**
     * Details stay null when neither storage nor the asset yields data; the formatting getters
     * then return "".
     */
    public Event(Context context) {
        this.mContext = context;
        mEventDetails = loadEventDetails();
    }

    public Event(Context context, EventDetailEntity entity) {
        this.mContext = context;
        this.mEventDetails = entity;

        // Saving here means a later `Event(Context)` finds these details in storage and never
        // reads the asset.
        saveDetails(entity);
    }

    public void saveDetails(EventDetailEntity details) {
        StorageUtils.saveEventDetails(mContext, details);
    }

    /**
     * Storage takes precedence over the asset. The asset copy is saved only when parsing produced
     * a non-null entity, so after one good parse the asset is no longer read.
     */
    private EventDetailEntity loadEventDetails() {
        EventDetailEntity eventDetails = loadEventDetailsFromStorage();
        if (eventDetails == null) {
            eventDetails = loadEventDetailsFromFile();
            if (eventDetails != null) {
                saveDetails(eventDetails);
            }
        }
        return eventDetails;
    }

    private EventDetailEntity loadEventDetailsFromStorage() {
        return StorageUtils.getEventDetails(mContext);
    }

    /**
     * Tries two JSON shapes of the same asset. The first is a `Result` wrapper whose data is
     * taken; the second is the bare entity. A missing asset or malformed JSON is logged at debug
     * level and swallowed, so the return value may be null.
     */
    private EventDetailEntity loadEventDetailsFromFile() {
        EventDetailEntity eventDetails = null;
        Result<EventDetailEntity> parsedResult = null;
        Gson gson = new Gson();

        try (Reader reader = new InputStreamReader(mContext.getResources().getAssets().open(DEFAULT_FILE))) {
            Type eventDetailType = new TypeToken<Result<EventDetailEntity>>() {}.getType();
            parsedResult = gson.fromJson(reader, eventDetailType);

            // If the parse returns null, this line throws. The exception is caught below,
            // `parsedResult` stays null, and the fallback parse runs.
            eventDetails = parsedResult.getData();
        }
        catch (Exception e) {
            String errorMessage = e.getMessage();
            // Exceptions without a message are dropped without any log entry.
            if (!TextUtils.isEmpty(errorMessage)) {
                Log.d(TAG, e.getMessage());
            }
        }

        // Fall back to a file holding the bare entity instead of a wrapped result
        if (parsedResult == null || !parsedResult.isSuccess()) {
            // When the wrapper parsed but reports no success, this bare-entity parse replaces the
            // data taken above. If this parse throws, the earlier value is kept.
            try (Reader reader = new InputStreamReader(mContext.getResources().getAssets().open(DEFAULT_FILE))) {
                eventDetails = gson.fromJson(reader, EventDetailEntity.class);
            }
            catch (Exception e) {
                String errorMessage = e.getMessage();
                if (!TextUtils.isEmpty(errorMessage)) {
                    Log.d(TAG, e.getMessage());
                }
            }
        }

        return eventDetails;
    }

    /**
     * Builds "start label, start date, `<br />`, end label, end date", so the result is meant for
     * HTML rendering. Both dates share the time-zone offset, but each adds its own daylight-saving
     * value.
     */
    public String getDate() {
        String dateString = "";
        if (mEventDetails == null) {
            return dateString;
        }

        DateTime start = DateTime.parse(mEventDetails.getStartDate());
        DateTime end = DateTime.parse(mEventDetails.getEndDate());

        int timeZoneOffset = mEventDetails.getTimeZoneOffset();
        int dayLightSaving = mEventDetails.getStartDayLightSaving();
        int endDayLightSaving = mEventDetails.getEndDayLightSaving();

        // `DateTime.plus(long)` adds milliseconds, so both offsets are used as milliseconds. For
        // example, an offset of 3600000 with a daylight-saving value of 0 moves the instant
        // forward one hour before formatting.
        String startString = start.plus(timeZoneOffset + dayLightSaving).toString(DATE_FORMAT);
        String endString = end.plus(timeZoneOffset + endDayLightSaving).toString(DATE_FORMAT);

        String startLabel = mContext.getString(R.string.event_details_start_label);
        String endLabel = mContext.getString(R.string.event_details_end_label);
        dateString = startLabel + SPACE + startString + BREAK_LINE + endLabel + SPACE + endString;

        return dateString;
    }

    /**
     * Same shift as `getDate` applied to the start date alone, with no label and no end date.
     */
    public String getEventDate() {
        String dateString = "";
        if (mEventDetails == null) {
            return dateString;
        }

        DateTime start = DateTime.parse(mEventDetails.getStartDate());
        int timeZoneOffset = mEventDetails.getTimeZoneOffset();
        int dayLightSaving = mEventDetails.getStartDayLightSaving();

        dateString = start.plus(timeZoneOffset + dayLightSaving).toString(DATE_FORMAT);

        return dateString;
    }

    public String getAddress() {
        return getAddress(BREAK_LINE);
    }

    public String getEventLocation() {
        return getAddress(COMMA);
    }

    private String getAddress(String divider) {
        String addressString = "";
        if (mEventDetails == null) {
            return addressString;
        }

        EventDetailEntity.AddressEntity addressEntity = mEventDetails.getAddress();
        if (addressEntity == null) {
            return addressString;
        }

        List<String> address = new ArrayList<>();
        addAddressItem(address, addressEntity.getLine1());
        addAddressItem(address, addressEntity.getLine2());
        addAddressItem(address, addressEntity.getCity());
        addAddressItem(address, addressEntity.getStateProvince());
        addAddressItem(address, addressEntity.getPostalCode());
        addAddressItem(address, addressEntity.getCountry());

        addressString = TextUtils.join(divider, address);
        return addressString;
    }

    private void addAddressItem(List<String> address, String item) {
        if (address != null && !TextUtils.isEmpty(item)) {
            address.add(item);
        }
    }

    /**
     * Unlike the getters above, this and `getDetail` throw NullPointerException when no details
     * were loaded.
     */
    public String getDescription() {
        return mEventDetails.getDescription();
    }

    public String getDetail() {
        return mEventDetails.getDetail();
    }
}
