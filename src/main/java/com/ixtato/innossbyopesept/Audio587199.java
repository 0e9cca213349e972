/*
 * Runs an audio screen that lists a playlist in a RecyclerView with play, pause, seek, previous,
 * next, shuffle and repeat controls, and drives AudioService through start intents while reading
 * its state through a bound connection. The playlist is either built at once from resource arrays
 * or, when expandable, comes from Audio587199_PlaylistManager, which loads a saved JSON file or
 * expands the arrays and answers with local broadcasts that are merged into the player. Playback
 * events also arrive as local broadcasts and take effect only while the service plays this
 * screen's playlist. A second bound service tracks cached downloads, and CacheSyncTask brings it
 * in line with the files and the player. onStart binds and registers, and onStop saves, unbinds
 * and unregisters. Row menus set ringtones after the write-settings and storage permission steps,
 * share tracks, manage the cache and show track details gathered by background tasks.
 */
package com.ixtato.innossbyopesept;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The screen is its own click listener for the control buttons and the playlist adapter's item and
 * menu listener, so row taps and row menus come back into onItemSelected and onCreateContextMenu.
 */
public class Audio587199 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemListener, PlaylistAdapter.MenuListener {
    /**
     * Request codes 1 to 3 name the kind of sound to set, and they double as the storage
     * permission request codes, so onRequestPermissionsResult can tell the kind from the code
     * alone while pendingPosition carries the row.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen; onActivityResult
     * matches it and resumes the stored sound request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Managed dialog IDs for showDialog. DIALOG_LOADING_TRACK_INFO shows a spinner and starts the
     * lookup from onPrepareDialog, and DIALOG_TRACK_INFO shows the collected details.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOADING_TRACK_INFO = 3;

    /**
     * Context menu group IDs. onContextItemSelected switches on the group ID to pick the action
     * and reads the row position from the item ID, so these values must stay distinct from one
     * another.
     */
    private static final int CONTEXT_SET_RINGTONE = 1;
    private static final int CONTEXT_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE_TRACK = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_TRACK_CACHE_DOWNLOAD = 11;
    private static final int CONTEXT_TRACK_CACHE_QUEUE = 12;
    private static final int CONTEXT_TRACK_CACHE_STOP = 13;
    private static final int CONTEXT_PLAY_TRACK = 14;
    private static final int CONTEXT_PLAY_CACHED_TRACK = 15;
    private static final int CONTEXT_SET_PAUSE_TRACK = 16;
    private static final int CONTEXT_SET_STOP_TRACK = 17;
    private static final int CONTEXT_SET_START_TRACK = 18;
    private static final int CONTEXT_TRACK_CACHE_DELETE = 19;

    private static boolean sFirstRun       = true;
    private static AndromoActivity.AdConfig sAdConfig = new AndromoActivity.AdConfig();

