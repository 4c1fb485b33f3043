/*
 * Robolectric tests of the dragon screen for dragon 5. The first checks three tabs, that the
 * description and breeding pages load the backend's HTML into WebViews with the asset base URL and
 * the detailsView.css link, and that the gallery pager has three pages. The second runs AsyncTasks
 * inline, waits for the first two gallery pictures in Fresco's memory cache, then leaves the third
 * page right after its picture is cached and checks the gallery can go back to page 0.
 */
package com.soltedex.dragoncity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DragonScreenTest {

    @Before
    public void setUp() throws Exception {
        Host.backend();
    }

    private static ShadowWebView.LoadDataWithBaseURL page(MainActivity activity, int id) {
        // Returns the last HTML loaded into that WebView, or null before any load, which is why
        // the waits check for null first.
        return shadowOf((WebView) activity.findViewById(id)).getLastLoadDataWithBaseURL();
    }

    @Test
    public void detailsAndBreedingShowTheBackendsHtmlWithTheStyleSheet() throws Exception {
        MainActivity activity = Host.populated();
        Host.show(activity, FragmentDragon.newInstance(5));
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());
        Host.waitFor(() -> page(activity, R.id.description) != null && page(activity, R.id.description).data.contains("Volcano"));
        ShadowWebView.LoadDataWithBaseURL details = page(activity, R.id.description);
        assertEquals("file:///android_asset/", details.baseUrl);
        // The asset base URL lets the relative stylesheet link resolve against the app's assets,
        // and the check below confirms that asset exists and is not empty.
        assertTrue(details.data.contains("<LINK href=\"detailsView.css\""));
        assertTrue(details.data.contains("belongs to Terra and Flame"));
        assertTrue(activity.getAssets().open("detailsView.css").read() > 0);
        Host.waitFor(() -> ((ViewPager) activity.findViewById(R.id.pager)).getAdapter() != null);
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());

        Host.waitFor(() -> page(activity, R.id.breeding_info) != null);
        assertTrue(page(activity, R.id.breeding_info).data.contains("Breed the <b>Volcano</b> dragon"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aGalleryPageLeftBeforeItsPictureArrivesTakesItAfterwards() throws Exception {
        MainActivity activity = Host.populated();
        // Running AsyncTasks inline makes the picture loads finish inside the waits instead of on
        // a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Host.show(activity, FragmentDragon.newInstance(5));
        ViewPager gallery = (ViewPager) activity.findViewById(R.id.pager);
        Host.waitFor(() -> cached("gallery5_0") && cached("gallery5_1"));
        // the third page asks for its picture, and is left before the looper hands it over
        gallery.setCurrentItem(1);
        Host.waitFor(() -> cached("gallery5_2"), false);
        gallery.setCurrentItem(0);
        // Idling hands the pending picture to a page that is no longer shown; the test passes when
        // that causes no exception and the pager stays on page 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, gallery.getCurrentItem());
    }

    private static boolean cached(String picture) {
        // A picture counts as loaded once Fresco holds its bitmap in memory, looked up by its URL
        // under the backend's images path.
        return Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse("http://ws.api.example/images/" + picture + ".png"));
    }
}
