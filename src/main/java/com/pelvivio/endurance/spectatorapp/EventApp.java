/*
 * Sets up app-wide services once per process and exposes the running instance. onCreate first
 * builds the BuildConfigure and initialises ServerConfigureManager, because setUpFlurry reads its
 * key from the server configure chosen in that step. Then it applies the stored language, starts
 * crash reporting, analytics, the Facebook SDK, Joda time zone data and the icon module. A failure
 * in any step skips every later step and is only logged, which leaves the static instance null.
 */
package com.pelvivio.endurance.spectatorapp;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.pelvivio.endurance.spectatorapp.model.buildConfigure.ServerConfigure;
import com.pelvivio.endurance.spectatorapp.model.buildConfigure.ServerConfigureManager;
import com.pelvivio.endurance.spectatorapp.model.event.LanguageManager;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fonts.ActivityCloudModule;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.joanzapata.iconify.Iconify;

import io.fabric.sdk.android.Fabric;

import net.danlew.android.joda.JodaTimeAndroid;

public class EventApp extends MultiDexApplication {
  static final String TAG = EventApp.class.getSimpleName();

  private BuildConfigure mBuildConfigure;

  private static EventApp sInstance;

  @Override
  public void onCreate() {
    super.onCreate();
    try {
      initBuildConfigure();
      LanguageManager.setFromPreference(this);

      Fabric.with(this, new Crashlytics());
      setUpFlurry();


      FacebookSdk.sdkInitialize(this);

      JodaTimeAndroid.init(this);

      Iconify.with(new ActivityCloudModule());

      // Set last, so getApplication returns null unless every earlier step succeeded.
      sInstance = this;

    } catch (Exception e) {
      Log.i(TAG, "application error: ", e);
    }
  }

  public static EventApp getApplication() {
    return sInstance;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Reapplies the stored language, since a configuration change may bring a different locale.
    LanguageManager.setFromPreference(this);
  }

  @Override
  protected void attachBaseContext(Context base) {
    try {
      super.attachBaseContext(base);
    } catch (RuntimeException ex) {
      // ignored on purpose
    }
  }

  /**
   * setup flurry logging module
   */
  private void setUpFlurry() {

    ServerConfigure serverConfigure = ServerConfigureManager.getInstance().getServerConfigure();
    FlurryAgent.init(this, serverConfigure.getFlurryKey());
    FlurryAgent.setLogEnabled(true);
    FlurryAgent.setLogEvents(true);
    Log.d(TAG, "flurry agent is set up");
  }

  private void initBuildConfigure() {
    // Kept in a field so getBuildConfig returns the same instance that ServerConfigureManager was
    // initialised with.
    mBuildConfigure = new BuildConfigure();

    Resources res = getResources();
    ServerConfigureManager.getInstance().initServerConfig(this, mBuildConfigure, res);
  }

  public BuildConfigure getBuildConfig() {
    return mBuildConfigure;
  }
}
