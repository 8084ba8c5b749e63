package com.pelvivio.endurance.spectatorapp.model.xtify;

import android.content.Context;
import android.content.res.Resources;

import com.pelvivio.endurance.spectatorapp.R;

import java.text.DateFormat;
import java.text.ParseException;

/**
 * Helpers for showing rich messages.
 */
public class RNUtility {

    /**
     * An ISO8601 date in the device's medium date and short time form; other text is kept as it is.
     */
    public static String formatDate(String date) {
        if (date == null) {
            return "";
        }
        try {
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(ISO8601.toDate(date));
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * Id of the named resource, looked up in the app's package, then in the R class's package.
     */
    public static int getResourcesId(Context context, String name, String type) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, type, context.getPackageName());
        return id != 0 ? id : resources.getIdentifier(name, type, R.class.getPackage().getName());
    }
}
