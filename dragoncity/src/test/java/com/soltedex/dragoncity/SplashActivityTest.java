/*
 * SplashActivity is tested on three database states: empty (first run), one dragon and one element
 * (later run), and one dragon with no element. On a first run, and when elements are lost, the
 * splash must download and store the data before it finishes. A later run only waits and then
 * opens MainActivity. stored writes the earlier run's rows through the application's
 * DatabaseManager before the splash is built.
 */
package com.soltedex.dragoncity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.soltedex.dragoncity.db.DatabaseManager;
import com.soltedex.dragoncity.model.Dragon;
import com.soltedex.dragoncity.model.Element;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.backend();
    }

    @Test
    public void firstRunStoresElementsAndDragonsThenOpensMain() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash finishes after it starts MainActivity, which Host.started reads from the
        // activity's shadow.
        Host.waitFor(splash::isFinishing);

        assertEquals(MainActivity.class.getName(), Host.started(splash).getComponent().getClassName());
        DragonCityApplication app = (DragonCityApplication) splash.getApplication();
        // The dragoncity data set holds 8 dragons and 5 elements, and dragon 5's second element is
        // Terra.
        assertEquals(8, app.getMyDatabaseManager().getAllDragons().size());
        assertEquals(5, app.getMyDatabaseManager().getAllElements().size());
        assertEquals("Terra", app.getMyDatabaseManager().getDragon(5).getElements().get(1).getName());
    }

    /** The database of an earlier run: one dragon, and one element unless it was lost. */
    private static void stored(boolean withElement) {
        Dragon dragon = new Dragon(1, "Terra", false, false, false, "", new ArrayList<Element>(), "", "", 0, 0);
        DatabaseManager db = ((DragonCityApplication) RuntimeEnvironment.getApplication()).getMyDatabaseManager();
        db.addDragons(Collections.singletonList(dragon));
        if (withElement) {
            Element element = new Element();
            element.setId(1);
            element.setName("Fire");
            db.addElements(Collections.singletonList(element));
        }
    }

    @Test
    public void laterRunOpensMainAfterTheDelay() throws Exception {
        stored(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // The looper clock runs 2900 ms with nothing started, then 200 more (3100 ms in all)
        // before MainActivity is started. So the delay lies between 2.9 and 3.1 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(Host.started(splash));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(), Host.started(splash).getComponent().getClassName());
    }

    @Test
    public void aRunWhoseElementsWereLostDownloadsAgain() throws Exception {
        // A dragon is stored without an element, so the splash must download again, ending with
        // all 5 elements.
        stored(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.waitFor(splash::isFinishing);
        assertEquals(5, ((DragonCityApplication) splash.getApplication()).getMyDatabaseManager().getAllElements().size());
    }
}
