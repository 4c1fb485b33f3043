/*
 * Robolectric tests of the dragon screen's Co-op tab, the fourth page of its pager. The first test
 * logs in, offers a dragon with the toggle so the logged-in user appears in the users list,
 * reopens the screen to see the offer kept and withdraws it with the toggle, then opens another
 * dragon and clicks a listed user to reach a conversation. The second test leaves the screen while
 * the tab's user answers are still queued for the main looper. Each test first runs Host.backend,
 * so it starts logged out.
 */
package com.soltedex.dvguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CoopTest {

    @Before
    public void setUp() throws Exception {
        Host.backend();
    }

    /**
     * Collects the text of each row's name view, in child order; an empty users list gives an
     * empty list, so the conditions below can poll it safely before rows arrive.
     */
    private static List<String> names(LinearLayout users) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < users.getChildCount(); i++) {
            names.add(((TextView) users.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    @Test
    public void theToggleOffersTheDragonAndAUserOpensAConversation() throws Exception {
        MainActivity activity = Host.populated();
        // The login matters because the name that appears after offering is the logged-in user's.
        Host.login(activity);
        Host.show(activity, FragmentDragon.newInstance(1));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        // Item 3 is the Co-op tab, whose users list is looked up just below.
        pager.setCurrentItem(3);
        LinearLayout users = (LinearLayout) activity.findViewById(R.id.users_list);
        // A fixed idle is used because this check is for absence: a wait condition would already
        // hold before any answer arrived.
        Host.idleFor(300);
        assertTrue(!names(users).contains("Robin Ash"));

        ((ToggleButton) activity.findViewById(R.id.toggle_coop_dragon)).setChecked(true);
        Host.waitFor(() -> names(users).contains("Robin Ash"));
        // opened again, the tab shows the dragon as offered, and the toggle takes the offer back
        Host.show(activity, FragmentDragon.newInstance(1));
        // The views are looked up again, because the new screen inflated its own and the old
        // references belong to the replaced one.
        pager = (ViewPager) activity.findViewById(R.id.viewpager);
        pager.setCurrentItem(3);
        ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.toggle_coop_dragon);
        LinearLayout offered = (LinearLayout) activity.findViewById(R.id.users_list);
        Host.waitFor(() -> names(offered).contains("Robin Ash"));
        assertTrue(toggle.isChecked());
        toggle.setChecked(false);
        // Unchecking must remove the logged-in user from the list again.
        Host.waitFor(() -> !names(offered).contains("Robin Ash"));

        pager.setCurrentItem(3);
        Host.show(activity, FragmentDragon.newInstance(5));
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(3);
        LinearLayout steamUsers = (LinearLayout) activity.findViewById(R.id.users_list);
        Host.waitFor(() -> names(steamUsers).contains("Lena Frost"));
        // The name's index in names() is also the row's child index, since both follow child
        // order.
        steamUsers.getChildAt(names(steamUsers).indexOf("Lena Frost")).performClick();
        Host.idleFor(100);
        assertEquals(FragmentConversation.class, Host.content(activity).getClass());
        // The writing field is prefilled with "@", the user's first name and a trailing space.
        assertEquals("@Lena ", ((TextView) activity.findViewById(R.id.write_comment)).getText().toString());
    }

    @Test
    public void usersThatArriveAfterTheScreenIsLeftAreDropped() throws Exception {
        MainActivity activity = Host.populated();
        // With this executor the background work runs inline on the calling thread, so its results
        // are posted to the main looper but not yet delivered.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Host.show(activity, FragmentDragon.newInstance(5));
        // the Co-op tab's users are on their way to the looper when the menu leaves the screen
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(3);
        shadowOf(activity).clickMenuItem(R.id.menu_featured);
        // Committing the menu's transaction before idling means the posted user answers reach a
        // screen that has already been replaced; the test passes if the app ends on the dragon
        // list.
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FragmentDragonList.class, Host.content(activity).getClass());
    }
}
