/*
 * Stores the event configuration, taken from the server or from the bundled asset, in StorageUtils
 * and reads parts of it back: theme and font colors, feature flags, the configuration version,
 * event ids and the participant KML file name. Save methods are instance methods that use the
 * context given to the constructor; readers are static and take a context on each call.
 * loadServerConfig sends the stored event id and configuration version to EventService. When no
 * version is stored, the version comes from the bundled sample_config.json.
 */
package com.pelvivio.endurance.spectatorapp.model.event;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvivio.endurance.spectatorapp.model.pojo.ConfigEntity;
import com.pelvivio.endurance.spectatorapp.model.pojo.VersionConfigEntity;
import com.pelvivio.endurance.spectatorapp.utils.ColorUtils;
import com.pelvivio.endurance.spectatorapp.utils.StorageUtils;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

import rx.Observable;

public class ConfigurationManager {

    /**
     * Asset read by loadConfigFromFile as the fallback configuration.
     */
    public static final String DEFAULT_CONFIG_FILE_NAME = "sample_config.json";

    /**
     * Storage keys; the whole ConfigEntity is stored under CONFIGURATION and selected fields are
     * also stored under their own keys.
     */
    private static final String CONFIGURATION = "Configuration";
    public static final String CONFIGURATION_VERSION = "ConfigurationVersion";
    private static final String THEME_COLOR = "ThemeColor";
    private static final String FONT_COLOR = "FontColor";
    private static final String ENABLE_LIVE_RESULTS = "EnableLiveResults";
    private static final String ENABLE_COURSE_TRACKING = "EnableCourseTracking";

    private Context mContext;

    public ConfigurationManager(Context context) {
        mContext = context;
    }

    /**
     * Saves the configuration and then its version. A null configuration inside still lets the
     * version be saved, and a null version leaves the old stored version in place.
     */
    public void saveConfig(VersionConfigEntity data) {
        if (data != null) {
            saveConfig(data.getConfig());
            saveConfigVersion(data.getLastVersion());
        }
    }

    public void saveConfigVersion(Long configVersion) {
        if (configVersion != null) {
            // Stored as a decimal string, for example 42L becomes "42".
            StorageUtils.saveString(mContext, CONFIGURATION_VERSION, String.valueOf(configVersion));
        }
    }

    /**
     * Uses the stored version first. If it is empty, the version is read from the bundled asset
     * without saving it, so every call reads the asset again until a version is saved. Example:
     * nothing stored and an asset lastVersion of 3 gives "3". A null lastVersion gives the text
     * "null" through String.valueOf, and a missing asset returns the empty stored value.
     */
    public static String loadConfigVersion(Context context) {
        String configVersion = StorageUtils.loadString(context, CONFIGURATION_VERSION);
        if (TextUtils.isEmpty(configVersion)) {
            VersionConfigEntity configEntity = loadConfigFromFile(context);
            if (configEntity != null) {
                configVersion = String.valueOf(configEntity.getLastVersion());
            }
        }
        return configVersion;
    }

