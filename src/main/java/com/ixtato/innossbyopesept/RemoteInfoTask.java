/*
 * Fetches a Shoutcast server's status page for a stream and turns it into ListenerStats.
 * doInBackground builds the page URL from the stream URL, read drains the response into a string,
 * and parse splits its text into seven fields. Any network, URL or number failure ends in
 * ListenerStats.none(), so onPostExecute always hands callbacks a result.
 */
package com.ixtato.innossbyopesept;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's listener stats from its server's Shoutcast status page, /7.html on the
 * stream URL's host and port; executed with the stream's URL. Hands none() when the page can't be
 * had or read.
 */
public class RemoteInfoTask extends TrackInfoTask<ListenerStats> {
    /** The stream lookup's listener as the screens' StreamInfoListener classes implement it. */
    interface Listener {
        void onTrackResult(ListenerStats stats);

        void onFailure(String url, int reason);
    }

    private static final int TIMEOUT_MILLIS = 5000;

    RemoteInfoTask(Callbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected void onPostExecute(ListenerStats result) {
        callbacks.onTrackInfo(result);
    }

    @Override
    protected ListenerStats doInBackground(Object... params) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL((String) params[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A Shoutcast server answers a client that isn't a browser with the stream, not the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            return parse(read(connection.getInputStream()));
        } catch (IOException e) {
            return ListenerStats.none();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Reads to the end and closes the stream whether or not the read fails; the page is decoded as
     * UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            for (int count; (count = in.read(buffer)) != -1; )
                out.write(buffer, 0, count);
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    /**
     * The page's text, inside its HTML tags, is "current listeners,status,peak listeners,max
     * listeners,unique listeners,bitrate,song title"; the title may itself hold commas.
     */
    private static ListenerStats parse(String page) {
        // Tags are stripped before splitting, and the limit of 7 keeps commas in the title:
        // "12,1,40,100,9,128,Song, Live" yields title "Song, Live". A page with fewer than six
        // commas is rejected.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return ListenerStats.none();
        try {
            return new ListenerStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                                     Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                                     Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                                     fields[6].trim());
        } catch (NumberFormatException e) {
            return ListenerStats.none();
        }
    }
}
