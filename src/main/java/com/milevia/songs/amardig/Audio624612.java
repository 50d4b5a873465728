/*
 * Drives a screen that lists one playlist of audio tracks, with play, pause, previous, next,
 * shuffle, repeat and seek controls and a per-row context menu for track info, ringtone,
 * notification and alarm sounds, sharing and cache downloads. onStart binds a playback service and
 * a cache service and registers three local broadcast receivers, and onStop undoes all of that, so
 * the service fields are only meant to be used between those two calls. The playlist is either
 * built at once from resource arrays in onCreate or loaded and expanded by a separate playlist
 * manager service. The manager's broadcasts replace the playlist field, hand it to the playback
 * service and refresh the list adapter. Playback broadcasts then drive the title, seek bar and
 * buttons, while a background task reconciles each track's cache entry with the files on storage
 * and with what is playing.
 */
package com.milevia.songs.amardig;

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
import android.content.res.Resources;
import android.graphics.Color;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.milevia.songs.amardig.AudioService.PlaybackState;
import com.milevia.songs.amardig.Playlist.AdvanceReason;
import com.milevia.songs.amardig.Playlist.PlaylistBuilder;
import com.milevia.songs.amardig.Playlist.PlaylistType;
import com.milevia.songs.amardig.Playlist.RepeatMode;
import com.milevia.songs.amardig.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The control buttons send their clicks to onClick, and refreshPlaylistAdapter passes this
 * activity to the adapter as both its row-click listener and its context-menu listener, so
 * onItemClick and onCreateContextMenu receive row indexes from the list.
 */
