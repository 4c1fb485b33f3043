package com.soltedex.dvguide;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.backend();
    }

    @Test
    public void theMenuReachesEveryScreenAndBackReturns() throws Exception {
        MainActivity activity = Host.main();
        assertEquals("Featured dragons", activity.getTitle().toString());
        int[] items = {R.id.menu_all_dragons, R.id.menu_elements, R.id.menu_articles, R.id.menu_breeding_simulator,
                R.id.menu_chat, R.id.menu_my_dragons, R.id.menu_my_pedestals, R.id.menu_remove_ads, R.id.menu_featured};
        Class<?>[] screens = {FragmentDragonList.class, FragmentElementList.class, FragmentArticleList.class,
                FragmentBreedingSimulator.class, FragmentTabs.class, FragmentTabs.class, FragmentTabs.class,
                FragmentPurchase.class, FragmentDragonList.class};
        String[] titles = {"All dragons", "Elements", "Articles", "Breeding simulator", "Chat", "My dragons",
                "My pedestals", "Remove ads", "Featured dragons"};
        for (int i = 0; i < items.length; i++) {
            Fragment screen = Host.open(activity, items[i]);
            assertEquals(screens[i], screen.getClass());
            assertEquals(titles[i], activity.getTitle().toString());
        }
        activity.onBackPressed();
        Host.idleFor(100);
        assertEquals(FragmentPurchase.class, Host.content(activity).getClass());
    }
}
