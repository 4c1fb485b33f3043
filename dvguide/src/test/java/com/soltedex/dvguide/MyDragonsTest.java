/*
 * Robolectric tests of the My dragons and My pedestals screens: ticking a row in the not-owned tab
 * moves it to the owned tab, an owned dragon shows in the breeding simulator when its toggle is
 * on, and an owned pedestal does not make the dragon owned. setUp starts the test backend and
 * fills the database through Host.populated.
 */
package com.soltedex.dvguide;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.soltedex.dvguide.model.Dragon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyDragonsTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.backend();
        activity = Host.populated();
    }

    private ListView tab(ViewPager pager, int position, int listId) {
        // instantiateItem returns the fragment the pager keeps for the position, and the list is
        // found in its view.
        return (ListView) ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, position)).getView().findViewById(listId);
    }

    @Test
    public void aTickMovesADragonToTheOwnedTabAndIntoTheSimulator() throws Exception {
        FragmentTabs screen = (FragmentTabs) Host.open(activity, R.id.menu_my_dragons);
        ViewPager pager = (ViewPager) screen.getView().findViewById(R.id.viewpager);
        ListView owned = tab(pager, 0, R.id.owned_dragons_list_view);
        // Both tabs use the same list id, so the position alone picks the owned or the not-owned
        // list.
        ListView notOwned = tab(pager, 1, R.id.owned_dragons_list_view);
        assertEquals(0, owned.getAdapter().getCount());
        // At the start nothing is owned, and all 10 dragons are in the not-owned tab.
        assertEquals(10, notOwned.getAdapter().getCount());

        // The row is built straight from the adapter, so it needs no layout pass before its
        // checkbox is clicked.
        android.view.View row = notOwned.getAdapter().getView(3, null, notOwned);
        assertEquals("Gale", ((TextView) row.findViewById(R.id.dragon_title)).getText().toString());
        row.findViewById(R.id.checkbox).performClick();
        // The tick removes the dragon from the not-owned adapter at once, from 10 to 9.
        assertEquals(9, notOwned.getAdapter().getCount());

        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        // Going to the other tab and back rebuilds the owned tab, which then reads the new owned
        // dragon.
        Host.idleFor(100);
        // The list is looked up again, since the earlier reference may belong to the old view.
        owned = tab(pager, 0, R.id.owned_dragons_list_view);
        assertEquals(1, owned.getAdapter().getCount());
        assertEquals("Gale", ((Dragon) owned.getAdapter().getItem(0)).getName());

        Host.show(activity, FragmentBreedingSimulator.newInstance());
        ((ToggleButton) activity.findViewById(R.id.toggle_my_dragons)).performClick();
        // After the toggle, the left spinner offers only owned dragons, here the one just ticked.
        Spinner left = (Spinner) activity.findViewById(R.id.spinner1);
        assertEquals(1, left.getAdapter().getCount());
        assertEquals("Gale", ((Dragon) left.getAdapter().getItem(0)).getName());
    }

    @Test
    public void aTickMovesAPedestalToTheOwnedTab() throws Exception {
        FragmentTabs screen = (FragmentTabs) Host.open(activity, R.id.menu_my_pedestals);
        ViewPager pager = (ViewPager) screen.getView().findViewById(R.id.viewpager);
        ListView notOwned = tab(pager, 1, R.id.owned_pedestals_list_view);
        assertEquals(10, notOwned.getAdapter().getCount());
        // Row 0 is the pedestal that shows up as owned below.
        notOwned.getAdapter().getView(0, null, notOwned).findViewById(R.id.checkbox).performClick();
        assertEquals(9, notOwned.getAdapter().getCount());

        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        Host.idleFor(100);
        ListView owned = tab(pager, 0, R.id.owned_pedestals_list_view);
        // The owned pedestals list holds Dragon items, looked up by the dragon's name.
        assertEquals("Boulder", ((Dragon) owned.getAdapter().getItem(0)).getName());
        // owning the pedestal does not own the dragon
        assertEquals(0, ((DragonBreedApplication) activity.getApplication()).getMyDatabaseManager().getDragons(true).size());
    }
}
