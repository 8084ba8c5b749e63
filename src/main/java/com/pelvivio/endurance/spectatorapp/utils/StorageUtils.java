/*
 * Keeps the app's small persistent state in one private SharedPreferences file, and adds helpers
 * for camera file paths, contact numbers and remote file downloads. Objects are stored as Gson
 * JSON strings through save and read back by load, while booleans, longs and strings use the
 * native preference types. The participant list is a single JSON array of maps under PARTICIPANTS,
 * and every add, merge or removal reads the whole list, changes it in memory and writes it back.
 * FileDownloader fetches a URL with OkHttp into the app's internal files directory, either on a
 * new thread or on the caller's.
 */
package com.pelvivio.endurance.spectatorapp.utils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.Participant;
import com.pelvivio.endurance.spectatorapp.model.buildConfigure.ServerConfigureManager;
import com.pelvivio.endurance.spectatorapp.model.event.ActivePassportManager;
import com.pelvivio.endurance.spectatorapp.model.event.ParticipantManager;
import com.pelvivio.endurance.spectatorapp.model.event.PermissionManager;
import com.pelvivio.endurance.spectatorapp.model.pojo.EventDetailEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import rx.Observable;
import rx.functions.Func1;

public class StorageUtils {
    /**
     * Name of the one preference file that every read and write here uses.
     */
    private static final String SHEARED_EVENT_MOBILE = "SharedEventMobile";
    public static final String IS_MATCHED_BY_CONTACTS = "IsMatchedByContacts";
    public static final String EVENT_ID = "EventID";
    public static final String EVENT_DETAILS = "EventDetails";
    public static final String PARTICIPANTS = "FavoriteParticipants";
    public static final String FF_ENABLED = "FriendFinderEnabled";
    public static final String MY_PARTICIPANT_ID = "MyParticipantId";
    public static final String PASSPORT_LOGIN_ALERT_OFF = "PassportLoginAlertOff";
    public static final String MY_GPS_TRACKING = "MyGpsTracking";
    public static final String CUSTOME_EVENT_ID = "CustomEventID";
    public static final String DEVICE_APP_UUID = "DeviceAppUuid";

    /**
     * Key inside each participant map that saveOrUpdateParticipants matches on; its value must be
     * a String to be matched.
     */
    private static final String ID = "id";

    private static final String IMAGE_PREFIX = "IMG_";
    private static final String IMAGE_SUFFIX = ".jpg";
    private static final String IMAGE_NAME_TIME_FORMAT = "yyyyMMdd_HHmmss";
    private static final String CAMERA_FOLDER_NAME = "Camera";
    private static final String TAG = StorageUtils.class.getSimpleName();

    public static void saveEventId(Context context, long eventId) {
        saveLong(context, EVENT_ID, eventId);
    }

    public static void saveEventDetails(Context context, EventDetailEntity eventDetail) {
        save(context, EVENT_DETAILS, eventDetail);
    }

    /**
     * Appends without checking for duplicates, so an entry whose id is already stored is saved
     * twice; saveOrUpdateParticipants merges by id instead.
     */
    public static void saveNewParticipants(Context context, List<Map<String, Object>> mewParticipants) {
        List<Map<String, Object>> participants = getParticipantListData(context);
        if (participants != null && !participants.isEmpty()) {
            participants.addAll(mewParticipants);
            StorageUtils.save(context, PARTICIPANTS, participants);
        } else {
            StorageUtils.save(context, PARTICIPANTS, mewParticipants);
        }
    }

    public static void saveParticipants(Context context, List<Map<String, Object>> participants) {
        StorageUtils.save(context, PARTICIPANTS, participants);
    }

