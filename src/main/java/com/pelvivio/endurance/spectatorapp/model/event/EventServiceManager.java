/*
 * Keeps one Retrofit-built IEventService proxy in a static field and hands it out, building it
 * again from ServerConfigureManager's API root when no service exists or the recorded server type
 * is missing or differs from the current one.
 */
package com.pelvivio.endurance.spectatorapp.model.event;

import com.pelvivio.endurance.spectatorapp.model.buildConfigure.ServerConfigureManager;
import com.pelvivio.endurance.spectatorapp.model.internet.RetrofitManager;

public class EventServiceManager {
    private static final String TAG = EventServiceManager.class.getSimpleName();
    private static IEventService sService;
    private static ServerConfigureManager.ServerType sServerType;

    public static IEventService getEventService() {
        if (sService == null || isServerChanged()) {
            sService = createService();
        }
        return sService;
    }

    private static IEventService createService() {
        return RetrofitManager
                .createRetrofit(getServiceRoot())
                .create(IEventService.class);
    }

    private static String getServiceRoot() {
        return getServerConfigManager().getServerConfigure().getApiRootUrl() + "/";
    }

    private static ServerConfigureManager.ServerType getCurrentServerType() {
        return getServerConfigManager().getServerType();
    }

    private static ServerConfigureManager getServerConfigManager() {
        return ServerConfigureManager.getInstance();
    }

    /**
     * Also records the current type as a side effect: with A recorded and B current it stores B
     * and returns true, and a following call with B current returns false.
     */
    private static boolean isServerChanged() {
        ServerConfigureManager.ServerType newServerType = getCurrentServerType();
        boolean isChanged = false;

        if (sServerType == null || !sServerType.equals(newServerType)) {
            sServerType = newServerType;
            isChanged = true;
        }

        return isChanged;
    }

}
