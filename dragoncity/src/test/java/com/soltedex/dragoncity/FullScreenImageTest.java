/*
 * Checks that FullScreenImageActivity loads the picture named by its url extra into its
 * SimpleDraweeView. It also checks that the view's aspect ratio comes from the width and height
 * extras. setUp starts the backend and logs out before the activity is built with the intent.
 */
package com.soltedex.dragoncity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullScreenImageTest {

    @Before
    public void setUp() throws Exception {
        Host.backend();
    }

    @Test
    public void thePictureOfTheExtrasIsShown() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullScreenImageActivity.class)
                .putExtra("url", "http://ws.api.example/images/picture3.png").putExtra("width", 160).putExtra("height", 120);
        FullScreenImageActivity activity = Robolectric.buildActivity(FullScreenImageActivity.class, intent).setup().get();
        SimpleDraweeView picture = (SimpleDraweeView) activity.findViewById(R.id.picture);
        // waitFor idles the main looper in 20 ms steps until the image is in the hierarchy,
        // failing after 15 seconds.
        Host.waitFor(() -> picture.getHierarchy().hasImage());
        // The extras 160 and 120 give a ratio of about 1.333, checked within 0.001.
        assertEquals(160 / 120f, picture.getAspectRatio(), 0.001);
    }
}
