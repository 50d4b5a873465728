/*
 * Robolectric tests of Audio624612_PlaylistManager. They drive it either through the launched app
 * screen (AppDriver) or by calling the service's onHandleIntent and onStartCommand directly, with
 * intents built from the ACTION and EXTRA prefixes plus FILE. A local-broadcast receiver records
 * each broadcast as the last dotted segment of its action plus any status extra, so tests can
 * compare the ordered list of what the manager announced. The persisted outcome is read back
 * through the static getStatus. setUp clears the static current playlist and the
 * LocalBroadcastManager singleton before registering again, and tearDown destroys any launched
 * screen and stops StandInServer, because that static state outlives a single test in the same
 * JVM.
 */
package com.milevia.songs.amardig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.milevia.songs.amardig.Playlist.PlaylistBuilder;
import com.milevia.songs.amardig.Playlist.PlaylistLoader;
import com.milevia.songs.amardig.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 8: the playlist manager loads, expands, saves and cancels; the refresh action shows its
 * progress while expanding.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.HostContext.class)
public class PlaylistManagerTest {

    /**
     * Passed as the FILENAME extra on every intent and read back through getFileStreamPath, so the
     * playlist lives in the app's private files directory under this name.
     */
    private static final String FILE = "Audio624612_playlist.json";
    /**
     * intent("LOAD") appends the verb to this prefix, so the prefix must match the manager's
     * action strings character for character or no action is recognised.
     */
    private static final String ACTION = "com.milevia.songs.amardig.Audio624612.PlaylistManager.action.";
    private static final String EXTRA = "com.milevia.songs.amardig.PlaylistManager.extra.";
    /**
     * 24*60*60 is computed as int (86,400), then the 1000L factor makes the product a long of
     * 86,400,000 ms; the load tests use one day and three days as MAX_AGE_MILLISECS.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Holds every recorded broadcast in arrival order. JUnit builds a new test instance per test,
     * so each test starts empty; the first test clears it by hand between phases.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private AppDriver driver;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(Audio624612_PlaylistManager.EXTRA_STATUS);
            // The greedy ".*\\." removes everything up to the last dot, so an action ending in
            // PLAYLIST_NOT_LOADED with status NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED
            // NOT_FOUND", and an action without a status as just its last segment.
            broadcasts.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : ""));
        }
    };

    @Before
    public void setUp() {
        // Tests that assert getCurrentPlaylist is null, or that poll for its size, need the static
        // playlist empty at the start.
        Audio624612_PlaylistManager.setCurrentPlaylist(null);
        // A screen left open by an earlier test in this JVM would answer the broadcasts too.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        listen();
    }

    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(Audio624612_PlaylistManager.BROADCAST_ACTION_KEY_PREFIX + name);
        }
        // An intent matches a filter only if the filter holds every one of the intent's
        // categories, so adding DEFAULT lets broadcasts that carry it be received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Unregistering first keeps a second call to listen() on the same manager from registering
        // the receiver twice, which would record each broadcast twice.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // driver stays null in tests that talk to the service directly and never launch a screen.
        if (driver != null) {
            driver.controller.pause().stop().destroy();
        }
        StandInServer.stop();
    }

    @Test
    public void firstStartExpandsAndSavesRefreshShowsProgressSecondStartLoads() throws Exception {
        // The launch runs the app's first-start path. Because no playlist file exists yet, it
        // expands the track list and saves it.
        driver = AppDriver.launch(null);
        // Expanded (the .m3u's entries in its place) and saved.
        assertEquals(6, driver.list().getAdapter().getItemCount());
        assertEquals("Remote tone", AppDriver.texts(driver.row(3)));
        assertEquals("Remote tone 2", AppDriver.texts(driver.row(4)));
        assertEquals(PlaylistStatus.SAVED, status());
        // The saved JSON must hold the entries taken from the .m3u and no longer name the .m3u
        // itself.
        String json = new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), "UTF-8");
        assertTrue(json.contains("Remote tone 2") && !json.contains("list.m3u"));

        MenuItem refresh = ((Toolbar) driver.view(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        listen(); // the launch may have started a new broadcast manager, as a new process has
        assertFalse(refresh.isActionViewExpanded());
        // Choosing refresh starts an expansion. Its action view being expanded is how progress is
        // shown.
        driver.activity.onOptionsItemSelected(refresh);
        ServiceHost.deliver();
        // The manager expands on its own thread; its broadcasts wait for the main looper.
        for (int i = 0; i < 100 && Audio624612_PlaylistManager.getCurrentPlaylist().size() == 0; i++) {
            // The wait is bounded at 100 × 20 ms, about two seconds, after which the size
            // assertion below fails.
            Thread.sleep(20);
        }
        assertEquals(6, Audio624612_PlaylistManager.getCurrentPlaylist().size());
        // The action view is still expanded because the broadcasts that end the progress have not
        // yet run on the main looper.
        assertTrue(refresh.isActionViewExpanded());
        // Settling lets the queued EXPANDED and SAVED broadcasts arrive, and the action view
        // collapses.
        AppDriver.settle(500);
        assertFalse(refresh.isActionViewExpanded());
        // A refresh expands and saves without a LOADED broadcast in front.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);

        broadcasts.clear();
        driver.relaunch();
        // onStop saves; the new screen loads the saved file and saves it back, with no expansion.
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(6, driver.list().getAdapter().getItemCount());
    }

    @Test
    public void loadReportsNotFoundStaleAndFresh() throws Exception {
        // Built without a screen, so each onHandleIntent call below runs synchronously on the test
        // thread.
        Audio624612_PlaylistManager manager = manager();
        manager.onHandleIntent(intent("LOAD"));
        // No file has been saved yet in this test, so LOAD ends in NOT_FOUND.
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        Playlist old = playlist();
        // Dated two days back: against a one-day limit it is STALE, and against a three-day limit
        // it is FRESH.
        old.lastLoadedMillis = System.currentTimeMillis() - 2 * DAY;
        old.folder = "sounds";
        new PlaylistLoader(old).save(app, FILE);
        manager.onHandleIntent(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
        assertEquals(PlaylistStatus.STALE, status());
        manager.onHandleIntent(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 3 * DAY));
        assertEquals(PlaylistStatus.FRESH, status());
        // The loaded items equal the saved ones, including the second track's missing description.
        assertEquals(old.items, Audio624612_PlaylistManager.getCurrentPlaylist().items);
        assertEquals("sounds", Audio624612_PlaylistManager.getCurrentPlaylist().folder);
        // Running the main looper delivers the three queued broadcasts. STALE and NOT_FOUND both
        // arrive as PLAYLIST_NOT_LOADED with their status.
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED"),
                broadcasts);

        // The audio service was handed the fresh list; expanding it hands over the expanded one.
        StandInServer.start();
        // The server is started first so expanding can fetch the remote entries, giving the six
        // tracks seen in the first test.
        manager.onHandleIntent(expandIntent());
        // A fresh AudioService given the playlist's id reports six tracks, so it holds the
        // expanded list rather than the two saved tracks.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        player.play(new Intent().putExtra(AudioService.EXTRA_PLAYLIST_ID, old.id));
        assertEquals(6, player.getPlaylist().size());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        // A saved file exists, so any failure of the LOAD below comes from the cancel and not from
        // a missing file.
        new PlaylistLoader(playlist()).save(app, FILE);
        Audio624612_PlaylistManager manager = manager();
        // The cancel goes through onStartCommand before the LOAD is handled, and the later LOAD
        // then reports CANCELLED_LOADING.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        manager.onHandleIntent(intent("LOAD"));
        // A cancelled load publishes nothing, so the current playlist stays null.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertNull(Audio624612_PlaylistManager.getCurrentPlaylist());

        // A stop that comes between creating a task and starting it holds.
        PlaylistLoader loader = new PlaylistLoader();
        // The state is set to CANCELLED before load() runs; load must keep it rather than reset
        // it.
        loader.state = PlaylistLoader.State.CANCELLED;
        loader.load(app, FILE);
        assertTrue(loader.isCancelled());
        PlaylistBuilder builder = new PlaylistBuilder("id", "owner");
        // A builder cancelled before addTracks returns null from build().
        builder.cancel();
        assertNull(builder.addTracks(new String[]{"beep.wav"}, new String[]{"Beep"}, new String[]{""},
                new String[]{"audio"}).build());
    }

    @Test
    public void saveWithoutPlaylistAndExpandWithoutServerFail() throws Exception {
        Audio624612_PlaylistManager manager = manager();
        // setUp cleared the current playlist, so SAVE has nothing to write: it reports
        // ERROR_SAVING and creates no file.
        manager.onHandleIntent(intent("SAVE"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertFalse(app.getFileStreamPath(FILE).exists());

        // With the server stopped, expansion cannot fetch, and the empty playlist set next makes
        // sure the failure comes from expanding and not from a missing list.
        StandInServer.stop();
        Audio624612_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder("id", "owner").build());
        manager.onHandleIntent(expandIntent());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        shadowOf(getMainLooper()).idle();
        // Both failures arrive under the ERROR action and differ only in their status extra.
        assertEquals(Arrays.asList("ERROR ERROR_SAVING", "ERROR ERROR_EXPANDING"), broadcasts);
    }

    private Playlist playlist() {
        // The second track has no description: it must come back as none, not as "".
        return new PlaylistBuilder("list-1", "owner").setTracks(
                new String[]{"beep.wav", "http://localhost:8765/stream"}, new String[]{"Beep", "Radio"},
                new String[]{"A beep.", null}, new String[]{"audio", "live"}).build();
    }

    /**
     * create() runs onCreate only; no start command is delivered until a test sends one.
     */
    private Audio624612_PlaylistManager manager() {
        return Robolectric.buildService(Audio624612_PlaylistManager.class).create().get();
    }

    /**
     * Each extra names one of the parallel resource arrays (files, titles, descriptions, types)
     * that the manager expands from.
     */
    private Intent expandIntent() {
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio624612_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio624612_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio624612_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio624612_track_types);
    }

    /**
     * An explicit intent aimed at the manager class; every intent also carries FILE as FILENAME.
     */
    private Intent intent(String action) {
        return new Intent(ACTION + action, null, app, Audio624612_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    /**
     * Reads the status the manager stored for the application context, so it reflects the most
     * recent handled intent.
     */
    private PlaylistStatus status() {
        return Audio624612_PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
    }
}
