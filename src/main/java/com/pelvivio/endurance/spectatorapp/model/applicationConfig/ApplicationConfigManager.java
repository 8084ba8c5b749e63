/*
 * Loads the app's configuration at startup and then triggers the work that depends on it.
 * initConfig uses an event id resource to decide between fetching config from the server and going
 * straight to local sources. The server path falls back to local loading on error or on a null
 * config, and local loading tries memory, then stored config, then a bundled file. Once a config
 * is held, onLoadConfigComplete downloads remote assets, registers device, language and push
 * messaging, and starts sync services. It then hands the config to the single waiting listener, if
 * any.
 */
package com.pelvivio.endurance.spectatorapp.model.applicationConfig;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.buildConfigure.ServerConfigureManager;
import com.pelvivio.endurance.spectatorapp.model.event.ConfigurationManager;
import com.pelvivio.endurance.spectatorapp.model.event.DeviceManager;
import com.pelvivio.endurance.spectatorapp.model.event.LanguageManager;
import com.pelvivio.endurance.spectatorapp.model.event.XtifyManager;
import com.pelvivio.endurance.spectatorapp.model.event.XtifyMessageHelper;
import com.pelvivio.endurance.spectatorapp.model.pojo.ConfigEntity;
import com.pelvivio.endurance.spectatorapp.model.pojo.VersionConfigEntity;
import com.pelvivio.endurance.spectatorapp.model.pojo.XtifyResult;
import com.pelvivio.endurance.spectatorapp.model.services.LanguageRegisterService;
import com.pelvivio.endurance.spectatorapp.model.services.ParticipantSyncService;
import com.pelvivio.endurance.spectatorapp.model.services.ParticipantsMatchService;
import com.pelvivio.endurance.spectatorapp.model.services.PollNotificationService;
import com.pelvivio.endurance.spectatorapp.utils.StorageUtils;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;

public class ApplicationConfigManager {
    public static final String DEFAULT_SPLASH_IMAGE = "splash.png";

    private static final String TAG = ApplicationConfigManager.class.getSimpleName();
    private static final String HTTP = "http";
    private static ApplicationConfigManager sInstance = null;
    private ConfigEntity mConfigEntity;
    private ApplicationConfigLoaderListener mConfigLoaderListener;
    private Context mContext;

    private Observer<VersionConfigEntity> mConfigDownloadObserver;
    private Observer<XtifyResult> mXtifyRegisterObserver;
    private Observer<Void> mDeviceRegisterObserver;
    /**
     * Both flags are set by registerDevice before registration is subscribed, then read by the
     * device observer and registerXtify; the code never sets them back to false.
     */
    private boolean isGcmTokenExist;
    private boolean isLanguageExist;
    private ConfigurationManager mConfigManager;


    public static synchronized ApplicationConfigManager getInstance() {
        if (sInstance == null) {
            sInstance = new ApplicationConfigManager();
        }
        return sInstance;
    }

    /**
     * Order matters: saveConfig needs the manager, and both load paths need the observers before
     * setupEvent starts loading. The local path completes synchronously within that call.
     */
    public void initConfig(Context context) {
        mContext = context;
        setupManagers();
        setupObservers();
        setupEvent();
    }

    private void setupObservers() {
        mDeviceRegisterObserver = new Observer<Void>() {
            @Override
            public void onCompleted() {
                Log.d(TAG, "device registered complete");
            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "device registered error: ", e);
            }

            @Override
            public void onNext(Void aVoid) {
                // Runs once registration succeeds. It starts data sync and records the registered
                // flags only for a token or language that existed when registerDevice ran.
                syncData();
                if (isGcmTokenExist) {
                    DeviceManager.setDeviceRegistered(mContext, true);
                }
                if (isLanguageExist) {
                    LanguageManager.setLanguageRegistered(mContext, true);
                }
            }
        };

