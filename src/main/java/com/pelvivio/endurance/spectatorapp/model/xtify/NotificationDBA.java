/*
 * Keeps the Xtify rich messages in one SQLite table keyed by the unique mid column. insertNotif
 * writes or refreshes a row, getAllNotifs and getNotifByMid read rows back through the private
 * query helper, deleteNotif removes one, and getUnreadNotifCount counts the rows still unread.
 * Each public method opens the database itself and closes the helper in a finally block, so
 * callers hold no connection between calls.
 */
package com.pelvivio.endurance.spectatorapp.model.xtify;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Local SQLite store of the rich messages, one row per mid, in the order first stored.
 */
public class NotificationDBA extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "rich_notifications.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "rich_notification";
    private static final String MID = "mid";
    private static final String SUBJECT = "subject";
    private static final String DATE = "date";
    private static final String CONTENT = "content";
    private static final String ACTION_TYPE = "action_type";
    private static final String ACTION_DATA = "action_data";
    private static final String ACTION_LABEL = "action_label";
    private static final String HAS_ACTION = "has_action";
    private static final String EXPIRATION_DATE = "expiration_date";
    private static final String IS_READ = "is_read";
    /**
     * Matches one row by mid; the mid is bound as an argument, not pasted into the SQL.
     */
    private static final String WHERE_MID = MID + " = ?";

    public NotificationDBA(Context context) {
        // The application context is held instead of the caller's, so the helper keeps no Activity
        // alive.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id grows with each insert and gives the stored order used by query; the UNIQUE mid
        // allows one row per message; is_read defaults to 0, so a new row starts unread.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MID + " TEXT UNIQUE NOT NULL, " + SUBJECT + " TEXT, " + DATE + " TEXT, "
                + CONTENT + " TEXT, " + ACTION_TYPE + " TEXT, " + ACTION_DATA + " TEXT, "
                + ACTION_LABEL + " TEXT, " + HAS_ACTION + " INTEGER, " + EXPIRATION_DATE + " TEXT, "
                + IS_READ + " INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, so every stored message and its read state are lost.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * Stores a new message, or refreshes a stored one with the same mid. A message once read
     * stays read.
     */
    public void insertNotif(RichNotification rn) {
        // mid is the NOT NULL key of every lookup, so a message without one is not stored.
        if (rn.getMid() == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MID, rn.getMid());
        values.put(SUBJECT, rn.getSubject());
        values.put(DATE, rn.getDate());
        values.put(CONTENT, rn.getContent());
        values.put(ACTION_TYPE, rn.getActionType());
        values.put(ACTION_DATA, rn.getActionData());
        values.put(ACTION_LABEL, rn.getActionLabel());
        values.put(HAS_ACTION, rn.getHasAction());
        values.put(EXPIRATION_DATE, rn.getExpirationDate());
        // is_read is written only when true: an update then leaves a stored 1 untouched, and an
        // insert takes the column default 0, so a read message never turns unread again.
        if (rn.isRead()) {
            values.put(IS_READ, true);
        }
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Updating first keeps the row's _id, and with it its place in the order; only when no
            // row matched (0 rows) is a new one inserted.
            if (db.update(TABLE, values, WHERE_MID, new String[]{rn.getMid()}) == 0) {
                db.insert(TABLE, null, values);
            }
        } finally {
            // Closing here, even after a failed write, leaves no open database behind.
            close();
        }
    }

    public ArrayList<RichNotification> getAllNotifs() {
        try {
            return query(null, null);
        } finally {
            close();
        }
    }

    /**
     * The message shown by the details screen; opening it marks it read. Null when not stored.
     */
    public RichNotification getNotifByMid(String mid) {
        try {
            // An empty list means the mid is not stored; at most one row can match, as mid is
            // UNIQUE.
            ArrayList<RichNotification> found = query(WHERE_MID, new String[]{mid});
            if (found.isEmpty()) {
                return null;
            }
            ContentValues values = new ContentValues();
            values.put(IS_READ, true);
            // The row is marked read in the table and on the returned object, so the screen and
            // the unread count agree.
            getWritableDatabase().update(TABLE, values, WHERE_MID, new String[]{mid});
            RichNotification rn = found.get(0);
            rn.setIsRead(true);
            return rn;
        } finally {
            close();
        }
    }

    public void deleteNotif(String mid) {
        try {
            getWritableDatabase().delete(TABLE, WHERE_MID, new String[]{mid});
        } finally {
            close();
        }
    }

    public int getUnreadNotifCount() {
        try {
            // Counts rows whose is_read is 0; with messages m1 read and m2, m3 unread the result
            // is 2.
            return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE, IS_READ + " = ?", new String[]{"0"});
        } finally {
            close();
        }
    }

    private ArrayList<RichNotification> query(String selection, String[] selectionArgs) {
        ArrayList<RichNotification> result = new ArrayList<>();
        // Sorting by _id returns messages in the order first stored; a refresh by insertNotif does
        // not move a message.
        Cursor cursor = getReadableDatabase().query(TABLE, null, selection, selectionArgs, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                // The 0/1 integers of has_action and is_read become booleans here.
                result.add(new RichNotification(
                        cursor.getString(cursor.getColumnIndex(MID)),
                        cursor.getString(cursor.getColumnIndex(SUBJECT)),
                        cursor.getString(cursor.getColumnIndex(DATE)),
                        cursor.getString(cursor.getColumnIndex(CONTENT)),
                        cursor.getString(cursor.getColumnIndex(ACTION_TYPE)),
                        cursor.getString(cursor.getColumnIndex(ACTION_DATA)),
                        cursor.getString(cursor.getColumnIndex(ACTION_LABEL)),
                        cursor.getInt(cursor.getColumnIndex(HAS_ACTION)) != 0,
                        cursor.getString(cursor.getColumnIndex(EXPIRATION_DATE)),
                        cursor.getInt(cursor.getColumnIndex(IS_READ)) != 0));
            }
        } finally {
            // The cursor is closed even when building a message fails, before the calling method
            // closes the helper.
            cursor.close();
        }
        return result;
    }
}
