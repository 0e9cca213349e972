/*
 * Plays one playlist's tracks with a single MediaPlayer at a time, driven by intents to
 * onStartCommand and by direct calls from bound screens. A command first moves the playlist's
 * current index. playCurrent then releases any old player and opens the track from assets, from
 * the offline cache or from the network, and prepares it asynchronously. onPrepared starts the
 * track and onCompletion advances. Every state change goes through setState, which copies it into
 * the playlist and broadcasts it locally. The static playlist hooks post to the main thread and
 * reach the running service through instance.
 */
package com.ixtato.innossbyopesept;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * The playback service. It holds the playlist it plays, which the screens hand it and the playlist
 * managers' hooks renew, and plays it with a MediaPlayer as the screens' intents ask. The screens
 * bind it to read its state, and follow it through its local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Copied into Playlist.playerState and broadcast by name in STATE_CHANGED; Preparing lasts
     * from prepareAsync until onPrepared or onError.
     */
    public enum PlaybackState {
        Paused,
        Stopped,
        Playing,
        Preparing
    }

    /**
     * Actions that onStartCommand dispatches on; screens get them through the get...Action
     * methods, since the constants are private.
     */
    private static final String ACTION_PLAY = "com.ixtato.innossbyopesept.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ixtato.innossbyopesept.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ixtato.innossbyopesept.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.ixtato.innossbyopesept.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.ixtato.innossbyopesept.audio.action.NEXT";
    /**
     * Prefix of every extra key read or written here, e.g. EXTRA + "TRACK_INDEX".
     */
    private static final String EXTRA = "com.ixtato.innossbyopesept.extra.";
    /**
     * Prefix of the local broadcast actions that broadcast(name) builds, e.g. BROADCAST +
     * "STATE_CHANGED".
     */
    private static final String BROADCAST = "com.ixtato.innossbyopesept.broadcast.";
    /**
     * The cache index that both screens select in the cache service.
     */
    private static final String CACHE_INDEX = "audio_cache.dat";

    /**
     * The running service, for the static hooks; set and read on the main thread only.
     */
    private static AudioService instance;

    /**
     * Where, in milliseconds, the next track starts while resuming.
     */
    public int startPosition;
    /**
     * Set by setResuming and cleared in onPrepared, so it applies to one preparation only.
     */
    private boolean resuming;

    /**
     * Null until a screen sets one; callers check it before reaching playCurrent, which uses it
     * unchecked.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcaster;
    /**
     * Null while stopped; playCurrent creates a new one per track and releasePlayer frees it.
     */
    private MediaPlayer player;
    /**
     * The track the player is on (or last was on).
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True from onPrepared until releasePlayer; until then the position, duration and seek calls
     * give -1 or do nothing, since an unprepared player can't answer them.
     */
    private boolean prepared;
    /**
     * Set only when playCurrent falls back to the track's address; releasePlayer clears it for the
     * next track.
     */
    private boolean streaming;
    /**
     * Taken from each intent's PLAYER_TYPE extra, kept as is when the extra is absent, and echoed
     * in every STATE_CHANGED broadcast.
     */
    private int playerType;
    /**
     * A cache autoplay waiting for its playlist to be loaded: the playlist id and the track index.
     */
    private String autoplayPlaylistId;
    /**
     * Only meaningful while autoplayPlaylistId is set.
     */
    private int autoplayIndex;
    /**
     * Listens for the manager's PLAYLIST_NOT_LOADED while an autoplay waits; cancelAutoplay
     * unregisters it.
     */
    private BroadcastReceiver autoplayReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the static hooks reach this service.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cleared only while it still points at this service.
        if (instance == this)
            instance = null;
        // Unregisters a waiting autoplay's receiver, so none stays registered after the service is
        // gone.
        cancelAutoplay();
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action == null)
            return START_NOT_STICKY;
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (action.equals(ACTION_PLAY)) {
            // A PLAY with a load intent comes from the cache after a download; a plain PLAY names
            // a track of the held playlist, where -1 means the first in play order.
            if (intent.hasExtra(EXTRA + "PLAYLIST_LOAD_INTENT"))
                playAfterLoading(intent);
            else
                play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        } else if (action.equals(ACTION_PAUSE)) {
            pause();
        } else if (action.equals(ACTION_STOP)) {
            stop();
        } else if (action.equals(ACTION_PREVIOUS)) {
            // The player restarts only when the playlist actually moved; at an end with repeat off
            // nothing happens.
            if (playlist != null && playlist.moveToPrevious())
                playCurrent();
        } else if (action.equals(ACTION_NEXT)) {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL))
                playCurrent();
        }
        // Without its intent's playlist a restarted service would have nothing to play.
        return START_NOT_STICKY;
    }

    /**
     * Screens build their intents with these action getters.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Swaps the playlist without touching the player, which goes on with currentItem; play later
     * compares against that item.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether the next track prepared starts at startPosition rather than at its beginning.
     */
    public void setResuming(boolean resuming) {
        this.resuming = resuming;
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * A track is loaded in the player (playing or paused), so its position and duration are known.
     */
    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * The track plays over the network: a remote file not in the cache, or a live stream.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The track's title with its details in brackets, or its address when it has no title; empty
     * without a track.
     */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item == null)
            return "";
        if (TextUtils.isEmpty(item.title))
            return item.url != null ? item.url : "";
        // Joins the non-empty details with commas: title "T" with location "L", an empty region
        // and details "D" gives "T (L, D)".
        StringBuilder details = new StringBuilder();
        for (String detail : new String[] {item.location, item.region, item.details}) {
            if (!TextUtils.isEmpty(detail))
                details.append(details.length() > 0 ? ", " : "").append(detail);
        }
        return details.length() > 0 ? item.title + " (" + details + ")" : item.title;
    }

    public int getCurrentPosition() {
        // -1 while nothing is prepared, so callers can tell "no position" from position 0.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int msec) {
        if (!prepared)
            return;
        player.seekTo(msec);
        // Tells the screens the target position at once, because MediaPlayer's seek completes
        // asynchronously.
        broadcaster.sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", msec));
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped, and getRepeatMode reports OFF.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at index (the first in play order when there is none); the track the player
     * is on goes on where it is.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0)
            return;
        // setCurrentIndex turns an out-of-range index such as -1 into -1, and moveToNext then
        // takes the first track in play order.
        playlist.setCurrentIndex(index);
        if (playlist.getCurrentIndex() == -1)
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        // A new player is built when stopped or when the chosen track differs from the loaded one;
        // the same track resumes if paused and is left alone if playing or preparing.
        if (state == PlaybackState.Stopped || !playlist.getCurrentItem().matches(currentItem)) {
            playCurrent();
        } else if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * Loads the playlist's current track into a new player and prepares it; it starts once
     * prepared.
     */
    private void playCurrent() {
        // Releasing first keeps at most one player alive and resets prepared and streaming for the
        // new track.
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        currentItem = item;
        // Sent before the source is opened, so screens show the new track even if opening it then
        // fails.
        broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
        broadcaster.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // The source is chosen in order: an asset under the playlist's folder, then a cached
            // download, then the address itself over the network.
            String cachedFile = getCachedFile(item);
            if (item.isAsset()) {
                // The asset path is the folder plus the track's url: folder "music" and url
                // "a.mp3" give "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor once setDataSource has
                    // returned.
                    fd.close();
                }
            } else if (cachedFile != null) {
                player.setDataSource(cachedFile);
            } else {
                player.setDataSource(item.url);
                streaming = true;
            }
        } catch (IOException | RuntimeException e) {
            // Any failure to open the source stops playback and reports the track by its title, or
            // by its address when it has none.
            e.printStackTrace();
            stop();
            sendError(nameOf(item));
            return;
        }
        // Preparing is announced before prepareAsync; onPrepared or onError ends it.
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    /**
     * The downloaded file of a cached track, or null.
     */
    private static String getCachedFile(AudioItem item) {
        // Used only when lookup returns an index for CACHE_INDEX; a cached entry whose file is no
        // longer on disk falls back to streaming.
        AudioCacheMap cache = AudioCacheService.lookup(CACHE_INDEX);
        if (cache == null || !item.isCacheable() || !cache.isCached(item.url))
            return null;
        String path = cache.getPath(item.url);
        return path != null && new File(path).exists() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // From here getCurrentPosition and getDuration answer.
        prepared = true;
        // Seeks only to a positive start; both fields are reset, so the next track starts from 0.
        if (resuming && startPosition > 0)
            mp.seekTo(startPosition);
        resuming = false;
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At a track's end the playlist moves on per its repeat mode, in its play order.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets ONE_TRACK replay the same track; at the end with repeat off the player is
        // stopped.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.AUTOMATIC))
            playCurrent();
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = currentItem;
        stop();
        sendError(nameOf(item));
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void pause() {
        // Only a playing track pauses; a PAUSE while preparing or stopped is ignored.
        if (state != PlaybackState.Playing)
            return;
        player.pause();
        setState(PlaybackState.Paused);
    }

    private void stop() {
        // currentItem is kept, so getNowPlayingText still names the last track.
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null)
            player.release();
        player = null;
        prepared = false;
        streaming = false;
    }

    private void setState(PlaybackState state) {
        this.state = state;
        // Copied into the playlist's playerState, so whoever holds the playlist can read it too.
        if (playlist != null)
            playlist.playerState = state;
        broadcaster.sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    /**
     * Sent after the Stopped state: the screens blank their title on Stopped, then show this.
     */
    private void sendError(String track) {
        // The message is the unable_to_play string formatted with the track name.
        broadcaster.sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, track)));
    }

    private static String nameOf(AudioItem item) {
        return TextUtils.isEmpty(item.title) ? item.url : item.title;
    }

    private static Intent broadcast(String name) {
        // Receivers' filters must list the DEFAULT category, because every category of an intent
        // has to appear in a filter for it to match.
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /**
     * The cache's PLAY once a download is done, which may come when the screen is gone and the
     * service holds another playlist: unless it holds that one, the playlist is loaded again by its
     * manager, and the track plays when the loaded hook brings it here. A load that fails is told
     * as an error naming the track.
     */
    private void playAfterLoading(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // When the service already holds that playlist, the track plays at once without a load.
        if (playlist != null && TextUtils.equals(id, playlist.id)) {
            play(index);
            return;
        }
        // Only one autoplay waits at a time; a newer one replaces the older.
        cancelAutoplay();
        autoplayPlaylistId = id;
        autoplayIndex = index;
        // The screens put the title only when the track has one.
        final String title = intent.hasExtra(EXTRA + "TITLE") ? intent.getStringExtra(EXTRA + "TITLE") : "";
        // Fires if the manager reports that the playlist could not be loaded: the wait ends and
        // the error names the track.
        autoplayReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent notLoaded) {
                cancelAutoplay();
                sendError(title);
            }
        };
        // The manager's prefix comes with the intent: prefix P gives the action P +
        // "broadcast.PLAYLIST_NOT_LOADED".
        IntentFilter filter = new IntentFilter(intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX") + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is sent, so a failure reported quickly is not missed.
        broadcaster.registerReceiver(autoplayReceiver, filter);
        // Sending asks the manager to load; success comes back through onPlaylistLoaded, not here.
        try {
            ((PendingIntent) intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT")).send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent can load nothing, so the wait ends now.
            cancelAutoplay();
            sendError(title);
        }
    }

    private void cancelAutoplay() {
        // Clearing the id means a later loaded hook for that playlist no longer starts playback.
        if (autoplayReceiver != null)
            broadcaster.unregisterReceiver(autoplayReceiver);
        autoplayReceiver = null;
        autoplayPlaylistId = null;
    }

    /**
     * A playlist manager loaded this playlist (called on its worker thread).
     */
    static void onPlaylistLoaded(Playlist loaded) {
        // Both hooks share one main-thread adoption and differ only in who calls them.
        adoptOnMainThread(loaded);
    }

    /**
     * A playlist manager expanded this playlist (called on its worker thread).
     */
    static void onPlaylistExpanded(Playlist expanded) {
        adoptOnMainThread(expanded);
    }

    private static void adoptOnMainThread(final Playlist renewed) {
        // Posting to the main looper runs the adoption on the main thread, whatever thread the
        // manager calls from.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // The service may have been destroyed before the post ran.
                if (service == null || renewed == null)
                    return;
                // A waiting autoplay comes first: the loaded playlist replaces whatever is held
                // and its track plays.
                if (renewed.id != null && renewed.id.equals(service.autoplayPlaylistId)) {
                    int index = service.autoplayIndex;
                    service.cancelAutoplay();
                    service.setPlaylist(renewed);
                    service.play(index);
                } else if (renewed.isSamePlaylist(service.playlist)) {
                    service.adopt(renewed);
                }
            }
        });
    }

    /**
     * Takes the new copy of the playlist it holds, on the track it is on.
     */
    private void adopt(Playlist renewed) {
        // The track is carried over by address because the new copy holds new item objects; a
        // track missing from it leaves renewed at index -1. The player is not touched and goes on
        // playing.
        AudioItem current = playlist.getCurrentItem();
        if (current != null)
            renewed.setCurrentIndex(renewed.indexOfUrl(current.url));
        setPlaylist(renewed);
    }
}
