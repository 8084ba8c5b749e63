/*
 * Keeps a downloaded offline map image in step with a map URI supplied by the caller. getLocalPath
 * picks the downloaded file in the app's files directory and otherwise falls back to the copy
 * bundled in assets. hasNewMap compares the caller's URI with the one saved after the last
 * successful download. updateOfflineMap downloads on a background AsyncTask, saving the file first
 * and then the URI. It reports the outcome to the listener on the main thread.
 */
package com.pelvivio.endurance.spectatorapp.model;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.endurance.spectatorapp.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class OfflineMap {

    /**
     * Preference key for the URI of the last downloaded map; hasNewMap reads it and the update
     * task writes it after the file is saved.
     */
    public static final String OFFLINE_MAP_URI = "OfflineMapUri";

    private static final String TAG = OfflineMap.class.getSimpleName();

    public static final String DEFAULT_OFFLINE_MAP = "offline_map.jpg";
    private static final String ASSET_ROOT = "file:///" + "android_asset" + "/";

    private String mUri;
    private Context mContext;

    public OfflineMap(Context context, String uri) {
        mContext = context;
        mUri = uri;
    }

    public String getLocalPath() {
        String path = mContext.getFilesDir() + "/" + DEFAULT_OFFLINE_MAP;
        File file = new File(path);
        // No downloaded copy yet, so the bundled asset is returned instead; in that case the
        // result is a URL rather than a plain file path.
        if (!file.exists()) {
            path = ASSET_ROOT + DEFAULT_OFFLINE_MAP;
        }
        return path;
    }

    public boolean hasNewMap() {
        if (TextUtils.isEmpty(mUri)) {
            return false;
        }

        String originUri = StorageUtils.loadString(mContext, OFFLINE_MAP_URI);
        // A missing stored value means no download has been recorded, so any non-empty URI counts
        // as new; otherwise only a differing URI does, e.g. stored "a" and current "b" gives true.
        if (TextUtils.isEmpty(originUri) || !originUri.equals(mUri)) {
            return true;
        }
        return false;
    }

    public void updateOfflineMap(UpdateOfflineMapListener listener) {
        UpdateOfflineMapTask task = new UpdateOfflineMapTask(mContext, mUri, listener);
        task.execute();
    }

    private static class UpdateOfflineMapTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Weak references keep the running task from holding the context or listener alive; if
         * either has been collected, the task fails early or skips the callback.
         */
        private WeakReference<Context> mContext;
        private WeakReference<UpdateOfflineMapListener> mListener;
        private String mUri;

        public UpdateOfflineMapTask(Context context, String uri, UpdateOfflineMapListener listener) {
            mContext = new WeakReference<>(context);
            mListener = new WeakReference<>(listener);
            mUri = uri;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Context context = mContext.get();
            if (context == null) {
                return false;
            }

            try {
                Uri uri = Uri.parse(mUri);
                if (uri == null) {
                    return false;
                }
                StorageUtils.saveRemoteFileSync(context, uri, DEFAULT_OFFLINE_MAP);
                // The URI is stored only after the download call returns without an IOException,
                // so a failed download leaves hasNewMap reporting true and a later call can retry.
                StorageUtils.saveString(context, OFFLINE_MAP_URI, mUri);

            } catch (IOException ex) {
                Log.d(TAG, "Can not update Offline Map: ", ex);
                return false;

            } catch (IllegalArgumentException ex) {
                Log.d(TAG, "The url is incorrect: ", ex);
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread; every failure path, including a collected context, arrives
            // here as false and is reported through onUpdateFailed.
            UpdateOfflineMapListener listener = mListener.get();
            if (listener != null) {
                if (result) {
                    listener.onUpdateComplete();
                } else {
                    listener.onUpdateFailed();
                }
            }
        }
    }
}
