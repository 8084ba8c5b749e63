/*
 * Looks up resource ids by name in the app's own package and reads strings by key. The id lookups
 * throw a RuntimeException naming the missing R entry when getIdentifier returns 0.
 */
package com.pelvivio.endurance.spectatorapp.utils;

import android.content.Context;
import android.util.Log;

public class ResourceUtils {
  private static final String TAG = ResourceUtils.class.getSimpleName();

  private static final String TYPE_STRING = "string";
  private static final String TYPE_DRAWABLE = "drawable";

  public static int getResourcesId(Context context, String key, String defType) {
    int resId = context.getResources().getIdentifier(key, defType, context.getPackageName());
    if (resId == 0) {
      throw new RuntimeException("Not found: R." + defType + "." + key + ". Make sure you added res folder to your project.");
    }

    return resId;
  }

  public static int getStringId(Context context, String key) {
    return getResourcesId(context, key, TYPE_STRING);
  }

  public static int getDrawableId(Context context, String key) {
    return getResourcesId(context, key, TYPE_DRAWABLE);
  }

  /**
   * Catches every exception, including an unknown key, logs it and returns an empty string, so
   * callers cannot tell a missing string from an empty one.
   */
  public static String getString(Context context, String key) {
    String result;
    try {
      int strId = getStringId(context, key);
      result = context.getString(strId);
    } catch (Exception e) {
      Log.d(TAG, "Error key: " + key, e);
      result = "";
    }

    return result;
  }
}
