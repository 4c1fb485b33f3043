/*
 * Opens a picture full screen, loaded from the url extra and shaped by the width and height
 * extras.
 */
package com.soltedex.dragoncity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Shows one picture full screen, from the extras url, width and height.
 */
public class FullScreenImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_picture);
        Bundle extras = getIntent().getExtras();
        SimpleDraweeView picture = (SimpleDraweeView) findViewById(R.id.picture);
        // A missing height reads as 0 and is raised to 1 to avoid dividing by zero; an 800 by 600
        // picture gets a ratio of about 1.33.
        picture.setAspectRatio(extras.getInt("width") / (float) Math.max(1, extras.getInt("height")));
        picture.setImageURI(Uri.parse(extras.getString("url")));
    }
}