public class Audio624612 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable is the
     * only reader in this class.
     */
    private static AndromoActivity.ParentHelper sharedHelper = new AndromoActivity.ParentHelper();
    private static boolean sDefaultFlag = true;
    /**
     * Position of this class in the activity_000_classes array, searched once in onCreate; it
     * stays -1 when the class is not listed, and ActivityTitles.getTitle receives it when share
     * text falls back to the activity title.
     */
    int activityIndex = -1;
    /**
     * Set from the toolbar swatch's start colour and used as the background of the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing. It is saved
     * under StatusText, and several paths compare it with the no_track string to decide whether
     * the service's now-playing text may replace it or whether a stopped track should clear it.
     */
    private String statusText;
    /**
     * Assigned when playerConnection connects and nulled in onDestroy; almost every control path
     * checks it for null because it is absent before the first bind completes.
     */
    private AudioService audioService;
    /**
     * Each receiver field doubles as a registration flag: onStart registers only when it is null,
     * and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Sound request waiting for a permission answer, 1 ringtone, 2 notification, 3 alarm, with
     * pendingItemIndex holding the row; -1 in both means nothing is pending, and each answer path
     * resets both.
     */
    private int pendingSoundType = -1;
    private int pendingItemIndex = -1;
    /**
     * True between the cache connection's onServiceConnected and onStop's unbind, or a disconnect;
     * onStart binds the cache service only while it is false.
     */
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Holds at most one running CacheSyncTask: startCacheSync replaces it only once its status is
     * FINISHED, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view inflated for dialog 2; fillTrackInfoViews writes into it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The track info fields hold the text dialog 2 shows, filled by showTrackInfo and saved and
     * restored with the instance state, so a recreated screen can show the dialog again without
     * repeating the lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up while the progress dialog 3 is up. It is non-null only
     * during a lookup and is saved as GettingTrackInfo, so a recreated screen restarts an
     * unfinished lookup.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoLoader infoTask;
    /**
     * The stream whose status page last failed, compared with a stream uri by
     * isNotLastFailedStream. Saved and restored under "LastBad7Html".
     */
    volatile String lastFailedStreamUri;
    /**
     * One Toast is created on first use and reused, so each message only swaps the text of the
     * same toast object.
     */
    private Toast toast = null;
    /**
     * Default is white with its alpha lowered by 0x20: 0xFFFFFFFF minus 0x20000000 gives
     * 0xDFFFFFFF. applyThemeColors in onCreate replaces both colours with theme-derived values.
     */
    private int activeControlColor = Color.WHITE - 0x20000000;
    private int inactiveControlColor = Color.WHITE - 0x20000000;
    /**
     * True when the playlist comes through the playlist manager rather than straight from resource
     * arrays; it makes onStop save the list and onRestart reload or re-expand it, and it survives
     * recreation as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * When true, whichever of onServiceConnected or refreshPlaylistAdapter finds both a playlist
     * and a service plays track 0 and clears the flag; onCreate resets it to false.
     */
    private boolean startPlaybackPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose expanded action view serves as the progress indicator; null until
     * the menu is built or when the menu has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
     * expand the item once it is created; saved as StartProgressWhenActionReady.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is showing; fillTrackInfoViews does nothing while it is false, and both
     * dialog buttons clear it.
     */
    boolean showingTrackInfo;
    /**
     * Shared by reference with the adapter and, after a hand-over, often with the playback
     * service, so index and mode changes made here can be seen by both.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Connection for the playback service, bound with BIND_AUTO_CREATE from onStart and from
     * playTrackAt.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object; the null checks below allow
            // for audioService being null even after a connection.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed first, from whatever playlist the service already has,
            // before the playlist reconciliation below may change it.
            updateControls();

            // A service paused on this playlist makes the current time blink at once, as a pause
            // broadcast would have done while the screen was away.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == PlaybackState.Paused) {
                startTitleBlink();
            }

            // When the service already holds a non-empty list that isSamePlaylist with ours, the
            // screen adopts the service's object so both share one instance and its current index.
            // When the service holds nothing, it receives ours. A different non-empty list in the
            // service is left playing.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        // Each hand-over in this class resets pendingAdvance to 0, and the ones
                        // here also turn auto-advance off.
                        audioService.pendingAdvance = 0;
                        audioService.setAutoAdvance(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // An empty service list is treated like none, so ours replaces it.
                    audioService.setPlaylist(playlist);
                    audioService.pendingAdvance = 0;
                    audioService.setAutoAdvance(false);
                }
                // A track index from the AutoPlayTrack extra takes priority over
                // startPlaybackPending; both are cleared so playback starts only once, and
                // refreshPlaylistAdapter does the same job if the playlist arrives after the
                // service.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }

            // Saved preferences win over the playlist's own modes, so the icons show what
            // getShuffleMode and getRepeatMode report.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * True between a completed bind and onStop; playTrackAt binds again only while it is false.
     */
    private boolean serviceBound;
    /**
     * Set as soon as a bind is requested, so onStart does not bind a second time while the first
     * is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested;
    /**
     * Connection for the cache service, bound from onStart while cacheServiceBound is false.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The service's cache is switched to audio_cache.dat. If the service holds a cache
            // under another filename, that cache is stored with putCache and saved before the load
            // with false. A cache with no filename is loaded with true, and no cache at all is
            // loaded with false.
            final String CACHE_FILENAME = "audio_cache.dat";
            AudioCacheService cacheService = audioCacheService;
            if (CACHE_FILENAME.length() > 0) {
                if (cacheService.cache != null) {
                    if (!CACHE_FILENAME.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null
                                || cacheService.currentFilename.length() <= 0) {
                            cacheService.loadCache(CACHE_FILENAME, true);
                        } else {
                            // Store the previous cache before switching
                            AudioCacheService.putCache(cacheService.currentFilename, cacheService.cache);
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.loadCache(CACHE_FILENAME, false);
                        }
                    }
                } else {
                    cacheService.loadCache(CACHE_FILENAME, false);
                }
            }
            // If Audio624612_cache.dat is found and is not the service's current file,
            // AudioCacheLoader is started for it with the MERGE_AND_DELETE extra set.
            AudioCacheService playlistCacheService = audioCacheService;
            String cacheFilename = "Audio624612_cache.dat";
            if (cacheFilename.length() > 0 && !AudioCacheService.isNotFound(playlistCacheService, cacheFilename)
                    && !cacheFilename.equals(playlistCacheService.currentFilename)) {
                Intent cacheIntent = new Intent(playlistCacheService, AudioCacheLoader.class);
                cacheIntent.putExtra("com.milevia.songs.amardig.extra.FILENAME", cacheFilename);
                cacheIntent.putExtra("com.milevia.songs.amardig.extra.MERGE_AND_DELETE", true);
                playlistCacheService.startService(cacheIntent);
            }
            // A sync runs only when the playlist also exists; if the playlist arrives later,
            // refreshPlaylistAdapter starts the sync instead.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            playbackLoader = null;
        }
    };
    private AudioCacheService audioCacheService;
    private AudioCacheListener playbackLoader;
    /**
     * The seek bar and the three text views are found lazily and cached; onStop drops
     * trackTitleView and seekBar so they are looked up again on the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The four menu switches gate both the context-menu entries and the handlers in
     * onContextItemSelected, so turning one off removes both the row entry and its action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with a share icon; when
     * false the share item is removed.
     */
    private boolean shareActionEnabled = true;
    /**
     * Each tick flips the visibility of the current-time text, which makes the position blink
     * while the track is paused. startTitleBlink schedules the timer's task and resetTitleBlink
     * stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag is flipped after it is applied, so starting from false the first tick
                // hides the time, the second shows it, and so on.
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first blink tick hides the time.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created during construction on the main thread, so posted runnables run on the main thread,
     * where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second while it plays and writes it to the seek bar and
     * current time. The chain reposts itself only while isPlaying is true, so it ends by itself on
     * pause or stop; updateControls and the Playing broadcast start it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            // Returns before reposting, so a null service also ends the chain.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getPosition();
                // -1 means the position is unknown; the seek bar then gets -1, which it clamps to
                // its minimum, and the text shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private int lastRotation = -1;
    /**
     * Row index from the AutoPlayTrack intent extra, or -1; it is consumed by onServiceConnected
     * or refreshPlaylistAdapter, whichever sees both the playlist and the service first.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Builds the text used for sharing a row. A titled item gives "title (album, artist, year)",
     * leaving out empty parts and dropping the brackets when all three are empty, followed by a
     * space and the address when the item has a web address. An untitled item gives just its
     * address. The result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        CharSequence itemDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)"; with an album "Live" as well it gives "Song (Live, Band, 1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            title += artist;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else if (haveYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // The address is added only for web addresses.
                if (item.hasWebUri()) {
                    if (title.length() > 0) {
                        title += ' ';
                    }
                    title += item.uri;
                }
                itemDescription = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    itemDescription = item.uri;
                }
            }
        }
        // Even an empty description goes through listening_to, so the caller gets the format's own
        // text rather than an empty string.
        return getString(R.string.listening_to, itemDescription);
    }

    /**
     * Checks storage, track kind and phone support, then hands the item, the playlist folder and
     * the RingtoneManager type to SetRingtoneService, which reports back through broadcasts to
     * SetRingtoneReceiver. Each failed check ends with a toast instead.
     */
    private void setItemAsSound(int index, int type) {
        // getSoundTypeName throws for anything but the three RingtoneManager types; callers here
        // pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            // An out-of-range index leaves item null and ends in the could-not-get-item toast
            // rather than an exception.
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                // Live streams cannot be set as a sound.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                // Only the ringtone type needs a phone; notification and alarm sounds are allowed
                // without one.
                if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.milevia.songs.amardig.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.milevia.songs.amardig.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.milevia.songs.amardig.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to LOAD the saved playlist JSON file, passing the age limit in
     * milliseconds. The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
     * makes the receiver expand the playlist from resources instead. onCreate normally passes
     * 24*60*60*1000 = 86,400,000, and 0 while track info is being restored.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent startIntent = new Intent("com.milevia.songs.amardig.Audio624612.PlaylistManager.action.LOAD",
                null, this, Audio624612_PlaylistManager.class);
        startIntent.putExtra("com.milevia.songs.amardig.PlaylistManager.extra.FILENAME", "Audio624612_playlist.json");
        startIntent.putExtra("com.milevia.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(startIntent);
    }

    /**
     * False for a null uri and for the stream whose status page last failed; when no stream has
     * failed yet, any non-null uri gives true.
     */
    private boolean isNotLastFailedStream(String uri) {
        return uri != null && !uri.equals(lastFailedStreamUri);
    }

    /**
     * Fills the track info fields for dialog 2. Metadata counts as present only when it is
     * non-null and is not the very object returned by TrackMetadata.empty(), a reference
     * comparison. Without metadata the title and description come straight from the item and the
     * other fields are cleared.
     */
    void showTrackInfo(final AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String trackTitle = item.title;
            String artist = "";
            String album = "";
            String year = "";
            String metadataString = "";
            String nl = System.getProperty("line.separator");
            String desc = item.description;

            // Example: item title "Radio" and metadata title "Now" give "Radio", two line
            // separators, then "Now"; an empty metadata title leaves "Radio" alone.
            if (metadata.getTitle().length() > 0) {
                trackTitle = item.title + nl + nl + metadata.getTitle();
            }
            trackInfoTitle = trackTitle;

            // A non-zero status is shown as online and zero as offline; the listener counts and
            // the bitrate follow on separate lines, and the whole block goes into the section
            // shown under the shoutcast heading.
            metadataString += getString(metadata.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            metadataString += nl;

            metadataString += getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.maxCurrentListeners) + nl;
            metadataString += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl;
            metadataString += getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl;
            metadataString += getString(R.string.metadata_bitrate, metadata.bitrate);
            trackInfoShoutcast = metadataString;

            trackInfoArtist = artist;
            trackInfoAlbum = album;
            trackInfoYear = year;
            trackInfoDescription = desc;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
        }
    }

    /**
     * Ends a lookup and shows its result. The task and item are cleared first, so a finished
     * lookup is neither saved in instance state nor cancellable, then the dialog work is posted to
     * the main thread through handler.
     */
    private void describeAndShow(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds a fresh one and runs onPrepareDialog again.
                    Audio624612.this.removeDialog(3);
                    showTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // calls fillTrackInfoViews, which returns early while the flag is false.
                    showingTrackInfo = true;
                    Audio624612.this.showDialog(2);
                    isNotLastFailedStream(item.uri);
                }
            });
        }
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the track the service is on.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until both the service and the new list exist; otherwise the list always
        // ends up in the service unless the checks below return early.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkConsistency();
                // When called from PlaylistManagerReceiver, the playlist field has already been
                // set to newPlaylist, so this compares the freshly loaded list with the service's
                // list field by field.
                Playlist current = playlist;
                boolean same = true;
                // Two different objects count as the same only when every listed field matches; a
                // null playlist field fails the instanceof test and counts as different.
                if (current != serviceList) {
                    if (current instanceof Playlist) {
                        Playlist other = current;
                        if (!ObjectUtils.equal(serviceList.title, other.title)
                                || !ObjectUtils.equal(serviceList.id, other.id)
                                || !ObjectUtils.equal(serviceList.sourcePath, other.sourcePath)
                                || !ObjectUtils.equal(serviceList.folder, other.folder)
                                || !ObjectUtils.equal(serviceList.shuffleMode, other.shuffleMode)
                                || !ObjectUtils.equal(serviceList.type, other.type)
                                || !ObjectUtils.equal(serviceList.repeatMode, other.repeatMode)
                                || !ObjectUtils.equal(serviceList.ownerClassName, other.ownerClassName)
                                || !ObjectUtils.equal(serviceList.items, other.items)
                                || !ObjectUtils.equal(serviceList.shuffleOrder, other.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                // A differing list that still isSamePlaylist with the loaded one is replaced but
                // keeps its place; an unrelated list is left in the service untouched.
                if (!same) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while its item still matches the item
                    // actually playing; otherwise the playing item is searched for in the new
                    // list.
                    int index = serviceList.getCurrentIndex();
                    // Example: service index 3 whose item is no longer the playing one, while the
                    // playing item sits at index 5 of the new list; the search finds 5 and the new
                    // list is moved there.
                    if (index == -1 || !AudioItem.same(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        index = -1;
                        if (nowPlaying != null) {
                            // Look for the same item first, then for the same address.
                            if (newPlaylist.items != null && nowPlaying != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (nowPlaying.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            // The address search ignores case, so a copy of the track whose item
                            // differs in other fields is still found by its address.
                            if (index == -1) {
                                String uri = nowPlaying.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A search that found nothing leaves index at -1, which isValidIndex rejects,
                    // so the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, which saveListScroll later
                // writes as playerState.
                newPlaylist.playerState = audioService.getState();
            }
            // pendingAdvance is reset here, but auto-advance is not touched, unlike in the
            // hand-overs in onServiceConnected and playTrackAt.
            audioService.setPlaylist(newPlaylist);
            audioService.pendingAdvance = 0;
        }
    }

    /**
     * Returns the user's current shuffle mode (from preferences).
     */
    private ShuffleMode getShuffleMode() {
        // loadSavedShuffleMode falls back to SEQUENTIAL when nothing is saved, so the fallbacks
        // below are reached only when the preferences object is null.
        ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Sets the user's current shuffle mode.
     *
     * @param mode The new shuffle mode.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Reshuffling happens only when switching to SHUFFLE; switching back to SEQUENTIAL
            // leaves the old shuffle order in place.
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // The service list normally receives a copy of the local shuffle order so both lists play
        // in the same order. Example: local order of 10 entries and a service list of 10 items
        // means the order is copied; with 12 service items it is shuffled on its own. An empty
        // service list also receives the copy.
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean needShuffle = true;
                if (playlist != null && playlist.shuffleOrder != null) {
                    if (serviceList.items == null || serviceList.items.size() == 0
                            || playlist.shuffleOrder.size() == serviceList.items.size()) {
                        serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        needShuffle = false;
                    }
                }
                if (needShuffle) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Remember mode in preferences
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor spe = prefs.edit();
            if (spe != null) {
                spe.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the saved mode is in place before the next
                // getShuffleMode call.
                spe.commit();
            }
        }

        // Menu selections pass null and change the mode silently; the shuffle button passes a
        // message and gets a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the shuffle icon to the specified mode.
     *
     * @param mode The mode to show.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int newColor;
            // SHUFFLE keeps whatever drawable the button has and only switches it to the active
            // colour; SEQUENTIAL restores the shuffle drawable in the inactive colour.
            switch (mode) {
                case SEQUENTIAL:
                    newColor = inactiveControlColor;
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    newColor = activeControlColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the repeat icon to the specified mode.
     *
     * @param mode The mode to show.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int newColor;
            // OFF uses the plain repeat drawable in the inactive colour, ONE_TRACK the repeat-one
            // drawable in the active colour, and ALL_TRACKS the plain drawable in the active
            // colour.
            switch (mode) {
                case OFF:
                    newColor = inactiveControlColor;
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    newColor = activeControlColor;
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    newColor = activeControlColor;
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns the user's current repeat mode (from preferences).
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Sets the user's current repeat mode.
     *
     * @param mode The new repeat mode.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Remember mode in preferences
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor spe = prefs.edit();
            if (spe != null) {
                spe.putString("REPEAT_MODE", mode.name());
                spe.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Displays a confirm dialog.
     *
     * @param message         The message to display.
     * @param buttonListener  The listener to notify of OK or cancel.
     * @param cancelListener  The listener to notify of a cancel event.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument;
        // dismissing with back or outside goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows/hides the play/pause controls when the playback state changes.
     *
     * @param playing The current playback state. True if playing selected track, false otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when the service is playing this screen's playlist; exactly one of
        // play and pause is visible at a time, so a service playing another list still shows play.
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows a toast message.
     *
     * @param message The message to show. If null or "", no message is displayed.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // makeText gets an empty text only to create the toast object; the real message is set
            // just below.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Requests the WRITE_SETTINGS permission.
     *
     * @param type The request code of the sound to set after permission granted.
     */
    private void requestWriteSettingsThenSet(int type, int index) {
        // Both values survive the trip to the settings screen, and onActivityResult continues from
        // them when the request code 50 comes back.
        pendingSoundType  = type;
        pendingItemIndex = index;

        DialogInterface.OnClickListener buttonListener = new Dialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: address opens the write-settings page for this app alone.
                        intent.setData(Uri.parse("package:com.milevia.songs.amardig"));
                        // Request code 50 is the value onActivityResult checks for.
                        startActivityForResult(intent, 50);
                        break;
                    // The negative button lands here as well, dropping the pending request.
                    default:
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                buttonListener, cancelListener);
    }

    /**
     * Returns whether it is okay to use the WRITE_SETTINGS permission.
     *
     * @return True if the app is allowed to write system settings, false otherwise.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        // Before API level 23 (M) this permission is granted at install, so the result is always
        // true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Requests the WRITE_EXTERNAL_STORAGE permission.
     *
     * @param type The request code of the sound to set after permission granted
     *             (1 ringtone, 2 notification, 3 alarm).
     */
    private void requestSoundPermissionThenSet(int type, int index) {
        // The sound type doubles as the permission request code, so onRequestPermissionsResult can
        // map codes 1, 2 and 3 back to ringtone, notification and alarm.
        pendingSoundType = type;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale is due, the request is sent only after the user
            // confirms; cancelling or the negative button clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain to the user why the permission is needed before asking for it.
                DialogInterface.OnClickListener buttonListener = new Dialog.OnClickListener () {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // pendingSoundType still holds the type passed in, so this request
                                // code matches the one used in the branch without a rationale.
                                ActivityCompat.requestPermissions(Audio624612.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;
                            default:
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        buttonListener, cancelListener);

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {

            // The permission is already held, so the sound is set at once; the switch uses
            // pendingItemIndex, which was just set to index, and any type other than 1, 2 or 3
            // sets nothing.
            switch (type) {
                case 1:
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared here because no onRequestPermissionsResult call will follow on this path.
            pendingSoundType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Derives the active and inactive control colours and applies them to the control views. A
     * colour of -1 means none was given and the toolbar theme's text colour is used; opaque white
     * (0xFFFFFFFF) has the same int value and takes that path too.
     */
    private void applyThemeColors(int color) {
        if (color != -1) {
            activeControlColor = color;
        } else {
            int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeControlColor = ThemeUtils.getTextColor(ThemeUtils.obtainAttributes(this, theme));
            }
        }
        // The inactive colour equals the active one unless the theme yields a secondary colour
        // derived from it.
        inactiveControlColor = activeControlColor;
        int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveControlColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainAttributes(this, theme),
                    activeControlColor);
        }

        // Buttons, title and times take the active colour, while shuffle and repeat start
        // inactive; the next updateShuffleIcon or updateRepeatIcon call sets them by mode.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeControlColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeControlColor);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeControlColor);
        }
    }

    /**
     * Loads any saved shuffle mode (from preferences) or returns null if none saved.
     */
    private ShuffleMode loadSavedShuffleMode() {
        ShuffleMode result = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a saved name that is not a constant of
            // the enum; an empty preferences file gives the SEQUENTIAL default rather than null.
            String modeString = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            result = ShuffleMode.valueOf(modeString);
        }
        return result;
    }

    /**
     * Loads any saved repeat mode (from preferences) or returns null if none saved.
     */
    private RepeatMode loadSavedRepeatMode() {
        RepeatMode result = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            // An unset key gives OFF, so null comes back only when the preferences object is null.
            String modeString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            result = RepeatMode.valueOf(modeString);
        }
        return result;
    }

    /**
     * Both saved modes live in this private preferences file, separate from the per-activity
     * preferences that hold the list scroll.
     */
    private SharedPreferences getPlayerPrefs() {
        return this.getSharedPreferences("com.milevia.songs.amardig.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Plays the track at the specified position.
     *
     * @param index The index of the track to play.
     */
    private void playTrackAt(int index) {
        // Update the state of the play list to be at the selected track.
        if (playlist != null) {
            // The local index is moved even when the code below returns early for a missing item
            // or service.
            playlist.setCurrentIndex(index);
        }

        // The row item is read from the adapter; without an adapter or service nothing is played.
        AudioItem baseItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            baseItem = adapter.getItem(index);
        }

        if (baseItem == null || audioService == null) {
            return;
        }

        // The service always gets this screen's list before the play request, so TRACK_INDEX
        // refers to a position in it.
        audioService.setPlaylist(playlist);
        audioService.pendingAdvance = 0;
        audioService.setAutoAdvance(false);

        // Start the service to play the track.
        Intent playIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        playIntent.putExtra("com.milevia.songs.amardig.extra.TRACK_INDEX", index);
        // Started as well as bound, so playback can go on after onStop unbinds.
        startService(playIntent);

        // Dropping the cached title view makes updateControls see null and take the title from the
        // service's now-playing text.
        trackTitleView = null;
        // The same intent is used to bind when the connection is missing; onServiceConnected then
        // refreshes the controls.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateControls();
        }
    }

    /**
     * Example: "Audio" is lower-cased to "audio", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the human-readable name of the sound type for the given integer constant.
     *
     * @param type The sound type, one of RingtoneManager.TYPE_RINGTONE
     *             or RingtoneManager.TYPE_NOTIFICATION
     *             or RingtoneManager.TYPE_ALARM .
     * @return The human-readable equivalent e.g. "Alarm Sound" .
     * @throws IllegalArgumentException if the type is unknown.
     */
    private String getSoundTypeName(int type) {
        int descriptionId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                descriptionId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                descriptionId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                descriptionId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(descriptionId);
    }

    /**
     * Returns true if the device has a cellular phone (or its phone type can't be read).
     */
    private boolean hasCellularPhone() {
        // A missing telephony service counts as having a phone, so only a readable PHONE_TYPE_NONE
        // hides the ringtone option.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Verify external storage is present and writable.
     */
    private static boolean isExternalStorageMounted() {
        String state = android.os.Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void setTrackTitle(String newText) {
        // The text is remembered before the view lookup, so statusText is current even when the
        // view is missing.
        statusText = newText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newText);
        }
    }

    private void setCurrentTimeText(String newText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newText);
        }
    }

    private void setTotalTimeText(String newText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(newText);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            // Looked up lazily like the other views; setCurrentTimeText is called even when no
            // seek bar exists.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void expandPlaylist() {
        // Sends EXPAND to the playlist manager with the ids of the four track resource arrays and
        // asks it to save the result to the playlist JSON file; PLAYLIST_EXPANDED or ERROR comes
        // back to PlaylistManagerReceiver.
        Intent startIntent = new Intent("com.milevia.songs.amardig.Audio624612.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio624612_PlaylistManager.class);
        // Get options from preferences
        PlaylistBuilder builder = new PlaylistBuilder(this);
        // Same id as the playlist onCreate builds from resource arrays.
        builder.id = "Audio624612/playlist_1072420_833090_624612";
        builder.type = PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The builder's list, carrying the saved modes and the owner class name, is published
        // through setCurrentPlaylist before the EXPAND request is sent.
        Audio624612_PlaylistManager.setCurrentPlaylist(builder.build());
        startIntent.putExtra("com.milevia.songs.amardig.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio624612_track_files);
        startIntent.putExtra("com.milevia.songs.amardig.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio624612_track_titles);
        startIntent.putExtra("com.milevia.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio624612_track_descriptions);
        startIntent.putExtra("com.milevia.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio624612_track_types);
        startIntent.putExtra("com.milevia.songs.amardig.PlaylistManager.extra.FILENAME", "Audio624612_playlist.json");
        startIntent.putExtra("com.milevia.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);

        // Shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    /**
     * Expands the refresh item's action view as the progress indicator; if the menu does not exist
     * yet the request is remembered in progressStartPending and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressStartPending = pending;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clears the pending flag even without a menu item, so a later onCreateOptionsMenu does
        // not start progress again.
        progressStartPending = false;
    }

    /**
     * Scrolls the list to the saved index of the first fully visible item.
     */
    private void restoreListScroll() {
        // getPreferences is private to this activity, so listIndex cannot clash with other
        // screens; with nothing saved the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int DEFAULT_VALUE = 0;
            int index = prefs.getInt("listIndex", DEFAULT_VALUE);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the index of the first visible item (fully displayed) in the list.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            // -1 is what the layout manager returns when no row is fully visible, for example
            // during a fling or with an empty list; it is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int DEFAULT_VALUE = -1;
            if (index == DEFAULT_VALUE) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Playback state and current track are stored alongside the scroll position
                    // only when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, which matters because onPause calls this
                    // method.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets or updates the playlist adapter and starts any pending playback.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as both listeners; later calls
        // only swap the playlist in.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll is restored each time, so a reload or expansion returns to the saved row.
        restoreListScroll();
        startCacheSync();

        // Without a service nothing is cleared here, and onServiceConnected handles the auto-play
        // index later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another list; a
                // service already playing is not interrupted, and the index is dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                // Cleared even when nothing was played, so the AutoPlayTrack extra takes effect at
                // most once.
                autoPlayTrackIndex = -1;
            } else {
                // startPlaybackPending stays untouched when there is nothing pending.
                if (!startPlaybackPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            startPlaybackPending = false;
        }

    }

    /**
     * Runs a CacheSyncTask once both the cache service and the playlist are there, unless one is
     * already running.
     */
    private void startCacheSync() {
        // Called both when the cache service connects and when the adapter is refreshed, so
        // whichever of the two happens second starts the first sync.
        if (playlist != null && audioCacheService != null
                && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Only asks whether the service holds this screen's playlist, not whether it is playing; most
     * UI updates here are gated on it.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;
        // A null playlist or service gives false.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            result = true;
        }
        return result;
    }

    /**
     * Posts the timer's task once and marks it running, so repeated pause broadcasts do not stack
     * extra blink chains.
     */
    private void startTitleBlink() {
        if (blinkTimer != null) {
            BlinkTimer timer = blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.intervalMillis);
                timer.running = true;
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // A negative index, such as a row whose adapter position is no longer known, is ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        String event = getAnalyticsEventName();
        String param = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemId) {
        // The group id of each entry names the action and the item id carries the row index;
        // onContextItemSelected switches on the group and reads the row back from the item id.
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                // Track info (group 6) is offered only when the row has an item; otherwise a
                // generic header is used.
                menu.setHeaderTitle(item.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone, matching the check in setItemAsSound.
            if (ringtoneMenuEnabled && hasCellularPhone()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
            // Playback and cache entries need the item itself, so they are skipped for a missing
            // item.
            if (item != null) {
                addPlaybackAndCacheItems(menu, item, itemId);
            }
        }

    }

    /**
     * Adds the rows' playback entries (14 or 15 play, 16 pause, 17 stop, 18 restart) and cache
     * entries (11 download and play, 12 download, 13 cancel, 19 delete) that apply to the item.
     */
    private void addPlaybackAndCacheItems(ContextMenu menu, AudioItem item, int itemId) {
        // A row is current only when the service holds this playlist, the row is its current index
        // and the service is playing or paused.
        boolean current = isPlayingPlaylist() && playlist.isCurrentIndex(itemId)
                && (audioService.isPlaying() || audioService.isPaused());
        // Cached state decides the play group: 15 when the file is cached and 14 otherwise;
        // onContextItemSelected treats both alike.
        boolean cached = audioCacheService != null && audioCacheService.isInCache(item.uri);
        if (!current) {
            // A current row gets pause only while playing, plus stop and restart; any other row
            // gets play.
            menu.add(cached ? 15 : 14, itemId, 0, R.string.audio_context_menu_play);
        } else {
            if (audioService.isPlaying()) {
                menu.add(16, itemId, 0, R.string.audio_context_menu_pause);
            }
            menu.add(17, itemId, 0, R.string.audio_context_menu_stop);
            menu.add(18, itemId, 0, R.string.audio_context_menu_restart);
        }
        // Cache entries are offered only for cacheable, non-live items and only while the cache
        // service is bound.
        if (audioCacheService == null || !item.isCacheable() || item.type.isLiveStream()) {
            return;
        }
        CacheItem.CacheState state = audioCacheService.getItemCacheItem(item.uri).state;
        // An item being fetched offers cancel, a cached one offers delete, and any other offers
        // download-and-play and download.
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, itemId, 0, R.string.audio_context_menu_cancel_download);
        } else if (cached) {
            menu.add(19, itemId, 0, R.string.audio_context_menu_delete);
        } else {
            menu.add(11, itemId, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, itemId, 0, R.string.audio_context_menu_download);
        }
    }

    /**
     * Updates the controls to reflect the current track and player state.
     */
    private void updateControls() {
        // The seek bar is looked up again on every call, replacing any cached one, and the method
        // ends early when the layout has none.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // The seek bar is live only when the service holds this playlist; otherwise all the
        // controls are reset to the no-track state.
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                // The duration becomes the seek bar maximum, so positions and durations share one
                // unit.
                seekBar.setMax(audioService.getDuration());
                // The service's text is taken only when no title view is cached, nothing was set
                // yet, or the title still shows no_track, so an error text or a cleared title set
                // from a broadcast is kept.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                String timeText = "0:00";
                // -1 means unknown; both times then read 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    timeText = TimeFormat.format(pos);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(timeText);
                pos = audioService.getDuration();
                if (pos != -1) {
                    timeText = TimeFormat.format(pos);
                } else {
                    timeText = "0:00";
                }
                setTotalTimeText(timeText);
                // Starts the once-a-second polling only while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is replaced on each call; progress set from code reports fromUser
            // false, so polling and position broadcasts never seek the player back.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int position,
                                              boolean fromUser) {
                    // Ignore programmatic change
                    if (fromUser && audioService != null) {
                        // When the service is on another list, the drag only moves the time text
                        // and does not seek.
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(position);
                        }
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // isPlaying is passed, so a paused or preparing track shows the play button.
            updatePlayPauseButtons(audioService.isPlaying());

        } else {
            // The adapter is told to redraw below so that no row still shows the playing state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager service to save the current playlist.
     */
    private void savePlaylist() {
        // The playlist object is handed over through setCurrentPlaylist before the SAVE request is
        // sent; PlaylistManagerReceiver ignores the PLAYLIST_SAVED answer.
        Intent startIntent = new Intent("com.milevia.songs.amardig.Audio624612.PlaylistManager.action.SAVE",
                null, this, Audio624612_PlaylistManager.class);
        startIntent.putExtra("com.milevia.songs.amardig.PlaylistManager.extra.FILENAME", "Audio624612_playlist.json");
        Audio624612_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIntent);
    }

    private void resetTitleBlink() {
        // The timer is stopped only once the time view has been found; the view is then left
        // visible, so a stop mid-blink does not leave it hidden.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio624612_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" argument is passed to the shared static helper.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            // After a denial in the settings screen the pending request is dropped; after a grant
            // the flow moves on to the storage permission with the same type and row.
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingItemIndex != -1) {
                    requestSoundPermissionThenSet(pendingSoundType, pendingItemIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        }
        // The superclass still receives every result, including request code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play resumes from the playlist's current index, or track 0 when there is no playlist,
        // with PLAYER_TYPE 0; the list is handed to the service first so the index refers to it.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.pendingAdvance = 0;

                // Start the service to play the track.
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int selectedTrack = 0;
                if (playlist != null) {
                    selectedTrack = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.milevia.songs.amardig.extra.TRACK_INDEX", selectedTrack);
                playIntent.putExtra("com.milevia.songs.amardig.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                String event = getAnalyticsEventName();
                String param = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // With the service on this playlist the step goes to the service; otherwise only the
            // local selection moves and the rows are redrawn, with nothing played.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Anything other than SEQUENTIAL toggles to SEQUENTIAL.
            ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode mode = getRepeatMode();
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
            // each step.
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        // The item id is the row index from onCreateContextMenu; -1 passes the entry on to the
        // superclass.
        int itemId = item.getItemId();
        if (itemId != -1) {
            result = true;
            int group = item.getGroupId();

            // Groups 1 to 4 and 6 come from onCreateContextMenu; groups 11 to 19 come from
            // addPlaybackAndCacheItems.
            switch (group) {
                // Showing dialog 3 starts the lookup, because onPrepareDialog calls
                // startTrackInfoLookup for it.
                case 6:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null) {
                            trackInfoItem = ai;
                            showDialog(3);
                        }
                    }
                    break;

                case 1:
                    if (ringtoneMenuEnabled) {
                        // With write-settings access the flow goes straight to the storage
                        // permission; otherwise it first sends the user to the write-settings
                        // screen, and onActivityResult resumes it.
                        if (canWriteSettings()) {
                            requestSoundPermissionThenSet(1, itemId);
                        } else {
                            requestWriteSettingsThenSet(1, itemId);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermissionThenSet(2, itemId);
                        } else {
                            requestWriteSettingsThenSet(2, itemId);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermissionThenSet(3, itemId);
                        } else {
                            requestWriteSettingsThenSet(3, itemId);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = describeItem(audioItem);
                                // describeItem always wraps its text in listening_to, so this
                                // fallback to the activity title is reached only if that string's
                                // result is empty.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            ActivityTitles.getTitle(this, activityIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // Both play groups play the row directly; the cache state that chose the group
                // plays no part here.
                case 14:
                case 15: {
                    playTrackAt(itemId);
                    String event = getAnalyticsEventName();
                    String param = getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only when the row is still the service's current track on
                // this playlist, since the menu may be stale by the time an entry is picked.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.pendingAdvance = 0;
                        audioService.setAutoAdvance(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.pendingAdvance = 0;
                        audioService.setAutoAdvance(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // Restart on the current row seeks to 0 and resets the cached size; on any other
                // row only the size is reset, and that needs the cache service.
                case 18: {
                    boolean resetLength = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.pendingAdvance = 0;
                            audioService.setAutoAdvance(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            }
                            resetLength = true;

                        } else if (audioCacheService != null) {
                            // Setting the cached size to 0 changes what the row shows, hence the
                            // redraw below.
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            resetLength = true;
                        }
                        if (resetLength) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Download only: a bound cache service queues it directly, otherwise a DOWNLOAD
                // request with AUTOPLAY false is sent to the cache service.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.milevia.songs.amardig.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.milevia.songs.amardig.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.milevia.songs.amardig.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Download and play: a PLAY request for this row is wrapped in a PendingIntent and
                // handed to the cache, together with a pending LOAD request for the playlist file,
                // as the AUTOPLAY_INTENT extra on the unbound path.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next, because
                            // PendingIntent.getService returns an existing matching PendingIntent
                            // for an equal intent with the same code.
                            int requestCode = RequestCodes.next();
                            Playlist list = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.milevia.songs.amardig.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.milevia.songs.amardig.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.milevia.songs.amardig.extra.PLAYER_TYPE", 0);
                            if (list != null) {
                                playIntent.putExtra("com.milevia.songs.amardig.extra.PLAYLIST_ID", list.id);
                            }
                            playIntent.putExtra("com.milevia.songs.amardig.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio624612_PlaylistManager.getKeyPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.milevia.songs.amardig.extra.TITLE", title);
                            }
                            // The load request is wrapped as well and travels inside the play
                            // intent as PLAYLIST_LOAD_INTENT.
                            Intent loadingIntent = Audio624612_PlaylistManager.createLoadIntent(this,
                                    "Audio624612_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadingIntent, 0);
                            playIntent.putExtra("com.milevia.songs.amardig.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                            // Flags 0 means the pending play request keeps its extras as built
                            // here.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // Queue up, which triggers downloading.
                                if (audioCacheService != null) {
                                    // A bound cache service takes the request directly; otherwise
                                    // the same uri and pending play request go in a DOWNLOAD
                                    // intent with AUTOPLAY true.
                                    audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent intent = new Intent("com.milevia.songs.amardig.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.milevia.songs.amardig.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.milevia.songs.amardig.extra.AUTOPLAY", true);
                                    intent.putExtra("com.milevia.songs.amardig.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                String event = getAnalyticsEventName();
                                String param = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            AudioCacheService cacheService = audioCacheService;
                            String uri = audioItem.uri;
                            if (cacheService.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheState state = cacheService.cache.getState(uri);
                                // Only queued or downloading entries are cancelled; the CANCEL
                                // request names the uri, the current time and the service's
                                // current cache file.
                                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.milevia.songs.amardig.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.milevia.songs.amardig.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.milevia.songs.amardig.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.milevia.songs.amardig.extra.AUDIO_CACHE_FILENAME",
                                            cacheService.currentFilename);
                                    cacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;

                // Delete goes straight to the bound cache service, or as a DELETE request when it
                // is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.milevia.songs.amardig.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.milevia.songs.amardig.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Builds the screen: it inflates the controls, wires the buttons, sets up the list, restores
     * saved fields, then either asks the playlist manager for the playlist or builds it at once
     * from resource arrays. The services are bound later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio624612_activity_title);
        final ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id set in its own layout.
            controlsViewStub.setInflatedId(View.NO_ID);
            View view = controlsViewStub.inflate();
            if (view == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }
        // Cached here so updatePlayPauseButtons need not look the buttons up again.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout is expected to contain the recycler; it is used without a null check here and
        // in several methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The list scrolls vertically with the same divider decoration on every row.
        recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));

        // Get the index number of this activity in the Activity table.
        if (activityIndex == -1) {
            // activityIndex is the position whose package-qualified name equals this class name.
            // Example: package "com.milevia.songs.amardig" plus entry "Audio624612". It stays -1 if
            // the class is not listed.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String localClassName = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int count = classNames.length;
            int index = -1;
            for (int i = 0; i < count; ++i) {
                if (localClassName.equals(packagePrefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        boolean restoringTrackInfo = false;
        // restoringTrackInfo is true when the track info dialog was showing or loading. The
        // playlist is then reloaded with maximum age 0 rather than a day.
        if (savedInstanceState != null) {
            // Dialog-related fields are restored before the playlist decision below, which depends
            // on restoringTrackInfo.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no auto-play; onServiceConnected or refreshPlaylistAdapter consumes the
            // value.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the list.
        if (!Audio624612_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age of the saved playlist before it is reloaded.
                final long A_DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000;
                // With no track info to restore, a saved list younger than a day is accepted;
                // otherwise the age limit is 0.
                loadPlaylistIfStale((!showingTrackInfo && !restoringTrackInfo) ?
                        A_DAY_IN_MILLISECONDS : 0);
            } else {
                // A non-expandable playlist is built here from the four resource arrays, given the
                // saved modes, and shown at once.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.id = "Audio624612/playlist_1072420_833090_624612";
                builder.source = PlaylistBuilder.Source.RESOURCE_ARRAYS;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio624612_track_files);
                String[] titles = resources.getStringArray(R.array.Audio624612_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio624612_track_descriptions);
                String[] audioTypesStrings = resources.getStringArray(R.array.Audio624612_track_types);
                builder.setTracks(files, titles, descriptions, audioTypesStrings);
                builder.type = PlaylistType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start with the manager busy, the expandable flag comes from Playlist;
            // after recreation it is restored from the saved state instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows progress at once, or as soon as the menu is
            // built.
            if (Audio624612_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdsHelper.loadContentAd(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the theme colours until onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The info dialog is built once per activity and reused; its content is refilled in
            // onPrepareDialog on every show.
            case 2:
                // Track info dialog.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clearing the flag on OK or cancel stops
                                        // fillTrackInfoViews from touching the dialog and is what
                                        // onSaveInstanceState records.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: {
                // Progress dialog while the track info is loading.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the lookup and clears the item so it is not
                                // restarted after recreation; removing the dialog makes the next
                                // showDialog(3) build a new one.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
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

        // Share stays as a pinned action only when enabled; otherwise the item is removed from the
        // menu.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set here and nowhere else, so showRefreshAction can expand it only
        // after this point.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdsHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup so its listener does not show a dialog on a destroyed screen;
     * audioService is dropped here rather than on disconnect.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll is saved first, so the list returns to the same row once the expanded
                // playlist arrives.
                saveListScroll();
                expandPlaylist();
                String event = getAnalyticsEventName();
                String param = getActivityTitleForAnalytics();
                result = true;
                break;
            }
            // This item always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            // The repeat items are consumed only when a playlist exists; otherwise they go on to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // The shuffle items apply the mode silently and leave result false, so the superclass
            // also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                // Prefers the service's now-playing text plus a web address. Otherwise the
                // playlist's current item is used, and the activity title is the last resort.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUri()) {
                        if (shareText.length() > 0) {
                            shareText += ' ';
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // This branch is reached only when the service is missing or not prepared.
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scroll, player state and current track are written on each pause, so they survive the
        // process being killed.
        saveListScroll();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Static parts are set up in onCreateDialog,
        // dynamic ones need to be handled here.
        switch (id) {
            // onPrepareDialog runs on every show and when a managed dialog is restored after
            // recreation, so the info text is refilled and a pending lookup restarts each time.
            case 2:
                updateTrackInfoViews(this);
                break;
            case 3:
                startTrackInfoLookup();
                break;
        }
    }

    /**
     * Fills dialog 2's views from the track info fields.
     */
    static void updateTrackInfoViews(Audio624612 activity) {
        activity.fillTrackInfoViews();
    }

    /**
     * Ends a lookup: a finished one is neither saved in instance state nor cancellable.
     */
    static void clearTrackInfo(Audio624612 activity) {
        activity.infoTask = null;
        activity.trackInfoItem = null;
    }

    /**
     * Resets the saved scroll position, so the info dialog opens at the top.
     */
    static void prepareTrackInfoDialog(Audio624612 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Each optional section, artist, album, year, shoutcast and description, shows its heading,
     * divider line and text together when its field is non-empty, and hides all three otherwise;
     * the title always shows, using track_has_no_title when empty.
     */
    private void fillTrackInfoViews() {
                // Returns before touching any view when the dialog is not meant to be visible or
                // has not been created.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // scrolling at once could find no content height and stay at the top.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
    }

    /**
     * Chooses the lookup for trackInfoItem: live streams use StreamInfoTask, asset tracks
     * AssetInfoTask on the asset's file descriptor, and other tracks UrlInfoTask. Each listener
     * ends in describeAndShow, which closes the progress dialog and opens the info dialog.
     */
    private void startTrackInfoLookup() {
                if (trackInfoItem != null) {
                    // For a live stream, a lookup starts only when its uri differs from lastFailedStreamUri.
                    // Otherwise the dialog opens at once with empty metadata.
                    if (trackInfoItem.type.isLiveStream()) {
                        // URL can be displayed immediately but must still
                        // try to look up important metadata about stream.
                        if (isNotLastFailedStream(trackInfoItem.uri)) {
                            final AudioItem item = trackInfoItem;
                            TracksInfoLoadListener tracksInfoLoadListener = new TracksInfoLoadListener() {
                                @Override
                                public void onLoaded(TrackMetadata metadata, String streamUri, String contentType) {
                                    // The item is put back before describeAndShow, which then
                                    // clears it along with the task.
                                    trackInfoItem = item;
                                    describeAndShow(trackInfoItem, metadata);
                                }
                            };
                            // The task is stored in infoTask so the progress dialog's cancel and
                            // onDestroy can stop it.
                            StreamInfoTask streamTask = new StreamInfoTask(tracksInfoLoadListener, new Audio624612_StreamInfoCallback(this, item));
                            infoTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            // A stream whose status page last failed skips the lookup, and
                            // describeAndShow then shows only the item's own title and
                            // description.
                            describeAndShow(trackInfoItem, TrackMetadata.empty());
                        }
                    } else {
                        final AudioItem item = trackInfoItem;
                        TracksInfoLoadListener tracksInfoLoadListener = new TracksInfoLoadListener() {
                            @Override
                            public void onLoaded(TrackMetadata metadata, String streamUri, String contentType) {
                                // The progress dialog is removed here and again inside
                                // describeAndShow's posted runnable.
                                removeDialog(3);
                                describeAndShow(item, metadata);
                            }
                        };
                        // Assets are read through the app's asset manager; other addresses are
                        // handed to UrlInfoTask as they are.
                        if (item.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(tracksInfoLoadListener);
                            this.infoTask = infoTask;
                            try {
                                String assetFilename = item.uri;
                                // A screen restored before its playlist is back has no folder.
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                                // null or empty folder leaves the uri as it is.
                                if (folder != null && !"".equals(folder)) {
                                    assetFilename = folder + '/' + assetFilename;
                                }
                                infoTask.execute(Audio624612.this.getAssets().openFd(assetFilename));
                            } catch (IOException e) {
                                // A missing asset ends the lookup and posts a runnable built from
                                // the item alone, so the dialog still appears without metadata.
                                e.printStackTrace();
                                this.infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio624612_ShowBasicTrackInfo(this, item));
                                }
                            }
                        } else {
                            UrlInfoTask infoTask = new UrlInfoTask(tracksInfoLoadListener);
                            this.infoTask = infoTask;
                            infoTask.execute(item.uri);
                        }
                    }
                } else {
                    // No item means there is nothing to look up, for example after a restore where
                    // the lookup had finished; the progress dialog is just removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
    }

    /**
     * Checks the current shuffle and repeat modes in the options menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio items are checked from the saved modes each time the menu opens, so they
        // follow changes made with the shuffle and repeat buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int menuId = getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int menuId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the sound types used as request codes in requestSoundPermissionThenSet;
        // any other code goes to the superclass.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A cancelled request gives empty result arrays, so nothing is set; a denial
                    // is likewise ignored silently.
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every answer, granted or not.
        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-driven playlists are refreshed on restart: an EXPANDED list is expanded
        // again, a SAVED one is reloaded when older than a day (86,400,000 ms), and any other
        // status is left alone.
        if (playlistExpandable) {
            AdsHelper.reset();
            PlaylistStatus status = Audio624612_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long MAX_AGE_MS = 24 * 60 * 60 * 1000;
                loadPlaylistIfStale(MAX_AGE_MS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained across a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a lookup is pending, so the recreated screen restarts only unfinished
        // lookups.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // Saved even when null, so the restored value matches this one exactly.
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read only while the dialog shows; otherwise the last known value is
        // restored by onCreate's default of 0 when the key is absent.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Wait for service to exist, then have it start doing its thing.
        if (!serviceBound && !serviceBindRequested) {
            // Binding with the START action creates the service if needed; onServiceConnected then
            // reconciles playlists and starts any pending auto-play.
            serviceBindRequested = true;
            Intent playIntent = new Intent("com.milevia.songs.amardig.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra("com.milevia.songs.amardig.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection loads the cache files and starts a sync once connected.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The playback receiver listens for state, now-playing text, position, track and error
        // broadcasts from the service.
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.milevia.songs.amardig.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.milevia.songs.amardig.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.milevia.songs.amardig.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.milevia.songs.amardig.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.milevia.songs.amardig.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter =
                    new IntentFilter("com.milevia.songs.amardig.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.milevia.songs.amardig.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }

        // The playlist receiver listens for loaded, not-loaded, saved, expanded and error
        // broadcasts from the manager.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter(
                    "com.milevia.songs.amardig.Audio624612.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction(
                    "com.milevia.songs.amardig.Audio624612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction(
                    "com.milevia.songs.amardig.Audio624612.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction(
                    "com.milevia.songs.amardig.Audio624612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction(
                    "com.milevia.songs.amardig.Audio624612.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        // Refreshes the controls from the current fields before any service connects;
        // onServiceConnected refreshes them again.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // A manager-driven playlist is saved on each stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio624612_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled so that onPostExecute does not redraw a stopped screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding does not stop the playback service, which was started with startService when a
        // track was played.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // The receivers are unregistered here, so broadcasts sent while the screen is stopped are
        // not delivered to it.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next updateControls or setTrackTitle looks them up
        // again.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressStartPending, so an expansion finishing while stopped leaves no
        // spinner behind.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int animFrom, int animTo) {
        // -1 means no start colour; the controls bar then keeps its previous background.
        if (animFrom != -1) {
            toolbarColor = animFrom;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // animTo becomes the active control colour, with -1 again meaning the theme colours.
        applyThemeColors(animTo);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.milevia.songs.amardig.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.milevia.songs.amardig.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded and expanded lists are handled almost alike: the new list takes the saved
            // modes, is synced with the service, shown in the adapter and reflected in the icons.
            // A loaded list is also saved again and refreshes the controls and blink state, while
            // an expanded one ends the refresh progress.
            if ("com.milevia.songs.amardig.Audio624612.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceOnShownList is computed against the playlist that was shown before the
                // replacement. A service holding no playlist also counts, so the newly loaded list
                // is handed to it below.
                boolean serviceOnShownList = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the playlist field changes, while the fallback in
                // getShuffleMode and getRepeatMode can still see the old list.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager delivers the list through its static getter rather than through the
                // broadcast's extras.
                Playlist loadedPlaylist = Audio624612_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing runs before the adapter refresh, so the current index the service is
                    // on is already set when the rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // When the service was on the old list or had none, it now gets the new list
                    // even if syncServicePlaylist returned early.
                    if (serviceOnShownList) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingAdvance = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.milevia.songs.amardig.Audio624612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A list that could not be loaded, for example because it is missing or older than
                // the age limit, is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.milevia.songs.amardig.Audio624612.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean serviceOnShownList = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio624612_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceOnShownList) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingAdvance = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.milevia.songs.amardig.Audio624612.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.milevia.songs.amardig.Audio624612.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for a status name that is not in PlaylistStatus; only
                // ERROR_EXPANDING changes the screen, by ending the progress display.
                String value = intent.getStringExtra("com.milevia.songs.amardig.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays another screen's list, so that
            // list never drives these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.milevia.songs.amardig.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.milevia.songs.amardig.extra.STATE");
                intent.getIntExtra("com.milevia.songs.amardig.extra.PLAYER_TYPE", 0);
                // valueOf throws for a state name outside PlaybackState and for a missing extra.
                PlaybackState state = PlaybackState.valueOf(value);
                switch (state) {
                    // While preparing, the pause button already shows so the user can stop
                    // buffering, and the time resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;

                    // Pause starts the blink of the current time, which ends on Playing, Preparing
                    // or Stopped.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // Stopped clears a track title but keeps the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        // Unchanged.
                        break;
                }

                // Each state change redraws the rows so the playing marker follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.milevia.songs.amardig.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int position = intent.getIntExtra("com.milevia.songs.amardig.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }

            } else if ("com.milevia.songs.amardig.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.milevia.songs.amardig.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; a stopped service keeps the title blank, matching
                // the Stopped branch above.
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Blank rather than no_track, so the cleared title from the Stopped branch is
                    // not overwritten with a track name.
                    value = "";
                }
                setTrackTitle(value);

            } else if ("com.milevia.songs.amardig.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.milevia.songs.amardig.broadcast.ERROR".equals(action)) {
                // The error text replaces the title and stays until the next now-playing or state
                // broadcast.
                String value = intent.getStringExtra("com.milevia.songs.amardig.extra.ERROR_MESSAGE");
                if (value != null) {
                    setTrackTitle(value);
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on storage and with the service's
     * playback, then redraws the rows when anything changed. It reads the activity's fields
     * through the activity reference set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio624612 activity;

        @Override
        protected final Object doInBackground(Object [] params) {
            // The result becomes true as soon as any cache entry is changed, and only then does
            // onPostExecute redraw the list.
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                boolean mediaAvailable = false;
                // A read-only mount still lets existing files be checked; other states make every
                // file count as missing.
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    mediaAvailable = true;
                }
                // With auto-download on, queued entries are sent to queueDownload again on each
                // sync.
                boolean cacheAll = CachePreferences.isAutoDownload();
                if (activity.audioService != null) {
                    boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlaying;
                    // When the service plays another list, nowPlaying is AudioItem.none(), and
                    // isPlaylist being false keeps the playing-state updates below from running.
                    if (isPlaylist) {
                        nowPlaying = activity.audioService.getCurrentItem();
                    } else {
                        nowPlaying = AudioItem.none();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // Addresses that differ only in normalisation are the same track.
                            boolean sameTrack = nowPlaying != null
                                    && item.uri != null
                                    && nowPlaying.uri != null
                                    && AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                                    AudioItem.normalizeUri(nowPlaying.uri));
                            // Only items already known to the cache are reconciled; unknown items
                            // are left alone.
                            if (activity.audioCacheService.itemContainsKey(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItemCacheItem(url);
                                // A pinned entry whose file is gone, or whose storage is
                                // unavailable, is unpinned; an unpinned DOWNLOADED entry is pinned
                                // when its file exists and reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    boolean fileExists = false;
                                    if (mediaAvailable) {
                                        fileExists = activity.audioCacheService != null
                                                && cacheItem.filename != null
                                                && cacheItem.filename.length() > 0
                                                && new File(activity.audioCacheService.getFilenameForKey(url)).exists();
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemPinned(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (mediaAvailable) {
                                        fileExists = activity.audioCacheService != null
                                                && cacheItem.filename != null
                                                && cacheItem.filename.length() > 0
                                                && new File(activity.audioCacheService.getFilenameForKey(url)).exists();
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // The state read here comes from the CacheItem fetched above,
                                // before any of the changes just made in this pass.
                                CacheItem.CacheState itemStatus = cacheItem.state;
                                if (cacheAll && itemStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else {
                                    // An entry still marked playing or streaming but no longer the
                                    // service's current track is set to STOPPED.
                                    if (itemStatus == CacheItem.CacheState.PLAYING
                                            || itemStatus == CacheItem.CacheState.STREAMING) {
                                        if (!isPlaylist || !sameTrack) {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                }
                            }
                            // The current track's entry is set to STREAMING or PLAYING while
                            // playing, depending on isStreaming, and to PAUSED while paused; any
                            // other state leaves it unchanged.
                            if (isPlaylist && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                                url, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                url, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                            url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playing states are left as they
                    // are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.itemContainsKey(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItemCacheItem(url);
                                if (cacheItem.pinned) {
                                    boolean fileExists = false;
                                    if (mediaAvailable) {
                                        fileExists = activity.audioCacheService != null
                                                && cacheItem.filename != null
                                                && cacheItem.filename.length() > 0
                                                && new File(activity.audioCacheService.getFilenameForKey(url)).exists();
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemPinned(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (mediaAvailable) {
                                        fileExists = activity.audioCacheService != null
                                                && cacheItem.filename != null
                                                && cacheItem.filename.length() > 0
                                                && new File(activity.audioCacheService.getFilenameForKey(url)).exists();
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return result;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds.
            Boolean changed = (Boolean) result;
            // A cancelled task, such as one cancelled in onStop, skips the redraw.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
