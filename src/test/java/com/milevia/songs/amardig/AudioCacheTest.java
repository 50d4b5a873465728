/*
 * Robolectric tests that launch Audio624612 through AppDriver and pick entries from the context
 * menu of row 2. They then read the activity's private audioCacheService field by reflection to
 * check cache state, files on disk, the menu offered and download notifications. Some tests save
 * an AudioCacheMap with AudioCacheSaver before launch, to check how a saved cache file is loaded,
 * merged with an older file or synced with missing files. The last test drives an AudioCacheMap
 * alone to check eviction at capacity.
 */
package com.milevia.songs.amardig;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import com.milevia.songs.amardig.CacheItem.CacheState;
import com.milevia.songs.amardig.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 9: downloads, cancel, delete and the cache file, through the row menu and AudioCacheService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.HostContext.class)
public class AudioCacheTest {

    /**
     * Uri of the file behind the Tone row, used both as the cache key and as the player's current
     * item uri.
     */
    private static final String TONE = HostMedia.BASE + "/media/tone.wav";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by each test's launch; cache() and offered() read through it, so they only work after a
     * launch.
     */
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        // a new process: no cache map registered yet, and no receivers of earlier tests' services
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Audio624612_cache.dat", null);
        ServiceHost.reset();
    }

    @After
    public void tearDown() {
        // Undoes the cancel test's setSlowMedia(true) before the server is stopped.
        StandInServer.setSlowMedia(false);
        StandInServer.stop();
    }

    /**
     * Opens a private field for reading, so the tests can reach the activity's services without an
     * accessor.
     */
    private static Field open(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private AudioCacheService cache() throws Exception {
        // The activity's cache service as it holds it; app must already be launched.
        return (AudioCacheService) open(Audio624612.class, "audioCacheService").get(app.activity);
    }

    /**
     * Whether row 2's context menu lists an entry with this title. contentEquals compares the
     * characters of the CharSequence title, whatever its type.
     */
    private boolean offered(String title) {
        for (MenuItem item : app.contextMenu(2)) {
            if (title.contentEquals(item.getTitle())) {
                return true;
            }
        }
        return false;
    }

    /** Launches and picks the entry on the "Tone" row (the server's tone.wav). */
    private void launchAndChoose(String title) throws Exception {
        app = AppDriver.launch(null);
        // Fails the test when row 2's menu has no such entry; the settle then gives the chosen
        // action a second to run before the asserts.
        assertTrue(app.chooseFromContextMenu(2, title));
        AppDriver.settle(1000);
    }

    /**
     * Saves a one-entry map (capacity 8, no removal listener) under filename before launch. The
     * entry names gone.wav, which no test creates, so the stored state meets a file that does not
     * exist.
     */
    private void writeMap(String filename, String uri, CacheState state, boolean pinned) {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setFilename(uri, "gone.wav");
        map.setCached(uri, pinned);
        map.setStatus(uri, state);
        assertTrue(AudioCacheSaver.write(context, filename, map));
    }

    @Test
    public void downloadStoresTheFileInTheCacheAndMarksItCached() throws Exception {
        launchAndChoose("Download");
        File file = new File(cache().getFilenameForKey(TONE));
        assertTrue(file.exists());
        assertTrue(cache().isInCache(TONE));
        // Once the file is cached, the row menu offers Delete download in place of Download.
        assertTrue(offered("Delete download"));
    }

    @Test
    public void downloadAndPlayPlaysTheLocalFile() throws Exception {
        app = AppDriver.launch(null);
        assertTrue(app.chooseFromContextMenu(2, "Download and play"));
        AppDriver.settle(1000);
        // The player holds the local copy: it plays and does not stream, yet its current item
        // still carries the remote TONE uri.
        AudioService player = (AudioService) open(Audio624612.class, "audioService").get(app.activity);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        assertEquals(TONE, player.getCurrentItem().uri);
    }

    @Test
    public void cancelStopsARunningDownloadAndProgressShows() throws Exception {
        app = AppDriver.launch(null);
        // Slow media keeps the download running, so its DOWNLOADING state and progress
        // notification can be seen before the cancel.
        StandInServer.setSlowMedia(true);
        assertTrue(app.chooseFromContextMenu(2, "Download"));
        assertEquals(CacheState.DOWNLOADING, cache().getItemCacheItem(TONE).state);
        Notification progress = shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification(R.id.audio_download_notification);
        assertEquals(16044, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Progress above 0 shows data arrived before the cancel.
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0);

        assertTrue(app.chooseFromContextMenu(2, "Cancel download"));
        // Cancel keeps the entry as CANCELLED rather than dropping it, leaves no file behind, and
        // the menu offers Download again.
        assertEquals(CacheState.CANCELLED, cache().getItemCacheItem(TONE).state);
        assertFalse(new File(cache().getFilenameForKey(TONE)).exists());
        assertTrue(offered("Download"));
    }

    @Test
    public void askingAgainForACachedFileLeavesNoDownloadNotification() throws Exception {
        launchAndChoose("Download");
        // A second request for a file already cached is accepted (true) but raises no progress
        // notification.
        assertTrue(cache().download(TONE, false, false, null));
        assertNull(shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        launchAndChoose("Download");
        // The path is derived from the key, so it can be taken before the delete and checked after
        // it.
        File file = new File(cache().getFilenameForKey(TONE));
        assertTrue(app.chooseFromContextMenu(2, "Delete download"));
        assertFalse(file.exists());
        assertFalse(cache().isInCache(TONE));
        assertTrue(offered("Download"));
    }

    @Test
    public void restartKeepsTheStateInAudioCacheDat() throws Exception {
        launchAndChoose("Download");
        // Runs the activity through to destroy, and the settle gives the cache state time to be
        // written before audio_cache.dat is checked.
        app.controller.pause().stop().destroy();
        AppDriver.settle(500);
        assertTrue(context.getFileStreamPath("audio_cache.dat").exists());
        // Unregisters the map, so the next launch has to read the state back from audio_cache.dat.
        AudioCacheService.putCache("audio_cache.dat", null);
        app = AppDriver.launch(null);
        assertTrue(cache().isInCache(TONE));
        assertTrue(offered("Delete download"));
    }

    @Test
    public void oldCacheFileIsMergedAndDeleted() throws Exception {
        String old = HostMedia.BASE + "/media/old.wav";
        // A pinned DOWNLOADED entry saved only under the older file name.
        writeMap("Audio624612_cache.dat", old, CacheState.DOWNLOADED, true);
        app = AppDriver.launch(null);
        // After launch the entry is in the main cache, the older file is deleted and isNotFound
        // reports it.
        assertTrue(cache().isInCache(old));
        assertFalse(context.getFileStreamPath("Audio624612_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(context, "Audio624612_cache.dat"));
    }

    @Test
    public void anotherCacheFileCanBeLoadedAgainOnceLoaded() throws Exception {
        writeMap("other.dat", TONE, CacheState.DOWNLOADED, true);
        Intent load = new Intent("com.milevia.songs.amardig.AudioCache.action.LOAD_CACHE", null, context,
                AudioCacheService.class).putExtra("com.milevia.songs.amardig.extra.FILENAME", "other.dat");
        // Two rounds, each unregistering the map and sending LOAD_CACHE again. The second round
        // shows a file already loaded once is still read again.
        for (int i = 0; i < 2; i++) {
            AudioCacheService.putCache("other.dat", null);
            context.startService(load);
            AppDriver.settle(300);
            assertTrue(AudioCacheService.getCache("other.dat").isCached(TONE));
        }
    }

    @Test
    public void syncResetsADownloadedEntryWhoseFileIsGone() throws Exception {
        // An unpinned DOWNLOADED entry whose gone.wav is absent; after launch it is back to NONE
        // and the menu offers Download.
        writeMap("audio_cache.dat", TONE, CacheState.DOWNLOADED, false);
        app = AppDriver.launch(null);
        assertEquals(CacheState.NONE, cache().getItemCacheItem(TONE).state);
        assertTrue(offered("Download"));
    }

    @Test
    public void htmlIsRefused() throws Exception {
        app = AppDriver.launch(null);
        String page = HostMedia.BASE + "/media/page.html";
        // The html page is accepted for download (true), but it ends in ERROR, with nothing cached
        // and no file left.
        assertTrue(cache().download(page, false, false, null));
        AppDriver.settle(1000);
        assertEquals(CacheState.ERROR, cache().getItemCacheItem(page).state);
        assertFalse(cache().isInCache(page));
        assertFalse(new File(cache().getFilenameForKey(page)).exists());
    }

    @Test
    public void overCapacityDropsTheOldestUnpinnedEntryAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records each removal as the uri followed by the ok
        // flag.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> deleted.add(uri + ok));
        // The cache directory must exist before the file can be created in it.
        new File(map.getDirectory()).mkdirs();
        // Three keys go into room for two: pinned first, then old with a real file, then new.
        // Adding new must drop old, the oldest unpinned entry, and its file, and keep pinned.
        map.setCached("pinned", true);
        map.setFilename("old", "old.wav");
        File file = new File(map.getPath("old"));
        new FileOutputStream(file).close();
        map.setStatus("new", CacheState.QUEUED);
        assertFalse(map.hasItem("old"));
        assertFalse(file.exists());
        assertTrue(map.hasItem("pinned"));
        assertTrue(map.hasItem("new"));
        // Exactly one removal was reported: old, with ok true.
        assertEquals("[oldtrue]", deleted.toString());
    }
}
