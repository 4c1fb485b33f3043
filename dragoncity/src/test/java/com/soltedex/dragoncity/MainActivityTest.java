package com.soltedex.dragoncity;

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
        int[] items = {R.id.menu_all_dragons, R.id.menu_elements, R.id.menu_articles, R.id.menu_chat,
                R.id.menu_add_me, R.id.menu_my_dragons, R.id.menu_featured};
        Class<?>[] screens = {FragmentDragonList.class, FragmentElementList.class, FragmentArticleList.class,
                FragmentTabs.class, FragmentAddMe.class, FragmentTabs.class, FragmentDragonList.class};
        String[] titles = {"All dragons", "Elements", "Articles", "Chat", "Add me", "My dragons", "Featured dragons"};
        for (int i = 0; i < items.length; i++) {
            Fragment screen = Host.open(activity, items[i]);
            assertEquals(screens[i], screen.getClass());
            assertEquals(titles[i], activity.getTitle().toString());
        }
        activity.onBackPressed();
        Host.idleFor(100);
        assertEquals(FragmentTabs.class, Host.content(activity).getClass());
    }
}
