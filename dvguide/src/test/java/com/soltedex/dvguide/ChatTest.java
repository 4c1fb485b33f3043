/*
 * Walks through the chat screen: the thread tabs and their headers, paging in the general thread,
 * and writing to the co-op thread. For paging, the test takes the queued background tasks from
 * Host.queuedTasks and runs them by hand, so a page request shows up as a task and no request as
 * an empty list. After that, tasks are handed to AsyncTask.SERIAL_EXECUTOR. The write step starts
 * logged out, passes through the login screen to FragmentWriteComment, and ends by checking that
 * the message was posted.
 */
package com.soltedex.dvguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Before
    public void setUp() throws Exception {
        Host.backend();
    }

    @Test
    public void theThreadsAreTabsWithTheirHeadersAndPages() throws Exception {
        MainActivity activity = Host.main();
        FragmentTabs chat = (FragmentTabs) Host.open(activity, R.id.menu_chat);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        // Five threads are expected, the first titled Add me; the pager's first child is that
        // tab's page with its header.
        assertEquals(5, tabs.getTabCount());
        assertEquals("Add me", tabs.getTabAt(0).getText().toString());
        ViewPager pager = (ViewPager) chat.getView().findViewById(R.id.viewpager);
        TextView header = (TextView) pager.getChildAt(0).findViewById(R.id.chat_header);
        assertEquals("Post your friend code here so that others can add you.", header.getText().toString());

        pager.setCurrentItem(1);
        Host.idleFor(100);
        // instantiateItem is used to reach the fragment at position 1 after the pager has moved
        // there and idled, so its view can be read.
        FragmentChatTab general = (FragmentChatTab) pager.getAdapter().instantiateItem(pager, 1);
        assertEquals("Talk about anything dragon related.", ((TextView) general.getView().findViewById(R.id.chat_header)).getText().toString());
        ListView list = (ListView) general.getView().findViewById(R.id.comments);
        // A first page holds at least 30 comments, the size=30 used in the request URLs.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 30);
        int firstPage = list.getAdapter().getCount();
        // the end of the list asks for the second page, and the end of that, the last, for none
        List<Runnable> tasks = Host.queuedTasks();
        // Selecting the last row and idling 100 ms lets the list's scroll handling queue the
        // next-page task; running it and idling the looper delivers that page.
        list.setSelection(firstPage - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tasks.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getAdapter().getCount() > firstPage);
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // At the end of the last page, the same scroll must queue nothing.
        assertTrue(tasks.isEmpty());
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.SERIAL_EXECUTOR);

        pager.setCurrentItem(4);
        Host.idleFor(100);
        FragmentChatTab coop = (FragmentChatTab) pager.getAdapter().instantiateItem(pager, 4);
        assertEquals("Find partners for co-op dragons here.", ((TextView) coop.getView().findViewById(R.id.chat_header)).getText().toString());

        // logged out, the write link logs in first; logged in, it writes to the thread
        Host.waitFor(() -> ((ListView) coop.getView().findViewById(R.id.comments)).getAdapter() != null);
        coop.getView().findViewById(R.id.write_comment).performClick();
        // Each waitFor polls until the content fragment changes, since the move to login and the
        // return to the tabs do not finish within the click.
        Host.waitFor(() -> Host.content(activity) instanceof FragmentLogin);
        Host.content(activity).getView().findViewById(R.id.login).performClick();
        Host.waitFor(() -> Host.content(activity) instanceof FragmentTabs);
        ViewPager again = (ViewPager) Host.content(activity).getView().findViewById(R.id.viewpager);
        // The pager is looked up again from the current content instead of reusing the earlier
        // one, and getCurrentItem gives the thread that was open.
        FragmentChatTab thread = (FragmentChatTab) again.getAdapter().instantiateItem(again, again.getCurrentItem());
        Host.waitFor(() -> ((ListView) thread.getView().findViewById(R.id.comments)).getAdapter() != null);
        thread.getView().findViewById(R.id.write_comment).performClick();
        Host.waitFor(() -> Host.content(activity) instanceof FragmentWriteComment);
        // System.nanoTime makes the text unique, so Host.posted cannot match a message from an
        // earlier run.
        String message = "Written at " + System.nanoTime();
        ((TextView) activity.findViewById(R.id.write_comment)).setText(message);
        activity.findViewById(R.id.send).performClick();
        Host.waitFor(() -> Host.content(activity) instanceof FragmentTabs);
        // The post must reach this thread's comments URL with the exact message text.
        assertTrue(Host.posted("http://api.example/resources/Threads/7/Comments?size=30", message));
    }
}
