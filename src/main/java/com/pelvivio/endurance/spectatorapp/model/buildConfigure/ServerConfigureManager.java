/*
 * Keeps one process-wide choice of server environment and the ServerConfigure built for it.
 * getServerConfigure returns null until initServerConfig has run. initServerConfig uses an
 * environment saved in shared preferences when the build allows switching servers, and otherwise
 * the build's default. saveServerType switches the environment at runtime and rebuilds the
 * configuration from the stored Resources.
 */
package com.pelvivio.endurance.spectatorapp.model.buildConfigure;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.pelvivio.endurance.spectatorapp.BuildConfigure;

public class ServerConfigureManager {

    public static enum ServerType {DEV, INT, QA, STAGE, PROD}

    private static final String SERVER_TYPE_KEY = "SERVER_TYPE";
    private static final String SHEARED_CONFIG = "SHEARED_CONFIG";

    private static ServerConfigureManager sInstance = null;

    private Resources mRes;
    private ServerConfigure mServerConfigure = null;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;
    private ServerType mServerType;

    public ServerType getServerType() {
        return mServerType;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. The other methods are
     * not synchronized.
     */
    public static synchronized ServerConfigureManager getInstance() {
        if (sInstance == null) {
            sInstance = new ServerConfigureManager();
        }
        return sInstance;
    }

    public void initServerConfig(Context context, BuildConfigure buildConfiguration, Resources res) {
        mRes = res;
        if (buildConfiguration.isSupportChangeServerAddress()) {
            // Reading the preferences here also opens the editor that saveServerType needs to
            // persist a choice.
            ServerType serverType = getServerType(context);
            if (serverType != null) {
                loadEnvironmentByType(serverType, res);
                return;
            }
        }
        loadEnvironmentByType(buildConfiguration.getDefaultServerConfigureType(), res);
    }

    private void loadEnvironmentByType(ServerType env, Resources res) {
        mServerConfigure = createConfigureByType(env, res);
    }

    private ServerConfigure createConfigureByType(ServerType serverType, Resources res) {
        ServerConfigure result;

        // With no Resources, this returns null and leaves mServerType as it was.
        if (res == null) {
            result = null;
        } else {
            switch (serverType) {
                case DEV:
                    result = new DevServerConfigure(res);
                    break;
                case STAGE:
                    result = new StageServerConfigure(res);
                    break;
                case INT:
                    result = new IntServerConfigure(res);
                    break;
                case PROD:
                    result = new ProductionServerConfigure(res);
                    break;
                case QA:
                    result = new QaServerConfigure(res);
                    break;
                // All five constants have cases, so this branch runs only for a constant added
                // later without its own case. It then falls back to DEV and records DEV as the
                // type.
                default:
                    result = new DevServerConfigure(res);
                    serverType = ServerType.DEV;
                    break;
            }
            mServerType = serverType;
        }

        return result;
    }

    private ServerType getServerType(final Context context) {
        // mEditor doubles as the marker that the preferences are open, and both are created once
        // and then reused.
        if (mEditor == null) {
            mSharedPreferences = context.getSharedPreferences(SHEARED_CONFIG, Context.MODE_PRIVATE);
            mEditor = mSharedPreferences.edit();
        }

        String environmentString = mSharedPreferences.getString(SERVER_TYPE_KEY, null);
        // ServerType.valueOf throws IllegalArgumentException if the stored text names no constant.
        return environmentString != null ? ServerType.valueOf(environmentString) : null;
    }

    public void saveServerType(final ServerType env) {
        // The editor exists only after getServerType has run, which requires a build that allows
        // server changes. Otherwise the choice is not saved, but it still takes effect in memory.
        if (mEditor != null) {
            mEditor.putString(SERVER_TYPE_KEY, env.toString());
            mEditor.apply();
        }
        this.mServerType = env;
        mServerConfigure = createConfigureByType(env, mRes);
    }

    public ServerConfigure getServerConfigure() {
        return mServerConfigure;
    }
}
