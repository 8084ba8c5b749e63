/*
 * Keeps the app's display language. A code such as "en", "pt_BR" or "en-rGB" is checked, turned
 * into a Locale and pushed into the resource configuration and the JVM default, then announced as
 * a LanguageEvent on RxBus so that subscribed activities recreate themselves. Chosen codes are
 * stored under a preference key and read back through setFromPreference. When none is stored,
 * getLanguage falls back to the system locale, mapped onto a supported code. Local codes are also
 * translated into server codes through paired string arrays, and a stored flag records whether the
 * language has been registered with the server.
 */
package com.pelvivio.endurance.spectatorapp.model.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.endurance.spectatorapp.model.services.LanguageRegisterService;
import com.pelvivio.endurance.spectatorapp.utils.RxBus;
import com.pelvivio.endurance.spectatorapp.utils.StorageUtils;
import com.pelvivio.endurance.spectatorapp.utils.events.LanguageEvent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class LanguageManager {

    private static final String TAG = LanguageManager.class.getSimpleName();

    /**
     * Matches the separator between language and region: "-" or "_", either optionally followed by
     * "r". So "en-rGB" and "en_GB" both split into "en" and "GB".
     */
    private static final String LANGUAGE_DIVIDER = "(-|_)(r)?";

    private static final String DEFAULT_LANGUAGE_KEY = "DefaultLanguage";

    /**
     * Last locale applied by updateLanguage. It is null until then, so a forced set with an empty
     * code does nothing in a fresh process.
     */
    protected static Locale sDefaultLocale;

    private static final String IS_REGISTERED = "IsLanguageRegistered";

    public static void setFromPreference(Context context) {
        setFromPreference(context, DEFAULT_LANGUAGE_KEY);
    }

    /**
     * @param key     Language Key in the SharedPreferences
     */
    public static void setFromPreference(Context context, String key) {
        setFromPreference(context, key, false);
    }

    /**
     * @param force   Force set to default locale if the stored language is empty
     */
    public static void setFromPreference(Context context, String key, boolean force) {
        String language = StorageUtils.loadString(context, key);
        setLanguage(context, language, force);
    }

    public static void setLanguage(Context context, String language) {
        setLanguage(context, language, false);
    }

    /**
     * @param force setDefaultLocale if language is empty
     */
    public static void setLanguage(Context context, String language, boolean force) {
        Locale locale;
        // An empty code is ignored unless force is set; with force, the last applied locale is
        // reapplied.
        if (TextUtils.isEmpty(language)) {
            if (!force) {
                return;
            }
            locale = sDefaultLocale;
        } else {
            locale = getLocaleByLanguageCode(language);
        }

        if (locale != null) {
            updateLanguage(context, locale);
        }
    }

    @Nullable
    private static Locale getLocaleByLanguageCode(@NonNull String language) {
        Locale locale = null;

        // Codes that fail the pattern give null, which setLanguage treats as nothing to apply.
        if(!isValid(language)) {
            return null;
        }

        // With a separator, the first two parts become language and region, so "en-rUS" gives new
        // Locale("en", "US"). Otherwise only the language is set.
        if (containsLanguageDivider(language)) {
            String[] languages = language.split(LANGUAGE_DIVIDER);
            locale = new Locale(languages[0], languages[1]);
        } else {
            locale = new Locale(language);
        }

        return locale;
    }

    private static boolean containsLanguageDivider(@NonNull String language) {
        return language.contains("-r")
            || language.contains("-")
            || language.contains("_");
    }

    /**
     * Updates the app resources' configuration and Locale.setDefault, caches the locale, then
     * posts a LanguageEvent. Subscribers from createLanguageSubscription react by recreating their
     * activity on the main thread.
     */
    private static void updateLanguage(Context context, @NonNull Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        Locale.setDefault(locale);
        sDefaultLocale = locale;

        RxBus.getDefault().post(new LanguageEvent(locale));
    }

    public static Locale getDefaultlLocale() {
        return sDefaultLocale;
    }

    /**
     * Save the specified language into SharedPreferences
     */
    public static void saveLanguage(Context context, String language) {
        if(isValid(language)) {
            StorageUtils.saveString(context, DEFAULT_LANGUAGE_KEY, language);
        }
    }

    /**
     * Save and set language locale, then register it with the server.
     */
    public static void chooseLanguage(Context context, String language) {
        // Only a valid code is stored, applied with force and then sent to the server via
        // LanguageRegisterService. An invalid code changes nothing.
        if(isValid(language)) {
            saveLanguage(context, language);
            setLanguage(context, language, true);
            setServerCode(context);
        }
    }

    private static void setServerCode(Context context) {
        Intent intent = new Intent(context, LanguageRegisterService.class);
        context.startService(intent);
    }

    public static String getLanguage(Context context) {
        // A stored choice wins; otherwise the system locale is used, mapped onto a supported code.
        String code = StorageUtils.loadString(context, DEFAULT_LANGUAGE_KEY);
        if(TextUtils.isEmpty(code)) {
            return getSystemLocaleCode(context);
        }
        return code;
    }

    public static String loadServerLanguageCode(Context context) {
        String code = getLanguage(context);
        return loadServerLanguageCode(context, code);
    }

    /**
     * Looks the local code up in a map built from the paired local and server arrays. A code with
     * no server counterpart is returned unchanged.
     */
    public static String loadServerLanguageCode(Context context,String localCode){

        String[] localLanguageCodes = LanguageList.getLanguageMappingLocal(context);
        String[] serverLanguageCodes = LanguageList.getLanguageMappingServer(context);
        Map<String, String> map = getLanguageCodesMap(localLanguageCodes, serverLanguageCodes);
        String code = map.get(localCode);
        if(TextUtils.isEmpty(code)) {
            code = localCode;
        }
        return code;
    }

    private static String getMappingCode(Context context, String code) {
        // The region is dropped before lookup, so "fr_CA" is looked up as "fr". A language with no
        // entry falls back to Locale.US, which is "en_US".
        String strippedCode = code;
        if (containsLanguageDivider(code)) {
            strippedCode = code.split(LANGUAGE_DIVIDER)[0];
        }
        String[] languageCodes = LanguageList.getDefaultLanguageCodes(context);
        String[] languageMappings = LanguageList.getDefaultLanguageMapping(context);
        Map<String, String> map = getLanguageCodesMap(languageCodes, languageMappings);
        String mappingCode = map.get(strippedCode);

        if(TextUtils.isEmpty(mappingCode)) {
            mappingCode = Locale.US.toString();
        }
        return mappingCode;
    }

    /**
     * Pairs keys and values by index up to the shorter array, so extra entries are dropped. A
     * repeated key keeps the value of its last occurrence.
     */
    public static <K, V> Map<K, V> getLanguageCodesMap(K[] keys, V[] values) {
        Map<K, V> map = new HashMap<>();
        int lengthNum = Math.min(keys.length, values.length);
        for (int i = 0; i < lengthNum; i++) {
            map.put(keys[i], values[i]);
        }
        return map;
    }

    /**
     * get the system language code if it's supported, such as "en". OR get a replacement from the default language mapping if it's not
     */
    public static String getSystemLocaleCode(Context context) {
        // Locale.toString gives forms such as "en" or "en_US". Only an exact match in the
        // supported list is kept as it is; anything else goes through getMappingCode.
        String systemCode = getSystemLocale().toString();
        List<String> supportedLanguages = Arrays.asList(LanguageList.getLanguageCodes(context));
        if (!supportedLanguages.contains(systemCode)) {
            systemCode = getMappingCode(context, systemCode);
        }
        return systemCode;
    }

    private static Locale getSystemLocale() {
        return Resources.getSystem().getConfiguration().locale;
    }

    private static boolean isValid(String language) {
        // Two or three lowercase letters, optionally followed by "-", "_", "-r" or "_r" and two
        // uppercase letters. "en", "pt_BR" and "en-rGB" pass; "EN" and "en-us" do not.
        return language.matches("[a-z]{2,3}((-|_)(r)?[A-Z]{2})?");
    }

    public static Subscription createLanguageSubscription(final Activity activity) {
        return createLanguageSubscription(new Subscriber<LanguageEvent>() {
            @Override
            public void onCompleted() {
                Log.d(TAG, LanguageEvent.class.getSimpleName() + " Subscription is complete");
            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, LanguageEvent.class.getSimpleName(), e);
            }

            @Override
            public void onNext(LanguageEvent languageEvent) {
                // Recreating reloads the activity's resources in the newly applied locale.
                activity.recreate();
            }
        });
    }

    public static Subscription createLanguageSubscription(Observer<LanguageEvent> subscriber) {
        // Events are delivered on the main thread. The caller keeps the returned Subscription so
        // it can unsubscribe later.
        return RxBus.getDefault().toObserverable(LanguageEvent.class)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(subscriber);
    }

    public static Observable<LanguageEvent> receiveNewLanguage() {
        return RxBus.receive(LanguageEvent.class);
    }

    public static boolean isSameLanguage(String first, String sencond) {
        if (first != null && sencond != null) {
            // Turns "-" and "-r" into "_", so "en-rUS" equals "en_US". The comparison stays
            // case-sensitive, and a null on either side gives false.
            first = first.replaceAll("\\-(r)?", "_");
            sencond = sencond.replaceAll("\\-(r)?", "_");
            return first.equals(sencond);
        }
        return false;
    }

    public static boolean isLanguageRegistered(Context context) {
        return StorageUtils.loadBoolean(context, IS_REGISTERED);
    }

    public static void setLanguageRegistered(Context context, boolean isRegistered) {
        StorageUtils.saveBoolean(context, IS_REGISTERED, isRegistered);
    }

}
