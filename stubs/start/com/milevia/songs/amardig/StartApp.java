package com.milevia.songs.amardig;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milevia.songs.amardig.stub.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): Robolectric is the device. Starts the stand-in server, registers the
 * tracks' media, opens the manifest's launcher activity through its launch intent, lets it settle,
 * prints what the screen shows and saves target/screenshot.png. Not a test; surefire skips it
 * unless named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = ServiceHost.HostContext.class, qualifiers = "w360dp-h720dp")
public class StartApp {

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void start() throws Exception {
        StandInServer.start();
        ServiceHost.reset();
        HostMedia.registerMedia();

        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle(3000);

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar title: " + (toolbar == null ? null : toolbar.getTitle()));
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        int rows = recycler.getAdapter() == null ? 0 : recycler.getAdapter().getItemCount();
        System.out.println("Rows: " + rows);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            System.out.println("  row " + i + ": " + texts(recycler.getChildAt(i)));
        }
        System.out.println("Play visible: " + visible(activity.findViewById(R.id.play))
                + ", pause visible: " + visible(activity.findViewById(R.id.pause)));
        System.out.println("Track title: " + text(activity, R.id.track_title));
        System.out.println("Time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", "screenshot.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath()
                + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");
    }

    /**
     * Runs the main looper and the services for about the given time (clock and real time both
     * pass, so delayed posts run). In PAUSED looper mode background threads run for real: the sleep
     * gives them time; Robolectric's background scheduler is not used in this mode.
     */
    static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            ServiceHost.deliver();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        ServiceHost.deliver();
        shadowOf(getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "(none)";
    }

    private static String visible(View view) {
        return view == null ? "(none)" : String.valueOf(view.isShown());
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return String.valueOf(((TextView) view).getText());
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
