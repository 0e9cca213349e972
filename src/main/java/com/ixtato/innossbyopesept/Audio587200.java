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
import android.graphics.PorterDuff;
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
 * Playlist screen for one audio activity. It shows the track list and the player controls and
 * binds AudioService for playback. It drives the playlist manager, the cache service and the
 * set-as-sound flow through started-service intents and local broadcasts. Playback state lives in
 * the service, and this activity mirrors it in the seek bar, title and buttons and hands the
 * service its playlist.
 */
public class Audio587200 extends AndromoActivity
implements PlaylistAdapter.MenuListener, PlaylistAdapter.ItemListener, View.OnClickListener
{
    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this class, and each recreation, uses one AdConfig object;
     * shouldShowAds consults it with the key "none".
     */
    private static AndromoActivity.AdConfig adConfig = new AndromoActivity.AdConfig();

    // Current audio service.
    private AudioService service = null;

    // Current audio cache service.
    private AudioCacheService cacheService = null;

    // Flag indicating if service was bound, so we know to unbind it.
    private boolean serviceBound = false;

    // Flag indicating we have called bind service but have not received the callback.
    private boolean serviceBinding = false;

    // Flag indicating if the audio cache service is bound.
    private boolean cacheBound;

    // Background sync task.
    private CacheSyncTask cacheSyncTask;

    // Current color of control buttons. Active refers to the color of the play/pause buttons.
    private int activeColor = -536870913;
    /**
     * Both colors keep this starting value until applyColorTheme runs. activeColor also keeps it
     * when applyColorTheme gets -1 and no toolbar theme resolves.
     */
    private int inactiveColor = -536870913;
    /**
     * Background of the music controls; assigned only when onThemeColors receives a color
     * other than -1.
     */
    private int controlsColor;

    // Local broadcast manager.
    private LocalBroadcastManager localBroadcastManager;

    // Local broadcast receivers.
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so a non-null field means it is registered.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver serviceReceiver;

    // Selected track index for pending permission requests.
    private int pendingPermissionRequest = -1;
    /**
     * Both fields are set together, with -1 meaning nothing is pending, and every exit from the
     * permission flow resets both. onActivityResult resumes a request only when neither is -1.
     * pendingPermissionRequest holds the sound type code: 1 ringtone, 2 notification, 3 alarm.
     */
    private int pendingTrackIndex = -1;

    // Current playlist and list view.
    private Playlist playlist;
    /**
     * Assigned in onCreate. playTrack, updateFromService, the receivers and several click paths
     * call getAdapter on it without a null check, so none of them may run before onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Rotation of the default display, read in onCreate; stays -1 when no display is returned.
     */
    private int initialRotation = -1;

    // Options for audio playback.
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * -1 means not yet set. onCreate replaces it with the app's name resource, which share text
     * falls back on.
     */
    int appNameRes = -1;

    // Event category.
    private static String getEventCategory()
    {
        // Yields "audio_event": "Audio" lower-cased to "audio", then the suffix.
        return "Audio".toLowerCase() + "_event";
    }

    // Text shown as track title.
    private String statusText;

    /**
     * Dropped when the cache service disconnects.
     */
    private ServiceHelper pendingSetup;

    /**
     * Inflated when dialog 2 is first created. onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position; it is null before that, which both check.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description. It is saved across recreation and reapplied
     * when dialog 2 is prepared, and showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching. A non-null value is saved under "GettingTrackInfo",
     * and onCreate treats a restored value as a pending track info request.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch. It is nulled when its result arrives, when dialog 3 is cancelled, when
     * the asset cannot be opened, and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live item whose location equals this value is shown without listener stats instead of
     * being fetched (see isChangedHtml). Persisted across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;

    // Indicates whether we are showing the Track Info dialog.
    boolean showingTrackInfo;

    // Whether or not we can expand the playlist.
    private boolean playlistExpandable;

    // Whether to start playing the first track once the service is ready.
    private boolean startAtBeginning;

    // Refresh spinner action bar item.
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner start was asked for before the refresh menu item existed.
     * onCreateOptionsMenu then starts it, and startRefreshSpinner clears the flag once the item is
     * live.
     */
    private boolean refreshSpinning;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set only for expandable playlists.
     */
    private boolean needRefreshAction;

    // Toast used for short status messages.
    private Toast toast = null;

    // Whether to show context menu options for ringtone, notification, alarm and share.
    private boolean ringtoneEnabled = false;
    /**
     * Each flag gates both the context menu entry and its handler, for groups 1 to 4.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;

    // Boolean indicating whether or not to show share action.
    private boolean showShareAction = false;

    // Whether the current time view is shown in the next blink step.
    private boolean titleVisible = false;

    /**
     * Views are looked up lazily and cached. trackTitleView is nulled in onStop and after
     * playTrack; updateFromService treats null as a reason to take the title from the service.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * Re-fetched on every updateFromService and nulled in onStop, which ends the progressTicker
     * chain on its next run.
     */
    private SeekBar seekBar;

    // Whether the activity is being retained across a configuration change.
    private boolean isRetaining;

    // Connection to audio service.
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs once the bind from onStart or playTrack completes. serviceBinding stays set here;
        // onStop clears it when it unbinds.
        @Override
        public void onServiceConnected(ComponentName className, IBinder opaqueBinder)
        {
            // Cast to specific binder.
            ServiceBinder binder = (ServiceBinder)opaqueBinder;

            // Get reference to the service.
            service = (AudioService)binder.service.get();
            // The checks below allow service to be null after get().
            serviceBound = true;
            // Seek bar, times, title and buttons are refreshed from the service as it stands at
            // connection.
            updateFromService();

            // If this is the playlist being played, start blinking text if audio is paused.
            if (service != null && isPlayingThisPlaylist()
                    && service.getState() == AudioService.PlaybackState.Paused)
            {
                if (titleBlinker != null)
                    titleBlinker.start();
            }

            // Playlist handoff. An empty service takes this activity's list. A service already on
            // a matching list keeps its own object, which the activity then adopts so both refer
            // to the same Playlist. Either way startPosition is reset and resuming is turned
            // off. A non-empty service playlist that does not match is left alone.
            if (playlist != null && service != null)
            {
                // Get audio service's playlist.
                Playlist servicePlaylist = service.getPlaylist();

                // Check if service has new playlist.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // New playlist. Pass playlist to audio service.
                    service.setPlaylist(playlist);
                    service.startPosition = 0;
                    service.setResuming(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Replace playlist with service's playlist.
                    playlist = servicePlaylist;
                    service.startPosition = 0;
                    service.setResuming(false);

                    // Retain new playlist in RecyclerView adapter.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A track from the launch intent wins over startAtBeginning. Both are consumed
                // here so a later reconnect does not replay them. Neither runs while playlist is
                // still null; refreshList handles them then.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startAtBeginning = false;
                }
                else if (startAtBeginning)
                {
                    playTrack(0);
                    startAtBeginning = false;
                }
            }

            // Icons reflect the stored modes and are refreshed even when no playlist handoff
            // happened.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared and the service field keeps its last reference. Calls
            // through it still go out, and playTrack rebinds because serviceBound is false.
            serviceBound = false;
        }
    };

    // Connection to audio cache service.
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder opaqueBinder)
        {
            // Cast to specific binder.
            ServiceBinder binder = (ServiceBinder)opaqueBinder;

            // Get reference to the cache service.
            cacheService = (AudioCacheService)binder.service.get();
            cacheBound = true;

            // Set which files to cache.
            cacheService.setCurrentFile("audio_cache.dat");
            // The index file name has no activity prefix, while the state file carries this
            // activity's name.
            cacheService.preload("Audio587200_cache.dat");

            // Reconcile the playlist with the cache now that the service is bound.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio587200.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            pendingSetup = null;
        }
    };

    // Handler for posting UI updates.
    private final Handler handler = new Handler();

    // Track index of item to auto play on activity start.
    private int autoPlayTrack = -1;

    /** Get share text describing an item. */
    private String describeItem(AudioItem item)
    {
        // Worked example: title "Song", artist "A", no album and year "1999" give "Song (A,
        // 1999)". With a link, a space and item.url follow. With no title the text is just
        // the location, or empty. The result always passes through the listening_to format, so it
        // is formatted even when the track text is empty.
        StringBuilder sb = new StringBuilder();

        // Get item's title.
        String title = "";
        // A null item falls through to the no-title branch, which checks for null again.
        if (item != null)
            title = item.title;

        // Construct track text.
        if (title != null && title.length() > 0)
        {
            // Get artist, album and year from item.
            StringBuilder meta = new StringBuilder();
            String artist = item.location;
            String album = item.region;
            String year = item.details;

            // Determine which info is present.
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // If there is artist, album or year, append those to title.
            if (hasArtist || hasAlbum || hasYear)
            {
                // Parts are joined with ", " in artist, album, year order; absent parts are
                // skipped without leaving separators.
                meta.append(title);
                meta.append(" (");
                if (hasArtist)
                {
                    meta.append(artist);
                    if (hasAlbum)
                    {
                        meta.append(", ");
                        meta.append(album);
                    }
                    if (hasYear)
                    {
                        meta.append(", ");
                        meta.append(year);
                    }
                }
                else if (hasAlbum)
                {
                    meta.append(album);
                    if (hasYear)
                    {
                        meta.append(", ");
                        meta.append(year);
                    }
                }
                else if (hasYear)
                {
                    meta.append(year);
                }
                meta.append(")");
                title = meta.toString();
            }

            // Is there a link?
            if (item.isUrlShareable())
            {
                // Append link to text.
                if (title.length() > 0)
                    sb.append(title).append(" ").append(item.url);
                else
                    sb.append(item.url);
            }
            else
            {
                // Set text to title.
                sb.append(title);
            }
        }
        else
        {
            String link = "";
            if (item != null && item.url != null && item.url.length() > 0)
                link = item.url;
            sb.append(link);
        }

        // Construct template.
        return getString(R.string.listening_to, sb.toString());
    }

    /**
     * Check permission for writing to external storage and set the track as a sound
     * when it is granted.
     */
    private void checkStoragePermission(int type, final int trackIndex)
    {
        // Store type.
        pendingPermissionRequest = type;
        // The type is stored before the check because the rationale dialog and
        // onRequestPermissionsResult act on it later. The type value doubles as the permission
        // request code, so onRequestPermissionsResult switches on 1, 2 and 3.
        pendingTrackIndex = trackIndex;

        // Get permission result.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Already granted: act at once and clear the pending pair, since no callback will follow.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
        {
            // Request the set ringtone or other sound task.
            switch (type)
            {
                // Type codes map to RingtoneManager constants: 1 ringtone, 2 notification, 3
                // alarm. Any other code sets nothing but still clears the pending pair.
                case 1 :
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2 :
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3 :
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear previously pending request.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;

            return;
        }

        // Ask the user for permission.
        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            // Show an explanation to the user; request the permission if the user agrees.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Negative, cancel and any other response all clear the pending pair; only
                        // positive keeps it for the permission callback.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Permission refused.
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            // pendingPermissionRequest still equals type here, so the request code
                            // matches the one used by the direct request below.
                            case DialogInterface.BUTTON_POSITIVE:
                                // User agreed. Request permission.
                                ActivityCompat.requestPermissions(Audio587200.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            default:
                                // Unknown response. Treat as No.
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
        }
        else
        {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
    }

    /**
     * Ask the user to allow writing to system settings.
     */
    private void checkWriteSettingsPermission(int type, final int trackIndex)
    {
        // Store type.
        pendingPermissionRequest = type;
        // Unlike storage, the settings permission is granted on a system settings screen. So this
        // always asks first and resumes from onActivityResult with request code 50.
        pendingTrackIndex = trackIndex;

        // Show an explanation to the user; open the settings screen if the user agrees.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Permission refused.
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // User agreed. Request permission.
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open on this app's entry,
                            // so it must match the application id.
                            intent.setData(Uri.parse("package:com.ixtato.innossbyopesept"));
                            // 50 is the request code onActivityResult waits for; the pending pair
                            // stays set until then.
                            startActivityForResult(intent, 50);
                            break;

                        default:
                            // Unknown response. Treat as No.
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Verify position.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        // Group ids here are the switch cases in onContextItemSelected, and the item id carries
        // the playlist position, so the handler reads both back from the MenuItem.
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the position has an item.
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Populate menu.
        if (ringtoneEnabled && isPhoneNetwork())
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        // Only the ringtone entry also needs a phone radio; notification, alarm and share depend
        // on their flags alone.
        if (notificationEnabled)
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    }

    /**
     * Checks run in order, and each failure ends with a long toast: external storage mounted,
     * playlist present, item found, not a live stream, and a phone radio for ringtones.
     * SetRingtoneService does the work and reports through the RINGTONE_SET and ERROR broadcasts.
     * type must be one of the three RingtoneManager types, since getSoundTypeName throws for
     * others.
     */
    private void setTrackAs(int trackIndex, int type)
    {
        // Verify SD card.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Verify playlist.
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Find item to set.
        AudioItem item = null;
        // An invalid index leaves item null and gets the same toast as a missing item.
        if (playlist.isValidIndex(trackIndex))
            item = playlist.getItem(trackIndex);
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams cannot be set as a sound.
        if (item.trackType.isStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Determine if we can set with this network.
        if (!isPhoneNetwork() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Send command to set ringtone.
        Intent intent = new Intent(this, SetRingtoneService.class);
        // Item, asset folder and type travel as extras because the work runs in a separate
        // service.
        intent.putExtra("com.ixtato.innossbyopesept.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixtato.innossbyopesept.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixtato.innossbyopesept.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    @Override
    public final void onItemSelected(int position)
    {
        // Negative positions, such as a no-position value, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventCategory();
        getString(R.string.Audio587200_activity_title);
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getSectionName()
    {
        return "Audio";
    }

    @Override
    protected final String getTitleText()
    {
        return getString(R.string.Audio587200_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return adConfig.shouldShowAds(this, "none");
    }

    @Override
    protected final void setupContent()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onAdLoaded()
    {
        super.onAdLoaded();
        // The base class reloads its ads first; content ads then go into contentAdLayout, the same
        // container onCreate fills.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View v)
    {
        // Buttons map by view id. Actions reach the service as started-service intents built from
        // the service's own action names, so each one needs a service reference.
        if (v == null)
            return;

        // Map button to action.
        int id = v.getId();
        if (id == R.id.play)
        {
            // Play hands the service this playlist and the list's current index; nothing happens
            // until the service is connected.
            if (service != null)
            {
                // Send action.
                service.setPlaylist(playlist);
                service.startPosition = 0;
                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                int trackIndex = 0;
                // With no playlist the index stays 0.
                if (playlist != null)
                    trackIndex = playlist.getCurrentIndex();
                intent.putExtra("com.ixtato.innossbyopesept.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ixtato.innossbyopesept.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventCategory();
                getString(R.string.Audio587200_activity_title);
            }
        }
        else if (id == R.id.pause)
        {
            if (service != null)
            {
                Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (service != null)
            {
                Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // Get adapter for notify data set changed.
            RecyclerView.Adapter adapter;

            // Verify playlist.
            if (isPlayingThisPlaylist())
            {
                // Issue intent to play previous track.
                Intent intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
                // When the service is on this playlist it picks the previous track itself.
                // Otherwise only the local current index moves and the list is redrawn, without
                // starting playback.
                startService(intent);
            }
            else if (playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else
            {
                // Rewind.
                playlist.moveToPrevious();
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        else if (id == R.id.next)
        {
            // Get adapter for notify data set changed.
            RecyclerView.Adapter adapter;

            // Verify playlist.
            if (isPlayingThisPlaylist())
            {
                // Issue intent to play next track.
                Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
                // Same split as prev: the service advances when it is on this playlist, otherwise
                // the local index makes a manual advance.
                startService(intent);
            }
            else if (playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else
            {
                // Advance.
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggle playlist mode.
            Playlist.ShuffleMode mode = getShuffleMode();
            // SEQUENTIAL goes to SHUFFLE, and any other mode goes back to SEQUENTIAL.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Increment repeat mode.
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Items without an id are not track entries, so the base class gets them.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Group 6 shows info through dialog 3, whose onPrepareDialog starts the fetch from
        // pendingItem. The event is consumed even when there is no playlist or item.
        if (groupId == 6)
        {
            // Show track info.
            if (playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null)
                {
                    selected.trackType.isStream();
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case 1:
                // Sound groups 1 to 3 go through the settings permission first when it is missing.
                // onActivityResult then continues into the storage permission check with the
                // stored type and track.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        checkStoragePermission(1, itemId);
                    else
                        checkWriteSettingsPermission(1, itemId);
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        checkStoragePermission(2, itemId);
                    else
                        checkWriteSettingsPermission(2, itemId);
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        checkStoragePermission(3, itemId);
                    else
                        checkWriteSettingsPermission(3, itemId);
                }
                break;

            case 4:
                if (shareEnabled)
                {
                    // Share the selected track.
                    Intent shareIntent = null;
                    // The share text is the listening_to template around the track; it falls back
                    // to the app name when it comes out empty.
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null)
                        {
                            String shareText = describeItem(selected);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameRes));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            // Download, then play. The play intent names the track, playlist id and manager
            // prefix, plus a PendingIntent that loads the playlist file, so the play request can
            // later be carried out from the PendingIntent alone.
            case 11:
                // Download the track and play it when done.
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.trackType.isStream())
                    {
                        // Each PendingIntent gets its own request code. With flags 0, asking for
                        // one that matches an existing PendingIntent by component, action and
                        // request code returns the old one with its old extras, because extras are
                        // not compared.
                        int requestCode = RequestCodes.next();
                        String title = selected.title;
                        Intent playIntent = new Intent("com.ixtato.innossbyopesept.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.ixtato.innossbyopesept.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixtato.innossbyopesept.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.ixtato.innossbyopesept.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.ixtato.innossbyopesept.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio587200_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.ixtato.innossbyopesept.extra.TITLE", title);
                        Intent loadIntent = Audio587200_PlaylistManager.createLoadIntent(this,
                                "Audio587200_playlist.json");
                        playIntent.putExtra("com.ixtato.innossbyopesept.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Returning true still consumes the menu event after the toast.
                        if (autoplayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise the same request
                        // goes out as a DOWNLOAD intent that starts the service and carries the
                        // PendingIntent as its autoplay target.
                        if (cacheService != null)
                        {
                            cacheService.startDownload(selected.url, false, true, autoplayIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.ixtato.innossbyopesept.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixtato.innossbyopesept.extra.FROM_URI", selected.url);
                            downloadIntent.putExtra("com.ixtato.innossbyopesept.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.ixtato.innossbyopesept.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventCategory();
                        getString(R.string.Audio587200_activity_title);
                    }
                }
                break;

            case 12:
                // Download the track.
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    // Only downloadable, non-live items are fetched; other selections are consumed
                    // silently.
                    if (selected != null && selected.isCacheable() && !selected.trackType.isStream())
                    {
                        // Direct call when bound, otherwise a started-service DOWNLOAD intent with
                        // autoplay off.
                        if (cacheService != null)
                        {
                            cacheService.download(selected.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.ixtato.innossbyopesept.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.ixtato.innossbyopesept.extra.FROM_URI", selected.url);
                        downloadIntent.putExtra("com.ixtato.innossbyopesept.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;

            case 13:
                // Cancel has no intent fallback; it needs the bound cache service.
                if (playlist != null && cacheService != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                        cacheService.cancelDownload(selected.url);
                }
                break;

            // Groups 14 and 15 both play the selected track.
            case 14:
            case 15:
                playTrack(itemId);
                getEventCategory();
                getString(R.string.Audio587200_activity_title);
                break;

            case 16:
                // Pause and stop act only when the service is on a matching playlist and the
                // selected row is its current track. startPosition and resuming are reset
                // first.
                if (service != null && playlist != null
                        && playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    service.startPosition = 0;
                    service.setResuming(false);
                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                }
                break;

            case 17:
                if (service != null && playlist != null
                        && playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    service.startPosition = 0;
                    service.setResuming(false);
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
                break;

            case 18:
                // Restart the track from the beginning.
                if (service != null && playlist != null)
                {
                    // The current track is seeked to 0 in the service and its cached position is
                    // reset. Any other track only has its cached position reset, which needs the
                    // cache service. The list is redrawn only when something changed.
                    boolean changed = false;
                    if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        service.startPosition = 0;
                        service.setResuming(false);
                        service.seekTo(0);
                        if (cacheService != null)
                            cacheService.setPlaybackPosition(playlist.getTrackKey(itemId), 0);
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setPlaybackPosition(playlist.getTrackKey(itemId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                // Delete the cached file.
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                    {
                        // Direct delete when bound, otherwise a DELETE intent that starts the
                        // cache service.
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(selected.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.ixtato.innossbyopesept.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.ixtato.innossbyopesept.extra.FROM_URI", selected.url);
                        startService(deleteIntent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        // Return from the write settings screen opened with code 50. resultCode is not consulted;
        // canWriteSettings is read again instead. On success the stored request continues into the
        // storage permission step.
        case 50 :
            if (canWriteSettings())
            {
                // If there is a pending permission request, use it.
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                {
                    // Check storage permission.
                    checkStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else
            {
                // User didn't grant permission. Clear any pending set as request.
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title.
        setActivityTitle(R.string.Audio587200_activity_title);

        // Inflate the music controls.
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        // The controls live in a stub, which must be inflated before the button lookups below or
        // they would find nothing.
        if (controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            controlStub.setInflatedId(View.NO_ID);
            View root = controlStub.inflate();
            if (root == null)
                controlStub.setVisibility(View.GONE);
        }

        // Set up the buttons.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Get recyclerview.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so adapter changes need not
        // relayout the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Ensure the app name resource is initialized.
        if (appNameRes == -1)
            appNameRes = AppDefaults.getAppNameRes(this);

        // Whether track info is shown or being fetched.
        boolean trackInfoRequested = false;

        // Restore instance state if needed.
        if (savedInstanceState != null)
        {
            // Restore screen and track info states.
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match onSaveInstanceState exactly. A restored pendingItem counts as a
            // track info request even when the dialog itself was not showing.
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoRequested = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore status text.
            statusText = savedInstanceState.getString("StatusText");
            // The title view may still be missing; setTrackTitle keeps the text in statusText
            // either way.
            if (statusText != null)
                setTrackTitle(statusText);

            // Restore progress spinner state.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restore whether we can expand playlist.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get autoplay track.
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // By default, don't start playing at beginning.
        startAtBeginning = false;

        // Load track list. If track list is already being loaded, do nothing but let
        // Playlist Manager finish the job.
        if (Audio587200_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Playlist is currently loading or expanding.
            if (savedInstanceState == null)
            {
                // On a fresh start only the flags are computed, and no second load is started
                // while the manager is busy; after recreation the flags come from saved state. The
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers the list.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio587200_track_types, R.array.Audio587200_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If playlist is expanding, start refresh action.
            if (Audio587200_PlaylistManager.isExpanding(this))
            {
                // If the menu is not built yet, this only marks the spinner as wanted.
                startRefreshSpinner();
            }
        }
        else
        {
            // Determine if playlist is expandable.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio587200_track_types, R.array.Audio587200_track_files);
            // Expandable lists load from the saved file through the playlist manager. The list
            // arrives by broadcast, or PLAYLIST_NOT_LOADED triggers an expansion.
            if (playlistExpandable)
            {
                // Show the refresh item.
                needRefreshAction = true;

                // Load playlist; reload if older than one day unless track info is pending.
                long ms;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. A shown or pending track info
                // passes 0 instead.
                if (showingTrackInfo || trackInfoRequested)
                    ms = 0;
                else
                    ms = 86400000L;
                loadPlaylist(ms);
            }
            else
            {
                // Construct playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // Set playlist key for use if saving and loading from file.
                builder.guid = "Audio587200/playlist_1026074_612866_587200";

                // Load from resources
                builder = builder.fromResources(this, R.array.Audio587200_track_files,
                        R.array.Audio587200_track_titles, R.array.Audio587200_track_descriptions,
                        R.array.Audio587200_track_types);

                // Modes come from stored preferences; the key above is the same one expandPlaylist
                // sets.
                builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                // Non-expandable lists are built from resources right here, then shown by
                // refreshList.
                playlist = builder.build();

                // Set up the recycler view with the shared preferences, the playlist and set autoplay track.
                refreshList();
            }
        }

        // Set required stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Set initial rotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null)
            initialRotation = d.getRotation();

        // Apply current color theme.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2 :
            {
                // Make a Track Info dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Closing the dialog by its button or by cancelling both clear showingTrackInfo,
                // which onPrepareDialog and onSaveInstanceState read.
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Done with Track Info dialog. Clear flag.
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Done with Track Info dialog. Clear flag.
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();
            }
            case 3 :
            {
                // Create "Getting track info" dialog.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling only does work while a fetch runs. removeDialog discards
                            // the dialog, so the next showDialog(3) builds a fresh one.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show or hide share item.
        if (showShareAction)
        {
            // The share item is forced into the action bar with its icon whenever showShareAction
            // is set; otherwise it is removed.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // Show icon.
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Show or hide the spinner.
        if (needRefreshAction)
        {
            // Refresh item should be shown.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // refreshMenuItem must be assigned before this so that a spinner requested earlier can
            // start now.
            if (refreshSpinning)
                startRefreshSpinner();
        }
        else
        {
            // Don't show refresh item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy()
    {
        // Cancel pending track info task.
        if (trackInfoTask != null)
        {
            // cancel(true) interrupts the background work, and a cancelled AsyncTask runs
            // onCancelled instead of onPostExecute.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        // Unbinding happens in onStop; only the reference is dropped here.
        service = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        Playlist.RepeatMode newMode;
        Playlist.ShuffleMode newShuffle;
        switch (item.getItemId())
        {
        case R.id.refresh :
            // Save playlist position and get new track list.
            saveListPosition();
            // The position is saved first so the list can scroll back after the expanded playlist
            // replaces it.
            expandPlaylist();
            getEventCategory();
            getString(R.string.Audio587200_activity_title);
            handled = true;
            break;

        case R.id.share :
            // Share current track.
            String shareText = "";

            // Try to get current track from the service.
            if (service != null && service.isPrepared())
            {
                // Get title of current track.
                String title = service.getNowPlayingText();
                // The no_track placeholder is not a real title and is never shared.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    shareText = getString(R.string.listening_to, title);

                // Get link, if available, for current track.
                AudioItem currentItem = service.getCurrentItem();
                // A link is appended after a space, or stands alone when no title was usable.
                if (currentItem != null && currentItem.isUrlShareable())
                {
                    if (shareText.length() > 0)
                        shareText = shareText + " ";
                    shareText = shareText + currentItem.url;
                }
            }
            // Otherwise try to get current track by current list index.
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                // Get description of item.
                shareText = describeItem(playlist.getCurrentItem());
            }

            // Have we failed to get any text?
            if (shareText.length() == 0)
            {
                // Construct template.
                shareText = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameRes));
            }

            // Start the share activity.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);

            handled = true;
            break;

        case R.id.stop :

            // Stop playback of current track.
            if (service != null)
            {
                Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                startService(intent);
            }

            handled = true;
            break;

        case R.id.goto_current_track :
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

            // Menu mode changes pass null text, so no toast shows.
            case R.id.shuffle_mode_on:
                newShuffle = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(newShuffle, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                newShuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(newShuffle, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a playlist; without one the item falls through
                // to the base class.
                if (playlist != null)
                {
                    newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
        }

        // Have we handled the new options menu item?
        if (!handled)
        {
            // Did not handle the item. Ask supertype to handle it.
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        else
            return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save list position
        saveListPosition();

        isRetaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog. Dialog 2 is filled from the trackInfo fields, and dialog 3
        // starts the fetch for pendingItem.
        if (id == 2)
        {
            // Nothing is filled unless the flag is set and the view from onCreateDialog exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                //
                //  Put track info into dialog.
                //
                View view = trackInfoView;

                // Title.
                TextView tv = (TextView)view.findViewById(R.id.title_text);
                if (tv != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        tv.setText(trackInfoTitle);
                    else
                        tv.setText(getString(R.string.track_has_no_title));
                }

                // Artist heading, line and text.
                View heading = view.findViewById(R.id.artist_heading);
                View line = view.findViewById(R.id.artist_line);
                TextView text = (TextView)view.findViewById(R.id.artist_text);
                // Each section (artist, album, year, listener stats, description) shows its
                // heading, line and text only when its text is non-empty; an empty or null value
                // hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                // Album heading, line and text.
                heading = view.findViewById(R.id.album_heading);
                line = view.findViewById(R.id.album_line);
                text = (TextView)view.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                // Year heading, line and text.
                heading = view.findViewById(R.id.year_heading);
                line = view.findViewById(R.id.year_line);
                text = (TextView)view.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                // Shoutcast heading, line and text.
                heading = view.findViewById(R.id.shoutcast_heading);
                line = view.findViewById(R.id.shoutcast_line);
                text = (TextView)view.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                // Description heading, line and text.
                heading = view.findViewById(R.id.description_heading);
                line = view.findViewById(R.id.description_line);
                text = (TextView)view.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the dialog has laid out. ScrollView
                        // clamps scrollTo to its content, so an earlier call on an unmeasured view
                        // would land at 0. Only the description section restores the scroll
                        // position.
                        final ScrollView scrollView = (ScrollView)view.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Copied to a final local because the callbacks below outlive this call while
            // pendingItem changes.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // Live items fetch remote listener stats unless their location equals lastBadHtml;
                // in that case the info shows at once with ListenerStats.none().
                if (item.trackType.isStream())
                {
                    if (isChangedHtml(item.url))
                    {
                        // Begin fetching current stream info.
                        pendingItem = item;
                        TrackInfoTask.Callbacks callback = new TrackInfoTask.Callbacks()
                        {
                            @Override
                            public void onTrackInfo(ListenerStats stats)
                            {
                                showTrackInfo(item, stats);
                            }
                        };
                        trackInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask.execute(item.url);
                    }
                    else
                    {
                        // Show info without listener stats.
                        showTrackInfo(item, ListenerStats.none());
                    }
                }
                else
                {
                    // Begin fetching current track info.
                    pendingItem = item;
                    TrackInfoTask.Callbacks callback = new TrackInfoTask.Callbacks()
                    {
                        @Override
                        public void onTrackInfo(ListenerStats stats)
                        {
                            showTrackInfo(item, stats);
                        }
                    };
                    // Asset items are read through a file descriptor; anything else is fetched by
                    // URL.
                    if (item.isAsset())
                    {
                        // Read from asset.
                        trackInfoTask = new AssetInfoTask(callback, new Audio587200FileInfoCallback(this, item));
                        try
                        {
                            // Get asset file descriptor.
                            String filename = item.url;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // The playlist folder prefixes the asset name: folder "music" and
                            // location "a.mp3" open "music/a.mp3". A playlist still loading has no
                            // folder yet, so the asset does not open and the fetch is abandoned.
                            if (folder != null && !"".equals(folder))
                                filename = folder + "/" + filename;
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            trackInfoTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the fetch is abandoned and the
                            // progress dialog is removed once this prepare call has returned.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                            }
                        }
                    }
                    else
                    {
                        // Read from URL.
                        trackInfoTask = new UrlInfoTask(callback, new Audio587200FileInfoCallback(this, item));
                        trackInfoTask.execute(item.url);
                    }
                }
            }
            else
            {
                // Remove dialog when UI thread is free.
                if (handler != null)
                {
                    // With no item there is nothing to fetch. Removal is posted so it happens
                    // after showDialog has finished with this dialog.
                    handler.post(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        //
        // Checkable submenu items.
        //

        // Shuffle mode.
        MenuItem root = menu.findItem(R.id.shuffle_mode);
        if (root != null)
        {
            SubMenu sub = root.getSubMenu();
            if (sub != null)
            {
                // The submenu item matching the stored mode is checked; any mode other than
                // SEQUENTIAL checks shuffle on.
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = sub.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        // Repeat mode.
        root = menu.findItem(R.id.repeat_mode);
        if (root != null)
        {
            SubMenu sub = root.getSubMenu();
            if (sub != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any unlisted mode check repeat off.
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK   : id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS  : id = R.id.repeat_mode_all; break;
                }
                MenuItem item = sub.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Handle permission result.
        switch (requestCode)
        {
            case 1 :
            {
                // Codes 1 to 3 are the sound types from checkStoragePermission. An empty
                // grantResults means the request was interrupted and counts as a denial. The
                // pending pair is cleared after every outcome.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted. Request set ringtone.
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2 : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted. Request set notification sound.
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3 : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted. Request set alarm sound.
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default : {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear pending requests.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed on return. EXPANDED re-runs the expansion, SAVED
        // reloads the file with a one-day (86400000 ms) age limit, and other statuses do nothing.
        if (playlistExpandable)
        {
            AdManager.reset();

            // Get playlist manager status.
            PlaylistStatus status = Audio587200_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Reload playlist if it is older than one day.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        isRetaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Store pending item, if any.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        // Store last bad HTML.
        outState.putString("LastBad7Html", lastBadHtml);

        // Store track info dialog state.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is written only while the track info dialog is showing; otherwise
        // onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView;
            View scrollView = view.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Store whether to start progress spinner.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);

        // Store whether to show refresh action.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Store whether playlist is expandable.
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Store status text.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Get player type from shared prefs.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind audio service if not already bound.
        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding blocks a second bindService while one is outstanding; onStop clears
            // it when it unbinds.
            serviceBinding = true;
            Intent intent = new Intent("com.ixtato.innossbyopesept.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixtato.innossbyopesept.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound for the tracks' cache actions; CacheSyncTask runs once it is.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Register local broadcast receiver.
        if (serviceReceiver == null)
        {
            // Create filter for broadcasts.
            IntentFilter filter = new IntentFilter("com.ixtato.innossbyopesept.broadcast.STATE_CHANGED");
            // These action strings must equal what the service broadcasts; AudioServiceReceiver
            // compares against the same literals.
            filter.addAction("com.ixtato.innossbyopesept.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixtato.innossbyopesept.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixtato.innossbyopesept.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixtato.innossbyopesept.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create broadcast receiver.
            serviceReceiver = new AudioServiceReceiver();

            // Register receiver.
            if (serviceReceiver != null)
                localBroadcastManager.registerReceiver(serviceReceiver, filter);
        }

        // Register local broadcast receiver.
        if (ringtoneReceiver == null)
        {
            // Create filter for broadcasts.
            IntentFilter filter = new IntentFilter("com.ixtato.innossbyopesept.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixtato.innossbyopesept.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create broadcast receiver.
            ringtoneReceiver = new SetRingtoneReceiver();

            // Register receiver.
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Register local broadcast receiver.
        if (playlistReceiver == null)
        {
            // Create filter for broadcasts.
            IntentFilter filter = new IntentFilter(
                    "com.ixtato.innossbyopesept.Audio587200.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixtato.innossbyopesept.Audio587200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixtato.innossbyopesept.Audio587200.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixtato.innossbyopesept.Audio587200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixtato.innossbyopesept.Audio587200.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create broadcast receiver.
            playlistReceiver = new PlaylistManagerReceiver();

            // Register receiver.
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Sync UI with service.
        updateFromService();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save expandable playlist.
        if (playlistExpandable && !Audio587200_PlaylistManager.isSavingOrExpanding(this))
        {
            // Skipped while the manager is already saving or expanding; expansion requests a save
            // afterwards anyway.
            savePlaylist();
        }

        // Terminate cache service synchronization.
        if (cacheSyncTask != null)
        {
            // The sync task checks isCancelled once per item, so it stops within one item.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbind.
        if (serviceBound)
        {
            // Unbinds only when bound; the service field itself is cleared in onDestroy.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister a local broadcast receiver.
        if (serviceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        // Unregister a local broadcast receiver.
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister a local broadcast receiver.
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these ends the progress ticker on its next run and makes the views be looked up
        // again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Hide refresh spinner.
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    //
    //    Utility Methods
    //

    @Override
    protected final void onThemeColors(int playerColor, int primaryColor)
    {
        // -1 leaves the controls background as it is. The primary color still goes to
        // applyColorTheme, where -1 means use the toolbar theme.
        if (playerColor != -1)
        {
            controlsColor = playerColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(controlsColor);
        }

        // Apply button colors.
        applyColorTheme(primaryColor);
    }

    private void applyColorTheme(int newColor)
    {
        // The active color is the color of the play and pause buttons, title and times; the
        // inactive color is used for the repeat and shuffle indicators.

        // Determine active color to apply based on incoming color and theme.
        if (newColor == -1)
        {
            // Use the toolbar theme, if any, to determine the color.
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme and newColor -1, activeColor keeps its previous value.
            if (themeId != 0)
            {
                // Set primary color based on this theme.
                activeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeAttributes(this, themeId));
            }
        }
        else
        {
            // Set primary color to specified color.
            activeColor = newColor;
        }

        // Set inactive color to theme primary color or active color.
        inactiveColor = activeColor;
        // Inactive color is the toolbar theme's primary color when it defines one, else the active
        // color.
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            // Set primary color based on this theme.
            inactiveColor = ThemeUtils.getSecondaryAccentColor(ThemeUtils.getThemeAttributes(this, themeId), activeColor);
        }

        // Optional color for play/pause buttons.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Optional color for title and time.
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(activeColor);
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(activeColor);

        // Previous/next buttons use the active color; shuffle/repeat indicators use the inactive color.
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(activeColor);
    }

    /** Indicate whether or not the app can write system settings. */
    private boolean canWriteSettings()
    {
        // Before API 23, WRITE_SETTINGS is granted at install time, so there is no runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /** Get the name of the requested sound type. */
    private String getSoundTypeName(int type)
    {
        int textId;

        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE :
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM :
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(textId);
    }

    /**
     * Determine if the device has a phone radio.
     *
     * @return true if the phone type is unknown or is not PHONE_TYPE_NONE.
     */
    private boolean isPhoneNetwork()
    {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as a phone, so the ringtone entry stays available when
        // the phone type cannot be read.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sends the manager a partial playlist that carries only key, modes and class name, plus the
     * resource arrays to build tracks from. The manager expands and saves it, then answers with
     * PLAYLIST_EXPANDED or an ERROR broadcast, which stop the spinner.
     */
    private void expandPlaylist()
    {
        // Set up expansion intent and playlist manager with partial playlist.
        Intent intent = new Intent("com.ixtato.innossbyopesept.Audio587200.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio587200_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        // Set playlist key for use if saving and loading from file.
        playlistBuilder.guid = "Audio587200/playlist_1026074_612866_587200";

        // Set playlist shuffle and repeat modes.
        playlistBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();

        // Set class name for playlist.
        playlistBuilder.id = this.getClass().getName();

        // Store partial playlist in playlist manager.
        Playlist playlist = playlistBuilder.build();
        // The manager takes the partial list through a static setter. The local variable here
        // shadows the playlist field, which is not changed.
        Audio587200_PlaylistManager.setCurrentPlaylist(playlist);

        // Specify partial playlist by file resources.
        intent.putExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio587200_track_files);
        intent.putExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio587200_track_titles);
        intent.putExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio587200_track_descriptions);
        intent.putExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio587200_track_types);

        // Set to save.
        intent.putExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.FILENAME", "Audio587200_playlist.json");
        // Same file name that loadPlaylist and savePlaylist use.
        intent.putExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show activity status of spinning.
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist, scrolls to the saved top row and, when the service is connected,
     * carries out a pending autoplay. Without a service, autoPlayTrack and startAtBeginning are
     * kept for onServiceConnected.
     */
    private void refreshList()
    {
        //
        // Refresh the list to display current playlist data.
        //

        // Verify recycler view.
        if (recyclerView == null)
            return;

        // Check if adapter exists.
        if (recyclerView.getAdapter() == null)
        {
            // Create adapter. Pass in handlers for context menu and selection.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio587200);
            // The adapter is created once; later calls only swap its playlist.
            recyclerView.setAdapter(adapter);
        }
        else
        {
            // Refresh playlist in adapter.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Go to the last saved list position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Saved by saveListPosition in the activity's own preferences, separate from the file
            // getPrefs opens; 0 when never saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Check if we are autoplaying an item because of an intent.
        if (playlist != null)
        {
            // Verify audio service is not null.
            if (service != null)
            {
                // Determine if we should autoplay by user intent.
                if (autoPlayTrack >= 0)
                {
                    // Determine if audio service is playing this playlist.
                    boolean serviceIsSame = playlist.isSamePlaylist(service.getPlaylist());

                    // Starts when the service is loaded, or when it is paused on a different
                    // playlist. Paused on this playlist, or in any other state, does not start.
                    boolean start = false;
                    if (service.isStopped())
                    {
                        // Audio service is stopped.
                        start = true;
                    }
                    else if (service.isPaused())
                    {
                        if (serviceIsSame)
                            start = false;
                        else
                            start = true;
                    }
                    if (start)
                    {
                        playTrack(autoPlayTrack);
                    }

                    // Do not use autoPlayTrack again.
                    autoPlayTrack = -1;
                }
                else if (startAtBeginning)
                {
                    // Determine if audio service is playing this playlist.
                    boolean serviceIsSame = playlist.isSamePlaylist(service.getPlaylist());

                    boolean start = false;
                    if (service.isStopped())
                    {
                        // Audio service is stopped.
                        start = true;
                    }
                    else if (service.isPaused())
                    {
                        if (serviceIsSame)
                            start = false;
                        else
                            start = true;
                    }
                    if (start)
                        playTrack(0);
                }
                // Cleared whenever a service was present, whether or not playback started.
                startAtBeginning = false;
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat modes live in this file; its name carries no activity-specific part.
        return getSharedPreferences("com.ixtato.innossbyopesept.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Get from preferences.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null)
        {
            // valueOf never returns null, and it throws IllegalArgumentException for a stored
            // string that is not a RepeatMode name. So the fallback below runs only when getPrefs
            // returns null. The default is OFF.
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }

        // If prefs are null, try to get from playlist.
        if (mode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;

            // Try to get from audio service.
            if (service != null)
                return service.getRepeatMode();
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Get from preferences.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null)
        {
            // Same rules as getRepeatMode, with SEQUENTIAL as the default.
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }

        // If prefs are null, try to get from playlist.
        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;

            // Try to get from audio service.
            if (service != null)
                return service.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when both exist and the service's playlist matches this one; this gates the
        // controls, the service broadcasts and the seek bar.
        if (service == null)
            return false;

        if (playlist == null)
            return false;

        return playlist.isSamePlaylist(service.getPlaylist());
    }

    /**
     * Null counts as unchanged, so a live item with no location is shown without stats.
     */
    private boolean isChangedHtml(String url)
    {
        // We do not have a URL to work with or it is the same as the last bad.
        if (url == null || url.equals(lastBadHtml))
            return false;

        return true;
    }

    /** Check whether the cache file for the given location exists. */
    private static boolean isCachedFile(Audio587200 activity, String path)
    {
        // False for a null or empty path or an unbound cache service; otherwise the file behind
        // the cache path must exist.
        return activity.cacheService != null && path != null && path.length() > 0
                && new File(activity.cacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Asks the manager to load the playlist file, passing the maximum age allowed for it. The
     * answer comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        // Start loading playlist in background.
        Intent intent = new Intent("com.ixtato.innossbyopesept.Audio587200.PlaylistManager.action.LOAD", null, this,
                Audio587200_PlaylistManager.class);

        // Pass location of file.
        intent.putExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.FILENAME", "Audio587200_playlist.json");

        // Pass maximum allowed age of file.
        intent.putExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * The list's current index is set before anything else, so it has moved even when the adapter
     * has no item for the position.
     */
    private void playTrack(int position)
    {
        // Set list index of playlist.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // Get adapter to gain access to playable item.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(position);
        if (item == null)
            return;

        // Without a service nothing plays. With one, the service gets this playlist and the track
        // index through a play intent.
        if (service != null)
        {
            // Send action.
            service.setPlaylist(playlist);
            service.startPosition = 0;
            service.setResuming(false);
            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());

            // Pass track index to play.
            intent.putExtra("com.ixtato.innossbyopesept.extra.TRACK_INDEX", position);
            startService(intent);

            // Forces updateFromService to take the new track's title from the service.
            trackTitleView = null;

            // Attempt to bind the audio service if not bound.
            if (!serviceBound)
            {
                // The service reference can outlive its binding, since onServiceDisconnected keeps
                // it. Rebinding with the play intent defers the UI update to onServiceConnected.
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }

            // Update UI from service.
            updateFromService();
        }
    }

    /** Save position of topmost item in Preferences. */
    private void saveListPosition()
    {
        // Get the top view.
        if (layoutManager == null)
            return;

        // Get top row index.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION, returned when no row is fully visible, is stored as 0.
        if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;

        // Save the position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Save index of top row.
                editor.putInt("listIndex", listIndex);

                // Save playback state.
                if (playlist != null)
                {
                    // Playback state and current index are stored beside the row index.
                    String name = playlist.playerState.name();
                    editor.putString("playerState", name);
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are on disk before this returns.
                editor.commit();
            }
        }
    }

    private void savePlaylist()
    {
        // Ask playlist manager to save the playlist.
        Intent intent = new Intent("com.ixtato.innossbyopesept.Audio587200.PlaylistManager.action.SAVE", null, this,
                Audio587200_PlaylistManager.class);

        // Pass location of file.
        intent.putExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.FILENAME", "Audio587200_playlist.json");
        // The manager reads the list to save from its static slot, so the slot is set before the
        // intent starts.
        Audio587200_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /** Pass a new playlist to the audio service, keeping the current track if it is the same list. */
    private void setCurrentPlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist.
        if (service == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = service.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.ensureInitialized();
            // When the service's playlist is not the same as the activity's, it must match
            // newPlaylist or nothing changes. In that case the service's current track is located
            // in newPlaylist. The service list's current index is kept if its item equals the
            // service's current item. Otherwise the current item is looked up with indexOf, then
            // by location. An index of -1 or out of range leaves newPlaylist's index as it was.
            if (!servicePlaylist.isIdentical(playlist))
            {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;

                // Find the track the service is on in the new playlist.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem()))
                {
                    AudioItem current = service.getCurrentItem();
                    if (current != null)
                    {
                        index = newPlaylist.indexOf(current);
                        if (index == -1)
                            index = newPlaylist.indexOfUrl(current.url);
                    }
                    else
                        index = -1;
                }
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            // Playback state is copied from the service whenever the service has a playlist.
            newPlaylist.playerState = service.getState();
        }
        // startPosition is reset to 0 on every handoff, as at the other setPlaylist call sites.
        service.setPlaylist(newPlaylist);
        service.startPosition = 0;
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String text)
    {
        // Update local playlist.
        if (playlist != null)
        {
            // SHUFFLE reshuffles the local list each time it is chosen.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Update service playlist if not null, and shuffle it if its tracks differ from the
        // local playlist.
        Playlist servicePlaylist = null;
        if (service != null)
            servicePlaylist = service.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled only when there is no local list or its tracks differ
            // from it, so a list with the same tracks is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        // Update button.
        updateShuffleIcon(mode);

        // Save to preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by name and read back with valueOf in getShuffleMode.
                String modeName = mode.name();
                editor.putString("PLAYLIST_MODE", modeName);
                editor.commit();
            }
        }

        // Show toast when shuffle mode changes.
        if (text != null && text.length() > 0)
            showToast(text);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String text)
    {
        // Update the mode of the playlist in service.
        if (service != null)
            service.setRepeatMode(mode);

        // Update local playlist.
        if (playlist != null)
            playlist.repeatMode = mode;

        // Update button.
        updateRepeatIcon(mode);

        // Save to preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String modeName = mode.name();
                editor.putString("REPEAT_MODE", modeName);
                editor.commit();
            }
        }

        // Show toast when repeat mode changes.
        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * Show a toast alert box that is non-modal and will disappear after a brief period.
     <p>
     * @param text
     *  any incoming text that should be displayed.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // One Toast is reused and its text updated, rather than a new Toast per message.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Display a standard yes/no dialog asking for confirmation.
     *
     * @param message
     *      text asking for confirmation.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        // Callers pass a listener that switches on which, so one listener serves every button;
        // cancelling goes to onCancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Each step flips the current time view between visible and invisible, and does nothing until
     * the view has been looked up. stopTitleBlink stops it and leaves the view visible.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(
        new Runnable()
        {
            @Override
            public void run()
            {
                // Toggle visibility of the current time.
                if (currentTimeView != null)
                {
                    if (titleVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    titleVisible = !titleVisible;
                }
            }
        });

    /**
     * statusText is stored even when the view is missing. onSaveInstanceState saves it, and
     * updateFromService compares it with the no_track placeholder.
     */
    private void setTrackTitle(String text)
    {
        // Store current text.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /** Stop blinking and show the current time. */
    private void stopTitleBlink()
    {
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    void showTrackInfo(final AudioItem item, final ListenerStats shoutcastInfo)
    {
        // Fields are cleared at once. The UI work is posted to the handler so it runs on the main
        // thread, whatever thread delivered the callback.
        trackInfoTask = null;
        pendingItem = null;

        // Update UI when possible.
        if (handler != null)
        {
            handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Done getting remote. Remove dialog.
                        removeDialog(3);

                        String shoutcastText;
                        // Listener stats section, one value per line, joined by the platform line
                        // separator. Example: title "Radio" with song "Tune" gives "Radio", two
                        // line breaks, then "Tune". A status of 0 reads offline; anything
                        // else reads online.
                        if (shoutcastInfo != null && shoutcastInfo != ListenerStats.none())
                        {
                            String br = System.getProperty("line.separator");

                            // Title with current song, if any.
                            if (shoutcastInfo.getSongTitle().length() > 0)
                                trackInfoTitle = item.title + br + br + shoutcastInfo.getSongTitle();
                            else
                                trackInfoTitle = item.title;

                            // Shoutcast stats.
                            StringBuilder sb = new StringBuilder();

                            // Status text.
                            int id = shoutcastInfo.status != 0
                                     ? R.string.metadata_status_online
                                     : R.string.metadata_status_offline;
                            sb.append(getString(id));
                            sb.append(br);

                            // Listeners text.
                            sb.append(getString(R.string.metadata_current_listeners,
                                    shoutcastInfo.currentListeners,
                                    shoutcastInfo.uniqueListeners));
                            sb.append(br);

                            // Peak listeners text.
                            sb.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners));
                            sb.append(br);

                            // Max listeners text.
                            sb.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners));
                            sb.append(br);

                            // Bitrate text.
                            sb.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
                            shoutcastText = sb.toString();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                            shoutcastText = "";
                        }
                        // Artist, album and year below are always blanked, so those sections stay
                        // hidden in dialog 2.
                        trackInfoShoutcast = shoutcastText;

                        // Album, artist and year.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";

                        // Description.
                        trackInfoDescription = item.description;

                        // Scroll to top
                        trackInfoScrollY = 0;

                        // Show Track Info screen.
                        showingTrackInfo = true;
                        // showingTrackInfo must be set before showDialog, since onPrepareDialog
                        // fills nothing without it.
                        showDialog(2);

                        isChangedHtml(item.url);
                    }
                }
            );
        }
    }

    private void updateFromService()
    {
        // Looked up on every call. Without a seek bar in the layout nothing below runs, including
        // buttons and title.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Check current service and playlist.
            if (service == null || !isPlayingThisPlaylist())
            {
                // Seek bar is not bound to service or shows a different playlist.
                seekBar.setEnabled(false);
                // Not connected, or on another playlist: the controls reset to 0:00, the no_track
                // title and a steady current time.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Update UI in list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                // Update UI for current track.
                seekBar.setEnabled(true);
                // With no track the bar is zeroed and nothing else in this branch is updated.
                // setMax comes before setProgress below because SeekBar clamps progress to its
                // current max.
                if (!service.isPrepared())
                    seekBar.setProgress(0);
                else
                {
                    // Update range.
                    seekBar.setMax(service.getDuration());

                    // If no title, get title from service.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(service.getNowPlayingText());

                    // Update progress.
                    int seekPosition = service.getCurrentPosition();
                    String displayPosition;
                    // -1 from getCurrentPosition or getDuration shows as 0:00.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        displayPosition = TimeFormatter.format(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        displayPosition = "0:00";
                    }
                    setCurrentTimeText(displayPosition);

                    // Update total time.
                    int msecs = service.getDuration();
                    if (msecs != -1)
                        displayPosition = TimeFormatter.format(msecs);
                    else
                        displayPosition = "0:00";
                    setTotalTimeText(displayPosition);

                    // The ticker polls once a second while playing.
                    if (service.isPlaying())
                        seekBar.postDelayed(progressTicker, 1000);
                }

                // Update drag and change position listener.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        // Only user drags seek, and only on this playlist; the time text follows
                        // the drag regardless.
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            // Move player's media to new position if user-initiated.
                            if (!fromUser || service == null)
                                return;
                            if (isPlayingThisPlaylist())
                                service.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                });

                updatePlayPauseButtons(service.isPlaying());
            }
        }
    }

    private Runnable progressTicker = new Runnable()
    {
        @Override
        public void run()
        {
            // Ends the one-second chain when the service or seek bar is gone, or when playback has
            // stopped.
            if (service == null)
                return;
            if (seekBar == null)
                return;
            int seekPosition = service.getCurrentPosition();
            String displayPosition;
            if (seekPosition != -1)
            {
                seekBar.setProgress(seekPosition);
                displayPosition = TimeFormatter.format(seekPosition);
            }
            else
            {
                seekBar.setProgress(seekPosition);
                displayPosition = "0:00";
            }
            setCurrentTimeText(displayPosition);
            if (service.isPlaying())
                seekBar.postDelayed(progressTicker, 1000);
        }
    };

    private void updatePlayPauseButtons(boolean playing)
    {
        // Show or hide play and pause buttons.
        boolean show = (playing && isPlayingThisPlaylist());
        // Exactly one of play and pause is visible; pause shows only while this playlist is
        // playing.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button == null)
            return;

        int color;
        // SHUFFLE keeps the current drawable and takes the active color; other modes reset the
        // drawable and use the inactive color.
        switch (mode)
        {
            case SEQUENTIAL  :
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE     :
                color = activeColor;
                break;
            default          :
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
        }

        // Update the color.
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button == null)
            return;

        int color;
        // ONE_TRACK uses the repeat-one drawable. ONE_TRACK and ALL_TRACKS take the active color
        // and OFF the inactive one. The final SRC_IN filter sets the tint in every case.
        switch (mode)
        {
            case OFF         :
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK   :
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS  :
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default          :
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
        }

        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            // Action bar is live. Clear spinning flag so we won't try
            // to start spinner again.
            refreshSpinning = false;
        }
        else
        {
            // Set flag indicating we want the spinner to start when
            // the menu item becomes available.
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a deferred start is cancelled too.
        refreshSpinning = false;
    }

    public class SetRingtoneReceiver extends  BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.ixtato.innossbyopesept.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.ixtato.innossbyopesept.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends  BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // LOADED and EXPANDED both replace the playlist with the manager's current one.
            // changePlayback is computed first, against the old playlist: the service takes the
            // new list only if it had none or was on a matching one. Modes are read before the
            // swap because getRepeatMode and getShuffleMode fall back to the playlist field when
            // preferences are unavailable.
            if ("com.ixtato.innossbyopesept.Audio587200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Determine whether the service should take over the loaded playlist.
                boolean changePlayback = false;
                if (service != null)
                {
                    Playlist servicePlaylist = service.getPlaylist();
                    changePlayback = (servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist);
                }

                // Get the last repeat and shuffle modes.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                // Get last loaded playlist and display contents.
                Playlist loaded = Audio587200_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    // Replace global playlist object with loaded playlist.
                    playlist = loaded;

                    // Set repeat and shuffle mode back to previous setting.
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Ensure that audio service has latest playlist.
                    setCurrentPlaylist(playlist);

                    // Set up the recycler view with the shared preferences, the playlist and set autoplay track.
                    refreshList();

                    // Update UI.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save playlist.
                    savePlaylist();

                    // Pass the playlist to the service.
                    if (changePlayback)
                    {
                        // changePlayback can be true only when service was non-null.
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }

                    // Update UI.
                    updateFromService();

                    //
                    // Start blinking text if audio is paused.
                    //
                    if (service != null)
                        if (isPlayingThisPlaylist())
                            if (service.getState() == AudioService.PlaybackState.Paused)
                                if (titleBlinker != null)
                                    titleBlinker.start();
                }
            }
            else if ("com.ixtato.innossbyopesept.Audio587200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the partial playlist.
                expandPlaylist();
            }
            else if ("com.ixtato.innossbyopesept.Audio587200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean changePlayback = false;
                if (service != null)
                {
                    Playlist servicePlaylist = service.getPlaylist();
                    changePlayback = (servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist);
                }

                // Get the last repeat and shuffle modes.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                // Get last loaded playlist and display contents.
                Playlist expanded = Audio587200_PlaylistManager.getCurrentPlaylist();
                // Unlike LOADED, the expanded list is not saved again here, since the expansion
                // request asked the manager to save it.
                if (expanded != null)
                {
                    // Replace global playlist object with loaded playlist.
                    playlist = expanded;

                    // Set repeat and shuffle mode.
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Ensure that audio service has latest playlist.
                    setCurrentPlaylist(playlist);

                    // Set up the recycler view with the shared preferences, the playlist and set autoplay track.
                    refreshList();

                    // Update UI.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Pass the playlist to the service.
                    if (changePlayback)
                    {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                }

                // Stop any refresh spinner.
                stopRefreshSpinner();
            }
            else if ("com.ixtato.innossbyopesept.Audio587200.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Get status from intent.
                String statusString = intent.getStringExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.STATUS");
                // A missing status is ignored; a present one must name a PlaylistStatus constant,
                // or valueOf throws.
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        // Only an expansion error stops the spinner; load and save errors change
                        // nothing.
                        case ERROR_EXPANDING      :
                        {
                            // Stop any refresh spinner.
                            stopRefreshSpinner();
                            break;
                        }
                        case ERROR_LOADING        :
                        case ERROR_SAVING         :
                        default                   :
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends  BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends  BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts are dropped unless the service is on this playlist, so another playlist's
            // playback never changes these controls.
            String action = intent.getAction();

            // Only handle broadcasts for the playlist being played.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.ixtato.innossbyopesept.broadcast.STATE_CHANGED".equals(action))
            {
                // Get state from intent.
                String state = intent.getStringExtra("com.ixtato.innossbyopesept.extra.STATE");
                intent.getIntExtra("com.ixtato.innossbyopesept.extra.PLAYER_TYPE", 0);
                // STATE must hold a PlaybackState name; a missing or unknown value makes valueOf
                // throw.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Paused starts the blinking time; Playing, Preparing and Stopped stop it
                    // through stopTitleBlink.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    }
                    case Playing:
                    {
                        updateFromService();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Preparing:
                    {
                        // Get and show title of this track.
                        if (service != null)
                        {
                            setTrackTitle(service.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        // Clear seek bar.
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped blanks the title unless it already shows the no_track placeholder.
                    case Stopped:
                    {
                        // Reset seek bar and buttons.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopTitleBlink();

                        // Clear title unless it shows the default text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }
                }

                // Update list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the list so row states follow the service.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.ixtato.innossbyopesept.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position reads as 0 and shows 0:00.
                    int seekPosition = intent.getIntExtra("com.ixtato.innossbyopesept.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String displayPosition = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(displayPosition);
                }
            }
            else if ("com.ixtato.innossbyopesept.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Get now playing text.
                String displayText = intent.getStringExtra("com.ixtato.innossbyopesept.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While stopped, other text becomes
                // an empty title unless the placeholder is already showing.
                if (displayText == null || displayText.length() == 0)
                    displayText = getString(R.string.no_track);
                else if (service != null)
                {
                    if (service.getState() == AudioService.PlaybackState.Stopped)
                    {
                        // Clear text if not the default.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            displayText = "";
                    }
                }
                setTrackTitle(displayText);
            }
            else if ("com.ixtato.innossbyopesept.broadcast.ERROR".equals(action))
            {
                // Get error message from intent.
                String errorMessage = intent.getStringExtra("com.ixtato.innossbyopesept.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Background task to reconcile the playlist with the audio player and audio cache.
     */
    final class CacheSyncTask extends AsyncTask
    {
        // Activity.
        Audio587200 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Verify playlist and cache service.
            Boolean changed = false;
            // activity must be assigned before execute, since it is dereferenced on the background
            // thread without a check. With no playlist or cache service, nothing is checked and
            // false is returned.
            if (activity.playlist == null || activity.cacheService == null)
            {
                return changed;
            }

            // Get storage and network state.
            boolean isStorageAvailable = CachePolicy.isStorageReady();
            boolean isNetworkAvailable = CachePolicy.canDownload();

            // With a service, play state is reconciled as well; without one, only kept and
            // downloaded files are checked.
            if (activity.service != null)
            {
                // Determine if audio service is playing this playlist.
                boolean serviceHasPlaylist = activity.playlist.isSamePlaylist(activity.service.getPlaylist());

                // Get player item.
                AudioItem playItem = serviceHasPlaylist ? activity.service.getCurrentItem() : AudioItem.empty();

                // Check against each playlist item.
                int ndx = 0;
                // size is read once. isCancelled is checked per item, so a cancel from onStop
                // stops the loop within one item.
                int ln = activity.playlist.size();
                for (; ndx < ln; ++ndx)
                {
                    // Check for cancel request.
                    if (this.isCancelled())
                    {
                        // Do not process any more items.
                        break;
                    }

                    // Get item
                    AudioItem item = activity.playlist.getItem(ndx);
                    if (item == null)
                        continue;

                    String url = item.url;

                    // Is this item on the player?
                    boolean isPlayItem = item.matches(playItem);

                    // Is item in offline store?
                    if (activity.cacheService.isTracked(url))
                    {
                        CacheItem cacheItem = activity.cacheService.getItem(url);

                        // Check kept file.
                        if (cacheItem.complete)
                        {
                            // A kept item whose file is gone, or whose storage is unavailable,
                            // loses its complete flag.
                            boolean allow = isStorageAvailable && isCachedFile(activity, cacheItem.fileName);
                            if (!allow)
                            {
                                // Cached file is missing.
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            // A finished download is marked kept if its file exists, and reset to
                            // NONE otherwise; both count as a change.
                            boolean allow = isStorageAvailable && isCachedFile(activity, cacheItem.fileName);
                            if (allow)
                            {
                                // Set to keep.
                                activity.cacheService.setDownloaded(url, true);
                            }
                            else
                            {
                                // Cached file is missing.
                                activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        // View state of item.
                        CacheItem.CacheState state = cacheItem.state;

                        // If the network is available, start any queued downloads.
                        if (isNetworkAvailable && state == CacheItem.CacheState.QUEUED)
                        {
                            // Download the item.
                            if (item.isCacheable())
                            {
                                // Queued items are downloaded only while the network is available,
                                // and only if downloadable and not live.
                                if (!item.trackType.isStream())
                                    activity.cacheService.download(item.url);
                            }
                        }

                        // Does audio service say this item is no longer being played?
                        else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                        {
                            // Items marked PLAYING or STREAMING that are not the service's current
                            // item on this playlist are set to STOPPED.
                            if (!serviceHasPlaylist || !isPlayItem)
                            {
                                activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    //
                    // Set status if file is playing or paused.
                    //
                    if (serviceHasPlaylist && isPlayItem)
                    {
                        // The service's current item gets STREAMING or PLAYING while playing, and
                        // PAUSED while paused.
                        if (activity.service.isPlaying())
                        {
                            if (activity.service.isStreaming())
                                activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                            else
                                activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                            changed = true;
                        }
                        else if (activity.service.isPaused())
                        {
                            activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }

            //
            // No audio service. Only check kept and downloaded files.
            //
            else
            {
                // Check against each playlist item.
                int ndx = 0;
                int ln = activity.playlist.size();
                for (; ndx < ln; ++ndx)
                {
                    // Check for cancel request.
                    if (this.isCancelled())
                    {
                        // Do not process any more items.
                        break;
                    }

                    // Get item.
                    AudioItem item = activity.playlist.getItem(ndx);
                    if (item == null)
                        continue;
                    String url = item.url;

                    // Is item in offline store?
                    if (activity.cacheService.isTracked(url))
                    {
                        CacheItem cacheItem = activity.cacheService.getItem(url);

                        // Check kept file.
                        if (cacheItem.complete)
                        {
                            boolean allow = isStorageAvailable && isCachedFile(activity, cacheItem.fileName);
                            if (!allow)
                            {
                                // Cached file is missing.
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            boolean allow = isStorageAvailable && isCachedFile(activity, cacheItem.fileName);
                            if (allow)
                            {
                                // Set to keep.
                                activity.cacheService.setDownloaded(url, true);
                            }
                            else
                            {
                                // Cached file is missing.
                                activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            // The result tells onPostExecute whether the list needs redrawing.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object taskResult)
        {
            boolean changed = (Boolean)taskResult;
            // A cancelled task never redraws, even if it changed cache state.
            if (!this.isCancelled() && changed)
            {
                //
                // If an item has changed, refresh the list.
                //
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
