/*
 * Robolectric test of the elements screen: its list starts empty, a refresh downloads five
 * elements into both the list and the database, and tapping the first row opens a dragon list of
 * that element's three dragons titled with its name.
 */
package com.soltedex.dragoncity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElementListTest {

    @Before
    public void setUp() throws Exception {
        Host.backend();
    }

    @Test
    public void refreshDownloadsTheElementsAndARowOpensItsDragons() throws Exception {
        MainActivity activity = Host.main();
        FragmentElementList fragment = (FragmentElementList) Host.open(activity, R.id.menu_elements);
        ListView list = (ListView) activity.findViewById(R.id.elements_list_view);
        // No elements are stored before the refresh, so the adapter starts with zero rows.
        assertEquals(0, list.getAdapter().getCount());

        fragment.onRefresh();
        Host.waitFor(() -> list.getAdapter().getCount() == 5);
        // the database now holds them too, with the number of featured dragons already stored
        assertEquals(5, ((DragonCityApplication) activity.getApplication()).getMyDatabaseManager().getAllElements().size());

        // Row 0 is Terra, so the opened list must hold three dragons and carry Terra as the title.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Host.waitFor(() -> Host.content(activity) instanceof FragmentDragonList
                && ((ListView) activity.findViewById(R.id.dragons_list_view)).getAdapter() != null
                && ((ListView) activity.findViewById(R.id.dragons_list_view)).getAdapter().getCount() == 3);
        assertEquals("Terra", activity.getTitle().toString());
    }
}
