/*
 * Robolectric tests that use AppDriver to drive Audio624612's options and row context menus, to
 * share a track and to set one as ringtone, notification or alarm sound. They check what reaches
 * the system: the ACTION_SEND intent, permission requests, the write-settings screen, toasts and
 * the default sound URI in RingtoneManager. Setting a sound finishes asynchronously, so
 * assertSoundSet polls for the default URI. It then follows that URI through MediaStore's DATA
 * column to the copied file and compares its bytes with the source asset, or with the file fetched
 * from HostMedia.BASE. As the assertions show, rows are used by index: 0 beep, 1 chime, 2 a remote
 * tone and 5 a live stream.
 */
package com.milevia.songs.amardig;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.milevia.songs.amardig.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5 (share from the toolbar and from a row) and job 7 (set a track as ringtone, notification
 * or alarm sound), through the activity's menus; then the refusals and the write-settings screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.HostContext.class)
public class ShareAndRingtoneTest {

    /**
     * WRITE_EXTERNAL_STORAGE, which the activity asks for before it copies a sound into public
     * storage.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * A one-element result, parallel to the one-element permission arrays passed to
     * onRequestPermissionsResult.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};

    private final Application app = RuntimeEnvironment.getApplication();

    private static AppDriver launch() throws Exception {
        return AppDriver.launch(null);
    }

    private String sentText(AppDriver driver) {
        // Each call takes the next started activity off the queue, so calls must come in the same
        // order as the shares.
        Intent sent = shadowOf(driver.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareFromToolbarAndRowSendsListeningTo() throws Exception {
        AppDriver driver = launch();
        // The toolbar share names the first track by title alone, "Listening to Beep".
        driver.chooseFromOptionsMenu(R.id.share);
        assertEquals("Listening to Beep", sentText(driver));
        // For the remote row 2, the share appends the track's URL after its title.
        driver.chooseFromContextMenu(2, "Share");
        assertEquals("Listening to Tone " + HostMedia.BASE + "/media/tone.wav", sentText(driver));
    }

    @Test
    public void notificationSoundAsksForStorageThenCopiesAndSets() throws Exception {
        AppDriver driver = launch();
        driver.chooseFromContextMenu(0, "Set as notification sound");
        // Without the storage permission, the choice stops at a request with code 2, the code used
        // for the notification sound.
        ShadowActivity.PermissionsRequest request = shadowOf(driver.activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        // The grant is made before the result is delivered, so the activity finds the permission
        // held when it goes on to copy.
        shadowOf(app).grantPermissions(STORAGE);
        // The callback with code 2 resumes the notification copy; beep.wav from the assets is the
        // expected content.
        driver.activity.onRequestPermissionsResult(2, request.requestedPermissions, GRANTED);
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                "beep", app.getAssets().open("audio/beep.wav"));
    }

    @Test
    public void ringtoneCopiesTheRemoteFile() throws Exception {
        AppDriver driver = launch();
        // The permission is granted before the menu choice, so no request is made and the copy
        // starts at once.
        shadowOf(app).grantPermissions(STORAGE);
        driver.chooseFromContextMenu(2, "Set as ringtone");
        // The expected bytes are fetched from the same server URL the remote track plays from.
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone",
                new java.net.URL(HostMedia.BASE + "/media/tone.wav").openStream());
    }

    @Test
    public void alarmWaitsForTheWriteSettingsScreen() throws Exception {
        AppDriver driver = launch();
        shadowOf(app).grantPermissions(STORAGE);
        // As on a device: the app op is left at its default, so the WRITE_SETTINGS grant decides.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // Row 1 is chime; setting an alarm needs the WRITE_SETTINGS grant, so a dialog comes
        // first.
        driver.chooseFromContextMenu(1, "Set as alarm sound");
        // dialogText joins the dialog's texts with " | "; the first piece is the message.
        assertEquals("To set sounds, allow this app to modify system settings.", AppDriver.dialogText().split(" \\| ")[0]);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Settling lets the click's work run before the started activity is checked.
        AppDriver.settle(100);
        ShadowActivity.IntentForResult screen = shadowOf(driver.activity).getNextStartedActivityForResult();
        // Request code 50 is what the activity uses for the write-settings screen, and its result
        // is matched on that code.
        assertEquals(50, screen.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
        // The screen is opened for this app's package only.
        assertEquals("package:com.milevia.songs.amardig", screen.intent.getDataString());

        // WRITE_SETTINGS is granted before the result arrives, so the activity's handling of the
        // result finds it held and goes on to copy and set the chime.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        shadowOf(driver.activity).receiveResult(screen.intent, android.app.Activity.RESULT_OK, null);
        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "chime",
                app.getAssets().open("audio/chime.wav"));
    }

    @Test
    public void refusesWithoutStorageForLiveStreamsAndRingtonesWithoutPhone() throws Exception {
        AppDriver driver = launch();
        shadowOf(app).grantPermissions(STORAGE);
        // Row 5 is a live stream. It is refused with a toast even though storage is granted, since
        // a stream has no file to copy.
        driver.chooseFromContextMenu(5, "Set as alarm sound");
        assertEquals("Unable to set a live stream as the Alarm sound", AppDriver.lastToast());

        // With storage unmounted, the choice is refused; the state is mounted again for the next
        // step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        driver.chooseFromContextMenu(0, "Set as notification sound");
        assertEquals("Unable to set the Notification sound: no external storage", AppDriver.lastToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The phone goes away while the storage permission is being asked for.
        shadowOf(app).denyPermissions(STORAGE);
        // Storage is denied, so this first choice only sends a permission request, with code 1.
        driver.chooseFromContextMenu(0, "Set as ringtone");
        // The phone is removed while that request is still pending.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone, the ringtone choice is no longer handled, and chooseFromContextMenu
        // returns false.
        assertFalse(driver.chooseFromContextMenu(0, "Set as ringtone"));
        // The grant for the earlier request arrives afterwards; the activity checks for a phone
        // again and refuses with a toast.
        driver.activity.onRequestPermissionsResult(1, new String[]{STORAGE}, GRANTED);
        assertEquals("Unable to set a ringtone: this device has no phone", AppDriver.lastToast());
        // After settling, neither a copied file nor a default ringtone exists, so nothing was
        // started before the refusal.
        AppDriver.settle(500);
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "beep.wav").exists());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void unreachableTrackBroadcastsErrorAndSetsNothing() throws Exception {
        AppDriver driver = launch();
        shadowOf(app).grantPermissions(STORAGE);
        // Collects the action of every result broadcast the service sends, in order.
        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET_ACTION);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR_ACTION);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        // With the server stopped, row 2's remote file cannot be fetched.
        StandInServer.stop();
        driver.chooseFromContextMenu(2, "Set as alarm sound");
        // The wait is bounded at 40 × 100 ms, about four seconds, for the first result broadcast.
        for (int i = 0; i < 40 && results.isEmpty(); i++) {
            AppDriver.settle(100);
        }
        // Exactly one broadcast arrives, the error; no "ringtone set" comes before or after it.
        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_ERROR_ACTION), results);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // The alarms folder is empty, so no partial copy is left behind.
        assertEquals(0, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS).list().length);
    }

    /**
     * The default sound of the type is a MediaStore entry whose file is in the public folder under
     * the track's own name (Robolectric's MediaStore adds a number) and holds the track's bytes.
     */
    private void assertSoundSet(int type, String folder, String stem, InputStream expected) throws Exception {
        // The wait is bounded at 40 × 100 ms; if it ends without a URI, the query below gets a
        // null uri.
        for (int i = 0; i < 40 && RingtoneManager.getActualDefaultRingtoneUri(app, type) == null; i++) {
            AppDriver.settle(100);
        }
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        String path;
        // The single DATA column gives the file path; try-with-resources closes the cursor.
        try (Cursor c = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            path = c.getString(0);
        }
        assertEquals(Environment.getExternalStoragePublicDirectory(folder), new File(path).getParentFile());
        // The pattern takes the stem, up to two hyphens and optional digits, so "chime.wav" and
        // "chime-2.wav" both match; the path is the failure message.
        assertTrue(path, new File(path).getName().matches(stem + "-?-?\\d*\\.wav"));
        assertArrayEquals(readAll(expected), Files.readAllBytes(new File(path).toPath()));
    }

    /**
     * Closes the given stream even when reading fails, and returns all of its bytes.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream s = in) {
            return s.readAllBytes();
        }
    }
}
