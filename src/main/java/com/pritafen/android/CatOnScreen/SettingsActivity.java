package com.pritafen.android.CatOnScreen;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Sets the "blow", "touch" and "timer" preferences that MyWallpaperService reads; the wallpaper
 * picker opens it.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys in this XML must stay "blow", "touch" and "timer", the names MyWallpaperService
        // reads.
        addPreferencesFromResource(R.xml.preferences);
    }

}
