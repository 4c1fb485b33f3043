/*
 * Robolectric tests of the dragon lists on the main activity, reading dragon names from the list
 * adapter. They check that the first screen downloads the featured list in the server's order and
 * stores an expiry later than now, that reopening the featured menu before that expiry reads the
 * database with newest featured first, that pull-to-refresh downloads again, and that the
 * all-dragons and element lists fill and a row opens the dragon screen.
 */
package com.soltedex.dragoncity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.soltedex.dragoncity.model.Dragon;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DragonListTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.backend();
        activity = Host.main();
    }

    private List<String> names() {
        ListView list = (ListView) activity.findViewById(R.id.dragons_list_view);
        List<String> names = new ArrayList<>();
        // The adapter check in the loop condition yields an empty list while no adapter is set, so
        // waits can poll names without a separate null check.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((Dragon) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void featuredDownloadsWhenExpiredAndReadsTheDatabaseBefore() throws Exception {
        // the first screen downloads: the server's order, and the expiry is stored
        assertEquals("[Flame, Volcano, Spark]", names().toString());
        // The expiry is a millisecond time stored under featured in the app's preferences; the
        // default of 0 would fail the next check.
        long expiry = activity.getSharedPreferences("com.soltedex.dragoncity", Context.MODE_PRIVATE).getLong("featured", 0);
        assertTrue(expiry > System.currentTimeMillis());

        // before that expiry the list comes from the database, newest featured first
        Host.open(activity, R.id.menu_featured);
        // The database order here is the reverse of the download order, showing the list was read
        // from the database, not downloaded.
        assertEquals("[Spark, Volcano, Flame]", names().toString());
    }

    @Test
    public void pullToRefreshDownloadsAgain() throws Exception {
        Host.open(activity, R.id.menu_featured);
        FragmentDragonList fragment = (FragmentDragonList) Host.content(activity);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh);
        // The spinner is set by hand so the test can wait for onRefresh's download to clear it.
        swipe.setRefreshing(true);
        fragment.onRefresh();
        Host.waitFor(() -> !swipe.isRefreshing());
        assertEquals("[Flame, Volcano, Spark]", names().toString());
    }

    @Test
    public void allAndElementListsAndARowOpensTheDragon() throws Exception {
        Host.open(activity, R.id.menu_all_dragons);
        Host.waitFor(() -> names().size() == 8);
        assertEquals("All dragons", activity.getTitle().toString());

        // An element list for element 1 named Terra is placed in the content frame directly, on
        // the back stack, since no menu item selects a single element.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, FragmentDragonList.newInstance(Constants.MENU_ELEMENT_DRAGONS, 1, "Terra"))
                .addToBackStack(null).commit();
        Host.waitFor(() -> names().size() == 3);
        assertEquals("[Terra, Volcano, Cactus]", names().toString());
        assertEquals("Terra", activity.getTitle().toString());

        ListView list = (ListView) activity.findViewById(R.id.dragons_list_view);
        // Row 1 is Volcano; its dragon_layout takes the click, and the dragon screen must open
        // with that title.
        list.getChildAt(1).findViewById(R.id.dragon_layout).performClick();
        Host.waitFor(() -> Host.content(activity) instanceof FragmentDragon);
        assertEquals("Volcano", ((android.widget.TextView) activity.findViewById(R.id.dragon_title)).getText().toString());
        // The available view is not shown for Volcano on its dragon screen.
        assertFalse(activity.findViewById(R.id.available).isShown());
    }
}