        mConfigDownloadObserver = new Observer<VersionConfigEntity>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // Any download error falls back to local config, so the completion steps still
                // run.
                loadConfigFromLocalResource();
            }

            @Override
            public void onNext(VersionConfigEntity data) {
                // The whole response is stored before its inner config is checked, so it is saved
                // even when that config is null.
                saveConfig(data);
                onLoadServerConfigComplete(data.getConfig());
            }
        };

        mXtifyRegisterObserver = new Observer<XtifyResult>() {
            @Override
            public void onCompleted() {
                Log.d(TAG, "xtify registered complete");
            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "xtify registered error: ", e);
            }

            @Override
            public void onNext(XtifyResult data) {
                String xid = data.getXid();
                // An empty or missing xid leaves the registered flag unchanged.
                if (!TextUtils.isEmpty(xid)) {
                    XtifyManager.setXtifyId(mContext, xid);
                    XtifyManager.setXtifyRegistered(mContext, true);
                }
            }
        };

    }

    private void setupManagers() {
        mConfigManager = new ConfigurationManager(mContext);
    }

    private void saveConfig(VersionConfigEntity data) {
        mConfigManager.saveConfig(data);
    }

    private void loadConfigFromServer() {
        // Observed on the main thread, like the listener registration, so SplashActivity starts
        // HomeActivity there and the config cannot arrive between its check and its registration.
        ConfigurationManager.loadServerConfig(mContext).observeOn(AndroidSchedulers.mainThread())
                .subscribe(mConfigDownloadObserver);
    }

    private void loadConfigFromStorage() {
        mConfigEntity = ConfigurationManager.loadLocalConfig(mContext);
    }

    /**
     * The server-configure event id names a string resource. Only a non-empty all-digit value
     * selects server loading; any other value, the empty one included, loads local config only.
     */
    private void setupEvent() {
        long configEvent = -1;
        int eventId = ServerConfigureManager.getInstance().getServerConfigure().getEventId();
        String eventIdText = mContext.getString(eventId);
        if (!TextUtils.isEmpty(eventIdText) && TextUtils.isDigitsOnly(eventIdText)) {
            configEvent = Long.valueOf(eventIdText);
        }
        if (configEvent == -1) {
            loadConfigFromLocalResource();
        } else {
            // A stored custom event id (anything but -1) takes priority and is saved as the active
            // event. Otherwise the resource id is saved only when it differs from the one in
            // storage.
            long event = ConfigurationManager.loadCustomEventId(mContext);
            if (event == -1) {
                if (configEvent != StorageUtils.getEventId(mContext)) {
                    ConfigurationManager.saveEventId(mContext, configEvent);
                }
            } else {
                ConfigurationManager.saveEventId(mContext, event);
            }
            loadConfigFromServer();
        }
    }

    public void onLoadServerConfigComplete(ConfigEntity configEntity) {
        // A null config is treated like a failed download and falls back to local sources.
        if (configEntity != null) {
            mConfigEntity = configEntity;
            onLoadConfigComplete();
        } else {
            loadConfigFromLocalResource();
        }
    }

    private void onLoadConfigComplete() {
        // registerDevice must run before registerXtify, since it sets isGcmTokenExist, which
        // decides whether Xtify registration is attempted. The listener is notified last, after
        // every download and registration has been started.
        downloadSplashImage();
        downloadResource();
        registerDevice();
        registerLanguage();
        registerXtify();
        notifyConfigComplete();
    }

    private void registerDevice() {
        String gcmToken = StorageUtils.loadString(mContext, "GcmToken");
        if (!TextUtils.isEmpty(gcmToken)) {
            isGcmTokenExist = true;
        }

        String languageCode = LanguageManager.loadServerLanguageCode(mContext);
        if (!TextUtils.isEmpty(languageCode)) {
            isLanguageExist = true;
        }

        // An unregistered device syncs only after its registration succeeds; a registered one
        // syncs at once.
        if (!DeviceManager.isDeviceRegistered(mContext)) {
            DeviceManager.register(mContext).subscribe(mDeviceRegisterObserver);
        } else {
            syncData();
        }
    }

    private void registerLanguage() {
        if (!LanguageManager.isLanguageRegistered(mContext)) {
            mContext.startService(new Intent(mContext, LanguageRegisterService.class));
        }
    }

    private void syncData() {
        syncParticipants();
        syncMyLocation();
        mContext.startService(new Intent(mContext, PollNotificationService.class));
    }

    private void downloadSplashImage() {
        ConfigEntity.ThemeEntity theme = mConfigEntity.getTheme();
        if (theme != null) {
            String splashScreen = theme.getSplashScreen();
            // The splash image is saved under the fixed name splash.png, while KML files pass a
            // null name.
            downloadFileByUrl(splashScreen, DEFAULT_SPLASH_IMAGE);
        }
    }

    private void downloadResource() {
        for (ConfigEntity.ModulesEntity module : mConfigEntity.getModules()) {
            if (module.getParams() != null) {
                String kml = module.getParams().getKml();
                if (!TextUtils.isEmpty(kml)) {
                    downloadFileByUrl(kml);
                }
            }
        }
    }

    private void downloadFileByUrl(String url) {
        downloadFileByUrl(url, null);
    }

    private void downloadFileByUrl(String url, String saveName) {
        // Matches both http and https regardless of case. Empty URLs and other schemes are
        // skipped, and a URL that fails to parse is dropped without logging.
        if (!TextUtils.isEmpty(url) && url.toLowerCase().startsWith(HTTP)) {
            Uri uri = null;
            try {
                uri = Uri.parse(url);
            } catch (Exception e) {
            }

            if (uri != null) {
                StorageUtils.saveRemoteFile(mContext, uri, saveName);
            }
        }
    }

    private void registerXtify() {
        String xtifyAppKey = "";
        if (mConfigEntity != null && mConfigEntity.getXtify() != null) {
            xtifyAppKey = mConfigEntity.getXtify().getKey_GCM();
        }
        if (TextUtils.isEmpty(xtifyAppKey)) {
            // Falls back to the app's bundled key when the config has no Xtify section or its GCM
            // key is empty.
            xtifyAppKey = mContext.getString(R.string.xtify_app_key);
        }

        XtifyManager.setNotificationIcon(mContext, R.drawable.default_notification);
        XtifyManager.setAppKey(mContext, xtifyAppKey);
        new XtifyMessageHelper().registerMessageServer(mContext, xtifyAppKey);

        if (isGcmTokenExist && !XtifyManager.isXtifyRegistered(mContext)) {
            XtifyManager.registerXtify(mContext).subscribe(mXtifyRegisterObserver);
        }

    }

    private void notifyConfigComplete() {
        if (mConfigLoaderListener != null) {
            mConfigLoaderListener.onLoadConfigComplete(mConfigEntity);
        }
    }

    private void loadConfigFromLocalResource() {
        // Keeps a config already in memory, so a server failure after an earlier load reuses it.
        // Only when storage also has none is the bundled file read and saved.
        if (mConfigEntity == null) {
            loadConfigFromStorage();
        }
        if (mConfigEntity == null) {
            VersionConfigEntity entity = ConfigurationManager.loadConfigFromFile(mContext);
            mConfigEntity = entity.getConfig();
            saveConfig(entity);
        }

        onLoadConfigComplete();
    }

    public void registerConfigLoadListener(ApplicationConfigLoaderListener configLoaderListener) {
        // Only one listener is held, and a new registration replaces the previous one. If config
        // is already loaded, the listener is called at once and not stored.
        if (mConfigEntity != null) {
            configLoaderListener.onLoadConfigComplete(mConfigEntity);
        } else {
            mConfigLoaderListener = configLoaderListener;
        }
    }

    public void unRegisterConfigLoadListener(ApplicationConfigLoaderListener configLoaderListener) {
        // Clears only when the given listener is still the stored one, so unregistering an older
        // listener leaves a newer one in place.
        if (configLoaderListener.equals(mConfigLoaderListener)) {
            mConfigLoaderListener = null;
        }
    }

    private void syncParticipants() {
        // Participant sync starts on every call; contact matching starts only while StorageUtils
        // reports no contact match yet.
        mContext.startService(new Intent(mContext, ParticipantSyncService.class));
        if (!StorageUtils.isMatchedByContacts(mContext)) {
            mContext.startService(new Intent(mContext, ParticipantsMatchService.class));
        }
    }

    private void syncMyLocation() {
        DeviceManager.startUploadLocationService(mContext);
    }

    public interface ApplicationConfigLoaderListener {
        void onLoadConfigComplete(ConfigEntity configEntity);
    }
}
