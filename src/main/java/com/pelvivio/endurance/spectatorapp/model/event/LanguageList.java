package com.pelvivio.endurance.spectatorapp.model.event;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.ArrayRes;

import com.pelvivio.endurance.spectatorapp.R;

/**
 * Accessors for the language string-array resources.
 */
public class LanguageList {

    public static String[] getLanguageTitles(Context context) {
        return getStringArray(context, R.array.language_list_titles);
    }

    public static String[] getLanguageCodes(Context context) {
        return getStringArray(context, R.array.language_list_codes);
    }

    public static String[] getLanguageMappingLocal(Context context) {
        return getStringArray(context, R.array.language_mapping_local);
    }

    public static String[] getLanguageMappingServer(Context context) {
        return getStringArray(context, R.array.language_mapping_server);
    }

    public static String[] getDefaultLanguageCodes(Context context) {
        return getStringArray(context, R.array.default_language_codes);
    }

    public static String[] getDefaultLanguageMapping(Context context) {
        return getStringArray(context, R.array.default_language_mapping);
    }

    /**
     * Returns an empty array rather than null when there is no context or resources. An unknown
     * array id still throws Resources.NotFoundException.
     */
    public static String[] getStringArray(Context context, @ArrayRes int arrayId) {
        String[] emptyArray = new String[0];
        if (context == null) {
            return emptyArray;
        }
        Resources res = context.getResources();
        if (res == null) {
            return emptyArray;
        }
        return res.getStringArray(arrayId);
    }
}
