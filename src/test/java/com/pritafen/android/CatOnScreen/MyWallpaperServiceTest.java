/*
 * Drives MyWallpaperService's engine under Robolectric the way a wallpaper host would. Each test
 * commits preferences first, builds the engine onto a 320 x 470 surface, then feeds it touches,
 * fake microphone samples or visibility changes. It then reads the shadow canvas's running text
 * record of draw calls. Thread.sleep lets time pass on the real clock for the service's sampling,
 * and idling the main looper runs the frames posted meanwhile.
 */
package com.pritafen.android.CatOnScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioRecord;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MyWallpaperServiceTest {
    private MyWallpaperService service;
    private SharedPreferences preferences;
    private WallpaperService.Engine engine;
    /**
     * Because the holder gives back this same canvas, its shadow's description keeps growing with
     * every later frame, so checks on new drawing look only past a saved prefix.
     */
    private Canvas screen;

    /**
     * A fresh service per test; tests commit preferences before showEngine so the engine it makes
     * sees them.
     */
    @Before
    public void createService() {
        service = Robolectric.buildService(MyWallpaperService.class).create().get();
        preferences = PreferenceManager.getDefaultSharedPreferences(service);
    }

    /** The wallpaper host's part: makes the engine and gives it a 320 x 470 surface to draw on. */
    private void showEngine() {
        engine = service.onCreateEngine();
        // No host attaches this engine, so the private flag is set by reflection before the
        // surface change.
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 320, 470);
        // The surface hands out the same canvas each time it is locked.
        screen = holder.lockCanvas();
        holder.unlockCanvasAndPost(screen);
    }

    /**
     * The description records every draw call so far as text, so contains matches a call anywhere
     * in the history.
     */
    private String drawn() {
        return shadowOf(screen).getDescription();
    }

    /**
     * Only the looper's fake clock moves here, so a wait measured on the real clock also needs
     * Thread.sleep.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void touch(float x, float y) {
        // A down event at time 0 with no meta state; only ACTION_DOWN is sent.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void touchesShowTheCatThenTheScreenGoesBlack() throws InterruptedException {
        preferences.edit().putString("timer", "1").commit();
        showEngine();
        touch(100, 200);
        touch(250, 300);
        // cat.gif is 64 x 64, drawn centred on each touch point.
        assertTrue(drawn().contains("Bitmap (64 x 64) at (68,168)"));
        // Same centring for the second touch: 250 - 32 = 218 and 300 - 32 = 268.
        assertTrue(drawn().contains("Bitmap (64 x 64) at (218,268)"));
        // Saved so the check below ignores the cat draws the touches already made.
        String touched = drawn();
        idle(500);
        // Until the timer ends, the cat plays on at the bottom centre.
        assertTrue(drawn().substring(touched.length()).contains("Bitmap (64 x 64) at (128,430)"));
        // Sleeping past the one-second timer on the real clock, then idling, lets the next frame
        // come out black.
        Thread.sleep(1100);
        idle(100);
        assertTrue(drawn().substring(touched.length()).contains("draw color " + Color.BLACK));
    }

    /** A microphone source that swings between +level and -level. */
    private static ShadowAudioRecord.AudioRecordSource tone(int level) {
        // Fills every requested sample and reports them all read, so each read sees amplitude
        // level.
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (i % 2 == 0 ? level : -level);
                }
                return size;
            }
        };
    }

    @Test
    public void blowingShowsTheCatAtTheBottomCentreThenTheScreenGoesBlack() throws InterruptedException {
        preferences.edit().putBoolean("blow", true).putString("timer", "1").commit();
        ShadowAudioRecord.setSource(tone(3000));
        showEngine();
        // The microphone is read about every 575 ms.
        Thread.sleep(700);
        idle(100);
        // left = 320 / 2 - 64 / 2, top = 470 - (64 / 15) * 10
        assertTrue(drawn().contains("Bitmap (64 x 64) at (128,430)"));
        ShadowAudioRecord.setSource(tone(0));
        // Silence for longer than the one-second timer plus one sampling period.
        Thread.sleep(1700);
        String blown = drawn();
        idle(100);
        assertTrue(drawn().substring(blown.length()).contains("draw color " + Color.BLACK));
    }

    @Test
    public void aQuietSoundLeavesTheScreenBlack() throws InterruptedException {
        preferences.edit().putBoolean("blow", true).commit();
        // An amplitude of 80 against 3000 in the test above; this one expects no cat to be drawn.
        ShadowAudioRecord.setSource(tone(80));
        showEngine();
        Thread.sleep(700);
        idle(100);
        assertFalse(drawn().contains("Bitmap"));
        assertTrue(drawn().contains("draw color " + Color.BLACK));
    }

    @Test
    public void aHiddenWallpaperStopsDrawingUntilShownAgain() {
        showEngine();
        idle(100);
        engine.onVisibilityChanged(false);
        String hidden = drawn();
        idle(500);
        // No draw call was added in 500 ms while hidden.
        assertEquals(hidden, drawn());
        engine.onVisibilityChanged(true);
        idle(100);
        assertNotEquals(hidden, drawn());
    }

    @Test
    public void touchOffIgnoresTouches() {
        preferences.edit().putBoolean("touch", false).commit();
        showEngine();
        touch(100, 200);
        assertFalse(drawn().contains("Bitmap"));
    }

    @Test
    public void closingTheWallpaperEndsSamplingAndReleasesTheMicrophone() throws InterruptedException {
        showEngine();
        // Taken before destroy, since the assertions need the thread and recorder after the engine
        // and service are gone.
        Thread sampling = ReflectionHelpers.getField(engine, "thread");
        AudioRecord microphone = ReflectionHelpers.getField(service, "audio");
        // The host destroys the engine, then the service.
        engine.onDestroy();
        service.onDestroy();
        sampling.join(1000);
        assertFalse(sampling.isAlive());
        // A released AudioRecord reports STATE_UNINITIALIZED.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.getState());
    }

    @Test
    public void savesThePreviousWallpaperOnlyOnce() {
        service.onCreateEngine();
        assertNotEquals("no", preferences.getString("wallpaperDrawable", "no"));
        preferences.edit().putString("wallpaperDrawable", "saved before").commit();
        // A second engine must not overwrite a value already stored under this key.
        service.onCreateEngine();
        assertEquals("saved before", preferences.getString("wallpaperDrawable", "no"));
    }
}
