package com.soltedex.dragoncity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
        Host.waitFor(splash::isFinishing);

        assertEquals(MainActivity.class.getName(), Host.started(splash).getComponent().getClassName());
        DragonCityApplication app = (DragonCityApplication) splash.getApplication();
        assertEquals(8, app.getMyDatabaseManager().getAllDragons().size());
        assertEquals(5, app.getMyDatabaseManager().getAllElements().size());
        assertEquals("Terra", app.getMyDatabaseManager().getDragon(5).getElements().get(1).getName());
    }

    @Test
    public void laterRunOpensMainAfterTheDelay() throws Exception {
        Dragon dragon = new Dragon(1, "Terra", false, false, false, "", new ArrayList<Element>(), "", "", 0, 0);
        ((DragonCityApplication) RuntimeEnvironment.getApplication()).getMyDatabaseManager()
                .addDragons(Collections.singletonList(dragon));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(Host.started(splash));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(), Host.started(splash).getComponent().getClassName());
    }
}
