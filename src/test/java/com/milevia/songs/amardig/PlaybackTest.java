/*
 * Robolectric tests that play tracks through the activity's screen, using AppDriver to tap rows,
 * buttons and menus. service() reaches the running AudioService by binding once, so each test can
 * compare the service's state with what the screen shows. The current row is found by its bold
 * title, and the play and pause controls by their visibility. Repeat and shuffle choices are
 * checked both in the service and in the AudioActivity shared preferences. The last test works on
 * a Playlist alone to fix its order rules.
 */
package com.milevia.songs.amardig;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.milevia.songs.amardig.Playlist.AdvanceReason;
import com.milevia.songs.amardig.Playlist.RepeatMode;
import com.milevia.songs.amardig.Playlist.ShuffleMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 2, 3, 4 and 13 through the screen (beep 1 s, chime 2 s, tone 2 s), then the rules under them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.HostContext.class)
public class PlaybackTest {

    private AppDriver app;

    /**
     * The preferences file in which REPEAT_MODE and PLAYLIST_MODE are read back by the tests.
     */
    private static SharedPreferences playerPrefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.milevia.songs.amardig.AudioActivity", Context.MODE_PRIVATE);
    }

    /** The running AudioService, as a bound client gets it. */
    private AudioService service() {
        // A one-slot array lets the anonymous connection hand the service back to this method.
        final AudioService[] found = new AudioService[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder's serviceRef yields the service object itself.
                found[0] = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Context c = app.activity.getApplicationContext();
        // Binding creates the service if needed. Idling the main looper delivers
        // onServiceConnected before the unbind, so found[0] is set when it is returned.
        c.bindService(new Intent(c, AudioService.class), connection, Context.BIND_AUTO_CREATE);
        shadowOf(getMainLooper()).idle();
        c.unbindService(connection);
        return found[0];
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test; a live activity would take the next one's broadcasts.
        if (app != null) {
            app.controller.pause().stop().destroy();
        }
    }

    /** The row shown in bold. */
    private int currentRow() {
        // Returns the first row whose title is bold, or -1 when none is; a null typeface counts as
        // not bold.
        for (int row = 0; row < app.list().getAdapter().getItemCount(); row++) {
            Typeface face = ((TextView) app.row(row).findViewById(R.id.row_title)).getTypeface();
            if (face != null && (face.getStyle() & Typeface.BOLD) != 0) {
                return row;
            }
        }
        return -1;
    }

    private void assertControls(boolean playing) {
        // Exactly one of the pair shows: pause while playing, play otherwise.
        assertEquals(playing ? View.GONE : View.VISIBLE, app.view(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, app.view(R.id.pause).getVisibility());
    }

    @Test
    public void tapPlaysRowAndControlsDriveTheService() throws Exception {
        app = AppDriver.launch(null);
        // Row 1 is Chime, 2 s long, so the total reads 0:02.
        app.tapRow(1);
        AudioService service = service();
        assertTrue(service.isPlaying());
        assertEquals("Chime", service.getCurrentItem().title);
        assertControls(true);
        assertEquals("Chime", app.text(R.id.track_title));
        assertEquals("0:02", app.text(R.id.time_total));
        assertEquals(1, currentRow());
        assertEquals("Chime (playing)", shadowOf(shadowOf(service).getLastForegroundNotification())
                .getContentText().toString());

        app.click(R.id.pause);
        assertTrue(service.isPaused());
        assertControls(false);
        // While paused, time_current blinks. Four samples 250 ms apart must see both VISIBLE and
        // INVISIBLE and nothing else.
        Set<Integer> blink = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            AppDriver.settle(250);
            blink.add(app.view(R.id.time_current).getVisibility());
        }
        assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), blink);

        app.click(R.id.play);
        assertTrue(service.isPlaying());
        assertControls(true);
        // Resuming ends the blink with the time shown.
        assertEquals(View.VISIBLE, app.view(R.id.time_current).getVisibility());

        app.click(R.id.next);
        assertEquals("Tone", service.getCurrentItem().title);
        assertEquals("Tone", app.text(R.id.track_title));
        assertEquals(2, currentRow());
        // Next from Chime reaches Tone, the remote file, which the service streams.
        assertTrue(service.isStreaming());
        app.click(R.id.prev);
        assertEquals("Chime", service.getCurrentItem().title);

        app.chooseFromOptionsMenu(R.id.stop);
        assertTrue(service.isStopped());
        // Stop from the options menu makes the service stop itself and clears the track title.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertControls(false);
        assertEquals("", app.text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarMovesPlayback() throws Exception {
        app = AppDriver.launch(null);
        app.tapRow(1);
        AudioService service = service();
        // 1500 ms into the 2 s chime reads as 0:01, since only whole seconds are shown.
        app.seek(1500);
        assertEquals("0:01", app.text(R.id.time_current));
        assertTrue(service.getPosition() >= 1500);
        // The 2 s chime now ends within half a second and the tone follows.
        AppDriver.settle(700);
        assertEquals("Tone", service.getCurrentItem().title);
    }

    @Test
    public void repeatAndShuffleAreKeptAndHonouredAtTrackEnd() throws Exception {
        app = AppDriver.launch(null);
        AudioService service = service();
        // Each tap on the repeat indicator steps on: one track, then all tracks, then off. Each
        // step shows its own toast, and the mode is saved under REPEAT_MODE.
        app.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", AppDriver.lastToast());
        assertEquals("ONE_TRACK", playerPrefs().getString("REPEAT_MODE", null));
        app.tapRow(0);
        // Under repeat one, the 1 s beep is still current and playing after a second.
        AppDriver.settle(1000);
        assertEquals("Beep", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        app.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", AppDriver.lastToast());
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        app.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", AppDriver.lastToast());
        assertEquals("OFF", playerPrefs().getString("REPEAT_MODE", null));

        app.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", AppDriver.lastToast());
        assertEquals("SHUFFLE", playerPrefs().getString("PLAYLIST_MODE", null));
        app.chooseFromOptionsMenu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", playerPrefs().getString("REPEAT_MODE", null));
        // The order is taken before playback, so the track after beep can be predicted from it.
        List<Integer> order = service.getPlaylist().shuffleOrder;
        app.chooseFromOptionsMenu(R.id.stop);
        app.tapRow(0);
        AppDriver.settle(800);
        // Under repeat all, the track after 0 in the shuffle order follows, wrapping at the end.
        // For example, order [0, 2, 1] gives index of 0 = 0, plus 1 = 1, so track 2.
        int expected = order.get((order.indexOf(0) + 1) % order.size());
        assertEquals(expected, service.getPlaylist().getCurrentIndex());
        assertEquals(expected, currentRow());

        app.chooseFromOptionsMenu(R.id.shuffle_mode_off);
        assertEquals(ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("SEQUENTIAL", playerPrefs().getString("PLAYLIST_MODE", null));
    }

    @Test
    @Config(qualifiers = "w360dp-h300dp")
    public void autoPlayTrackAndListScrollSurviveLaunches() throws Exception {
        // Repeat one (kept in preferences) holds the 2 s chime through the launch's 3 s.
        playerPrefs().edit().putString("REPEAT_MODE", "ONE_TRACK").commit();
        // The AutoPlayTrack extra starts row 1, Chime, at launch.
        app = AppDriver.launch(new Intent().putExtra("AutoPlayTrack", 1));
        AudioService service = service();
        assertTrue(service.isPlaying());
        assertEquals("Chime", app.text(R.id.track_title));

        LinearLayoutManager layout = (LinearLayoutManager) app.list().getLayoutManager();
        // On the short w360dp-h300dp screen, scrolling to row 5 puts row 0 out of view, so first
        // is above 0. After relaunch the same first row must show and Chime must still be current.
        app.list().scrollToPosition(5);
        AppDriver.settle(100);
        int first = layout.findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        app.relaunch();
        layout = (LinearLayoutManager) app.list().getLayoutManager();
        assertEquals(first, layout.findFirstCompletelyVisibleItemPosition());
        assertEquals("Chime", service().getCurrentItem().title);
    }

    @Test
    public void prevNextOnlyMoveTheListWhileTheServiceHoldsAnother() throws Exception {
        app = AppDriver.launch(null);
        AudioService service = service();
        Playlist other = AudioServiceTest.playlist("other");
        // The service holds another playlist, so next and prev only move the bold row within the
        // activity's six, wrapping modulo 6. The service stays stopped and the other list stays at
        // index 0.
        service.setPlaylist(other);
        int start = currentRow();
        app.click(R.id.next);
        app.click(R.id.next);
        assertEquals((start + 2) % 6, currentRow());
        app.click(R.id.prev);
        assertEquals((start + 1) % 6, currentRow());
        assertTrue(service.isStopped());
        assertEquals(0, other.getCurrentIndex());
    }

    @Test
    public void playOrderRules() {
        Playlist list = AudioServiceTest.playlist("rules", "a", "b", "c");
        list.shuffleMode = ShuffleMode.SHUFFLE;
        // Order 2, 0, 1 with current 2: previous from the order's first entry wraps to its last,
        // 1, and a manual next from 1 wraps back to 2.
        list.shuffleOrder = Arrays.asList(2, 0, 1);
        list.setCurrentIndex(2);
        // Previous wraps from the order's first to its last; a manual next wraps back.
        list.previous();
        assertEquals(1, list.getCurrentIndex());
        assertTrue(list.next(AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        // Repeat off: a completed last track ends the list.
        list.setCurrentIndex(1);
        // false means the list has ended; the index stays at 1.
        assertFalse(list.next(AdvanceReason.COMPLETED));
        assertEquals(1, list.getCurrentIndex());
        // Repeat one holds a completed track, but a user's next moves on.
        list.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(list.next(AdvanceReason.COMPLETED));
        assertEquals(1, list.getCurrentIndex());
        assertTrue(list.next(AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        // An order of another length is made again.
        list.shuffleOrder = Arrays.asList(1, 0);
        list.next(AdvanceReason.MANUAL);
        // A two-entry order for three tracks is rebuilt, and it must hold 0, 1 and 2.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(list.shuffleOrder));
    }
}
