/*
 * Adds a FragmentPicture to the activity's content view, using the launching intent's extras.
 */
package com.soltedex.dvguide;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows one picture full screen, from the extras url, width and height.
 */
public class FullScreenImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the picture itself, so it is added only on
        // the first create.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, FragmentPicture.newInstance(
                            extras.getString("url"), extras.getInt("width"), extras.getInt("height")))
                    .commit();
        }
    }
}
