/*
 * Robolectric tests of the app's DatabaseManager, taken from the running application, using
 * dragons built by a small helper. They check that featured flags follow the latest featured list,
 * that a dragon's element links are replaced and elements keep the order they were sent in with
 * their counts, that owned and not-owned queries split the dragons, and that an empty breeding
 * info does not overwrite a stored one.
 */
package com.soltedex.dragoncity;

import static org.junit.Assert.assertEquals;

import com.soltedex.dragoncity.db.DatabaseManager;
import com.soltedex.dragoncity.model.Dragon;
import com.soltedex.dragoncity.model.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * The manager comes from the Robolectric application object rather than being constructed
     * here, so the tests use the app's own database setup.
     */
    private final DatabaseManager db = ((DragonCityApplication) RuntimeEnvironment.getApplication()).getMyDatabaseManager();

    private static Dragon dragon(int id, String name, boolean featured, String date, int... elementIds) {
        ArrayList<Element> elements = new ArrayList<>();
        for (int elementId : elementIds) {
            Element element = new Element();
            element.setId(elementId);
            elements.add(element);
        }
        // Only id, name, featured, date and element ids vary; the other two flags are false, icon
        // and egg names come from the id, for example icon5 and egg5, and the last two numbers are
        // 0.
        return new Dragon(id, name, featured, false, false, date, elements, "icon" + id, "egg" + id, 0, 0);
    }

    private static String names(List<Dragon> dragons) {
        List<String> names = new ArrayList<>();
        for (Dragon d : dragons) {
            names.add(d.getName());
        }
        return names.toString();
    }

    @Test
    public void featuredFlagsAreReplacedByTheLatestList() {
        db.addDragons(Arrays.asList(dragon(1, "A", true, "2026-01-01"), dragon(2, "B", true, "2026-03-01"), dragon(3, "C", false, "")));
        // Featured dragons come latest date first, so B's later date puts it before A, and C is
        // left out as not featured.
        assertEquals("[B, A]", names(db.getFeaturedDragons()));
        // Adding a featured list clears the earlier flags, so only C remains featured while all
        // three dragons stay stored.
        db.addFeaturedDragons(Arrays.asList(dragon(3, "C", true, "2026-02-01")));
        assertEquals("[C]", names(db.getFeaturedDragons()));
        assertEquals(3, db.getAllDragons().size());
    }

    @Test
    public void elementLinksAreRebuiltInTheOrderSent() {
        Element fire = new Element();
        fire.setId(2);
        fire.setName("Flame");
        Element earth = new Element();
        earth.setId(1);
        earth.setName("Terra");
        db.addElements(Arrays.asList(fire, earth));
        db.addDragons(Arrays.asList(dragon(5, "Volcano", false, "", 2, 1)));
        // A dragon's elements follow the order of its element ids, 2 then 1, so Flame comes first.
        assertEquals("Flame", db.getDragon(5).getElements().get(0).getName());
        // Adding element links for dragon 5 with only earth replaces its links: it keeps one
        // element and no longer appears under element 2.
        db.addElementDragons(dragon(5, "Volcano", false, ""), Arrays.asList(earth));
        assertEquals(1, db.getDragon(5).getElements().size());
        assertEquals("[]", names(db.getDragons(2)));
        assertEquals("[Volcano]", names(db.getDragons(1)));
        // elements keep the order they were sent in, each with its number of dragons
        assertEquals("Flame", db.getAllElements().get(0).getName());
        assertEquals(0, db.getAllElements().get(0).getNumDragons());
        assertEquals(1, db.getAllElements().get(1).getNumDragons());
    }

    @Test
    public void ownedAndNotOwnedAreDisjointAndUnmarkedIsNotOwned() {
        db.addDragons(Arrays.asList(dragon(1, "A", false, ""), dragon(2, "B", false, ""), dragon(3, "C", false, "")));
        // Dragon 2 is marked owned, 3 marked not owned and 1 never marked; the not-owned query
        // returns both A and C, so an unmarked dragon counts as not owned.
        db.ownedDragon(2, true);
        db.ownedDragon(3, false);
        assertEquals("[B]", names(db.getDragons(true)));
        assertEquals("[A, C]", names(db.getDragons(false)));
    }

    @Test
    public void detailsKeepStoredBreedingInfoWhenABlankOneComes() {
        db.addDragons(Arrays.asList(dragon(4, "D", false, "")));
        Dragon details = db.getDragonDetails(4);
        details.setBreedingInfo("<p>info</p>");
        details.setDescription("<p>text</p>");
        // The first update stores both HTML texts; the second sends an empty breeding info, which
        // must leave the stored one while the description stays as well.
        db.updateDragon(details);
        Dragon blank = db.getDragonDetails(4);
        blank.setBreedingInfo("");
        db.updateDragon(blank);
        assertEquals("<p>info</p>", db.getDragonDetails(4).getBreedingInfo());
        assertEquals("<p>text</p>", db.getDragonDetails(4).getDescription());
    }
}
