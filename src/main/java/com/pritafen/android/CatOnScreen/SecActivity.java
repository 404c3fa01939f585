/*
 * Opens a screen whose whole content is the output_layout layout, with no other setup.
 */
package com.pritafen.android.CatOnScreen;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SecActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.output_layout);

    }

}
