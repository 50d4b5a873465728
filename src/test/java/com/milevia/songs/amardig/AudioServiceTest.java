/*
 * Robolectric tests that drive AudioService directly through onStartCommand and its focus
 * listener, with no activity. setUp creates the service and gives it a fresh playlist of the two
 * asset tracks and the server's tone. It also records each state, position and error broadcast
 * sent through LocalBroadcastManager, so a test can read the latest error message. Each playlist
 * id ends in System.nanoTime(), so ids differ between tests. command sends one action and then
 * runs the main looper, so work the service posts is done before the asserts.
 */
package com.milevia.songs.amardig;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private AudioService service;
    private Playlist list;
    private final List<Intent> broadcasts = new ArrayList<>();

    /** A list of the two asset tracks (1 s, 2 s) and the server's tone (2 s). */
    static Playlist playlist(String id, String... files) {
        // With no files given, the default three are used. Titles are T0, T1 and so on, the same
        // array fills the builder's second title argument, and every type is audio.
        String[] names = files.length > 0 ? files
                : new String[]{"beep.wav", "chime.wav", HostMedia.BASE + "/media/tone.wav"};
        String[] titles = new String[names.length];
        String[] types = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            titles[i] = "T" + i;
            types[i] = "audio";
        }
        return new Playlist.PlaylistBuilder(id, "Audio624612").setTracks(names, titles, titles, types).build();
    }

    static void idle(long millis) {
        // Moves the main looper's clock on by millis and runs what falls due, so track ends and
        // timers fire without real waiting.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Before
    public void setUp() throws Exception {
        HostMedia.registerMedia();
        service = Robolectric.buildService(AudioService.class).create().get();
        // A new id each time, so no playlist held from an earlier test matches this one.
        list = playlist("list-" + System.nanoTime());
        service.setPlaylist(list);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        // An intent carrying the DEFAULT category matches only if the filter lists that category
        // too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void command(String action, int index) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        // A negative index leaves EXTRA_TRACK_INDEX out of the intent.
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        // Called directly with start id 1; idle(0) then runs whatever the command posted.
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    @Test
    public void pauseWhileStoppedCuesTheTrackUnlessIgnored() {
        // A pause flagged to be ignored while stopped changes nothing. A plain pause then cues a
        // track, paused and prepared, and play starts it at index 0.
        Intent noisy = new Intent(AudioService.ACTION_PAUSE).putExtra(AudioService.EXTRA_IGNORE_PAUSE_IF_STOPPED, true);
        service.onStartCommand(noisy, 0, 1);
        assertTrue(service.isStopped());
        command(AudioService.ACTION_PAUSE, -1);
        assertTrue(service.isPaused());
        assertTrue(service.isPrepared());
        command(AudioService.ACTION_PLAY, -1);
        assertTrue(service.isPlaying());
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void failingTrackIsSkippedOnlyWhenAdvancing() {
        // Played from 0, the middle entry fails. After beep's 1 s, play moves on to index 2 and
        // keeps playing.
        service.setPlaylist(list = playlist("bad-" + System.nanoTime(), "beep.wav",
                HostMedia.BASE + "/media/missing.wav", "chime.wav"));
        command(AudioService.ACTION_PLAY, 0);
        idle(1100);
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        // With repeat off, the last track's end stops the service.
        idle(2100);
        assertTrue(service.isStopped());

        // Asked for by index, the failing track is not skipped: the service stays stopped, and the
        // last broadcast carries the error text with its title T1.
        command(AudioService.ACTION_PLAY, 1);
        assertTrue(service.isStopped());
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals("Unable to play T1", error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void playForUnknownPlaylistLoadsItThenPlays() {
        Context context = RuntimeEnvironment.getApplication();
        String id = "later-" + System.nanoTime();
        // A PLAY for an unknown playlist id starts the service in this pending intent (action
        // LOAD) and leaves the player stopped.
        Intent load = new Intent("LOAD", null, context, Audio624612_PlaylistManager.class);
        Intent play = new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(context, 7, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        assertEquals("LOAD", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        Playlist loaded = playlist(id);
        // Adding the playlist lets the waiting PLAY go on: once the looper runs, it is the
        // service's playlist, at index 1 and playing.
        AudioService.addPlaylist(loaded);
        idle(0);
        assertSame(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Now held: a second PLAY for it loads nothing.
        service.setPlaylist(list);
        service.onStartCommand(play, 0, 2);
        // This time no service start is queued, and the PLAY switches the service back to the held
        // playlist, away from the one set just before.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertSame(loaded, service.getPlaylist());
    }

    @Test
    public void focusLossPausesAndTransientGainResumes() {
        command(AudioService.ACTION_PLAY, 0);
        // A transient loss pauses and the next gain resumes. A full loss also pauses, but the gain
        // after it leaves playback paused.
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }
}