    /**
     * Returns null on any failure, such as a missing asset or malformed JSON; try-with-resources
     * closes the reader either way.
     */
    public static VersionConfigEntity loadConfigFromFile(Context context) {
        VersionConfigEntity data = null;
        try (Reader in = new InputStreamReader(context.getAssets().open(DEFAULT_CONFIG_FILE_NAME))) {
            Gson gson = new Gson();
            data = gson.fromJson(in, VersionConfigEntity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Besides the whole entity, the theme colors and both flags get their own keys, which is what
     * the static readers such as getThemeColor read. A null theme leaves the previously stored
     * colors unchanged.
     */
    public void saveConfig(ConfigEntity configEntity) {
        if (configEntity != null) {
            saveConfigEntity(configEntity);
            saveTheme(configEntity.getTheme());
            saveEnableLiveResults(configEntity.getEnableLiveResults());
            saveEnableCourseTracking(configEntity.getEnableCourseTracking());
        }
    }

    private void saveTheme(ConfigEntity.ThemeEntity theme) {
        if (theme != null) {
            saveThemeColor(theme.getColorStyle());
            saveFontColor(theme.getFontStyle());
        }
    }

    private void saveConfigEntity(ConfigEntity configEntity) {
        StorageUtils.save(mContext, CONFIGURATION, configEntity);
    }

    private void saveThemeColor(String color) {
        // Adds a leading '#' when it is missing, for example "FF0000" becomes "#FF0000"; null is
        // stored as is.
        if (color != null && !color.startsWith("#")) {
            color = "#" + color;
        }
        StorageUtils.saveString(mContext, THEME_COLOR, color);
    }

    private void saveFontColor(String color) {
        if (color != null && !color.startsWith("#")) {
            color = "#" + color;
        }
        StorageUtils.saveString(mContext, FONT_COLOR, color);
    }

    private void saveEnableLiveResults(boolean isEnableLiveResults) {
        StorageUtils.saveBoolean(mContext, ENABLE_LIVE_RESULTS, isEnableLiveResults);
    }

    private void saveEnableCourseTracking(boolean isEnableCourseTracking) {
        StorageUtils.saveBoolean(mContext, ENABLE_COURSE_TRACKING, isEnableCourseTracking);
    }

    public static String getThemeColorStyle(Context context) {
        return StorageUtils.loadString(context, THEME_COLOR);
    }

    public static String getFontColorStyle(Context context) {
        return StorageUtils.loadString(context, FONT_COLOR);
    }

    /**
     * Color.BLACK is passed to ColorUtils as the fallback for a missing or unparseable stored
     * color.
     */
    public static int getThemeColor(Context context) {
        String colorStr = getThemeColorStyle(context);
        return ColorUtils.parseColor(colorStr, Color.BLACK);
    }

    public static int getFontColor(Context context) {
        String colorStr = getFontColorStyle(context);
        // White is the fallback here, so an unset configuration gives white text on a black theme.
        return ColorUtils.parseColor(colorStr, Color.WHITE);
    }

    public static boolean isEnableLiveResults(Context context) {
        return StorageUtils.loadBoolean(context, ENABLE_LIVE_RESULTS);
    }

    public static boolean isEnableCourseTracking(Context context) {
        return StorageUtils.loadBoolean(context, ENABLE_COURSE_TRACKING);
    }

    /**
     * Empty input, or input with any non-digit character, such as "12a" or "-5", is ignored and
     * nothing is saved.
     */
    public static void saveCustomEventId(Context context, String customEventId) {
        // The digit check keeps signs and letters away from parseLong. A digit string beyond the
        // long range, such as twenty nines, still throws NumberFormatException.
        if (!TextUtils.isEmpty(customEventId) && TextUtils.isDigitsOnly(customEventId)) {
            long id = Long.parseLong(customEventId);
            saveCustomEventId(context, id);
        }
    }

    public static void saveCustomEventId(Context context, long customEventId) {
        StorageUtils.saveLong(context, "CustomEventID", customEventId);
    }

    public static long loadCustomEventId(Context context) {
        return StorageUtils.loadLong(context, "CustomEventID");
    }

    public static void saveEventId(Context context, long eventId) {
        StorageUtils.saveEventId(context, eventId);
    }

    public static String loadEventId(Context context) {
        // The stored numeric id is converted to text, so whatever StorageUtils returns for an
        // unset id is converted in the same way.
        return String.valueOf(StorageUtils.getEventId(context));
    }

    public static String loadDeviceAppUuid(Context context) {
        return StorageUtils.getDeviceAppUuid(context);
    }

    public static ConfigEntity loadLocalConfig(Context context) {
        return StorageUtils.load(context, CONFIGURATION, ConfigEntity.class);
    }

    public static Observable<VersionConfigEntity> loadServerConfig(Context context) {
        String eventId = loadEventId(context);
        // May be null or the text "null" when neither storage nor the asset supplies a version.
        String configVersion = loadConfigVersion(context);
        return EventService.getConfig(eventId, configVersion);
    }

    /**
     * Returns "" when no configuration is stored or no module has class "MyFavorite" (compared
     * ignoring case) with params. The first such module that has params decides the result.
     */
    public static String loadParticipantKmlName(Context context) {
        String participantKmlFile = "";
        ConfigEntity configEntity = loadLocalConfig(context);
        if (configEntity != null) {
            List<ConfigEntity.ModulesEntity> modules = configEntity.getModules();
            for (ConfigEntity.ModulesEntity module : modules) {
                String className = module.getClassX();
                if ("MyFavorite".equalsIgnoreCase(className)) {
                    ConfigEntity.ModulesEntity.ParamsEntity params = module.getParams();
                    if (params != null) {
                        participantKmlFile = params.getKml();
                        participantKmlFile = parseKmlFileName(participantKmlFile);
                        return participantKmlFile;
                    }
                }
            }
        }
        return participantKmlFile;
    }

    /**
     * Takes the last path segment, for example "maps/course.kml" gives "course.kml". The default
     * name is kept only when parsing throws, for example for a null kmlUrl.
     */
    private static String parseKmlFileName(String kmlUrl) {
        String kmlFileName = "sample_map.kml";
        try {
            Uri uri = Uri.parse(kmlUrl);
            kmlFileName = uri.getLastPathSegment();
        } catch (Exception ex) {
            // ignore
        }
        return kmlFileName;
    }
}
