/*
 * Launches the activity without an intent through AppDriver and checks its first screen. It
 * expects an Audio624612 titled Songs, six rows with Remote tone at index 3, play shown and pause
 * gone, and the track title and both times at their idle values.
 */
package com.milevia.songs.amardig;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 1: the launcher activity opens with its title, the expanded track list and the controls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.HostContext.class)
public class LaunchTest {

    @Test
    public void launcherOpensTheTrackListWithControls() throws Exception {
        AppDriver app = AppDriver.launch(null);
        assertTrue(app.activity instanceof Audio624612);
        assertEquals("Songs", ((Audio624612) app.activity).getSupportActionBar().getTitle());
        assertEquals(6, app.list().getAdapter().getItemCount());
        assertEquals("Remote tone", AppDriver.texts(app.row(3)));
        assertEquals(View.VISIBLE, app.view(R.id.play).getVisibility());
        assertEquals(View.GONE, app.view(R.id.pause).getVisibility());
        assertEquals("No track", app.text(R.id.track_title));
        assertEquals("0:00", app.text(R.id.time_current));
        assertEquals("0:00", app.text(R.id.time_total));
    }
}
