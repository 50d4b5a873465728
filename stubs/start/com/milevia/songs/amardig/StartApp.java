package com.milevia.songs.amardig;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

import com.milevia.songs.amardig.stub.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): Robolectric is the device. Opens the app through the manifest's
 * launch intent (-DAutoPlayTrack=N puts that extra on it), prints what the screen shows and saves
 * target/screenshot.png. -Dsteps="a,b,..." then does what a user would, printing the screen after
 * each step: tap:ROW, click:ID (play, pause, prev, next, indicator_shuffle, indicator_repeat),
 * menu:ID (share, refresh, stop, shuffle_mode_on, repeat_mode_all, ...), context:ROW (lists the
 * long-press menu), context:ROW:TITLE (picks an entry), seek:MS, wait:MS, rotate, relaunch,
 * grant (storage and write-settings permissions), dialog:ok|cancel (the
 * dialog in front), back (return from the screen last started, with RESULT_OK), sounds (the
 * default sounds and the public sound folders), statuspage:down|up,
 * slowmedia:on|off (the stand-in sends its files slowly), screenshot:NAME.
 * Not a test; surefire skips it unless named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {ServiceHost.HostContext.class, ManagedDialogs.class}, qualifiers = "w360dp-h720dp")
public class StartApp {

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void start() throws Exception {
        Intent extras = new Intent();
        Integer autoPlay = Integer.getInteger("AutoPlayTrack");
        if (autoPlay != null) {
            extras.putExtra("AutoPlayTrack", autoPlay.intValue());
        }
        AppDriver app = AppDriver.launch(extras);
        // As on a new device, the app may not change system settings until the user allows it.
        shadowOf((AppOpsManager) app.activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.activity.getPackageName(),
                AppOpsManager.MODE_DEFAULT);
        Intent started = null;
        System.out.println(app.screen());
        System.out.println("Screenshot: " + app.screenshot("screenshot.png").getAbsolutePath());
        String steps = System.getProperty("steps", "");
        for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
            String[] p = step.trim().split(":", 3);
            String toast = AppDriver.lastToast();
            System.out.println("\n> " + step.trim());
            switch (p[0]) {
                case "tap": app.tapRow(Integer.parseInt(p[1])); break;
                case "click": app.click(id(p[1])); break;
                case "menu": app.chooseFromOptionsMenu(id(p[1])); break;
                case "context":
                    if (p.length == 2) {
                        for (MenuItem item : app.contextMenu(Integer.parseInt(p[1]))) {
                            System.out.println("  menu: " + item.getTitle());
                        }
                    } else if (!app.chooseFromContextMenu(Integer.parseInt(p[1]), p[2])) {
                        System.out.println("  (not offered)");
                    }
                    break;
                case "seek": app.seek(Integer.parseInt(p[1])); break;
                case "wait": AppDriver.settle(Long.parseLong(p[1])); break;
                case "rotate": app.rotate(); break;
                case "relaunch": app.relaunch(); break;
                case "grant":
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
                    break;
                case "dialog":
                    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(
                            "ok".equals(p[1]) ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                    AppDriver.settle(500);
                    break;
                case "back":
                    shadowOf(app.activity).receiveResult(started, Activity.RESULT_OK, null);
                    AppDriver.settle(1000);
                    break;
                case "sounds":
                    for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                            RingtoneManager.TYPE_ALARM}) {
                        System.out.println("  default sound " + type + ": "
                                + RingtoneManager.getActualDefaultRingtoneUri(app.activity, type));
                    }
                    for (String folder : new String[]{Environment.DIRECTORY_RINGTONES,
                            Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS}) {
                        System.out.println("  " + folder + ": " + Arrays.toString(
                                Environment.getExternalStoragePublicDirectory(folder).list()));
                    }
                    break;
                case "statuspage": StandInServer.setStatusPageUp("up".equals(p[1])); break;
                case "slowmedia": StandInServer.setSlowMedia("on".equals(p[1])); break;
                case "screenshot": System.out.println("  saved " + app.screenshot(p[1] + ".png")); break;
                default: throw new IllegalArgumentException("Unknown step " + step);
            }
            System.out.println(app.screen());
            if (AppDriver.lastToast() != null && !AppDriver.lastToast().equals(toast)) {
                System.out.println("Toast: " + AppDriver.lastToast());
            }
            if (!AppDriver.dialogText().isEmpty()) {
                System.out.println("Dialog: " + AppDriver.dialogText());
            }
            Intent next = app.nextStartedActivity();
            if (next != null) {
                started = next;
                System.out.println("Started: " + started.getAction() + " " + started.getData() + " "
                        + started.getExtras());
            }
        }
    }

    private static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
    }
}
