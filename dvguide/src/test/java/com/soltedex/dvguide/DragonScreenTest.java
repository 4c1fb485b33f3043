/*
 * Robolectric tests of a dragon's screen: the details tab's downloaded figures and gallery, a
 * gemstone dragon's tabs and earnings, the breeding tab's pairs and its link to the simulator, and
 * a gallery page whose picture arrives after the page is left. setUp starts the test backend and
 * runs the splash screen through Host.populated so every dragon is in the database. The text
 * helper reads a TextView by id, and cached checks the image pipeline's bitmap memory cache.
 */
package com.soltedex.dvguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DragonScreenTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.backend();
        activity = Host.populated();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowTheDownloadedDetailsAndTheGallery() throws Exception {
        Host.show(activity, FragmentDragon.newInstance(5));
        // The description is waited for as the sign that the downloaded details have been shown.
        Host.waitFor(() -> text(R.id.description).length() > 0);
        assertEquals("Steam", text(R.id.dragon_title));
        assertEquals(4, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());
        assertEquals("Level 7", text(R.id.level_available));
        assertEquals("1,200", text(R.id.buying_price));
        assertEquals("300", text(R.id.buying_pedestal));
        assertEquals("2,500", text(R.id.selling_price));
        assertEquals("5,000", text(R.id.experience));
        assertEquals("2h", text(R.id.breeding_time_full));
        // The 20 percent time is the full time less a fifth: 2h is 120 minutes, times 0.8 is 96,
        // shown as 1h 36m.
        assertEquals("1h 36m", text(R.id.breeding_time_20));
        assertEquals("55/min at level 10", text(R.id.earning_rate));
        ((SeekBar) activity.findViewById(R.id.earning_rate_bar)).setProgress(0);
        // With the level bar moved to 0, the rate shown is for level 1: 10/min instead of 55/min
        // at level 10.
        assertEquals("10/min at level 1", text(R.id.earning_rate));
        assertEquals("The Steam dragon is a Fire and Water dragon.", text(R.id.description));
        // The gallery holds three pages for this dragon.
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void aGemstoneDragonEarnsGemsAndHasNoCoopTab() throws Exception {
        Host.show(activity, FragmentDragon.newInstance(9));
        Host.waitFor(() -> text(R.id.description).length() > 0);
        // A gemstone dragon has one tab fewer, without Co-op, and earns gems per day rather than
        // per minute.
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());
        assertEquals("10 gems/day at level 10", text(R.id.earning_rate));
        assertEquals("300", text(R.id.buying_price));
    }

    @Test
    public void breedingShowsTheCombosAndAPairOpensTheSimulator() throws Exception {
        // With upgraded_time set before the screen opens, the breeding times below are the reduced
        // 1h 36m rather than the full 2h.
        activity.getSharedPreferences("com.soltedex.dvguide", Context.MODE_PRIVATE).edit().putBoolean("upgraded_time", true).apply();
        Host.show(activity, FragmentDragon.newInstance(5));
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        LinearLayout sets = (LinearLayout) activity.findViewById(R.id.breeding_sets_list);
        // The list mixes row layouts with plain TextViews: child 0 is a layout with success and
        // wait views, child 3 is a TextView naming a pair.
        Host.waitFor(() -> sets.getChildCount() == 5);
        assertEquals("Breed the Steam dragon from the pairs below.", text(R.id.breeding_info));
        assertEquals("1h 36m", text(R.id.time));
        LinearLayout first = (LinearLayout) sets.getChildAt(0);
        assertEquals("Success: 40.0%", ((TextView) first.findViewById(R.id.success)).getText().toString());
        // The wait text starts with a space.
        assertEquals(" Wait: 1h 36m", ((TextView) first.findViewById(R.id.wait)).getText().toString());
        assertEquals("Firebird + Storm", ((TextView) sets.getChildAt(3)).getText().toString());

        sets.getChildAt(1).performClick();
        Host.waitFor(() -> Host.content(activity) instanceof FragmentBreedingSimulator);
        // The simulator is added on top of the dragon screen, so the back stack holds more than
        // the one entry show() added.
        assertTrue(activity.getSupportFragmentManager().getBackStackEntryCount() > 1);
    }

    /**
     * Native graphics mode is used so the gallery's pictures can be decoded and held in the
     * pipeline's bitmap cache, which cached() checks.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aGalleryPageLeftBeforeItsPictureArrivesTakesItAfterwards() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Host.show(activity, FragmentDragon.newInstance(5));
        ViewPager gallery = (ViewPager) activity.findViewById(R.id.pager);
        // The first two pages load with the pager, as the current page and its neighbour.
        Host.waitFor(() -> cached("gallery5_0") && cached("gallery5_1"));
        // the third page asks for its picture, and is left before the looper hands it over
        gallery.setCurrentItem(1);
        // Without idling the looper the third picture enters the cache, but the message that hands
        // it to its page stays queued.
        Host.waitFor(() -> cached("gallery5_2"), false);
        gallery.setCurrentItem(0);
        // Idling now delivers the picture to a page already left; the pager must stay on page 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, gallery.getCurrentItem());
    }

    private static boolean cached(String picture) {
        // The URL is the backend's image path with the picture name and ".png".
        return Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse("http://api.example/images/" + picture + ".png"));
    }
}
