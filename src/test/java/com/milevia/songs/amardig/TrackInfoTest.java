/*
 * Robolectric tests of the Track info item in Audio624612's row context menu. Asset rows show
 * their title and description from the playlist. The live stream in row 5 is looked up on
 * StandInServer's status page through a TrackInfoLoader kept in the activity's infoTask, with a
 * progress dialog shown meanwhile. A stream whose status page failed is remembered in
 * lastFailedStreamUri, and later Track info requests for it skip the lookup. StreamInfoTask.parse
 * is also tested directly on a status page body. tearDown turns the status page back on and stops
 * the server, since that state is static.
 */
package com.milevia.songs.amardig;

import android.app.Dialog;
import android.view.MenuItem;

import com.milevia.songs.amardig.stub.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 6: the row context menu's Track info, its lookups and dialogs 2 (info) and 3 (progress).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ServiceHost.HostContext.class, ManagedDialogs.class})
public class TrackInfoTest {

    // The URI of row 5's stream, which the activity records when its status page fails.
    private static final String STREAM = HostMedia.BASE + "/stream";
    // The full dialog text for row 5 while the status page is up: the song title, online status,
    // listener counts and bitrate, followed by the description.
    private static final String LIVE_FIGURES = "Track info | Live radio\n\nStand-in song | Stream | "
            + "Stream is online\nListeners: 3 of 100\nPeak listeners: 12\nMaximum listeners: 100\n"
            + "Bitrate: 128 kbps | Description | A live radio stream. | OK";

    @After
    public void tearDown() {
        // The status page is turned back on first, so a test that turned it off leaves no trace
        // for the next.
        StandInServer.setStatusPageUp(true);
        StandInServer.stop();
    }

    @Test
    public void trackInfoOnAnAssetShowsItsTitleAndDescription() throws Exception {
        AppDriver app = AppDriver.launch(null);
        assertTrue(app.chooseFromContextMenu(0, "Track info"));
        assertEquals("Track info | Beep | Description | A one-second beep. | OK", AppDriver.dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(app.chooseFromContextMenu(1, "Track info"));
        assertEquals("Track info | Chime | Description | A two-second chime. | OK", AppDriver.dialogText());
    }

    @Test
    public void streamFiguresAreParsedFromTheStatusPage() {
        // The body is comma-separated: 7 current listeners, status 1, 20 peak, 50 maximum and 96
        // kbps. The fifth field, 11, is not checked. Everything after the sixth comma is the
        // title, commas kept, with &amp; decoded to &. The upper-case BODY tag is matched.
        TrackMetadata m = StreamInfoTask.parse(
                "<html><BODY>7,1,20,50,11,96,Song, with, commas &amp; more</BODY></html>");
        // The title keeps its inner commas, so only the first six commas split fields.
        assertEquals("Song, with, commas & more", m.getTitle());
        assertEquals(7, m.currentListeners);
        assertEquals(1, m.status);
        assertEquals(20, m.peakListeners);
        assertEquals(50, m.maxListeners);
        assertEquals(50, m.maxCurrentListeners);
        assertEquals(96, m.bitrate);
        // A body without the numeric fields yields null rather than a partial result.
        assertNull(StreamInfoTask.parse("<html><body>Not audio</body></html>"));
    }

    @Test
    public void failedStatusPageIsRememberedAndTheNextTrackInfoOpensAtOnce() throws Exception {
        AppDriver app = AppDriver.launch(null);
        Audio624612 activity = (Audio624612) app.activity;
        // The page is down before the choice, so the lookup fails.
        StandInServer.setStatusPageUp(false);
        assertTrue(app.chooseFromContextMenu(5, "Track info"));
        // The failed lookup is remembered by the stream's URI.
        assertEquals(STREAM, activity.lastFailedStreamUri);
        // After the failure, the dialog falls back to the title and description alone.
        assertEquals("Track info | Live radio | Description | A live radio stream. | OK", AppDriver.dialogText());

        StandInServer.setStatusPageUp(true);
        // Called directly, so infoTask can be checked before the main looper runs.
        activity.onContextItemSelected(trackInfoItem(app, 5));
        // Although the page is up again, the remembered failure means no lookup task is started.
        assertNull(activity.infoTask);
        // Running the main looper shows the description-only dialog without any progress dialog or
        // lookup.
        shadowOf(getMainLooper()).idle();
        assertEquals("Track info | Live radio | Description | A live radio stream. | OK", AppDriver.dialogText());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        AppDriver app = AppDriver.launch(null);
        Audio624612 activity = (Audio624612) app.activity;
        // Starts the lookup for the live stream and shows the progress dialog.
        activity.onContextItemSelected(trackInfoItem(app, 5));
        // The task is captured now because the activity clears infoTask when the lookup is
        // cancelled.
        TrackInfoLoader task = activity.infoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        // The user cancels before the lookup's result reaches the main thread (Dialog.cancel would
        // post this call).
        shadowOf(progress).getOnCancelListener().onCancel(progress);
        // The listener cancels the task and clears the activity's reference in the same call.
        assertTrue(task.isCancelled());
        assertNull(activity.infoTask);
        // A second is long enough for a lookup that had gone on to finish and post its dialog.
        AppDriver.settle(1000);
        // No dialog 2 came after the progress dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void liveFiguresSurviveRotation() throws Exception {
        AppDriver app = AppDriver.launch(null);
        assertTrue(app.chooseFromContextMenu(5, "Track info"));
        assertEquals(LIVE_FIGURES, AppDriver.dialogText());
        // The page is turned off after the figures are shown, so the rotated screen can only show
        // them by keeping them, not by fetching again.
        StandInServer.setStatusPageUp(false);
        Dialog before = ShadowDialog.getLatestDialog();
        app.rotate();
        // Rotation removes the old dialog, and an equal one is shown on the new screen.
        assertFalse(before.isShowing());
        assertEquals(LIVE_FIGURES, AppDriver.dialogText());
        // No lookup against the downed page failed, so the figures were not fetched again.
        assertNull(((Audio624612) app.activity).lastFailedStreamUri);
    }

    @Test
    public void rotatingBeforeTheExpandedListReloadsStillDescribesTheAsset() throws Exception {
        AppDriver app = AppDriver.launch(null);
        ((Audio624612) app.activity).onContextItemSelected(trackInfoItem(app, 0));
        // Rotating right after the selection, before the main looper runs, must still end with the
        // asset's own description.
        app.rotate();
        assertEquals("Track info | Beep | Description | A one-second beep. | OK", AppDriver.dialogText());
    }

    // Looks up the row's context menu item by its title.
    private static MenuItem trackInfoItem(AppDriver app, int row) {
        for (MenuItem item : app.contextMenu(row)) {
            if ("Track info".contentEquals(item.getTitle())) {
                return item;
            }
        }
        // Failing here rather than returning null gives a clear message when the row offers no
        // Track info.
        throw new AssertionError("Track info not offered");
    }
}
