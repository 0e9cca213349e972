/*
 * Runs SetRingtoneService synchronously for each request, with the track, its folder and the sound
 * type passed as extras. MediaStoreProvider, registered under the "media" authority, stands in for
 * the MediaStore and keeps every inserted row. A local receiver records each broadcast's action
 * name without the prefix. Each test then checks the recorded broadcasts, the provider's rows, the
 * default sound URIs RingtoneManager reports and the bytes of the copied file.
 */
package com.ixtato.innossbyopesept;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService as the screens start it: the track copied into the sound type's folder, its
 * MediaStore row, the default sound for that type, and the RINGTONE_SET / ERROR broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Shared by the intent extras' keys and the broadcast actions.
     */
    private static final String PREFIX = "com.ixtato.innossbyopesept.SetRingtoneService.";
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private MediaStoreProvider mediaStore;

    /**
     * The host's MediaStore, keeping rows by id (null once deleted). Robolectric's own
     * FakeMediaProvider follows scoped storage and refuses the _data path that phones before
     * Android 10 need, which this app (minSdk 21) gives.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Row i has id i + 1. Deleted rows become null instead of being removed, so later ids
         * still match their positions.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the list size after adding, so the first insert returns id 1, which is
            // what row(1) builds.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Only a "_data=?" selection deletes anything: every live row whose DATA equals
            // args[0] is nulled. Any other selection counts 0.
            int count = 0;
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i) != null && (MediaStore.MediaColumns.DATA + "=?").equals(selection)
                        && args[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA))) {
                    rows.set(i, null);
                    count++;
                }
            }
            return count;
        }
    }

    @Before
    public void setUp() {
        // A fresh provider for each test, so rows always start from id 1.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stripping the prefix leaves "RINGTONE_SET" or "ERROR".
                received.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    private void setAs(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio587199");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread; idling the main looper then
        // delivers its broadcasts.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Uri row(int id) {
        // The same URI the provider returns when the service inserts into the external audio
        // table, so it can be compared with the default sound setting.
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Test
    public void assetBecomesTheNotificationSound() throws Exception {
        setAs(new AudioItem("Tone", "tone.ogg", "", TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals("[RINGTONE_SET]", received.toString());
        assertEquals(row(1), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // Only the requested type's default changes; the ringtone default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone.ogg");
        ContentValues values = mediaStore.rows.get(0);
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Tone", values.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals("audio/ogg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(true, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(false, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(false, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // The asset is read from the AUDIO_FOLDER subfolder, and the copy must hold the same
        // bytes.
        try (InputStream in = app.getAssets().open("Audio587199/tone.ogg")) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void remoteFileSetTwiceAsAlarmKeepsOneRow() throws Exception {
        try (TestHttpServer server = new TestHttpServer(0)) {
            // The file is downloaded during handleIntent, so the server can close after both
            // calls.
            server.serve("/tracks/chime.ogg", "audio/ogg", "chime");
            AudioItem item = new AudioItem("Chime", server.url("/tracks/chime.ogg"), "", TrackType.FILE);
            setAs(item, RingtoneManager.TYPE_ALARM);
            setAs(item, RingtoneManager.TYPE_ALARM);
        }

        assertEquals("[RINGTONE_SET, RINGTONE_SET]", received.toString());
        // The second call deletes the first row by its file path before inserting again, so row 1
        // is null and row 2 becomes the alarm default.
        assertNull(mediaStore.rows.get(0));
        assertEquals(true, mediaStore.rows.get(1).getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals(row(2), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "chime.ogg");
        assertEquals("chime", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
    }

    @Test
    public void missingAssetSendsError() {
        setAs(new AudioItem("Gone", "gone.ogg", "", TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals("[ERROR]", received.toString());
        // A missing asset leaves the default unset as well as sending ERROR.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
