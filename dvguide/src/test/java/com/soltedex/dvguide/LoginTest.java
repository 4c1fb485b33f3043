/*
 * Robolectric test of logging in: a logged-out user who taps to write a comment is sent to
 * FragmentLogin, whose login button signs in through Facebook and the backend and returns to the
 * dragon screen. It then checks the stored token, user and backend id, and that the same link now
 * opens the writing screen. setUp runs Host.backend, which signs out first.
 */
package com.soltedex.dvguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        Host.backend();
    }

    @Test
    public void writingWhileLoggedOutLogsInThroughFacebookAndTheBackend() throws Exception {
        MainActivity activity = Host.populated();
        assertFalse(Utils.isLoggedIn());
        // With no one logged in, the stored user id is empty.
        assertEquals("", Utils.getUserId(activity));
        Host.show(activity, FragmentDragon.newInstance(5));
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        // Page 2 is the comments tab; its adapter appearing means the comments have loaded.
        Host.waitFor(() -> ((ListView) activity.findViewById(R.id.comments)).getAdapter() != null);

        activity.findViewById(R.id.write_comment).performClick();
        Host.idleFor(100);
        FragmentLogin login = (FragmentLogin) Host.content(activity);
        assertEquals("Log in", activity.getTitle().toString());
        login.getView().findViewById(R.id.login).performClick();
        // Returning to the dragon screen is the sign that both logins have finished.
        Host.waitFor(() -> Host.content(activity) instanceof FragmentDragon);

        assertTrue(Utils.isLoggedIn());
        assertEquals("local-token-100200300", Utils.getAccessToken());
        assertEquals("Robin Ash", Utils.getLoggedUser(activity).getUserName());
        assertEquals("100200300", Utils.getLoggedUser(activity).getFacebookId());
        // The backend gives the user a numeric id, which must be above 4.
        assertTrue(Integer.parseInt(Utils.getUserId(activity)) > 4);

        // logged in, the same link opens the writing screen, once the comments are back
        Host.waitFor(() -> activity.findViewById(R.id.comments) != null
                && ((ListView) activity.findViewById(R.id.comments)).getAdapter() != null);
        // The dragon screen was rebuilt on return, so the view is found again after the wait
        // above.
        activity.findViewById(R.id.write_comment).performClick();
        Host.idleFor(100);
        assertEquals(FragmentWriteComment.class, Host.content(activity).getClass());
    }
}
