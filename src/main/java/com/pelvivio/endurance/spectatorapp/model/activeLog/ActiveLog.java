/*
 * Mirrors every log call to Android's Log and to an append-only file in the public Downloads
 * directory. Each public d, e, w and i method prefixes the caller's simple class name and logs to
 * logcat under the current application tag. It then hands the text to writeLogToFile, which stamps
 * it and posts it as a Message to a background HandlerThread. The handler callback owns the file
 * writer: it opens it lazily, flushes each line and closes it after thirty seconds without
 * messages. The static initializer starts that thread before the first initLog, and initLog may
 * later switch the tag and the target file.
 */
package com.pelvivio.endurance.spectatorapp.model.activeLog;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.pelvivio.endurance.spectatorapp.utils.ShareEmailHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ActiveLog {
    private static final String TAG = ActiveLog.class.getSimpleName();
    private static final String LOG_LEVEL_DEBUG = "D";
    private static final String LOG_LEVEL_INFO = "I";
    private static final String LOG_LEVEL_WARNING = "W";
    private static final String LOG_LEVEL_ERROR = "E";
    private static final String DEFAULT_LOG_TAG = "com.pelvivio.endurance.sampleevent_587";
    private static final String THREAD_NAME_WRITE_LOG_TO_FILE = "writeToFileThread";
    /**
     * Idle time after the last written line before the writer is closed; each write pushes the
     * pending close back by this amount.
     */
    private static final long DELAY_CLOSE_TIME = TimeUnit.SECONDS.toMillis(30);
    private static final int LOG_MESSAGE = 55;
    private static final int CLOSE_BUFFER_WRITER = 66;
    /**
     * One shared, mutable date and formatter serve every timestamp. They are only touched inside
     * the class-synchronized writeLogToFile, because SimpleDateFormat keeps internal state between
     * calls.
     */
    private static final Date LOG_DATE = new Date();
    private static final SimpleDateFormat LOG_DATE_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    private static final String KEY_LOG_DATE = "LOG_DATE";
    private static final String KEY_LOG_MESSAGE = "LOG_MESSAGE";
    private static final String KEY_LOG_SEVERITY = "LOG_SEVERITY";

    /**
     * Null when the Downloads directory is unavailable or cannot be created; then lines go to
     * logcat only.
     */
    private static File sLogFile;
    private static String sApplicationLogTag;
    private static Handler sWriteLogHandler;

    /**
     * Passed only to the log thread's Handler, so its callbacks run on that thread and
     * mBufferedWriter is confined to it without locking.
     */
    private static final Handler.Callback HANDLER_CALLBACK = new Handler.Callback() {
        // Produces lines of the form "<date>: (W) Tile: text" followed by the platform line
        // separator.
        private static final String STRING_FORMAT_LOG_MESSAGE_TO_FILE = "%s: (%s) %s%n";
        private BufferedWriter mBufferedWriter;

        @Override
        public boolean handleMessage(Message msg) {
            boolean isHandled = true;

            if (msg.what == LOG_MESSAGE) {
                try {
                    // The writer is opened in append mode on first use or after any close, so
                    // lines from earlier sessions are kept.
                    if (mBufferedWriter == null) {
                        mBufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(sLogFile, true), "UTF-8"));
                    }

                    String severity = msg.getData().getString(KEY_LOG_SEVERITY);
                    String logMessage = msg.getData().getString(KEY_LOG_MESSAGE);
                    String logDate = msg.getData().getString(KEY_LOG_DATE);

                    mBufferedWriter.write(String.format(STRING_FORMAT_LOG_MESSAGE_TO_FILE, logDate, severity, logMessage));
                    mBufferedWriter.flush();
                    // Removing before re-sending keeps at most one pending close, so the file
                    // closes thirty seconds after the latest write rather than the first.
                    sWriteLogHandler.removeMessages(CLOSE_BUFFER_WRITER);
                    sWriteLogHandler.sendEmptyMessageDelayed(CLOSE_BUFFER_WRITER, DELAY_CLOSE_TIME);

                } catch (Exception ex) {
                    // On any failure the writer is dropped, and the next message tries to reopen
                    // the file.
                    Log.w(TAG, "Exception when write message :" + ex.toString());
                    closeBufferWriter();
                }
            } else if (msg.what == CLOSE_BUFFER_WRITER) {
                closeBufferWriter();
            } else {
                // Unknown message codes return false, so the Handler falls through to its own
                // handleMessage.
                isHandled = false;
            }

            return isHandled;
        }

        private void closeBufferWriter() {
            if (mBufferedWriter != null) {
                Log.i(TAG, "Closing file writer");
                try {
                    mBufferedWriter.close();
                } catch (IOException e) {
                    Log.w(TAG, "Exception when closing buffer writer:" + e.toString());
                } finally {
                    // Nulled even when close throws, so the next write opens a fresh writer.
                    mBufferedWriter = null;
                }
            }
        }
    };

    static {
        // Placed after HANDLER_CALLBACK, since static members initialize in source order and the
        // callback must already be set when setupLogThread hands it to the Handler.
        setupLogThread();
        ActiveLog.initLog(DEFAULT_LOG_TAG);
    }

    /**
     * Switching the tag changes both the logcat tag and the file name "<tag>.log". A writer that
     * is already open keeps appending to the file it opened until its idle close.
     */
    public static synchronized void initLog(String tag) {
        sApplicationLogTag = tag;
        String logFileName = sApplicationLogTag + ".log";
        sLogFile = getLogFile(logFileName);
    }

    private static File getLogFile(String logFileName) {
        File dire = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // mkdir creates only the last directory level; if it fails, or the directory is null, null
        // is returned and file logging is off.
        return dire != null && (dire.exists() || dire.mkdir()) ? new File(dire, logFileName) : null;
    }

    /**
     * When the last argument is a Throwable, Java picks the (Class, String, Throwable) overload
     * over this varargs one. The throwable is then logged as a stack trace rather than consumed as
     * a format argument.
     */
    public static synchronized void d(Class clazz, String msgFormat, Object... args) {
        String msg = clazz.getSimpleName() + ": " + String.format(msgFormat, args);
        Log.d(sApplicationLogTag, msg);
        writeLogToFile(msg, LOG_LEVEL_DEBUG);
    }

    public static synchronized void d(Class clazz, Throwable throwable, String msgFormat, Object... args) {
        String msg = clazz.getSimpleName() + ": " + String.format(msgFormat, args);
        Log.d(sApplicationLogTag, msg, throwable);
        writeLogToFile(msg, LOG_LEVEL_DEBUG, throwable);
    }

    /**
     * A plain string resolves here rather than to the varargs form, so any % in it is written
     * literally.
     */
    public static synchronized void d(Class clazz, String msg) {
        msg = clazz.getSimpleName() + ": " + msg;
        Log.d(sApplicationLogTag, msg);
        writeLogToFile(msg, LOG_LEVEL_DEBUG);
    }

    public static synchronized void d(Class clazz, String msg, Throwable throwable) {
        msg = clazz.getSimpleName() + ": " + msg;
        Log.d(sApplicationLogTag, msg, throwable);
        writeLogToFile(msg, LOG_LEVEL_DEBUG, throwable);
    }

    public static synchronized void e(Class clazz, String msgFormat, Object... args) {
        String msg = clazz.getSimpleName() + ": " + String.format(msgFormat, args);
        Log.e(sApplicationLogTag, msg);
        writeLogToFile(msg, LOG_LEVEL_ERROR);
    }

    public static synchronized void e(Class clazz, Throwable throwable, String msgFormat, Object... args) {
        String msg = clazz.getSimpleName() + ": " + String.format(msgFormat, args);
        Log.e(sApplicationLogTag, msg, throwable);
        writeLogToFile(msg, LOG_LEVEL_ERROR, throwable);
    }

    public static synchronized void e(Class clazz, String msg) {
        msg = clazz.getSimpleName() + ": " + msg;
        Log.e(sApplicationLogTag, msg);
        writeLogToFile(msg, LOG_LEVEL_ERROR);
    }

    public static synchronized void e(Class clazz, String msg, Throwable throwable) {
        msg = clazz.getSimpleName() + ": " + msg;
        Log.e(sApplicationLogTag, msg, throwable);
        writeLogToFile(msg, LOG_LEVEL_ERROR, throwable);
    }

    public static synchronized void w(Class clazz, String msgFormat, Object... args) {
        String msg = clazz.getSimpleName() + ": " + String.format(msgFormat, args);
        Log.w(sApplicationLogTag, msg);
        writeLogToFile(msg, LOG_LEVEL_WARNING);
    }

    public static synchronized void w(Class clazz, Throwable throwable, String msgFormat, Object... args) {
        String msg = clazz.getSimpleName() + ": " + String.format(msgFormat, args);
        Log.w(sApplicationLogTag, msg, throwable);
        writeLogToFile(msg, LOG_LEVEL_WARNING, throwable);
    }

    public static synchronized void w(Class clazz, String msg) {
        msg = clazz.getSimpleName() + ": " + msg;
        Log.w(sApplicationLogTag, msg);
        writeLogToFile(msg, LOG_LEVEL_WARNING);
    }

    public static synchronized void w(Class clazz, String msg, Throwable throwable) {
        msg = clazz.getSimpleName() + ": " + msg;
        Log.w(sApplicationLogTag, msg, throwable);
        writeLogToFile(msg, LOG_LEVEL_WARNING, throwable);
    }

    public static synchronized void i(Class clazz, String msgFormat, Object... args) {
        String msg = clazz.getSimpleName() + ": " + String.format(msgFormat, args);
        Log.i(sApplicationLogTag, msg);
        writeLogToFile(msg, LOG_LEVEL_INFO);
    }

    public static synchronized void i(Class clazz, Throwable throwable, String msgFormat, Object... args) {
        String msg = clazz.getSimpleName() + ": " + String.format(msgFormat, args);
        Log.i(sApplicationLogTag, msg, throwable);
        writeLogToFile(msg, LOG_LEVEL_INFO, throwable);
    }

    public static synchronized void i(Class clazz, String msg) {
        msg = clazz.getSimpleName() + ": " + msg;
        Log.i(sApplicationLogTag, msg);
        writeLogToFile(msg, LOG_LEVEL_INFO);
    }

    public static synchronized void i(Class clazz, String msg, Throwable throwable) {
        msg = clazz.getSimpleName() + ": " + msg;
        Log.i(sApplicationLogTag, msg, throwable);
        writeLogToFile(msg, LOG_LEVEL_INFO, throwable);
    }

    /**
     * Appends the full stack trace after a space, so one file entry may span several lines.
     */
    private static synchronized void writeLogToFile(String msg, String severity, Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        printWriter.flush();
        printWriter.close();
        msg = String.format("%s %s", msg, stringWriter.toString());
        writeLogToFile(msg, severity);
    }

    /**
     * Runs on the caller's thread and takes the timestamp here. File times therefore reflect when
     * the call was made, not when the log thread wrote the line.
     */
    private static synchronized void writeLogToFile(String msg, String severity) {
        if (sLogFile != null) {
            if (sWriteLogHandler == null) {
                Log.i(TAG, "write log before thread created");
            }
            Message message = sWriteLogHandler.obtainMessage(LOG_MESSAGE);
            message.what = ActiveLog.LOG_MESSAGE;
            Bundle bundle = new Bundle();
            bundle.putString(KEY_LOG_MESSAGE, msg);
            bundle.putString(KEY_LOG_SEVERITY, severity);
            LOG_DATE.setTime(System.currentTimeMillis());
            bundle.putString(KEY_LOG_DATE, LOG_DATE_FORMAT.format(LOG_DATE));
            message.setData(bundle);
            message.sendToTarget();
        }
    }

    /**
     * The thread is held only through its looper and is not quit here, so it keeps accepting
     * messages for the life of the process.
     */
    private static void setupLogThread() {
        HandlerThread thread = new HandlerThread(THREAD_NAME_WRITE_LOG_TO_FILE);
        thread.start();
        sWriteLogHandler = new Handler(thread.getLooper(), HANDLER_CALLBACK);

    }

    /**
     * Sends the current log file with a subject built from the tag; does nothing when no file is
     * available.
     */
    public static synchronized void shareLogFileByEmail(Context context, String... emailAddresses) {
        if (sLogFile != null) {
            ShareEmailHelper.sendFileToEmail(emailAddresses, context, sLogFile, "Log for " + sApplicationLogTag, "Please explain the issue: ");
        }
    }
}
