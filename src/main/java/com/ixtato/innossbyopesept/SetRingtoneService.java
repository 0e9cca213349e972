/*
 * Runs one request at a time. onHandleIntent reads the track, its asset folder and the sound type
 * from the intent; getDirectory picks the shared folder, copyTrack writes the file, getValues
 * describes it for the MediaStore, and RingtoneManager makes the new row the default. The steps
 * must run in this order, as the old row is removed before the copy and the row's size is read
 * from the finished copy. Whatever happens, exactly one broadcast goes out at the end.
 */
package com.ixtato.innossbyopesept;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a playlist track as the ringtone, notification or alarm sound on its worker thread: copies
 * the track (an asset under the playlist folder, or the remote file) into the shared folder for
 * that sound, adds it to the MediaStore and makes it the default. Answers with the local broadcast
 * RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.ixtato.innossbyopesept.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.ixtato.innossbyopesept.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.ixtato.innossbyopesept.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_BROADCAST_RINGTONE_SET = "com.ixtato.innossbyopesept.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_BROADCAST_ERROR = "com.ixtato.innossbyopesept.SetRingtoneService.ERROR";
    private static final int TIMEOUT_MILLIS = 5000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type reads as 0, which is none of the three RingtoneManager types, so
        // getDirectory throws and the request ends in ERROR.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);

        // Starts as ERROR so that any step that throws, or a refused insert, leaves the failure
        // broadcast in place.
        String action = ACTION_BROADCAST_ERROR;
        try {
            // A missing track extra leaves item null, and the throw here is caught below as a
            // failure.
            File file = new File(Environment.getExternalStoragePublicDirectory(getDirectory(type)),
                    Uri.parse(item.url).getLastPathSegment());
            // A track set before under the same name has a row already; it goes first, as
            // deleting a row deletes its file too.
            getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            copyTrack(item, folder, file);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, getValues(file, item, type));
            // The MediaStore answers null when it refuses the row.
            if (uri != null) {
                // Sets the default for the chosen type only, pointing it at the new MediaStore row
                // rather than the file path.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = ACTION_BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            // The MediaStore and the settings refuse with runtime exceptions, e.g. a
            // SecurityException without the settings permission the screens ask for first.
            e.printStackTrace();
        }

        Intent broadcastIntent = new Intent(action);
        // LocalBroadcastManager delivers only to filters that hold every category of the intent,
        // so receivers must list CATEGORY_DEFAULT.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                // Only the three RingtoneManager types are accepted.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The copy keeps the track's file name: asset "tone.ogg" in folder "music" and remote
     * "http://host/a/tone.ogg" both become Notifications/tone.ogg for a notification sound.
     */
    private void copyTrack(AudioItem item, String folder, File file) throws IOException {
        // Creates the public folder and any missing parents before the file is opened for writing.
        file.getParentFile().mkdirs();

        InputStream in;
        HttpURLConnection connection = null;
        if (item.isAsset()) {
            String path = item.url;
            // A null or empty folder leaves the URL as it is, as the screens open assets.
            if (folder != null && !"".equals(folder))
                path = folder + "/" + path;
            in = getAssets().open(path);
        } else {
            // Timeouts on both connect and read keep a stalled server from holding the worker
            // thread indefinitely; a timeout surfaces as an IOException.
            connection = (HttpURLConnection) new URL(item.url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            in = connection.getInputStream();
        }

        try {
            // An existing file of the same name is overwritten.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; )
                    out.write(buffer, 0, count);
            } finally {
                // The copy is closed before the source, and the connection is dropped only after
                // its stream is closed.
                out.close();
            }
        } finally {
            in.close();
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * The MediaStore row of the copy, flagged only as the sound type asked for.
     */
    private static ContentValues getValues(File file, AudioItem item, int type) {
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Read from the finished copy, so this must run only after copyTrack.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // The extension is the text after the last dot, so "tone.ogg" gives "ogg". A name with no
        // dot gives index -1 + 1 = 0, so the whole name is looked up.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        return values;
    }
}
