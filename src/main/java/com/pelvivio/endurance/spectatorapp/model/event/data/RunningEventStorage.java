/*
 * Stores one configuration object as a JSON string in a private preferences store and reads it
 * back. It can also parse a configuration from a bundled asset file. saveConfig, getConfig and
 * removeConfig share a single preferences key, so each save replaces the previous value.
 * loadConfigFromFile only reads assets and writes nothing to preferences.
 */
package com.pelvivio.endurance.spectatorapp.model.event.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelvivio.endurance.spectatorapp.model.pojo.ConfigEntity;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class RunningEventStorage {

    private static final String TAG = RunningEventStorage.class.getSimpleName();

    private static final String SHEARED_EVENT_MOBILE = "EventMobile";
    private static final String CONFIGURATION = "CONFIGURATION";

    private final Context mContext;
    private final SharedPreferences mSharedPreferences;
    /**
     * One editor is created in the constructor and reused for every write; apply() commits in the
     * background, but the in-memory preferences already see the change.
     */
    private final SharedPreferences.Editor mEditor;

    public RunningEventStorage(Context context) {
        mContext = context;
        mSharedPreferences = context.getSharedPreferences(SHEARED_EVENT_MOBILE, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
    }

    public void saveConfig(ConfigEntity config) {
        // A null config is ignored and leaves any stored value in place; use removeConfig to clear
        // it.
        if (config != null) {
            Gson gson = new Gson();
            String json = gson.toJson(config);
            mEditor.putString(CONFIGURATION, json);
            mEditor.apply();
        }
    }

    public void removeConfig() {
        mEditor.remove(CONFIGURATION);
        mEditor.apply();
    }

    public ConfigEntity getConfig() {
        ConfigEntity config = null;
        String json = mSharedPreferences.getString(CONFIGURATION, "");
        // A missing key returns the empty default, so an absent config gives null without any
        // parsing.
        if (json.length() < 1) {
            config = null;
        } else {
            try {
                Gson gson = new Gson();
                config = gson.fromJson(json, ConfigEntity.class);
            } catch (JsonSyntaxException e) {
                Log.e(TAG, e.toString());
            }
        }
        return config;
    }

    /**
     * The name is opened from the app's assets, not the file system; an IOException while opening
     * or reading is logged and null is returned.
     */
    public ConfigEntity loadConfigFromFile(String fileName) {
        Reader reader = null;
        ConfigEntity config = null;
        try {
            Gson gson = new Gson();
            reader = new InputStreamReader(mContext.getAssets().open(fileName));

            config = gson.fromJson(reader, ConfigEntity.class);
            reader.close(); // Always close the reader
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(TAG, "read local config error:" + e.toString());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.i(TAG, "close config file:" + e.toString());
                }
            }
        }

        return config;
    }
}
