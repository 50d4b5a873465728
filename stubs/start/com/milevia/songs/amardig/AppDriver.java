package com.milevia.songs.amardig;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.milevia.songs.amardig.stub.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, not the app's: the device and its user. Brings up the stand-in server, the
 * tracks' media and mounted storage, opens the manifest's launcher activity through its launch
 * intent, and then taps, long-presses, drags and reads the screen as a person would. Used by the
 * start command and by the tests that drive the screen. Needs
 * {@code @Config(shadows = ServiceHost.HostContext.class)}.
 */
public final class AppDriver {

    public ActivityController<? extends Activity> controller;
    public Activity activity;

    private AppDriver() {
    }

    /**
     * Starts the host's parts and the app, with the given extras on the launch intent.
     */
    public static AppDriver launch(Intent extras) throws IOException, InterruptedException {
        StandInServer.start();
        ServiceHost.reset();
        HostMedia.registerMedia();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // On a device the public folders (Ringtones, ...) lie on that storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        AppDriver driver = new AppDriver();
        driver.open(extras);
        return driver;
    }

    @SuppressWarnings("unchecked")
    private void open(Intent extras) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        try {
            Class<? extends Activity> cls =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            controller = Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        activity = controller.get();
        settle(3000);
    }

    /**
     * Leaves the app (back to the home screen, activity destroyed) and starts it again; files,
     * preferences and running services stay, as on a device.
     */
    public void relaunch() throws InterruptedException {
        controller.pause().stop().destroy();
        settle(500);
        open(null);
    }

    /**
     * Turns the device: the activity is recreated from its saved instance state.
     */
    public void rotate() throws InterruptedException {
        controller.recreate();
        activity = controller.get();
        settle(1000);
    }

    /**
     * Lets the main looper, the services and the background threads run for about that long
     * (the clock and real time both pass, so delayed posts run too).
     */
    public static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            ServiceHost.deliver();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        ServiceHost.deliver();
        shadowOf(getMainLooper()).idle();
    }

    public View view(int id) {
        return activity.findViewById(id);
    }

    public void click(int id) throws InterruptedException {
        view(id).performClick();
        settle(500);
    }

    public RecyclerView list() {
        return (RecyclerView) view(R.id.recycler);
    }

    public View row(int position) {
        RecyclerView list = list();
        list.scrollToPosition(position);
        shadowOf(getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public void tapRow(int position) throws InterruptedException {
        row(position).performClick();
        settle(500);
    }

    /**
     * What a long press on the row offers.
     */
    public List<MenuItem> contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        return items;
    }

    /**
     * Long-presses the row and picks the entry with that title; false when it is not offered.
     */
    public boolean chooseFromContextMenu(int position, String title) throws InterruptedException {
        for (MenuItem item : contextMenu(position)) {
            if (title.contentEquals(item.getTitle())) {
                activity.onContextItemSelected(item);
                settle(500);
                return true;
            }
        }
        return false;
    }

    public void chooseFromOptionsMenu(int id) throws InterruptedException {
        shadowOf(activity).clickMenuItem(id);
        settle(500);
    }

    /**
     * Drags the seek bar's thumb to the position.
     */
    public void seek(int millis) throws InterruptedException {
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        bar.setProgress(millis);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, millis, true);
        settle(300);
    }

    public String text(int id) {
        View view = view(id);
        return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "(none)";
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The texts of the dialog in front, or "" when none is showing.
     */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }

    /**
     * The next activity the app started that was not yet asked for, or null.
     */
    public Intent nextStartedActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    public String screen() {
        Toolbar toolbar = (Toolbar) view(R.id.toolbar);
        StringBuilder sb = new StringBuilder();
        sb.append("Toolbar title: ").append(toolbar.getTitle()).append('\n');
        RecyclerView list = list();
        int rows = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        sb.append("Rows: ").append(rows).append('\n');
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = (TextView) row.findViewById(R.id.row_title);
            boolean current = title.getTypeface() != null && title.getTypeface().isBold();
            sb.append("  row ").append(list.getChildAdapterPosition(row)).append(": ")
                    .append(texts(row)).append(current ? "  (current)" : "").append('\n');
        }
        sb.append("Play visible: ").append(view(R.id.play).isShown())
                .append(", pause visible: ").append(view(R.id.pause).isShown()).append('\n');
        sb.append("Track title: ").append(text(R.id.track_title)).append('\n');
        sb.append("Time: ").append(text(R.id.time_current)).append(" / ").append(text(R.id.time_total));
        return sb.toString();
    }

    public File screenshot(String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static String texts(View view) {
        if (view instanceof TextView) {
            return view.isShown() ? String.valueOf(((TextView) view).getText()) : "";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String s = texts(group.getChildAt(i));
                if (s.length() > 0) {
                    sb.append(sb.length() > 0 ? " | " : "").append(s);
                }
            }
        }
        return sb.toString();
    }
}
