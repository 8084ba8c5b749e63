/*
 * Zips one local file on a background thread and then offers it to the user through an email send
 * intent. sendFileToEmail packs its arguments into a SendEmailAsyncTask and starts it.
 * doInBackground checks the file and the storage-write permission, writes a single-entry zip to
 * the external storage root, and returns that zip or null. onPostExecute then runs on the main
 * thread and builds the ACTION_SEND intent with the addresses, subject, body and the zip as the
 * attachment.
 */
package com.pelvivio.endurance.spectatorapp.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ShareEmailHelper {
    private static final String TAG = ShareEmailHelper.class.getSimpleName();

    /**
     * Returns at once, because the zip is built and the intent started later, so the caller gets
     * no result or error back.
     */
    public static void sendFileToEmail(String[] emailAddress, Context context, File sendFile, String subject, String emailBody) {
        SendEmailAsyncTask sendEmailAsyncTask = new SendEmailAsyncTask(context, emailAddress,
                sendFile, subject, emailBody);
        sendEmailAsyncTask.execute();
    }

    /**
     * Holds every value the intent needs, since onPostExecute only receives the zip file from
     * doInBackground.
     */
    private static class SendEmailAsyncTask extends AsyncTask<Void, Void, File> {
        private static final int BUFFER = 2048;

        private final Context mContext;
        private final String[] mAddresses;
        private final File mSendFile;
        private final String mSubject;
        private final String mEmailBody;

        public SendEmailAsyncTask(Context context, String[] emailAddress, File sendFile, String subject, String emailBody) {
            mContext = context;
            mAddresses = emailAddress;
            mSendFile = sendFile;
            mSubject = subject;
            mEmailBody = emailBody;
        }

        @Override
        protected File doInBackground(Void... params) {
            File zipFile = null;
            // Only an existing regular file is zipped, and a directory takes the else branch as
            // well.
            if(mSendFile.exists() && mSendFile.isFile()) {
                // Before Android 6.0 the permission is granted at install time, so only newer
                // versions check at run time. A refused permission returns null without asking the
                // user.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.checkSelfPermission(mContext,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        return zipFile;
                    }
                }
                String zipFileName = mSendFile.getName() + ".zip";
                // The zip goes to the root of external storage, named after the source file plus
                // ".zip", so "log.txt" becomes "log.txt.zip" and an older zip of that name is
                // overwritten.
                zipFile = new File(Environment.getExternalStorageDirectory(), zipFileName);
                ZipOutputStream zos = null;
                try {
                    zos = new ZipOutputStream(new FileOutputStream(zipFile));
                    writeFile(zos, mSendFile);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "Unable to create zip file", e);
                    zipFile = null;
                } finally {
                    if (zos != null) {
                        try {
                            // Closing writes the zip's central directory, and without it the
                            // archive would be unreadable.
                            zos.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Error closing zip file", e);
                        }
                    }
                }
            }else{
                Log.e(TAG, "File not exists!");
            }

            return zipFile;
        }

        /**
         * Copies the file into the stream as one entry named after the file, with no folder path,
         * reading through a 2048-byte buffer. Read errors are logged here and are not passed back
         * to doInBackground.
         */
        private void writeFile(ZipOutputStream zos, File sendFile) {
            BufferedInputStream origin = null;
            try {
                FileInputStream fis = new FileInputStream(sendFile);
                byte data[] = new byte[BUFFER];
                origin = new BufferedInputStream(fis, BUFFER);

                ZipEntry entry = new ZipEntry(sendFile.getName());
                zos.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    zos.write(data, 0, count);
                }
                zos.closeEntry();

            } catch (IOException e) {
                Log.e(TAG, "Error while write zip file", e);
            }finally {
                if(origin != null){
                    try {
                        origin.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Error closing stream", e);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(File sendFile) {
            // Null means the file was missing, permission was refused or the zip could not be
            // created, and nothing is shown.
            if (sendFile != null) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_EMAIL, mAddresses);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sendFile));
                sendIntent.putExtra(Intent.EXTRA_TEXT, mEmailBody);
                // The MIME type lets the system match apps that accept a zip stream.
                sendIntent.setType("application/zip");

                mContext.startActivity(sendIntent);
            }
        }
    }
}