    /**
     * Save or update participants list.
     */
    public static void saveOrUpdateParticipants(Context context, List<Map<String, Object>> newParticipants) {
        // For each new entry, the first stored entry with the same String id gets the new keys
        // through putAll, keeping keys the new map lacks, and unmatched entries are appended after
        // all stored ones. For example, stored [{id:"a", x:1, y:2}] and new [{id:"a", x:3},
        // {id:"b"}] are saved as [{id:"a", x:3, y:2}, {id:"b"}].
        List<Map<String, Object>> oldParticipants = getParticipantListData(context);
        if (oldParticipants != null && !oldParticipants.isEmpty()) {
            List<Map<String, Object>> tempList = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> newParticipant : newParticipants) {
                Object newValue = newParticipant.get(ID);
                // In this branch, new entries without a String id are dropped, yet they are saved
                // as they are when the stored list is empty.
                if (newValue != null && newValue instanceof String) {
                    String newId = (String) newValue;
                    boolean isExisted = false;
                    for (Map<String, Object> oldParticipant : oldParticipants) {
                        Object oldValue = oldParticipant.get(ID);
                        if (oldValue != null && oldValue instanceof String) {
                            String oldId = (String) oldValue;
                            if (oldId.equals(newId)) {
                                oldParticipant.putAll(newParticipant);
                                isExisted = true;
                                break;
                            }
                        }
                    }
                    if (!isExisted) {
                        tempList.add(newParticipant);
                    }
                }
            }
            if (!tempList.isEmpty()) {
                oldParticipants.addAll(tempList);
            }
            StorageUtils.save(context, PARTICIPANTS, oldParticipants);
        } else {
            StorageUtils.save(context, PARTICIPANTS, newParticipants);
        }
    }

    /**
     * Appends even if the same map is already stored; a missing list starts a new one.
     */
    public static void saveParticipant(Context context, Map<String, Object> mewParticipant) {
        List<Map<String, Object>> participants = getParticipantListData(context);
        if (participants == null) {
            participants = new ArrayList<>();
        }
        participants.add(mewParticipant);
        StorageUtils.save(context, PARTICIPANTS, participants);
    }

    public static void saveParticipants(Context context, List<Map<String, Object>> mewParticipants, boolean isMatchedByContacts) {
        // Merges by id before recording how the participants were matched.
        saveOrUpdateParticipants(context, mewParticipants);
        saveBoolean(context, IS_MATCHED_BY_CONTACTS, isMatchedByContacts);
    }

    public static void clearParticipants(Context context) {
        List<Map<String, Object>> participants = getParticipantListData(context);
        if (participants != null) {
            // Writes an empty JSON array rather than removing the key, so later loads get an empty
            // list, not null.
            participants.clear();
            save(context, PARTICIPANTS, participants);
        }
    }

    public static void removeParticipants(Context context, List<Map<String, Object>> oldParticipants) {
        List<Map<String, Object>> participants = getParticipantListData(context);
        if (participants != null) {
            for (Map<String, Object> oldParticipant : oldParticipants) {
                // List.remove matches by Map.equals, so only a stored map with exactly the same
                // keys and values is removed. Gson reads JSON numbers back as Double, so a map
                // holding Integer 5 does not equal a stored 5.0.
                participants.remove(oldParticipant);
            }
            save(context, PARTICIPANTS, participants);
        }
    }

    public static void removeParticipant(Context context, Map<String, Object> oldParticipant) {
        List<Map<String, Object>> participants = getParticipantListData(context);
        if (participants != null) {
            participants.remove(oldParticipant);
            save(context, PARTICIPANTS, participants);
        }

    }

    /**
     * A null value is ignored, so it cannot clear a key. apply writes to memory at once and to
     * disk in the background.
     */
    public static void save(Context context, String key, Object data) {
        if (data != null) {
            SharedPreferences.Editor editor = getEditor(context);
            Gson gson = new Gson();
            String dataJson = gson.toJson(data);

            editor.putString(key, dataJson);
            editor.apply();
        }
    }

    public static void saveSync(Context context, String key, Object data) {
        if (data != null) {
            SharedPreferences.Editor editor = getEditor(context);
            Gson gson = new Gson();
            String dataJson = gson.toJson(data);

            editor.putString(key, dataJson);
            // commit blocks the calling thread until the file is written, unlike apply in save.
            editor.commit();
        }
    }

    public static void saveString(Context context, String key, String data) {
        // Null and empty strings are skipped, so an existing value is kept.
        if (!TextUtils.isEmpty(data)) {
            SharedPreferences.Editor editor = getEditor(context);
            editor.putString(key, data);
            editor.apply();
        }
    }

    public static void saveBoolean(Context context, String key, boolean data) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(key, data);
        editor.apply();
    }

    public static void saveLong(Context context, String key, long data) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(key, data);
        editor.apply();
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        SharedPreferences shared = context.getSharedPreferences(SHEARED_EVENT_MOBILE, Context.MODE_PRIVATE);
        return shared.edit();
    }


    /**
     * Returns null when the key is absent, since getString maps absence to "". JSON that does not
     * fit the class makes Gson throw JsonSyntaxException.
     */
    public static <T> T load(Context context, String key, Class<T> clazz) {
        String dataJson = getString(context, key);
        if (TextUtils.isEmpty(dataJson)) {
            return null;
        }

        Gson gson = new Gson();
        return gson.fromJson(dataJson, clazz);
    }

    /**
     * Same as the Class overload but takes a full generic Type, which Gson needs to rebuild
     * parameterized collections such as the participant list.
     */
    public static <T> T load(Context context, String key, Type type) {
        String dataJson = getString(context, key);
        if (TextUtils.isEmpty(dataJson)) {
            return null;
        }

        Gson gson = new Gson();
        return gson.fromJson(dataJson, type);
    }

    public static String loadString(Context context, String key) {
        return getString(context, key);
    }

    public static boolean loadBoolean(Context context, String key) {
        SharedPreferences shared = context.getSharedPreferences(SHEARED_EVENT_MOBILE, Context.MODE_PRIVATE);
        return shared.getBoolean(key, false);
    }

    public static long loadLong(Context context, String key) {
        SharedPreferences shared = context.getSharedPreferences(SHEARED_EVENT_MOBILE, Context.MODE_PRIVATE);
        // Returns -1 when the key was never saved, so getEventId gives -1 until saveEventId runs.
        return shared.getLong(key, -1);
    }

    @Nullable
    private static String getString(Context context, String key) {
        SharedPreferences shared = context.getSharedPreferences(SHEARED_EVENT_MOBILE, Context.MODE_PRIVATE);
        return shared.getString(key, "");
    }

    public static long getEventId(Context context) {
        return loadLong(context, EVENT_ID);
    }

    public static boolean isMatchedByContacts(Context context) {
        return loadBoolean(context, IS_MATCHED_BY_CONTACTS);
    }


    public static List<Map<String, Object>> getParticipantListData(Context context) {
        // The anonymous TypeToken subclass keeps the generic arguments at run time, so each list
        // element is read back as a HashMap. Returns null when no list was saved.
        Type typ = new TypeToken<ArrayList<HashMap<String, Object>>>() {
        }.getType();
        return load(context, PARTICIPANTS, typ);
    }

    public static List<Participant> getParticipants(Context context) {
        List<Participant> participants = new ArrayList<>();
        List<Map<String, Object>> participantlist = getParticipantListData(context);
        if (participantlist != null && !participantlist.isEmpty()) {
            Participant tmp;
            for (Map p : participantlist) {
                // Each stored map's "entity" value is converted to a Participant, and entries that
                // convert to null are skipped.
                tmp = JavaBeanConverter.convertToParticipant(p.get("entity"));
                if (tmp != null) {
                    participants.add(tmp);
                }
            }

            participants = sortParticipantByMe(context, participants);
        }
        return participants;
    }

    /**
     * For a logged-in user, moves the user's own participants to the front and keeps the relative
     * order within both groups; in that case participants whose id is empty are left out of the
     * result. When no user is logged in, the list is returned as given.
     */
    private static List<Participant> sortParticipantByMe(Context context, List<Participant> participants) {
        if (participants != null && !participants.isEmpty() && ActivePassportManager.isUserLogin(context)) {
            List<Participant> mys = new ArrayList<>();
            ArrayList<Participant> others = new ArrayList<>();
            String id;
            for (Participant p : participants) {
                id = p.getParticipantId();
                if (!TextUtils.isEmpty(id)) {
                    if (ParticipantManager.isMyParticipantId(context, id)) {
                        mys.add(p);
                    } else {
                        others.add(p);
                    }
                }
            }
            mys.addAll(others);
            return mys;
        } else {
            return participants;
        }
    }

    public static EventDetailEntity getEventDetails(Context context) {
        return load(context, EVENT_DETAILS, EventDetailEntity.class);
    }


    /**
     * Starts a new plain thread for each call, and failures are only logged by FileDownloader.run.
     */
    public static void saveRemoteFile(Context context, Uri url, String saveName) {
        new Thread(new FileDownloader(context, url, saveName)).start();
    }

    /**
     * Runs the download on the calling thread, so it must not be called on the main thread, where
     * Android rejects network access.
     */
    public static void saveRemoteFileSync(Context context, Uri url, String saveName) throws IOException, IllegalArgumentException {
        FileDownloader fd = new FileDownloader(context, url, saveName);
        fd.download();
    }

    /**
     * Returns DCIM/Camera on shared storage, creating it if needed. Returns null when storage is
     * not mounted or the folder cannot be created.
     */
    public static File getCameraFolder() {
        File mediaStorageDir = null;

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
            return null;

        mediaStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                CAMERA_FOLDER_NAME
        );
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d(TAG, "failed to create directory: " + mediaStorageDir.getPath());
                return null;
            }
        }
        return mediaStorageDir;
    }

    public static File getOutputMediaFile(Context context) {

        File mediaStorageDir = getCameraFolder();

        if (mediaStorageDir == null) {
            // Fallback folder named after the app inside DCIM. It is not created here, so the
            // caller must create it before writing.
            mediaStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                    context.getString(R.string.app_name)
            );
        }

        // The name has one-second resolution, so two calls in the same second give the same path.
        String timeStamp = new SimpleDateFormat(IMAGE_NAME_TIME_FORMAT).format(new Date());
        return new File(
                mediaStorageDir.getPath() + File.separator
                        + IMAGE_PREFIX
                        + timeStamp + IMAGE_SUFFIX
        );
    }

    public static Uri getOutputMediaFileUri(Context context) {
        return Uri.fromFile(getOutputMediaFile(context));
    }

    @RequiresPermission(Manifest.permission.READ_CONTACTS)
    private static List<String> loadContacts(Context context) {
        List<String> contactNumbers = new ArrayList<>();
        Uri uri = Uri.parse("content://com.android.contacts/contacts");
        ContentResolver contentResolver = context.getContentResolver();
        // Only contact ids are read here, and each contact's data rows are then queried one by
        // one.
        Cursor cursor = contentResolver.query(uri, new String[]{"_id"}, null, null, null);
        try {

            int contractID = 0; // contacts ID
            while (cursor.moveToNext()) {
                contractID = cursor.getInt(0);

                uri = Uri.parse("content://com.android.contacts/contacts/" + contractID + "/data");
                Cursor cursorData = contentResolver.query(uri, new String[]{"mimetype", "data1", "data2"}, null, null, null);

                while (cursorData.moveToNext()) {
                    String number = cursorData.getString(cursorData.getColumnIndex("data1"));
                    String type = cursorData.getString(cursorData.getColumnIndex("mimetype"));
                    if ("vnd.android.cursor.item/phone_v2".equals(type)) {
                        // Strips every non-digit, so "+1 (555) 010-0199" becomes "15550100199".
                        // The number is then passed to StringUtils.encryptContact with the string
                        // resource whose id comes from the server configuration.
                        number = number.replaceAll("[^\\d]", "");
                        int appId = ServerConfigureManager.getInstance().getServerConfigure().getAppId();
                        number = StringUtils.encryptContact(number, context.getString(appId));
                        contactNumbers.add(number);
                    }
                }
                cursorData.close();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return contactNumbers;
    }

    /**
     * Emits the encoded numbers after the READ_CONTACTS request, or an empty list when it is
     * refused. The contact scan runs inside map, on the thread that delivers the permission
     * result.
     */
    public static Observable<List<String>> loadContactNumbers(final Context context) {
        return PermissionManager.requestPermission(Manifest.permission.READ_CONTACTS)
                .map(new Func1<Boolean, List<String>>() {
                    @Override
                    public List<String> call(Boolean isGranted) {
                        if (isGranted) {
                            return loadContacts(context);
                        } else {
                            return new ArrayList<>();
                        }
                    }
                });

    }

    /**
     * Downloads one URL into the app's internal files directory. The context is weakly held so
     * that a pending background download does not keep it alive.
     */
    private static class FileDownloader implements Runnable {

        private Uri mUrl;
        private String mSaveName;
        private WeakReference<Context> mContext;

        public FileDownloader(Context context, Uri url) {
            this(context, url, null);
        }

        public FileDownloader(Context context, Uri url, String saveName) {
            mUrl = url;
            mSaveName = saveName;
            mContext = new WeakReference<>(context);
        }

        public void download() throws IOException, IllegalArgumentException {

            // OkHttp throws IllegalArgumentException here when the URI is not a valid http or
            // https URL.
            Request request = new Request.Builder()
                    .url(mUrl.toString())
                    .build();

            OkHttpClient client = new OkHttpClient();
            // The response, and with it the connection, is closed on every path.
            try (Response response = client.newCall(request).execute()) {
                Context context;
                // A failed HTTP status, or a context that has already been collected, means
                // nothing is written and no error is raised.
                if (response.isSuccessful() && ((context = mContext.get()) != null)) {
                    // Without a save name, the last URL path segment is used, so
                    // ".../maps/course.kml" is saved as "course.kml", and an existing file of that
                    // name is overwritten.
                    String saveName = mUrl.getLastPathSegment();
                    if (!TextUtils.isEmpty(mSaveName)) {
                        saveName = mSaveName;
                    }
                    File file = new File(context.getFilesDir() + "/" + saveName);
                    try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                        sink.writeAll(response.body().source());
                    }

                    Log.d(TAG, mUrl + " has been downloaded.");
                }
            }
        }

        @Override
        public void run() {
            try {
                download();
            } catch (IOException e) {
                Log.d(TAG, "download failed: ", e);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "uri is incorrect: ", e);
            }
        }
    }

    /**
     * Creates a random UUID on the first call and stores it, so later calls return the same value
     * until the app's data is cleared.
     */
    public static String getDeviceAppUuid(Context context) {
        String uuid = StorageUtils.loadString(context, DEVICE_APP_UUID);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            StorageUtils.saveString(context, DEVICE_APP_UUID, uuid);
        }
        return uuid;
    }
}
