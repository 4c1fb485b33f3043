/*
 * Robolectric tests of the Remove ads screen against the billing stub: unpaid, the screen shows a
 * toast and keeps its buy button with no purchase stored; paid, it thanks the user, stores the
 * purchase in the activity's preferences and, when reopened, shows the thanks without a buy
 * button. A reflection helper switches the stub's static answer, and tearDown resets it after each
 * test.
 */
package com.soltedex.dvguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.soltedex.stubs.Billing;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Before
    public void setUp() throws Exception {
        Host.backend();
    }

    /** Test code alone switches the billing stand-in's answer. */
    private static void storeAnswersPaid(boolean paid) throws Exception {
        // The paid field is static, so it is read by name and set with a null target after making
        // it accessible.
        Field field = Billing.class.getDeclaredField("paid");
        field.setAccessible(true);
        field.setBoolean(null, paid);
    }

    @After
    public void tearDown() throws Exception {
        // Setting it back to unpaid keeps a paid answer from reaching any test that runs after
        // this one.
        storeAnswersPaid(false);
    }

    @Test
    public void unpaidTheScreenStaysAndSaysSo() throws Exception {
        MainActivity activity = Host.main();
        Host.open(activity, R.id.menu_remove_ads);
        activity.findViewById(R.id.buyButton).performClick();
        assertEquals("The store did not take the payment. Ads stay on.", ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.findViewById(R.id.buyButton));
        // The purchase flag reads false, its default, when no purchase was stored.
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean(FragmentPurchase.REMOVE_ADS_PURCHASED, false));
    }

    @Test
    public void paidTheAdsAreRemovedNowAndNextTime() throws Exception {
        // The answer is set before the activity starts, so the store already answers paid when buy
        // is clicked.
        storeAnswersPaid(true);
        MainActivity activity = Host.main();
        Host.open(activity, R.id.menu_remove_ads);
        activity.findViewById(R.id.buyButton).performClick();
        assertTrue(Host.shownTexts(activity).contains("Thank you! Ads are removed."));
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean(FragmentPurchase.REMOVE_ADS_PURCHASED, false));

        Host.open(activity, R.id.menu_featured);
        // Leaving and reopening builds the screen from the stored flag, so the buy button is gone
        // and the thanks is shown.
        Host.open(activity, R.id.menu_remove_ads);
        assertNull(activity.findViewById(R.id.buyButton));
        assertTrue(Host.shownTexts(activity).contains("Thank you! Ads are removed."));
    }
}
