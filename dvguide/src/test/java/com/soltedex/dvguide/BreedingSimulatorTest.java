/*
 * Drives the breeding simulator screen. With parents preset by newInstance(1, 2), the first test
 * checks both spinner selections, the single result with its incubation time, the upgraded-time
 * toggle, a new right parent and a tap into the result's dragon page. The second test marks two
 * dragons as owned and checks that the my-dragons toggle narrows the left picker to just those
 * two.
 */
package com.soltedex.dvguide;

import static org.junit.Assert.assertEquals;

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
public class BreedingSimulatorTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.backend();
        activity = Host.populated();
    }

    @Test
    public void theParentsGiveTheBackendsResultsWithTimes() throws Exception {
        Host.show(activity, FragmentBreedingSimulator.newInstance(1, 2));
        ListView results = (ListView) activity.findViewById(R.id.results_list);
        Host.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        assertEquals("Firebird", ((Dragon) ((Spinner) activity.findViewById(R.id.spinner1)).getSelectedItem()).getName());
        assertEquals("Tidal", ((Dragon) ((Spinner) activity.findViewById(R.id.spinner2)).getSelectedItem()).getName());
        TextView time = (TextView) results.getChildAt(0).findViewById(R.id.time);
        assertEquals("Steam", ((TextView) results.getChildAt(0).findViewById(R.id.dragon_title)).getText().toString());
        // 1h 36m below is 80 percent of this 2h (96 of 120 minutes), the same cut that
        // Dragon.getFormattedIncubationTime applies when upgraded; the 100 ms idle lets the row
        // redraw after the toggle.
        assertEquals("2h", time.getText().toString());

        ((ToggleButton) activity.findViewById(R.id.toggle_upgraded_time)).performClick();
        Host.idleFor(100);
        assertEquals("1h 36m", ((TextView) results.getChildAt(0).findViewById(R.id.time)).getText().toString());

        // the other parent, chosen in the right picker: Magma needs Firebird and Boulder
        Spinner right = (Spinner) activity.findViewById(R.id.spinner2);
        // Position 0 replaces Tidal as the right parent, and the results reload, so the test polls
        // until the one result is Magma instead of reading at once.
        right.setSelection(0);
        Host.waitFor(() -> results.getAdapter().getCount() == 1
                && "Magma".equals(((Dragon) results.getAdapter().getItem(0)).getName()));

        results.performItemClick(results.getChildAt(0), 0, 0);
        Host.idleFor(100);
        // Tapping the result row must replace the content with that dragon's FragmentDragon.
        assertEquals(FragmentDragon.class, Host.content(activity).getClass());
    }

    @Test
    public void myDragonsListsOnlyTheOwnedOnes() throws Exception {
        DragonBreedApplication app = (DragonBreedApplication) activity.getApplication();
        // Dragons 4 and 7 are marked owned before the screen is built, so the toggle has something
        // to filter to; the picker must show Gale then Storm in that order.
        app.getMyDatabaseManager().ownedDragon(4, true);
        app.getMyDatabaseManager().ownedDragon(7, true);
        Host.show(activity, FragmentBreedingSimulator.newInstance());
        ((ToggleButton) activity.findViewById(R.id.toggle_my_dragons)).performClick();
        Spinner left = (Spinner) activity.findViewById(R.id.spinner1);
        assertEquals(2, left.getAdapter().getCount());
        assertEquals("Gale", ((Dragon) left.getAdapter().getItem(0)).getName());
        assertEquals("Storm", ((Dragon) left.getAdapter().getItem(1)).getName());
    }
}
