/*
 * Robolectric tests of the chat threads and the add-me thread. The first opens the chat menu,
 * checks three tabs and the first thread's header, then drives paging by scrolling to the list's
 * end and running a captured background task by hand. The second checks relative times and follows
 * the write link through the login screen until a comment is posted. Both take the queued task
 * list from Host.queuedTasks to see whether a next page was requested, then return AsyncTask to
 * the serial executor for the rest of the test.
 */
package com.soltedex.dragoncity;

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
    public void theThreadsAreTabsWithPages() throws Exception {
        MainActivity activity = Host.main();
        FragmentTabs chat = (FragmentTabs) Host.open(activity, R.id.menu_chat);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        ViewPager pager = (ViewPager) chat.getView().findViewById(R.id.viewpager);
        // Page 0's fragment is fetched through the pager's adapter and searched within its own
        // view, because every tab uses the same view ids such as R.id.comments.
        FragmentChatTab first = (FragmentChatTab) pager.getAdapter().instantiateItem(pager, 0);
        assertEquals("Talk about anything dragon related.", ((TextView) first.getView().findViewById(R.id.chat_header)).getText().toString());
        ListView list = (ListView) first.getView().findViewById(R.id.comments);
        // Waiting for at least 30 rows matches the size=30 that the thread URLs ask for, so a
        // smaller count means the first page has not arrived yet.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 30);
        int firstPage = list.getAdapter().getCount();
        // the end of the list asks for the second page, and the end of that, the last, for none
        List<Runnable> tasks = Host.queuedTasks();
        // Selecting the last row scrolls to the end; idling 100 ms lets the next-page request be
        // queued, remove(0).run() executes it, and only after the looper idles again does the list
        // grow past the first page.
        list.setSelection(firstPage - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tasks.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getAdapter().getCount() > firstPage);
        // The second page is the last one, so reaching its end must queue nothing, which the empty
        // task list then confirms.
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(tasks.isEmpty());
        // From here background tasks go to the serial executor again instead of the captured list,
        // so later loads need no manual runs.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.SERIAL_EXECUTOR);

        pager.setCurrentItem(2);
        Host.idleFor(100);
        FragmentChatTab third = (FragmentChatTab) pager.getAdapter().instantiateItem(pager, 2);
        ListView thirdList = (ListView) third.getView().findViewById(R.id.comments);
        // Page 2 is the third tab; it must have loaded at least one comment before its write link
        // is pressed.
        Host.waitFor(() -> thirdList.getAdapter() != null && thirdList.getAdapter().getCount() >= 1);
        // logged out, the write link logs in first
        third.getView().findViewById(R.id.write_comment).performClick();
        Host.waitFor(() -> Host.content(activity) instanceof FragmentLogin);
    }

    @Test
    public void addMeShowsTheThreadWithItsTimesAndWritesAfterTheLogin() throws Exception {
        MainActivity activity = Host.main();
        List<Runnable> tasks = Host.queuedTasks();
        Host.open(activity, R.id.menu_add_me);
        // The add-me thread's load is the first captured task; running it and idling shows its
        // single page.
        tasks.remove(0).run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // its one page fits the screen, and asks for no further one
        assertTrue(tasks.isEmpty());
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.SERIAL_EXECUTOR);
        assertEquals("Post your friend code here so that others can add you.", ((TextView) activity.findViewById(R.id.chat_header)).getText().toString());
        ListView list = (ListView) activity.findViewById(R.id.comments);
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        TextView time = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.time);
        // The time text is passed as the failure message so a failing run reports what the row
        // actually showed.
        assertTrue(time.getText().toString(), time.getText().toString().endsWith(" ago"));

        activity.findViewById(R.id.write_comment).performClick();
        Host.waitFor(() -> Host.content(activity) instanceof FragmentLogin);
        // Pressing login returns to the add-me screen; the test waits until its list adapter is
        // set again because the rebuilt screen's write link is used next.
        Host.content(activity).getView().findViewById(R.id.login).performClick();
        Host.waitFor(() -> Host.content(activity) instanceof FragmentAddMe
                && ((ListView) activity.findViewById(R.id.comments)).getAdapter() != null);
        activity.findViewById(R.id.write_comment).performClick();
        Host.waitFor(() -> Host.content(activity) instanceof FragmentWriteComment);
        // nanoTime makes the message unique per run, so the later posted check cannot match a
        // comment left from an earlier run.
        String message = "Written at " + System.nanoTime();
        ((TextView) activity.findViewById(R.id.write_comment)).setText(message);
        activity.findViewById(R.id.send).performClick();
        Host.waitFor(() -> Host.content(activity) instanceof FragmentAddMe);
        // The post must carry this message to thread 101's comments URL with size=30, which ties
        // the add-me screen to that thread.
        assertTrue(Host.posted("http://ws.api.example/resources/Threads/101/Comments?size=30", message));
    }
}
