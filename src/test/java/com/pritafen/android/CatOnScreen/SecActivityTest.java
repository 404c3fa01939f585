/*
 * Checks OutPut, the view SecActivity shows, with Robolectric's native graphics: each draw goes
 * into a bitmap the view's size and pixels are read back. The centre pixel's red tells the frame,
 * and the private fields max_x and max_y, read by reflection, give the bouncing position.
 */
package com.pritafen.android.CatOnScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SecActivityTest {
    private OutPut output;
    private Bitmap screen;

    @Before
    public void launch() {
        SecActivity activity = Robolectric.buildActivity(SecActivity.class).setup().get();
        // OutPut is the only child of the content frame.
        output = (OutPut) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        screen = Bitmap.createBitmap(output.getWidth(), output.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /** Draws OutPut and tells which frame it drew: frame i is painted in red 255 - i. */
    private int drawnFrame() {
        output.draw(new Canvas(screen));
        return 255 - Color.red(screen.getPixel(output.getWidth() / 2, output.getHeight() / 2));
    }

    @Test
    public void drawsAFrameThenTheNextAfterItsTimer() {
        // The first draw after setup already shows frame 2; each draw moves two frames on.
        assertEquals(2, drawnFrame());
        shadowOf(output).clearWasInvalidated();
        // OutPut's 41 ms timer must invalidate the view when it runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(41));
        assertTrue(shadowOf(output).wasInvalidated());
        assertEquals(4, drawnFrame());
    }

    @Test
    public void theTurnedFrameKeepsItsProportionsAtTheViewsWidth() {
        drawnFrame();
        Bitmap frame = BitmapFactory.decodeResource(output.getResources(), R.drawable.cat_0);
        // Turned by 90 degrees, the frame is frame.getWidth() high before it is scaled.
        int high = frame.getWidth() * output.getWidth() / frame.getHeight();
        // A pixel just above the turned frame's bottom edge is opaque; min keeps it inside a view
        // shorter than the frame.
        assertEquals(255, Color.alpha(screen.getPixel(output.getWidth() / 2, Math.min(high, output.getHeight()) - 2)));
    }

    @Test
    public void frameAndPositionBounceInsideTheirRanges() {
        Bitmap frame = BitmapFactory.decodeResource(output.getResources(), R.drawable.cat_0);
        // The free width and height in which the frame's top-left corner can move.
        int[] edges = {output.getWidth() - frame.getWidth(), output.getHeight() - frame.getHeight()};
        int[] last = {0, 0};
        int[] ends = {0, 0};
        int previous = 0;
        int step = 2;
        int turns = 0;
        // edges[1] draws move max_y 2 * edges[1] pixels, twice its range, so both of its ends must
        // be met.
        for (int draw = 1; draw <= edges[1]; draw++) {
            int index = drawnFrame();
            if (index == previous) {
                // The end frames are shown twice, then the direction turns.
                assertTrue(index == 0 || index == 122);
                step = -step;
                turns++;
            } else {
                // Between the ends, frames step by 2 in the current direction.
                assertEquals(previous + step, index);
            }
            previous = index;
            // max_x and max_y move 2 pixels a frame between 0 and the view's free width and height.
            for (int k = 0; k < 2; k++) {
                int now = ReflectionHelpers.getField(output, k == 0 ? "max_x" : "max_y");
                assertEquals(2, Math.abs(now - last[k]));
                assertTrue(now >= 0 && now <= edges[k]);
                if (now == 0 || now == edges[k]) {
                    ends[k]++;
                }
                last[k] = now;
            }
        }
        // Both the frame order and each coordinate must turn back at least twice.
        assertTrue(turns >= 2 && ends[0] >= 2 && ends[1] >= 2);
    }
}
