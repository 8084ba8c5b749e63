/*
 * Keeps per-marker-type visibility flags for the course map. The flags are loaded from storage
 * once when the object is built and written back whole on every change. A type with no matching
 * flag is shown.
 */
package com.pelvivio.endurance.spectatorapp.model.event;

import android.content.Context;
import android.text.TextUtils;

import com.pelvivio.endurance.spectatorapp.utils.StorageUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Desc: managing course map filters and map markers display
 */

public class CourseMapFilterManager {

    private static final String COURSE_MAP_FILTER = "CourseMapFilter";

    private Context mContext;
    /**
     * Null when nothing was saved; created on the first setFilterVisible call.
     */
    private Map<String, Boolean> mFilters;

    public CourseMapFilterManager(Context context) {
        this.mContext = context;
        this.mFilters = getFilterMap();
    }

    private Map<String, Boolean> getFilterMap() {
        Type type = new TypeToken<HashMap<String, Boolean>>() {}.getType();
        return StorageUtils.load(mContext, COURSE_MAP_FILTER, type);
    }

    public boolean isShownFilter(String type) {
        boolean shown = true;
        // An empty type, or no saved filters, means the marker is shown.
        if (!TextUtils.isEmpty(type) && mFilters != null && !mFilters.isEmpty()) {
            // do filter with exactly name first
            Boolean filter = mFilters.get(type);
            // Without an exact key, any key that is a case-insensitive prefix of the type applies;
            // for example "water"→false hides "Water Station 3". When several keys match, the last
            // one in HashMap iteration order wins, and that order is not defined.
            if (filter == null) {
                // do filter with matched name
                for (String filterName : mFilters.keySet()) {
                    if (type.toLowerCase().startsWith(filterName.toLowerCase())) {
                        filter = mFilters.get(filterName);
                    }
                }
            }

            if (filter != null) {
                shown = filter;
            }
        }
        return shown;
    }

    /**
     * Saves the whole map on each call. Other instances keep the copy they loaded when built and
     * do not see this change.
     */
    public void setFilterVisible(String type, boolean isVisible) {
        if (mFilters == null) {
            mFilters = new HashMap<>();
        }
        mFilters.put(type, isVisible);
        StorageUtils.save(mContext, COURSE_MAP_FILTER, mFilters);
    }
}
