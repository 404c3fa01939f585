/*
 * Follows the path a user takes from the wallpaper picker: it finds the settings activity named in
 * the wallpaper service's meta-data and builds it. It then taps the blow and timer preferences and
 * picks an entry of the timer dialog. Last, it checks that a newly created engine leaves the
 * service with blow true and a wait of 5000 ms.
 */
package com.pritafen.android.CatOnScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.service.wallpaper.WallpaperService;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Clicks the row of the preference with this key, as a user does on the screen. */
    private static void click(ListView list, String key) {
        for (int row = 0; row < list.getCount(); row++) {
            if (key.equals(((Preference) list.getItemAtPosition(row)).getKey())) {
                // Clicking a row of a PreferenceActivity's list clicks its preference; the loop
                // keeps going, so every row with the key is clicked.
                list.performItemClick(null, row, row);
            }
        }
        // Runs what the click posted, such as showing the timer's dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsFromThePickerReachTheNextEngine() throws Exception {
        // The wallpaper picker finds the settings screen in the wallpaper's meta-data.
        Context context = RuntimeEnvironment.getApplication();
        // Takes the first service answering the wallpaper interface, which must be this app's.
        WallpaperInfo info = new WallpaperInfo(context, context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0));
        PreferenceActivity settings = Robolectric.buildActivity(
                Class.forName(info.getSettingsActivity()).asSubclass(PreferenceActivity.class)).setup().get();

        click(settings.getListView(), "blow");
        click(settings.getListView(), "timer");
        ListView seconds = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
        // Picks the dialog's third entry.
        seconds.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();

        MyWallpaperService service = Robolectric.buildService(MyWallpaperService.class).create().get();
        // Making an engine is what loads the saved preferences into blow and mWait.
        service.onCreateEngine();
        assertTrue(service.blow);
        assertEquals(5000, service.mWait);
    }
}
