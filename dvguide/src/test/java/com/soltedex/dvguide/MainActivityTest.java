/*
 * Robolectric tests of MainActivity's navigation: each menu item opens its screen with its title
 * and back returns to the previous screen, and screens left before their background answers arrive
 * must drop them. The second test holds each background task in Host.queuedTasks, opens and leaves
 * five screens, then runs the tasks and expects the app to stay on the featured list with a sent
 * comment still reaching the backend.
 */
package com.soltedex.dvguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import java.util.List;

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
        // The three arrays are read together by index, so item i must open screens[i] with
        // titles[i]; the three FragmentTabs screens are told apart only by their titles.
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
        // Each menu screen is added to the back stack, so back from the last one, the featured
        // list, returns to the screen before it, Remove ads.
        activity.onBackPressed();
        Host.idleFor(100);
        assertEquals(FragmentPurchase.class, Host.content(activity).getClass());
    }

    @Test
    public void screensLeftBeforeTheirAnswersArriveDropThem() throws Exception {
        MainActivity activity = Host.main();
        Host.login(activity);
        String message = "Sent as the screen is left " + System.nanoTime();
        // From here on, background tasks wait in this list and run only when the loop below runs
        // them.
        List<Runnable> tasks = Host.queuedTasks();
        Fragment[] screens = {FragmentDragonList.newInstance(Constants.MENU_ALL_DRAGONS, 0), new FragmentArticleList(),
                FragmentConversation.newInstance(1, 5, true, false, "Lena", 2), FragmentDragon.newInstance(5),
                FragmentWriteComment.newInstance(false, Constants.CHAT_3_ID)};
        for (Fragment screen : screens) {
            Host.show(activity, screen);
            // On the dragon screen, page 2 makes the comments tab start its task.
            if (screen instanceof FragmentDragon) {
                ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
            } else if (screen instanceof FragmentWriteComment) {
                ((TextView) activity.findViewById(R.id.write_comment)).setText(message);
                activity.findViewById(R.id.send).performClick();
            }
            // Each screen is left right after its tasks are queued, so none is still shown when
            // their answers arrive.
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the screens' tasks run, and their answers arrive, only once every screen is gone
        while (!tasks.isEmpty()) {
            // Running the tasks one at a time with an idle after each delivers each answer before
            // the next task; the loop also runs any tasks queued while it goes.
            tasks.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(FragmentDragonList.class, Host.content(activity).getClass());
        assertEquals("Featured dragons", activity.getTitle().toString());
        // The comment sent from the screen that was left still reaches the backend's thread.
        assertTrue(Host.posted("http://api.example/resources/Threads/4/Comments?size=30", message));
    }
}