    private String mStatusText;
    /**
     * These starting colors stay in effect until applyThemeColors replaces them from its argument
     * or the toolbar theme. The secondary color tints the shuffle and repeat buttons in their off
     * states.
     */
    private int mAccentColor          = -536870913;
    private int mSecondaryColor       = -536870913;
    private int mBackgroundColor;

    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    private AudioService mAudioService;
    private SeekBar mSeekBar;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private TextView mTrackTitleView;
    private TextView mTimeCurrentView;
    private TextView mTimeTotalView;
    /**
     * mServiceBound turns true in onServiceConnected. mBindPending marks that bindService has
     * already been called, so onStart and playTrack don't bind twice before the connection
     * arrives; onStop resets both after unbinding.
     */
    private boolean mServiceBound = false;
    private boolean mBindPending = false;
    private AudioServiceReceiver mAudioServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    /**
     * The screen's own playlist object. The adapter, the service (through setPlaylist) and the
     * playlist manager can all be handed this same object, and isPlaybackActive compares it with
     * the service's playlist.
     */
    private Playlist mPlaylist;
    private ServiceHelper mCacheListener;
    /**
     * These flags decide which sound and share entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them; mShowShareAction keeps share as a toolbar action.
     */
    private boolean mCanSetRingtone = false;
    private boolean mCanSetNotification = false;
    private boolean mCanSetAlarm = false;
    private boolean mCanShare = false;
    private boolean mShowShareAction = false;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType mPlayerType = PlayerType.STREAM;
    /**
     * The visibility the blinker applies to the elapsed time on its next tick.
     */
    private boolean mTitleBlinkVisible = false;
    /**
     * Bound to the thread that created the activity. showTrackInfo and the lookup error paths post
     * their UI work to it.
     */
    private final Handler handler = new Handler();
    private int mLastRotation = -1;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Set only when onCreateOptionsMenu keeps the refresh item, and null otherwise;
     * showRefreshProgress and hideRefreshProgress expand and collapse its action view.
     */
    private MenuItem mRefreshMenuItem;
    /**
     * mPlaylistExpandable means the playlist comes through the manager; mProgressPending means
     * progress was asked for before the menu existed; mNeedRefreshAction keeps the refresh item.
     * All three are saved across recreation.
     */
    private boolean mPlaylistExpandable;
    private boolean mProgressPending;
    private boolean mNeedRefreshAction;
    /**
     * True while the details dialog is up; saved and restored so the dialog state survives
     * recreation.
     */
    boolean mShowingTrackInfo;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1. The first point that has
     * both a playlist and a bound service, refreshList or onServiceConnected, plays that row and
     * resets this to -1.
     */
    private int mAutoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance during a configuration change until the
     * next onPause.
     */
    private boolean mRetainingConfig;
    /**
     * When set, the same points play row 0 instead; onCreate starts it false.
     */
    private boolean mAutoPlayFirst;
    /**
     * Set on connect. Every cache action checks it for null and falls back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService mAudioCacheService;
    private boolean mCacheBound;
    /**
     * The running sync task, kept so onStop can cancel it.
     */
    private CacheSyncTask mCacheSyncTask;
    /**
     * Content view of the details dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixtato.innossbyopesept.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixtato.innossbyopesept.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the audio service's local broadcasts to the controls. Every action passes the same
     * gate first, so a service busy with another playlist can't change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlaybackActive stays false until the service is bound and holds a playlist
            // matching mPlaylist, so every broadcast before that, or for another playlist, is
            // dropped.
            if (!isPlaybackActive())
                return;

            if ("com.ixtato.innossbyopesept.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.ixtato.innossbyopesept.extra.STATE");
                intent.getIntExtra("com.ixtato.innossbyopesept.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException when the extra names no PlaybackState
                // constant, and NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    // Paused shows the play button and starts the elapsed time blinking, which
                    // lasts until another state calls stopTitleBlink.
                    case Paused:
                        refreshControlsForPlayback(false);
                        if (mTitleBlinker != null)
                            mTitleBlinker.start();
                        break;
                    case Stopped:
                        // onStop nulls the seek bar field, so it may need to be looked up again
                        // here.
                        if (mSeekBar == null)
                            mSeekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (mSeekBar != null)
                            mSeekBar.setProgress(0);

                        setCurrentTime("0:00");
                        refreshControlsForPlayback(false);
                        stopTitleBlink();

                        // After a stop the title is cleared unless it already shows the no-track
                        // text, so the last track name doesn't linger.
                        if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    case Playing:
                        // refreshControls reloads duration, position and the seek listener, and
                        // posts progressRunnable once the service is prepared and playing.
                        refreshControls();
                        refreshControlsForPlayback(true);
                        stopTitleBlink();
                        break;
                    case Preparing:
                        // While preparing, the title takes the service's now-playing text and the
                        // pause button shows; the position is reset to 0:00 until updates arrive.
                        if (mAudioService != null)
                            setTrackTitle(mAudioService.getNowPlayingText());

                        refreshControlsForPlayback(true);
                        stopTitleBlink();

                        if (mSeekBar != null)
                            mSeekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;
                }

                // Rows are redrawn after every state change so the list reflects the new player
                // state.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.ixtato.innossbyopesept.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    // The position is in milliseconds, the same unit as the seek bar's range set
                    // from getDuration in refreshControls.
                    int msec = intent.getIntExtra("com.ixtato.innossbyopesept.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(msec);
                    setCurrentTime(TimeFormatter.format(msec));
                }
            } else if ("com.ixtato.innossbyopesept.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixtato.innossbyopesept.extra.NOW_PLAYING_TEXT");

                // A null or empty text shows the no-track string rather than a blank title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (mAudioService != null &&  mAudioService.getState() == AudioService.PlaybackState.Stopped && mStatusText != null && !mStatusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";    // Still stopped. Do not overwrite error message or anything else.

                setTrackTitle(nowPlayingText);
            } else if ("com.ixtato.innossbyopesept.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixtato.innossbyopesept.broadcast.ERROR".equals(action)) {
                // The error text replaces the title and stays in mStatusText, which the Stopped
                // and now-playing branches check before overwriting.
                String errorMessage = intent.getStringExtra("com.ixtato.innossbyopesept.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles replies from Audio587199_PlaylistManager. A loaded or expanded playlist replaces
     * mPlaylist and is merged into the player, a failed load falls back to expansion, and errors
     * end the refresh progress when it is running.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixtato.innossbyopesept.Audio587199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This block stitches our new playlist into the running player
                boolean playerIsSynced = true;

                // The sync flag is worked out before mPlaylist is replaced, so it tells whether
                // the service had no playlist or held the old version of this one; a missing
                // service or a foreign playlist leaves the player alone.
                if (mAudioService == null || (mAudioService.getPlaylist() != null
                                              && !mAudioService.getPlaylist().isSamePlaylist(mPlaylist)))
                    playerIsSynced = false;

                // The modes come from the preferences, not from the loaded file, so the user's
                // latest shuffle and repeat choices override whatever was saved with the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through a static slot rather than the intent;
                // null leaves everything unchanged.
                Playlist loadedPlaylist= Audio587199_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    mPlaylist = loadedPlaylist;

                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;

                    // mergeServicePlaylist carries the service's current track and player state
                    // into the new list before the list and indicators are redrawn.
                    mergeServicePlaylist();
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The merged list, with the current modes and index, is written back to the
                    // playlist file.
                    savePlaylist();

                    // When synced, the service gets the new list with its start position reset to
                    // 0.
                    if (playerIsSynced) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startPosition = 0;
                    }

                    refreshControls();

                    // If playback of this playlist is paused, the elapsed time starts blinking,
                    // the same as in the Paused broadcast handling.
                    if (mAudioService != null && isPlaybackActive() && mAudioService.getState() == AudioService.PlaybackState.Paused) {
                        if (mTitleBlinker != null)
                            mTitleBlinker.start();
                    }
                }
            } else if ("com.ixtato.innossbyopesept.Audio587199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist:
                expandPlaylist();
            } else if ("com.ixtato.innossbyopesept.Audio587199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This block stitches our refreshed playlist into the running player
                boolean playerIsSynced = true;

                // Same steps as the loaded case but without a save here, because expandPlaylist
                // already asks the manager to save after expanding.
                if (mAudioService == null || (mAudioService.getPlaylist() != null
                                              && !mAudioService.getPlaylist().isSamePlaylist(mPlaylist))) {
                    playerIsSynced = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist= Audio587199_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    mPlaylist = loadedPlaylist;

                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;

                    mergeServicePlaylist();
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playerIsSynced) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startPosition = 0;
                    }
                }

                // The expansion has finished, so the progress shown by expandPlaylist is closed
                // even when no playlist came back.
                hideRefreshProgress();
            } else if ("com.ixtato.innossbyopesept.Audio587199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixtato.innossbyopesept.Audio587199.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; valueOf throws on a name that
                // matches no constant.
                String statusStr = intent.getStringExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break; // No need to stop progress.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * This toggles the current-time view on each tick, which makes the time blink while paused.
     * stopTitleBlink stops it and leaves the view visible.
     */
    private TitleBlinker mTitleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the state: with mTitleBlinkVisible false the view goes INVISIBLE and
            // the flag turns true, so the next tick shows it again.
            if (mTimeCurrentView != null) {
                mTimeCurrentView.setVisibility(mTitleBlinkVisible?View.VISIBLE:View.INVISIBLE);
                mTitleBlinkVisible = !mTitleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service for the position once a second. It reposts itself only while the service
     * reports playing, so it stops on its own after a pause or stop, and refreshControls posts it
     * again later.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mAudioService != null) {
                if (mSeekBar != null) {
                    int position = mAudioService.getCurrentPosition();

                    // getCurrentPosition returns -1 when no position is known, and the time label
                    // then shows 0:00.
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        mSeekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (mAudioService.isPlaying())
                        mSeekBar.postDelayed(this, 1000);
                }
            }
        }
    };


    /**
     * Connection to AudioService: on connect it syncs the controls, hands over or adopts a
     * playlist and runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder baseBinder) {
            // The binder is cast to ServiceBinder and its service reference read; a binder of
            // another type would throw ClassCastException.
            mAudioService = (AudioService) ((ServiceBinder) baseBinder).service.get();
            mServiceBound = true;
            refreshControls();
            // A service already paused on this playlist sends no new Paused broadcast, so the
            // blinking starts here.
            if (mAudioService != null && isPlaybackActive() && mAudioService.getState() == AudioService.PlaybackState.Paused) {
                if (mTitleBlinker != null)
                    mTitleBlinker.start();
            }

            if (mPlaylist != null && mAudioService != null) {
                Playlist servicePlaylist = mAudioService.getPlaylist();

                // A service with no playlist, or an empty one, takes ours, starting at position 0
                // and without resuming.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startPosition = 0;
                    mAudioService.setResuming(false);
                } else if (mPlaylist.isSamePlaylist(servicePlaylist)) {
                    // If the service already plays this playlist its instance is adopted and the
                    // adapter is pointed at it, so the rows show the service's index and state.
                    mPlaylist = servicePlaylist;

                    mAudioService.startPosition = 0;
                    mAudioService.setResuming(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Here auto-play runs without the stopped or paused check that refreshList makes.
                // Both flags are cleared so refreshList won't play the track again.
                if (mAutoPlayTrack >= 0) {
                    playTrack(mAutoPlayTrack);
                    mAutoPlayTrack = -1;
                    mAutoPlayFirst = false;
                } else if (mAutoPlayFirst) {
                    playTrack(0);
                    mAutoPlayFirst = false;
                }
            }

            // The indicators are redrawn from the stored preferences on every connect.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; onDestroy is what drops mAudioService.
            mServiceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: on connect it names the cache files and starts a
     * CacheSyncTask to reconcile the playlist rows with them.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder baseBinder) {
            mAudioCacheService = (AudioCacheService) ((ServiceBinder) baseBinder).service.get();
            mCacheBound = true;
            // setCurrentFile and preload are given their two fixed file names before the sync task
            // reads any cache entry.
            mAudioCacheService.setCurrentFile("audio_cache.dat");
            mAudioCacheService.preload("Audio587199_cache.dat");

            // A new task starts on each connect; onStop has cancelled the previous one.
            mCacheSyncTask = new CacheSyncTask();
            mCacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // After an unexpected disconnect the flag drops, so the next onStart binds again.
            mCacheBound = false;
            mCacheListener = null;
        }
    };

    /**
     * The sound request waiting on a permission step: a request code from 1 to 3 and the row. A
     * value of -1 in either means nothing is pending; declines, cancels and every permission
     * result reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Builds share text for one item: the title, then a bracketed list of location, region and
     * details joined by commas with empty parts skipped, then the URL if shareable. Example: title
     * A, location L, empty region and details D give A (L, D). With no title the URL alone is
     * used, and the result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            String source = item.title;
            // The brackets are added only when at least one of the three parts is non-empty, so a
            // bare title stays as it is.
            if (source != null && source.length() > 0) {
                String location = item.location;
                String region = item.region;
                String description = item.details;

                boolean hasLocation = location != null && location.length() > 0;
                boolean hasRegion = region != null && region.length() > 0;
                boolean hasDescription = description != null && description.length() > 0;

                if (hasLocation || hasRegion || hasDescription) {
                    source += " (";

                    if (hasLocation) {
                        source += location;

                        if (hasRegion)
                            source += ", " + region;

                        if (hasDescription)
                            source += ", " + description;
                    } else if (hasRegion) {
                        source += region;

                        if (hasDescription)
                            source += ", " + description;
                    } else if (hasDescription)
                        source += description;

                    source += ")";
                }

                // The URL follows after a space only when the item allows sharing it.
                if (item.isUrlShareable())
                    title = source + " " + item.url;
                else
                    title = source;
            } else {
                // Without a title only a non-empty URL is used; otherwise the title stays empty.
                String url = item.url;

                if (url != null && url.length() > 0)
                    title = item.url;
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Asks the manager service to load the saved playlist file, accepting one no older than
     * ageMillis milliseconds. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED,
     * or as PLAYLIST_NOT_LOADED, which starts expansion.
     */
    private void requestPlaylistLoad(long ageMillis) {
        Intent intent = new Intent("com.ixtato.innossbyopesept.Audio587199.PlaylistManager.action.LOAD", null, this, Audio587199_PlaylistManager.class);
        intent.putExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.FILENAME", "Audio587199_playlist.json");
        intent.putExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
        startService(intent);
    }

    /**
     * The details dialog contents, kept in fields so onPrepareDialog can fill the view and
     * onSaveInstanceState can carry them over recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being looked up. onSaveInstanceState saves it only while it is
     * set, and onCreate treats a restored item as an active lookup.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, cancelled by the spinner's cancel listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose stats lookup returned null or the empty result; later requests
     * for that URL skip the lookup. Being volatile, a write from one thread is seen by reads on
     * any other.
     */
    volatile String lastBad7Html;

    /**
     * Resource ID of the app name, resolved once in onCreate and used for fallback share text.
     */
    int appNameRes = -1;

    /**
     * Shows the details dialog for a finished lookup. The UI work is posted to handler, which
     * belongs to the thread that built the activity, so a call from any thread ends up there.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats result) {
        // The lookup is over, so there is no pending item left for onSaveInstanceState to save.
        pendingItem = null;
        trackInfoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed spinner rather than just hiding it, so it
                    // isn't restored after recreation and the next request builds a fresh one.
                    removeDialog(DIALOG_LOADING_TRACK_INFO);

                    String shoutcastText = "";

                    String lineSeparator = System.getProperty("line.separator");

                    // This is an identity comparison, so only the exact instance returned by
                    // ListenerStats.none() counts as an empty result.
                    if (result != null && result != ListenerStats.none()) {
                        // A current song from the stats goes below the item title after a blank
                        // line.
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A non-zero status counts as online.
                        int statusResourceId = result.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline;

                        // Five lines joined by the platform line separator: status, current and
                        // unique listeners, peak, maximum, and bitrate.
                        shoutcastText= getString(statusResourceId)
                                       + lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                       + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                       + lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners)
                                       + lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
                    } else
                        trackInfoTitle = item.title;

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared here, so onPrepareDialog hides those
                    // sections for this result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // mShowingTrackInfo stays true until the dialog's OK or cancel handler clears
                    // it.
                    mShowingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.url);
                }
            });
        }
    }

    /** A file lookup's callback, which shows the file's tags: this section's FileInfoCallback. */
    InfoCallback newInfoCallback(AudioItem item) {
        return new Audio587199FileInfoCallback(this, item);
    }

    /**
     * Tints the shuffle button: accent for SHUFFLE, the secondary color with the plain shuffle
     * icon otherwise. The SHUFFLE case changes only the tint and keeps the current icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(mAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(mSecondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(mSecondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to our list and to the service's list, redraws the indicator, stores
     * the mode under PLAYLIST_MODE and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = mode;
            // Choosing SHUFFLE reshuffles our list each time, not only on the switch from
            // sequential.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                mPlaylist.shuffle();
        }

        Playlist currentPlaylist = null;

        if (mAudioService != null)
            currentPlaylist = mAudioService.getPlaylist();

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;

            // The service's list is shuffled only if its order differs from ours; when the service
            // holds our own object, the shuffle above has already given it the same order, so it
            // isn't shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (mPlaylist == null || !currentPlaylist.hasSameOrder(mPlaylist)))
                currentPlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        // Stored in the app preferences file that getShuffleMode reads, so the mode survives
        // restarts.
        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null and get no toast; the button path passes text.
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Repeat icon and tint per mode: OFF is the plain icon in the secondary color, ONE_TRACK the
     * repeat-one icon in accent, and ALL_TRACKS the plain icon in accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(mSecondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(mAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(mAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(mSecondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
    }


    /**
     * Follows the same pattern as setShuffleMode: the service, our list, the indicator and the
     * REPEAT_MODE preference all get the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (mAudioService != null)
            mAudioService.setRepeatMode(mode);

        if (mPlaylist != null)
            mPlaylist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * One Toast is reused, so rapid toggles replace its text instead of queueing several toasts.
     */
    private Toast toast = null;

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Stores the pending sound request, then explains the need for write-settings access. OK opens
     * the system screen for this package, and the answer arrives in onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        default:
                            // Any other button, which is the cancel button here, drops the pending
                            // request.
                            Audio587199.this.pendingRequestCode = -1;
                            Audio587199.this.pendingPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Audio587199.this.pendingRequestCode = -1;
                    Audio587199.this.pendingPosition = -1;
                }
            }


        );
    }

    /**
     * Below API level M (23), write-settings access comes with the install, so only newer systems
     * need the Settings.System.canWrite check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * The same listener serves both buttons, so callers tell them apart by the which argument;
     * dismissing with back goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this))
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * True when the device reports a phone type or has no TelephonyManager at all; PHONE_TYPE_NONE
     * gives false, which hides and blocks the ringtone option.
     */
    private boolean isPhoneNetwork() {
        TelephonyManager tm = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the two buttons: pause shows only when playing is asked for and the service plays this
     * playlist, and play shows otherwise.
     */
    private void refreshControlsForPlayback(boolean playing) {
        boolean playbackActive = playing && isPlaybackActive();

        // The buttons are looked up lazily and kept, so later calls reuse the first lookup.
        if (mPlayButton == null)
            mPlayButton = (ImageButton) findViewById(R.id.play);

        if (mPlayButton != null) {
            if (playbackActive)
                mPlayButton.setVisibility(View.GONE);
            else
                mPlayButton.setVisibility(View.VISIBLE);
        }

        if (mPauseButton == null)
            mPauseButton = (ImageButton) findViewById(R.id.pause);

        if (mPauseButton != null) {
            if (playbackActive)
                mPauseButton.setVisibility(View.VISIBLE);
            else
                mPauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Expands the refresh item's action view while the manager works. If the options menu doesn't
     * exist yet, mProgressPending asks onCreateOptionsMenu to do it later.
     */
    private void showRefreshProgress() {
        if (mRefreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(mRefreshMenuItem);
            mProgressPending = false;
        } else
            mProgressPending = true;
    }

    /**
     * Collapses the action view if there is one and clears any pending request.
     */
    private void hideRefreshProgress() {
        if (mRefreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshMenuItem);

        mProgressPending = false;
    }

    /**
     * True for a non-null URL that differs from the one in lastBad7Html; a null URL gives false.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * True only with a bound cache service and a non-empty name whose path from getCachedFilePath
     * exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return mAudioCacheService != null && fileName != null && fileName.length() > 0
               && new File(mAudioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Stops the blinking and leaves the time visible, since the blinker may stop mid-cycle with
     * the view hidden. Nothing happens before the time view has been found.
     */
    private void stopTitleBlink() {
        if (mTitleBlinker != null && mTimeCurrentView != null) {
            mTitleBlinker.stop();
            mTimeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Syncs the whole control bar with the service. While the service plays this playlist the seek
     * bar, title, times and buttons follow it; otherwise everything resets to the no-track state.
     */
    private void refreshControls() {
        // Looked up on every call because onStop nulls the field.
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);

        if (mSeekBar != null)
            if (mAudioService != null && isPlaybackActive()) {
                mSeekBar.setEnabled(true);

                // Duration and position are read only once the service is prepared; before that
                // the bar just shows 0.
                if (mAudioService.isPrepared()) {
                    // The bar's range is the duration in milliseconds, so progress values are
                    // positions in milliseconds.
                    mSeekBar.setMax(mAudioService.getDuration());

                    // The title is replaced only when it is unset or still shows no-track, so an
                    // error message is not overwritten.
                    if (mTrackTitleView == null || mStatusText == null || mStatusText.equals(getString(R.string.no_track)))
                        setTrackTitle(mAudioService.getNowPlayingText());

                    int position = mAudioService.getCurrentPosition();

                    String timeStr = "0:00";

                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    } else {
                        mSeekBar.setProgress(0);
                    }

                    setCurrentTime(timeStr);

                    // A duration of -1 shows as 0:00.
                    int duration = mAudioService.getDuration();

                    if (duration != -1)
                        timeStr = TimeFormatter.format(duration);
                    else
                        timeStr = "0:00";

                    setTotalTime(timeStr);

                    // Starts the once-a-second polling only while the service is playing.
                    if (mAudioService.isPlaying())
                        mSeekBar.postDelayed(progressRunnable, 1000);
                } else
                    mSeekBar.setProgress(0);

                // A new listener is set on each refresh. A drag by the user seeks the service only
                // while it plays this playlist, but the time label follows the thumb either way.
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && mAudioService != null) {
                            if (isPlaybackActive())
                                mAudioService.seekTo(progress);

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                // The button pair follows the service's own playing flag.
                refreshControlsForPlayback(mAudioService.isPlaying());
            } else {
                // No active playback: the bar is disabled, the title set to no-track and the rows
                // redrawn.
                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(0);

                refreshControlsForPlayback(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
    }

    /**
     * Moves the service's current position into mPlaylist, then gives mPlaylist to the service.
     * When the service holds a different playlist this returns before touching it, so that
     * playback continues undisturbed.
     */
    private void mergeServicePlaylist() {
        if (mAudioService != null && mPlaylist != null) {
            Playlist servicePlaylist = mAudioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // Identical lists need no index port, though the player state is still copied
                // below.
                if (!servicePlaylist.isIdentical(mPlaylist)) {
                    // A different playlist stays with the service
                    if (!servicePlaylist.isSamePlaylist(mPlaylist))
                        return;

                    // The service's own index is trusted only if it points at the item the service
                    // reports as current; otherwise our list is searched for that item, first by
                    // equality and then by URL. Example: index 3 in the service's list holds
                    // something other than its current item u5, so if u5 sits at 5 in our list, 5
                    // is used.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), mAudioService.getCurrentItem())) {
                        AudioItem currentItem = mAudioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = mPlaylist.indexOf(currentItem);

                            if (currentIndex == -1)
                                currentIndex = mPlaylist.indexOfUrl(currentItem.url);
                        } else
                            currentIndex = -1;

                    }

                    // Port the player position to the new playlist, if the track is in it.
                    if (mPlaylist.isValidIndex(currentIndex))
                        mPlaylist.setCurrentIndex(currentIndex);
                }

                // Return service player state to our activity.
                mPlaylist.playerState = mAudioService.getState();
            }

            // Reached when the service's list is null, identical or the same playlist; the service
            // then plays from our object, starting at position 0.
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.startPosition = 0;
        }
    }

    /**
     * Saves mPlaylist through the manager. The intent carries only the file name, so the playlist
     * goes across through setCurrentPlaylist, which is done before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixtato.innossbyopesept.Audio587199.PlaylistManager.action.SAVE", null, this, Audio587199_PlaylistManager.class);
        intent.putExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.FILENAME", "Audio587199_playlist.json");
        Audio587199_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * Returns audio_event, the lowercased section name plus a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A playlist with no
     * tracks, carrying this section's guid, id and current modes, is set as the manager's current
     * one first, and the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixtato.innossbyopesept.Audio587199.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio587199_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.guid = "Audio587199/playlist_1026074_612866_587199";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio587199_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager gets resource IDs rather than contents for the four parallel arrays of
        // files, titles, descriptions and track types.
        intent.putExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.FILES_RES_ID", R.array.Audio587199_track_files);
        intent.putExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio587199_track_titles);
        intent.putExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio587199_track_descriptions);
        intent.putExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio587199_track_types);
        intent.putExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.FILENAME", "Audio587199_playlist.json");
        // Asks the manager to write the expanded playlist to the same file afterward.
        intent.putExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it, or
        // until onStop.
        showRefreshProgress();
    }

    /**
     * Points the list at mPlaylist, restores the saved scroll row and, once both a playlist and a
     * service exist, runs any pending auto-play.
     */
    private void refreshList() {
        if (mRecyclerView == null)
            return;

        // The adapter is created once, with this activity as context and both listeners; later
        // calls only swap its playlist.
        if (mRecyclerView.getAdapter() == null)
            mRecyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    mPlaylist,
                    R.layout.audio_list_row_audio587199
                ));
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) mRecyclerView.getAdapter();

            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(mPlaylist);
        }

        // listIndex comes from the activity's own preferences, written by saveListPosition; a
        // missing value scrolls to row 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (mLayoutManager != null)
                mLayoutManager.scrollToPosition(index);
        }

        if (mPlaylist != null && mAudioService != null) {
            // Pending auto-play takes over only a stopped service, or a paused one busy with
            // another playlist; a playing service keeps its track. The pending index is cleared
            // either way.
            if (mAutoPlayTrack >= 0) {
                boolean isDifferentPlaylist = !mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || (mAudioService.isPaused() && isDifferentPlaylist))
                    playTrack(mAutoPlayTrack);

                mAutoPlayTrack = -1;
            } else if (mAutoPlayFirst) {
                // The same rule applies to playing the first row.
                boolean isDifferentPlaylist = !mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || (mAudioService.isPaused() && isDifferentPlaylist))
                    playTrack(0);
            } else
                return;

            // Reached after either branch, so a handled row request also cancels any first-row
            // request.
            mAutoPlayFirst = false;
        }
    }

    /**
     * App-level preferences file holding the shuffle and repeat modes; scroll and player state go
     * to getPreferences instead.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.ixtato.innossbyopesept.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when unset. valueOf returns a constant or throws
     * IllegalArgumentException for an unknown stored name, so the fallback chain below runs only
     * when getAppPrefs gives null: playlist mode, then service mode, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (mode == null) {
            if (mPlaylist != null)
                mode = mPlaylist.repeatMode;
            else if (mAudioService != null)
                mode = mAudioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the default and the
     * last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null) {
            if (mPlaylist != null)
                mode = mPlaylist.shuffleMode;
            else if (mAudioService != null)
                mode = mAudioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row plus the player state and current index when the layout
     * manager exists; NO_POSITION, as with an empty list, is saved as 0.
     */
    private void saveListPosition() {
        if (mLayoutManager != null) {
            int topView = mLayoutManager.findFirstCompletelyVisibleItemPosition();

            if (topView == RecyclerView.NO_POSITION)
                topView = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topView);

                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.playerState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and plays a playlist that isSamePlaylist matches with
     * ours; most controls and every broadcast check this first.
     */
    private boolean isPlaybackActive() {
        return mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
    }

    private void setTrackTitle(String newTitle) {
        // mStatusText mirrors the title and is saved across recreation; other paths compare it
        // with the no-track string to avoid overwriting messages.
        mStatusText = newTitle;

        if (mTrackTitleView == null)
            mTrackTitleView = (TextView) findViewById(R.id.track_title);

        if (mTrackTitleView != null)
            mTrackTitleView.setText(newTitle);
    }

    /**
     * The view is found once and kept; when the layout has no such view this does nothing.
     */
    private void setCurrentTime(String timeStr) {
        if (mTimeCurrentView == null)
            mTimeCurrentView = (TextView) findViewById(R.id.time_current);

        if (mTimeCurrentView != null)
            mTimeCurrentView.setText(timeStr);
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total-duration label.
     */
    private void setTotalTime(String timeStr) {
        if (mTimeTotalView == null)
            mTimeTotalView = (TextView) findViewById(R.id.time_total);

        if (mTimeTotalView != null)
            mTimeTotalView.setText(timeStr);
    }

    /**
     * This needs mounted external storage and a valid index, and it refuses live streams.
     * Notification and alarm sounds always go to the service. A ringtone goes only when
     * isPhoneNetwork() returns true.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (mPlaylist != null) {
                AudioItem item = null;

                if (mPlaylist.isValidIndex(position))
                    item = mPlaylist.getItem(position);

                if (item != null) {
                    // A live stream has no file to use, so it is refused with a message naming the
                    // sound type.
                    if (item.trackType.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (isPhoneNetwork() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The service gets the item, the playlist's folder and the RingtoneManager
                        // type; SetRingtoneReceiver listens for its RINGTONE_SET and ERROR
                        // actions.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.ixtato.innossbyopesept.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.ixtato.innossbyopesept.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                        ringtoneIntent.putExtra("com.ixtato.innossbyopesept.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    } else
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();


                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Handles the control bar buttons by view ID.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();

        // Play hands the service our playlist and starts it at our current index, or 0 without a
        // playlist. With no bound service the tap does nothing.
        if (id == R.id.play) {
            if (mAudioService != null) {
                mAudioService.setPlaylist(mPlaylist);
                mAudioService.startPosition = 0;

                Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                intent.putExtra("com.ixtato.innossbyopesept.extra.TRACK_INDEX", mPlaylist!= null?mPlaylist.getCurrentIndex():0);
                intent.putExtra("com.ixtato.innossbyopesept.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio587199_activity_title);
                return;
            }
        } else if (id == R.id.pause) {
            if (mAudioService != null) {
                // Pause and stop are sent without the isPlaybackActive check, so they act on
                // whatever the service is playing.
                Intent intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                startService(intent);
            }

            return;
        } else if (id == R.id.stop) {
            if (mAudioService != null) {
                Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                startService(intent);
            }

            return;
        } else if (id == R.id.prev) {
            // While the service plays this playlist it changes the track; otherwise only our
            // list's cursor moves and the rows are redrawn to show the new current row.
            if (isPlaybackActive()) {
                Intent intent = new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass());
                startService(intent);
            } else if (mPlaylist != null) {
                mPlaylist.moveToPrevious();

                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        } else if (id == R.id.next) {
            if (isPlaybackActive()) {
                Intent intent = new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass());
                startService(intent);
            } else if (mPlaylist != null) {
                mPlaylist.moveToNext(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        } else if (id == R.id.indicator_shuffle) {
            // A toggle: SEQUENTIAL turns shuffle on, and any other mode turns it off.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

            return;
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }

            return;
        }
    }

    @Override
    public final void onItemSelected(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;

        // A row tap plays that row straight away through the service.
        playTrack(position);

        getEventName();
        getString(R.string.Audio587199_activity_title);
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int typeId) {
        int labelId = 0;
        switch (typeId) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + typeId);
        }

        return getString(labelId);
    }

    /**
     * Plays row index: marks it current in our list, then starts the service on it. Nothing is
     * sent when the adapter has no item there or no service reference exists.
     */
    private void playTrack(int index) {
        if (mPlaylist != null)
            mPlaylist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();

        // The item is read through the adapter, which shows mPlaylist once refreshList has run.
        AudioItem item = adapter != null? adapter.getItem(index):null;

        if (item != null && mAudioService != null) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.startPosition = 0;
            mAudioService.setResuming(false);

            Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
            intent.putExtra("com.ixtato.innossbyopesept.extra.TRACK_INDEX", index);

            startService(intent);

            // The cached title view is dropped so the next setTrackTitle looks it up again.
            mTrackTitleView = null;

            // After a disconnect the service reference remains but the binding is gone, so the
            // play intent is reused to bind again; otherwise the controls refresh at once.
            if (!mServiceBound) {
                mBindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else
                refreshControls();
        }
    }

    /**
     * Runs a row menu action: the group ID selects the action and the item ID is the row position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item ID of -1 carries no row, so it goes to the superclass.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_SET_PAUSE_TRACK: {
                    if (mPlaylist != null) {
                        // Pause and stop act only on the row the service is playing from this
                        // playlist; other rows are ignored but still reported as handled.
                        if (mAudioService != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(itemId)) {
                            mAudioService.startPosition = 0;
                            mAudioService.setResuming(false);

                            Intent intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                }
                case CONTEXT_SET_STOP_TRACK: {
                    if (mPlaylist != null) {
                        if (mAudioService != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(itemId)) {
                            mAudioService.startPosition = 0;
                            mAudioService.setResuming(false);

                            Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                }
                case CONTEXT_SET_START_TRACK: {
                    if (mAudioService != null && mPlaylist != null) {
                        boolean redrawList = false;

                        // For the current row, the player restarts from 0 and the cached resume
                        // position is reset. For other rows only the cache's stored position is
                        // reset, which needs the cache service.
                        if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(itemId)) {
                            mAudioService.startPosition = 0;
                            mAudioService.setResuming(false);
                            mAudioService.seekTo(0);

                            if (mAudioCacheService != null)
                                mAudioCacheService.setPlaybackPosition(mPlaylist.getTrackKey(itemId), 0);

                            redrawList = true;
                        } else if (mAudioCacheService != null) {
                            mAudioCacheService.setPlaybackPosition(mPlaylist.getTrackKey(itemId), 0);
                            redrawList = true;
                        }

                        if (redrawList) {
                            RecyclerView.Adapter listAdapter = mRecyclerView.getAdapter();

                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                }
                case CONTEXT_SET_RINGTONE: {
                    if (mCanSetRingtone) {
                        // Without write-settings access the request waits for the system screen;
                        // with it, the storage permission check follows.
                        if (canWriteSettings())
                            showRingtoneRequest(REQUEST_CODE_SET_RINGTONE, itemId);
                        else
                            requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, itemId);

                        return true;
                    }
                    return true;
                }
                case CONTEXT_SET_NOTIFICATION_SOUND: {
                    if (mCanSetNotification) {
                        if (canWriteSettings())
                            showRingtoneRequest(REQUEST_CODE_SET_NOTIFICATION_SOUND, itemId);
                        else
                            requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, itemId);

                        return true;
                    }
                    return true;
                }
                case CONTEXT_SET_ALARM_SOUND: {
                    if (mCanSetAlarm) {
                        if (canWriteSettings())
                            showRingtoneRequest(REQUEST_CODE_SET_ALARM_SOUND, itemId);
                        else
                            requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, itemId);

                        return true;
                    }
                    return true;
                }
                case CONTEXT_SHARE_TRACK: {
                    if (mCanShare) {
                        Intent intent = null;

                        if (mPlaylist != null) {
                            AudioItem mp3Item = mPlaylist.getItem(itemId);

                            if (mp3Item != null) {
                                // The share text comes from buildNowPlayingText for that row, with
                                // the app name as the fallback.
                                String text = buildNowPlayingText(mp3Item);

                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameRes));

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    return true;
                }
                case CONTEXT_TRACK_INFO: {
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.trackType.isStream();

                            // Showing the spinner starts the lookup in onPrepareDialog, which
                            // reads pendingItem.
                            pendingItem = audioItem;
                            showDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                    return true;
                }
                case CONTEXT_TRACK_CACHE_DOWNLOAD: {
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(itemId);

                        // Only cacheable items that aren't streams can be downloaded.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isStream()) {
                            // Download to cache and start playback when done.
                            int requestCode = RequestCodes.next();
                            final Playlist playlist = mPlaylist;
                            String title = audioItem.title;

                            // This intent plays the row in AudioService once the download is done,
                            // carrying the row, player type, playlist ID, manager prefix, title
                            // and a PendingIntent that reloads the playlist file.
                            Intent playTrackIntent = new Intent("com.ixtato.innossbyopesept.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                            playTrackIntent.putExtra("com.ixtato.innossbyopesept.extra.TRACK_INDEX", itemId);
                            playTrackIntent.putExtra("com.ixtato.innossbyopesept.extra.PLAYER_TYPE", 0);

                            if (playlist != null)
                                playTrackIntent.putExtra("com.ixtato.innossbyopesept.extra.PLAYLIST_ID", playlist.id);

                            playTrackIntent.putExtra("com.ixtato.innossbyopesept.extra.PLAYLIST_MANAGER_PREFIX", Audio587199_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                                playTrackIntent.putExtra("com.ixtato.innossbyopesept.extra.TITLE", title);

                            Intent loadPlaylistIntent = Audio587199_PlaylistManager.createLoadIntent(this, "Audio587199_playlist.json");
                            // Each PendingIntent takes a code from RequestCodes.next(). With flags
                            // 0, PendingIntent.getService returns an existing one when the code
                            // and intent match, and that match ignores extras, so a repeated code
                            // would bring back older extras.
                            playTrackIntent.putExtra("com.ixtato.innossbyopesept.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                            PendingIntent pendingTrackIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);

                            if (pendingTrackIntent != null) {
                                // A bound cache service takes the PendingIntent directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true starts the cache
                                // service and carries it.
                                if (mAudioCacheService != null)
                                    mAudioCacheService.startDownload(audioItem.url, false, true, pendingTrackIntent);
                                else {
                                    Intent intent = new Intent(
                                        "com.ixtato.innossbyopesept.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                    intent.putExtra("com.ixtato.innossbyopesept.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.ixtato.innossbyopesept.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixtato.innossbyopesept.extra.AUTOPLAY_INTENT", pendingTrackIntent);

                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }

                    return true;
                }
                case CONTEXT_TRACK_CACHE_QUEUE: {
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(itemId);

                        // Queues the download without playing afterward: directly when bound, or
                        // by a DOWNLOAD intent with AUTOPLAY false.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isStream()) {
                            // Queue the download to cache without playing it.
                            if (mAudioCacheService != null)
                                mAudioCacheService.download(audioItem.url);
                            else {
                                Intent intent = new Intent(
                                    "com.ixtato.innossbyopesept.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                                intent.putExtra("com.ixtato.innossbyopesept.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.ixtato.innossbyopesept.extra.AUTOPLAY", false);

                                startService(intent);
                            }

                            return true;
                        }
                    }

                    return true;
                }
                // Deletes the cached copy, by a direct call or by a DELETE intent when the cache
                // service isn't bound.
                case CONTEXT_TRACK_CACHE_DELETE: {
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(itemId);

                        if (audioItem != null) {
                            if (mAudioCacheService != null)
                                mAudioCacheService.deleteCachedFile(audioItem.url);
                            else {
                                Intent intent = new Intent(
                                    "com.ixtato.innossbyopesept.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                                intent.putExtra("com.ixtato.innossbyopesept.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }

                            return true;
                        }
                    }
                    return true;
                }
                // Cancelling needs the bound service; without it the item is still reported
                // handled.
                case CONTEXT_TRACK_CACHE_STOP: {
                    if (mPlaylist != null && mAudioCacheService != null) {
                        AudioItem audioItem = mPlaylist.getItem(itemId);

                        if (audioItem != null) {
                            mAudioCacheService.cancelDownload(audioItem.url);
                            return true;
                        }
                    }

                    return true;
                }
                // Both play entries go through playTrack and then reach the common return below.
                case CONTEXT_PLAY_TRACK:
                case CONTEXT_PLAY_CACHED_TRACK:
                    playTrack(itemId);
                    break;
                // Groups not listed here go to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }

            getEventName();
            getString(R.string.Audio587199_activity_title);
            return true;
        } else
            return super.onContextItemSelected(item);
    }


    /**
     * Sets the accent from the argument, or from the toolbar theme when -1 is passed. The
     * secondary color starts equal to the accent and may be replaced by the theme's secondary
     * accent, and both are then applied to the control bar.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor != -1)
            mAccentColor = accentColor;
        else {
            int actionbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (actionbarThemeId != 0)
                mAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeAttributes(this, actionbarThemeId));
        }

        mSecondaryColor = mAccentColor;

        int actionbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (actionbarThemeId != 0)
            mSecondaryColor = ThemeUtils.getSecondaryAccentColor(ThemeUtils.getThemeAttributes(this, actionbarThemeId), mAccentColor);

        ImageView viewPlay = (ImageView) findViewById(R.id.play);
        if (viewPlay != null)
            viewPlay.setColorFilter(mAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);

        ImageView viewPause = (ImageView) findViewById(R.id.pause);
        if (viewPause != null)
            viewPause.setColorFilter(mAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(mAccentColor);

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setTextColor(mAccentColor);

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(mAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(mAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(mSecondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(mSecondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(mAccentColor);
    }
    @Override
    protected final void onThemeColors(int primaryColor, int accentColor) {
        // A primary color of -1 leaves the control bar background unchanged.
        if (primaryColor != -1) {
            mBackgroundColor = primaryColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null)
                controlsView.setBackgroundColor(mBackgroundColor);
        }

        applyThemeColors(accentColor);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Entries are added only when their mCan* flag allows them, and the ringtone entry also
        // needs isPhoneNetwork(). A position outside the playlist leaves the menu empty.
        if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
            final AudioItem item = mPlaylist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Each entry stores the row in its item ID, which onContextItemSelected reads
                // back.
                menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (mCanSetRingtone && isPhoneNetwork())
                menu.add(CONTEXT_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (mCanSetNotification)
                menu.add(CONTEXT_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

            if (mCanSetAlarm)
                menu.add(CONTEXT_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

            if (mCanShare)
                menu.add(CONTEXT_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected final String getSectionName() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean shouldShowAds() {
        return sAdConfig.shouldShowAds(this, "none");
    }

    @Override
    protected final void setupContent() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.Audio587199_activity_title);
    }

    @Override
    public final void onAdLoaded() {
        super.onAdLoaded();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if access is now granted and a request is pending
        // it moves on to the storage check; otherwise the pending request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1)
                    showRingtoneRequest(pendingRequestCode, pendingPosition);
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }

        }

        // The superclass still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons and list, restores dialog and
     * refresh state, then either asks the manager for the expandable playlist or builds a fixed
     * one from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio587199_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls come from a ViewStub. With View.NO_ID the inflated root keeps the ID from
        // its own layout, because ViewStub only overrides it when an inflated ID is set.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();

            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }

        if (mPlayButton == null)
            mPlayButton = (ImageButton) findViewById(R.id.play);

        if (mPlayButton != null)
            mPlayButton.setOnClickListener(this);

        if (mPauseButton == null)
            mPauseButton = (ImageButton) findViewById(R.id.pause);

        if (mPauseButton != null)
            mPauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // setHasFixedSize tells RecyclerView that content changes don't alter its own size, so
        // updates skip a full relayout.
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);

        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (appNameRes == -1)
            appNameRes = AppDefaults.getAppNameRes(this);

        boolean restoringTrackInfo = false;

        // restoringTrackInfo marks that the track info dialog or its lookup was active before
        // recreation. The playlist load below then uses a maximum age of 0.
        if (savedInstanceState != null) {
            // Every dialog field comes back from onSaveInstanceState, so the details can show
            // again without a new lookup.
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = mShowingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title before any service state arrives keeps an error message visible
            // across rotation.
            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null)
                setTrackTitle(mStatusText);

            // Refresh state is restored so onCreateOptionsMenu can keep the refresh item and
            // reopen its progress.
            mProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent caller = getIntent();

        if (caller != null) {
            // AutoPlayTrack is a row index from the launcher, -1 when absent.
            mAutoPlayTrack = caller.getIntExtra("AutoPlayTrack", -1);

            caller.getBooleanExtra("fromNotification", false);
        }

        mAutoPlayFirst = false;

        // When the manager is already busy, its broadcast will deliver the playlist, so no new
        // request is made.
        if (!Audio587199_PlaylistManager.isLoadingOrExpanding(this)) {
            // Do we require expanding?
            mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio587199_track_types, R.array.Audio587199_track_files);

            if (mPlaylistExpandable) {
                mNeedRefreshAction = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
                long maxAge = 24 * 60 * 60 * 1000;

                if (mShowingTrackInfo)
                    maxAge = 0;
                else if (restoringTrackInfo)
                    maxAge = 0;

                requestPlaylistLoad(maxAge);
            } else {
                // A fixed playlist is built at once from the resource arrays, with the same guid
                // and id that expandPlaylist uses; any auto-play then waits for the service
                // connection.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.guid = "Audio587199/playlist_1026074_612866_587199";
                // fromResources returns the builder to keep using, reading the files, titles,
                // descriptions and track types arrays.
                builder = builder.fromResources(this, R.array.Audio587199_track_files, R.array.Audio587199_track_titles, R.array.Audio587199_track_descriptions, R.array.Audio587199_track_types);

                builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();

                mPlaylist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable check is done again; after recreation the flags came
            // from the saved state.
            if (savedInstanceState == null) {
                mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio587199_track_types, R.array.Audio587199_track_files);
                mNeedRefreshAction = mPlaylistExpandable;
            }

            // An expansion already running gets its progress back.
            if (Audio587199_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // This is needed to enable the hardware volume keys to
        // control the media stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            mLastRotation = display.getRotation();

        // -1 means no accent is given, so the toolbar theme supplies it.
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs; onPrepareDialog fills or starts them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the details dialog either way ends the shown state, so it is
                            // not saved on rotation.
                            mShowingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mShowingTrackInfo = false;
                        }
                    })
                    .create();

                break;
            }
            case DIALOG_LOADING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the lookup and removes the dialog; with no
                        // task running the spinner just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is kept as an always-shown action with an icon only when mShowShareAction
        // is set, and removed otherwise.
        if (mShowShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item stays only when mNeedRefreshAction is set, and its reference lets
        // showRefreshProgress expand it; progress asked for before the menu existed is applied
        // now.
        if (mNeedRefreshAction) {
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (mProgressPending)
                showRefreshProgress();
        } else {
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any lookup so its callback doesn't show a dialog for a destroyed activity, and drops
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        mAudioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;

        switch (itemId) {
            case R.id.refresh:
                // The scroll position is saved first, because refreshList restores it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio587199_activity_title);
                handled = true;
                break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share: {
                String shareText = "";

                // With a prepared service the text comes from its now-playing text plus the
                // current item's URL when shareable. Example: now playing X and URL u give the
                // listening_to text for X, a space, then u.
                if (mAudioService != null && mAudioService.isPrepared()) {
                    String nowPlayingText = mAudioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0) {
                        if (!nowPlayingText.equals(getString(R.string.no_track)))
                            shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = mAudioService.getCurrentItem();

                    if (currentItem != null && currentItem.isUrlShareable()) {
                        if (shareText.length() > 0)
                            shareText += " ";

                        shareText += currentItem.url;
                    }
                } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    // Otherwise the current row of our list gives the text through
                    // buildNowPlayingText.
                    AudioItem currentItem = mPlaylist.getCurrentItem();
                    shareText = buildNowPlayingText(currentItem);
                }

                // An empty text falls back to the listening_to string with the app name.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameRes));

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(share);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (mAudioService != null) {
                    Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_single:
                // The repeat items act only when a playlist is loaded.
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
        }

        if (handled)
            return true;
        else {
            if (super.onOptionsItemSelected(item))
                return true;
        }

        return false;
    }

    /**
     * Saves scroll position and player state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        // Reset here; onRetainCustomNonConfigurationInstance sets it during a configuration
        // change.
        mRetainingConfig = false;
    }

    /**
     * Fills the details dialog from the trackInfo fields, or starts the lookup for the spinner
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The view is filled only while the dialog counts as shown and its view exists.
            if (mShowingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title string.
                    titleText.setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section (artist, album, year, listener stats, description) shows its
                // heading, rule and text only when its value is non-empty, and hides all three
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a post, after the new text has
                        // been laid out; scrolling earlier would find no content height to scroll
                        // within.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }

                return;
            }
        } else if (id == DIALOG_LOADING_TRACK_INFO) {
            // pendingItem decides which lookup runs; it stays set until showTrackInfo or a cancel
            // clears it.
            final AudioItem item = pendingItem;

            if (item != null) {
                // Streams get listener stats from RemoteInfoTask, unless the URL is the one whose
                // last lookup returned nothing, in which case the dialog shows without stats.
                if (item.trackType.isStream()) {
                    boolean fetchStats = isDifferentFromLastBad(item.url);

                    if (fetchStats) {
                        pendingItem = item;
                        TrackInfoTask.Callbacks streamCallbacks = new TrackInfoTask.Callbacks() {
                            @Override
                            public void onTrackInfo(ListenerStats result) {
                                // A null or empty result records the URL in lastBad7Html, so the
                                // next request for it skips the network.
                                if (result == null || result == ListenerStats.none()) {
                                    lastBad7Html = item.url;
                                }

                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onCancel() {
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_LOADING_TRACK_INFO);
                            }
                        };

                        // The task is kept in trackInfoTask so the spinner's cancel can stop it.
                        RemoteInfoTask streamTask = new RemoteInfoTask(streamCallbacks);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.url);
                    } else
                        showTrackInfo(item, ListenerStats.none());
                } else {
                    // File tracks are read by AssetInfoTask for packaged assets and by UrlInfoTask
                    // for other URLs, both reporting through the same callbacks and the info
                    // callback from newInfoCallback.
                    pendingItem = item;

                    TrackInfoTask.Callbacks callbacks = new TrackInfoTask.Callbacks() {
                        @Override
                        public void onTrackInfo(ListenerStats result) {
                            showTrackInfo(item, result);
                        }

                        @Override
                        public void onCancel() {
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callbacks, newInfoCallback(item));
                        trackInfoTask = assetTask;

                        AssetFileDescriptor fd;
                        try {
                            String itemUrl = item.url;
                            String folder = mPlaylist.folder;

                            // Asset paths take the playlist folder as a prefix when it is
                            // non-empty; folder music and URL a.mp3 give music/a.mp3.
                            if (folder != null && !"".equals(folder))
                                itemUrl = folder + "/" + itemUrl;

                            // openFd throws IOException for a missing asset and for one stored
                            // compressed, and the catch below reports either.
                            fd = getAssets().openFd(itemUrl);
                            assetTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingItem = null;

                            // Removing the dialog and showing the toast are posted, so they run
                            // after the current showDialog call has finished.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_LOADING_TRACK_INFO);
                                        Toast.makeText(Audio587199.this, R.string.unable_to_load_asset , Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask urlTask = new UrlInfoTask(callbacks, newInfoCallback(item));
                        trackInfoTask = urlTask;
                        urlTask.execute(item.url);
                    }
                }

                return;
            } else {
                // With no item there is nothing to look up, so only a toast is posted.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Audio587199.this, R.string.unable_to_read_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                return;
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // SEQUENTIAL checks the off entry; any other mode checks the on entry.
                MenuItem item = shuffleSubMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatSubMenu = repeatMode.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Starts at off, so a mode other than the two below checks the off entry.
                int checkId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = repeatSubMenu.findItem(checkId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The storage permission answer for a pending sound request: a grant runs startSetRingtone
     * with the stored row and the type that matches the request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);

                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);

                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are dropped after every answer, granted or not, including codes handed to
        // the superclass.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Stores the request, then checks the storage permission. If it is held the sound is set at
     * once; if not, an explanation dialog or the system prompt comes first and
     * onRequestPermissionsResult carries on.
     */
    private void showRingtoneRequest(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation shows first and OK asks
            // with the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio587199.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;
                                    break;

                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                        }
                    }


                );
            } else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else {
            // Already granted, so the request code picks the sound type directly.
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM_SOUND:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to a stopped screen with an expandable playlist, an EXPANDED manager status
        // starts another expansion, and a SAVED one a reload that accepts a file up to one day
        // (86,400,000 ms) old.
        if (mPlaylistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio587199_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                requestPlaylistLoad(24 * 60 * 60 * 1000);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the configuration change before the superclass builds its retained object.
        mRetainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, lookup and refresh state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a running lookup's item is saved; onCreate treats its presence as an active lookup.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);

        if (mShowingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                // While the dialog is shown, its live scroll offset replaces the stored one.
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", mProgressPending);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
        outState.putString("StatusText", mStatusText);
    }

    /**
     * Binds both services, registers the three local receivers and syncs the controls; onStop
     * undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        mPlayerType = PodcastPreferences.getPlayerType(this);

        // mBindPending stops a second bind from being issued before the connection arrives.
        if (!mServiceBound && !mBindPending) {
            mBindPending = true;

            // Bind the audio service, even when we aren't playing anything
            Intent intent = new Intent("com.ixtato.innossbyopesept.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixtato.innossbyopesept.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound for the track's cache actions; CacheSyncTask runs once it is.
        if (!mCacheBound)
            mCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls it, so repeated starts never register one twice.
        if (mAudioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtato.innossbyopesept.broadcast.STATE_CHANGED");
            filter.addAction("com.ixtato.innossbyopesept.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixtato.innossbyopesept.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixtato.innossbyopesept.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixtato.innossbyopesept.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            mAudioServiceReceiver = new AudioServiceReceiver();

            if (mAudioServiceReceiver != null)
                mLocalBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
        }

        if (mSetRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtato.innossbyopesept.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixtato.innossbyopesept.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null)
                mLocalBroadcastManager.registerReceiver(mSetRingtoneReceiver, filter);
        }

        if (mPlaylistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtato.innossbyopesept.Audio587199.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixtato.innossbyopesept.Audio587199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixtato.innossbyopesept.Audio587199.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixtato.innossbyopesept.Audio587199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixtato.innossbyopesept.Audio587199.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null)
                mLocalBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
        }

        // Until the service connects this shows the no-track state; onServiceConnected refreshes
        // again.
        refreshControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (mPlaylistExpandable) {
            boolean isRefreshing = Audio587199_PlaylistManager.isSavingOrExpanding(this);

            if (!isRefreshing)
                savePlaylist();
        }

        // Cancelled before unbinding, since the task reads mAudioCacheService and the playlist
        // while it runs.
        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }

        if (mCacheBound) {
            unbindService(cacheConnection);
            mCacheBound = false;
        }

        if (mServiceBound) {
            unbindService(serviceConnection);
            mServiceBound = false;
            // Clearing mBindPending lets the next onStart bind again.
            mBindPending = false;
        }

        if (mAudioServiceReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }

        if (mSetRingtoneReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }

        if (mPlaylistManagerReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        // These views are looked up again on next use.
        mTrackTitleView = null;
        mSeekBar = null;

        // Any refresh progress is closed when the screen stops.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs on a background thread and returns whether any cache entry changed. With the audio
         * service bound it also maps the player's state onto the current track; without it only
         * file presence is checked.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (mPlaylist != null && mAudioCacheService != null) {
                // Both policy values are read once for the whole pass.
                boolean storageReady = CachePolicy.isStorageReady();
                boolean canDownload = CachePolicy.canDownload();

                if (mAudioService != null) {
                    boolean isServicePlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() serves as the
                    // current item, so no row matches it.
                    AudioItem currentItem = isServicePlaylist ? mAudioService.getCurrentItem() : AudioItem.empty();
                    int count = mPlaylist.size();

                    // isCancelled() is checked on each row so that a cancel from onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = mPlaylist.getItem(i);

                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.matches(currentItem);

                            if (mAudioCacheService.isTracked(url)) {
                                CacheItem cacheItem = mAudioCacheService.getItem(url);

                                // A complete entry whose file is gone, or whose storage isn't
                                // ready, is marked as not downloaded.
                                if (cacheItem.complete) {
                                    if (!(storageReady && cachedFileExists(cacheItem.fileName))) {
                                        mAudioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in DOWNLOADED state without the complete flag
                                    // becomes complete if its file exists, or goes to NONE if not.
                                    if (storageReady && cachedFileExists(cacheItem.fileName))
                                        mAudioCacheService.setDownloaded(url, true);
                                    else
                                        mAudioCacheService.setState(url, CacheItem.CacheState.NONE);

                                    changed = true;
                                }

                                // The state is read from the CacheItem fetched above.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries are downloaded when the policy allows; PLAYING or
                                // STREAMING entries that aren't the service's current track become
                                // STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isStream())
                                        mAudioCacheService.download(item.url);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                           && (!isServicePlaylist || !isCurrent)) {
                                    mAudioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track becomes STREAMING or PLAYING while playing and
                            // PAUSED when paused; other service states leave it as it is.
                            if (isServicePlaylist && isCurrent) {
                                if (mAudioService.isPlaying()) {
                                    if (mAudioService.isStreaming())
                                        mAudioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    else
                                        mAudioCacheService.setState(url, CacheItem.CacheState.PLAYING);

                                    changed = true;
                                } else if (mAudioService.isPaused()) {
                                    mAudioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only file presence is reconciled, with the same
                    // rules as above.
                    int count = mPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = mPlaylist.getItem(i);

                        if (item != null) {
                            String url = item.url;

                            if (mAudioCacheService.isTracked(url)) {
                                CacheItem cacheItem = mAudioCacheService.getItem(url);

                                if (cacheItem.complete) {
                                    if (!(storageReady && cachedFileExists(cacheItem.fileName))) {
                                        mAudioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && cachedFileExists(cacheItem.fileName))
                                        mAudioCacheService.setDownloaded(url, true);
                                    else
                                        mAudioCacheService.setState(url, CacheItem.CacheState.NONE);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Back on the main thread, the rows are redrawn once if anything changed and the task
         * wasn't cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && mRecyclerView != null) {
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
