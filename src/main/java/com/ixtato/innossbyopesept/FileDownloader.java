/*
 * Downloads a URI to a file on the IntentService worker. It streams the HTTP body to the target
 * and reports DOWNLOADING, then PROGRESS, then one final DOWNLOADED, CANCELLED or ERROR broadcast.
 * onStartCommand records cancels by URI with a timestamp on the main thread, in a concurrent map.
 * The worker reads that map before connecting and between reads. A failed or cancelled download
 * deletes what it had started writing.
 */
package com.ixtato.innossbyopesept;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL to the path AudioCacheService allocated, one download at a time on the
 * IntentService worker. A download comes with no action. CANCEL acts in onStartCommand on the
 * main thread instead, so it can reach a download that is already running. Every broadcast
 * echoes FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL =
        "com.ixtato.innossbyopesept.FileDownloader.action.CANCEL";

    // Cancel times by URI: a download of that URI started no later than its cancel stops
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            final String from_uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (from_uri != null) {
                // A cancel without a timestamp uses Long.MAX_VALUE and stops every download of
                // that URI however late it was requested; a later cancel for the same URI
                // overwrites the earlier time.
                cancelTimes.put(from_uri,
                    intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, Long.MAX_VALUE));
            }
        }
        // CANCEL is still queued by super, and onHandleIntent ignores it
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String from_uri, long timestamp) {
        Long cancel_time = cancelTimes.get(from_uri);
        // A download stamped 100 is stopped by a cancel stamped 100 or 150, but not by one stamped
        // 90.
        return (cancel_time != null) && (timestamp <= cancel_time);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A download request has no action; the queued CANCEL arrives here with one and is
        // dropped.
        if ((intent == null) || (intent.getAction() != null)) {
            return;
        }
        final String from_uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        final File target = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // A request without a timestamp counts as 0, so any recorded cancel for its URI stops it.
        final long timestamp = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0L);
        String error = null;
        // An existing file is an error unless OVERWRITE is set; nothing is fetched then, and
        // started stays false, so the existing file is not deleted.
        if (target.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            error = "File exists: " + target;
        }
        // Checked before connecting, so a download cancelled while waiting in the queue never
        // opens a connection.
        boolean cancelled = isCancelled(from_uri, timestamp);
        boolean started = false;
        HttpURLConnection connection = null;
        try {
            if (!cancelled && (error == null)) {
                connection = (HttpURLConnection) new URL(from_uri).openConnection();
                String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // refusal reads the response code, which sends the request; a non-null reason
                // skips the body.
                error = refusal(connection, intent);
            }
            if (!cancelled && (error == null)) {
                broadcaster.sendBroadcast(result("DOWNLOADING", intent));
                // From here a failure or cancel deletes the target, because it may hold a partial
                // file.
                started = true;
                // 0 when the server gives no size
                final long total_bytes = Math.max(connection.getContentLength(), 0);
                // Progress goes out about every percent, or every 64 KB when the size is unknown
                final long step = Math.max(total_bytes / 100, 65536);
                // With 10,000,000 bytes the step is 100,000; with 3,000,000 bytes it is 30,000, so
                // the 65,536 floor applies.
                long bytes = 0;
                long reported = 0;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(target))
                {
                    byte[] buffer = new byte[16384];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        // Checked once per buffer, so a running download stops within about 16 KB
                        // of a cancel.
                        if (isCancelled(from_uri, timestamp)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, n);
                        bytes += n;
                        // reported holds the byte count last sent, so a report goes out each time
                        // at least step new bytes have arrived.
                        if (bytes - reported >= step) {
                            reported = bytes;
                            Intent progress = result("PROGRESS", intent);
                            progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, bytes);
                            progress.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total_bytes);
                            broadcaster.sendBroadcast(progress);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // An IOException from connecting, reading or writing becomes the ERROR message; if it
            // came after DOWNLOADING, the partial file is deleted below.
            error = e.toString();
        } finally {
            if (connection != null) {
                // The connection is freed in every case: finished, failed or cancelled.
                connection.disconnect();
            }
        }
        Intent done;
        if (cancelled || (error != null)) {
            // A part-written file is not left in the cache
            if (started) {
                target.delete();
            }
            // A cancel wins when both hold; ERROR_MESSAGE is null for a plain cancel.
            done = result(cancelled ? "CANCELLED" : "ERROR", intent);
            done.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
        }
        else {
            done = result("DOWNLOADED", intent);
            // The autoplay extras go back only with DOWNLOADED, so they reach the receiver of a
            // finished download.
            done.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            done.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                (Parcelable) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
        }
        broadcaster.sendBroadcast(done);
    }

    // Why the answer can't be taken: a failed request or one of the unacceptable MIME types
    private static String refusal(HttpURLConnection connection, Intent intent) throws IOException {
        // getResponseCode sends the request and may throw IOException, which onHandleIntent
        // reports as ERROR; a 404 gives a reason such as "HTTP 404 Not Found".
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            return "HTTP " + code + " " + connection.getResponseMessage();
        }
        String type = connection.getContentType();
        List<String> unacceptable =
            intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
        if ((type != null) && (unacceptable != null)) {
            // "text/html; charset=utf-8" is text/html
            String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
            // The list must hold lower-case types, because the type is lowercased before the
            // case-sensitive lookup.
            if (unacceptable.contains(mime)) {
                return "Unacceptable content type " + mime;
            }
        }
        return null;
    }

    private static Intent result(String what, Intent request) {
        // Each result copies the request's identifying extras, so receivers can match it to their
        // cache entry.
        Intent intent = new Intent("com.ixtato.innossbyopesept.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI,
            request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH,
            request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
            request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }
}
