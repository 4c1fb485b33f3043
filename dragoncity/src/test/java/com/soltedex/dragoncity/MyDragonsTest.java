/*
 * Ticking a row's checkbox on the My dragons screen moves a dragon from the not-owned tab
 * (position 1) to the owned tab (position 0), and ticking it again moves it back. Host.populated
 * fills the database first, so all 8 dragons start unowned.
 */
package com.soltedex.dragoncity;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.soltedex.dragoncity.model.Dragon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyDragonsTest {

    @Before
    public void setUp() throws Exception {
        Host.backend();
    }

    /**
     * Returns the list of the tab fragment that the pager's adapter gives for the position.
     */
    private static ListView tab(ViewPager pager, int position) {
        return (ListView) ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView().findViewById(R.id.owned_dragons_list_view);
    }

    @Test
    public void aTickMovesADragonBetweenTheLists() throws Exception {
        MainActivity activity = Host.populated();
        FragmentTabs screen = (FragmentTabs) Host.open(activity, R.id.menu_my_dragons);
        ViewPager pager = (ViewPager) screen.getView().findViewById(R.id.viewpager);
        ListView notOwned = tab(pager, 1);
        assertEquals(0, tab(pager, 0).getAdapter().getCount());
        assertEquals(8, notOwned.getAdapter().getCount());

        // Row 1 is built straight from the adapter to reach its checkbox, without a laid-out
        // ListView.
        View row = notOwned.getAdapter().getView(1, null, notOwned);
        assertEquals("Flame", ((TextView) row.findViewById(R.id.dragon_title)).getText().toString());
        row.findViewById(R.id.checkbox).performClick();
        // The ticked dragon leaves the not-owned list: 8 - 1 = 7.
        assertEquals(7, notOwned.getAdapter().getCount());

        // Switching tabs and idling makes tab 0's list reflect the tick before it is read again.
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        Host.idleFor(100);
        ListView owned = tab(pager, 0);
        assertEquals(1, owned.getAdapter().getCount());
        assertEquals("Flame", ((Dragon) owned.getAdapter().getItem(0)).getName());

        // ticked off again, it goes back
        owned.getAdapter().getView(0, null, owned).findViewById(R.id.checkbox).performClick();
        pager.setCurrentItem(1);
        Host.idleFor(100);
        // Unticked, Flame is back among the not-owned dragons: 7 + 1 = 8.
        assertEquals(8, tab(pager, 1).getAdapter().getCount());
    }
}
