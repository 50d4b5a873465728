/*
 * Checks, under Robolectric with the service host's context shadow, that the manifest declares
 * SoundboardIntentReceiver, that the launcher list's divider decoration offsets its rows, and that
 * AspectRatioImageView derives one side from its drawable's ratio under a cap taken from an
 * ancestor. The image cases share one helper that builds the view inside a frame standing in for
 * that ancestor and measures it once.
 */
package com.milevia.songs.amardig;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 11 and 12: the soundboard's receiver, and the widgets' layout work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.HostContext.class)
public class WidgetsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Views built here take their styled attributes from the app's theme rather than from the bare
     * application.
     */
    private final Context themed = new ContextThemeWrapper(app, R.style.AppTheme);

    @Test
    public void receiverIsRegistered() {
        Intent intent = new Intent("any.action").setClass(app, SoundboardIntentReceiver.class);
        // An intent that names its class resolves only that component, whatever its action, so
        // exactly one match means the receiver is declared.
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(intent, 0).size());
    }

    /** The launcher's list: skipFirst leaves row 0 bare; padding before row 1 and after the last. */
    @Test
    public void listDecorationOffsetsFirstMiddleAndLastRows() throws Exception {
        AppDriver driver = AppDriver.launch(null);
        Activity activity = driver.activity;
        RecyclerView list = driver.list();
        assertTrue(list.getItemDecorationAt(0) instanceof SelectiveDividerItemDecoration);
        int pad = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        // The divider height is read from the theme's listDivider, so the expected offsets follow
        // whatever the theme draws; a zero height would drop the divider out of every sum, so the
        // next check rules it out.
        int divider = a.getDrawable(0).getIntrinsicHeight();
        a.recycle();
        assertTrue(divider > 0);
        int last = list.getAdapter().getItemCount() - 1;
        // Each entry is position, top offset, bottom offset; with a pad of 16 and a divider of 2,
        // row 1 expects 34 on top, row 2 expects 18, and the last row 18 above and 16 below. The
        // table needs at least four items, or the last row would repeat an earlier position with
        // other values.
        int[][] expected = {{0, 0, 0}, {1, 2 * pad + divider, 0}, {2, pad + divider, 0}, {last, pad + divider, pad}};
        for (int[] row : expected) {
            // row scrolls to the position and idles the looper first, so a row off screen still
            // has a laid-out view.
            View view = driver.row(row[0]);
            RecyclerView.LayoutManager lm = list.getLayoutManager();
            assertEquals("top of row " + row[0], row[1], lm.getTopDecorationHeight(view));
            assertEquals("bottom of row " + row[0], row[2], lm.getBottomDecorationHeight(view));
            assertEquals(0, lm.getLeftDecorationWidth(view) + lm.getRightDecorationWidth(view));
        }
    }

    private AspectRatioImageView image(String constraint, int widthSpec, int heightSpec) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioConstraint, constraint)
                .addAttribute(R.attr.aspectRatioRelativeTo, "@id/music_controls")
                .addAttribute(R.attr.aspectRatioWidthRatio, "0.5")
                .addAttribute(R.attr.aspectRatioHeightRatio, "1.0")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(themed, attrs);
        ShapeDrawable picture = new ShapeDrawable();
        picture.setIntrinsicWidth(200);
        picture.setIntrinsicHeight(100);
        view.setImageDrawable(picture);
        // The ancestor it is relative to is 600 px wide: half of it caps the width at 300.
        FrameLayout frame = new FrameLayout(themed);
        frame.setId(R.id.music_controls);
        frame.setLayoutParams(new FrameLayout.LayoutParams(600, 1000));
        frame.addView(view);
        // The frame itself is never measured or laid out; only its 600 by 1000 layout params
        // describe it.
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void imageViewMeasuresToItsDrawablesRatio() {
        int exactly = MeasureSpec.EXACTLY;
        int atMost = MeasureSpec.AT_MOST;
        AspectRatioImageView view = image("heightFromWidth",
                MeasureSpec.makeMeasureSpec(280, exactly), MeasureSpec.makeMeasureSpec(900, atMost));
        assertEquals(280, view.getMeasuredWidth());
        // The drawable is 200 by 100, so an exact width of 280 gives 280 * 100 / 200 = 140.
        assertEquals(140, view.getMeasuredHeight());
        view = image("widthFromHeight",
                MeasureSpec.makeMeasureSpec(900, atMost), MeasureSpec.makeMeasureSpec(120, exactly));
        assertEquals(240, view.getMeasuredWidth());
        // From an exact height of 120 the width is 120 * 200 / 100 = 240, well under the 900
        // allowed.
        assertEquals(120, view.getMeasuredHeight());
        view = image("heightFromWidth|widthFromHeight",
                MeasureSpec.makeMeasureSpec(900, atMost), MeasureSpec.makeMeasureSpec(900, atMost));
        assertEquals(300, view.getMeasuredWidth());
        // With both sides free up to 900, the width stops at the 300 cap and the height follows at
        // 150.
        assertEquals(150, view.getMeasuredHeight());
        // Shown in a window with no ancestor of that id, the walk ends at the window: no cap.
        view = image("heightFromWidth", MeasureSpec.makeMeasureSpec(700, exactly), MeasureSpec.makeMeasureSpec(900, atMost));
        View frame = (View) view.getParent();
        // Clearing the id leaves no ancestor with the music_controls id once the frame hangs under
        // the activity's content view.
        frame.setId(View.NO_ID);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(frame);
        // Measured again after reparenting, the exact width of 700 stays uncapped and gives a
        // height of 350.
        view.measure(MeasureSpec.makeMeasureSpec(700, exactly), MeasureSpec.makeMeasureSpec(900, atMost));
        assertEquals(350, view.getMeasuredHeight());
    }

}
