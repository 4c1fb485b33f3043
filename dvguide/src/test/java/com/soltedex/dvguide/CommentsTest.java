/*
 * Tests the comments tab of dragon 5 with a logged-in user: the folding top-comments section,
 * likes and flags and how they are stored, voting while logged out, the end of paging, and
 * pictures, conversations and replies. setUp opens the dragon screen, moves its pager to the third
 * tab and waits for the list. The helpers at, row and position find a comment's row by its adapter
 * item id and build a new view for it, so each assertion reads what the adapter would draw now.
 * Backend state is read back through Host.get and Host.posted after the clicks.
 */
package com.soltedex.dvguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.login.LoginManager;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Host.backend();
        activity = Host.populated();
        Host.login(activity);
        Host.show(activity, FragmentDragon.newInstance(5));
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        // The assignment inside the condition looks up the list again on each poll until the tab's
        // ListView exists. More than four rows means a plain comment has loaded after position 0
        // (header), positions 1 and 2 (top comments) and position 3 (All comments header).
        Host.waitFor(() -> (list = (ListView) activity.findViewById(R.id.comments)) != null
                && list.getAdapter() != null && list.getAdapter().getCount() > 4);
    }

    /** The row that the list shows at that position. */
    private View at(int position) {
        // With null as convertView the adapter inflates a new row, so the result is not a view the
        // ListView laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private View row(long commentId) {
        return at(position(commentId));
    }

    /**
     * Item ids are matched instead of positions because the header rows shift positions; an id
     * that is not listed fails the test.
     */
    private int position(long commentId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == commentId) {
                return i;
            }
        }
        throw new AssertionError("comment " + commentId + " is not listed");
    }

    private static int icon(View row, int id) {
        // Returns the drawable resource id the ImageView was set from, as recorded by
        // Robolectric's shadow.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void topCommentsFoldAndTheFoldIsRemembered() throws Exception {
        // Rows 0 and 3 are headers with two top comments between them, so folding must remove
        // exactly those two rows, giving expanded - 2.
        int expanded = list.getAdapter().getCount();
        assertEquals("Top comments", text(at(0), R.id.top_comments_header_text));
        assertEquals("Max Moderator", text(at(1), R.id.name));
        assertEquals("All comments", text(at(3), R.id.top_comments_header_text));

        at(0).findViewById(R.id.carat).performClick();
        assertEquals(expanded - 2, list.getAdapter().getCount());
        // The default true makes this fail if the fold was never written under
        // top_comments_expanded in the com.soltedex.dvguide preferences.
        assertFalse(activity.getSharedPreferences("com.soltedex.dvguide", Context.MODE_PRIVATE).getBoolean("top_comments_expanded", true));
    }

    @Test
    public void aLikeCountsHereAndIsStoredByTheBackend() throws Exception {
        View row = row(1);
        // The like count is read before the click so the check is relative (+1) and not a fixed
        // number.
        int likes = Integer.parseInt(text(row, R.id.likes));
        row.findViewById(R.id.like).performClick();
        assertEquals(String.valueOf(likes + 1), text(row, R.id.likes));

        // user_id makes the response carry this user's own vote in each comment's vote field; the
        // test reads it on the first top comment, which it treats as comment 1.
        String url = "http://api.example/resources/Dragons/5/Comments?size=30&user_id=" + Utils.getUserId(activity);
        // waitFor fetches again until the vote is stored, since sending it does not finish within
        // the click.
        Host.waitFor(() -> {
            JSONArray top = Host.get(url).getJSONArray("topComments");
            return top.getJSONObject(0).getInt("vote") == 1;
        });
        // a flag on the same comment turns the like into a dislike
        int dislikes = Integer.parseInt(text(row, R.id.dislikes));
        row.findViewById(R.id.flag).performClick();
        // After the flag, likes return to the starting count and dislikes go up by one, read from
        // the same row view kept since before the clicks.
        assertEquals(String.valueOf(likes), text(row, R.id.likes));
        assertEquals(String.valueOf(dislikes + 1), text(row, R.id.dislikes));
        Host.waitFor(() -> Host.get(url).getJSONArray("topComments").getJSONObject(0).getInt("vote") == -1);

        // the flagged row, reused for a comment with no vote, shows that comment's own buttons
        View reused = list.getAdapter().getView(position(3), row, list);
        assertEquals(R.drawable.flag, icon(reused, R.id.flag));
    }

    @Test
    public void loggedOutAVoteOpensTheLoginAndCountsNothing() throws Exception {
        // Logging out of the Facebook LoginManager makes the vote click go to login; the empty
        // task list afterwards shows that no vote request was queued.
        LoginManager.getInstance().logOut();
        List<Runnable> tasks = Host.queuedTasks();
        View row = row(3);
        String likes = text(row, R.id.likes);
        row.findViewById(R.id.like).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FragmentLogin.class, Host.content(activity).getClass());
        // The like count must be unchanged from before the click.
        assertEquals(likes, text(row, R.id.likes));
        assertTrue(tasks.isEmpty());
    }

    @Test
    public void theLastPageAsksForNoFurtherOne() throws Exception {
        List<Runnable> tasks = Host.queuedTasks();
        // onRefresh is called on the chat tab found among the dragon fragment's child fragments,
        // which queues one load task that is then run by hand.
        for (Fragment tab : Host.content(activity).getChildFragmentManager().getFragments()) {
            if (tab instanceof FragmentDragonTabChat) {
                ((FragmentDragonTabChat) tab).onRefresh();
            }
        }
        tasks.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // the one page of comments shows, and the list is scrolled to its end
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The last row is visible, yet no task is queued, because the page just loaded is the
        // last.
        assertEquals(list.getAdapter().getCount() - 1, list.getLastVisiblePosition());
        assertTrue(tasks.isEmpty());
    }

    /** Whether the dragon screen's comments, as the app lists them, hold the text. */
    private boolean listed(String text) {
        ListView comments = (ListView) activity.findViewById(R.id.comments);
        // Returns false while the dragon screen or its list is not back yet, so waitFor keeps
        // polling after onBackPressed.
        if (!(Host.content(activity) instanceof FragmentDragon) || comments == null || comments.getAdapter() == null) {
            return false;
        }
        for (int i = 0; i < comments.getAdapter().getCount(); i++) {
            // Rows with no R.id.text view, such as headers, give null and are skipped.
            TextView row = (TextView) comments.getAdapter().getView(i, null, comments).findViewById(R.id.text);
            if (row != null && row.getText().toString().equals(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aPictureOpensFullScreenAndAConversationTakesAReply() throws Exception {
        View picture = row(3).findViewById(R.id.picture);
        assertEquals(View.VISIBLE, picture.getVisibility());
        picture.performClick();
        Intent intent = Host.started(activity);
        assertEquals(FullScreenImageActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries comment 3's picture width, 160, and its URL.
        assertEquals(160, intent.getIntExtra("width", 0));
        assertEquals("http://api.example/images/picture3.png", intent.getStringExtra("url"));

        row(2).findViewById(R.id.view_conversation).performClick();
        Host.idleFor(100);
        assertEquals(FragmentConversation.class, Host.content(activity).getClass());
        ListView conversation = (ListView) Host.content(activity).getView().findViewById(R.id.comments);
        Host.waitFor(() -> conversation.getAdapter() != null && conversation.getAdapter().getCount() >= 2);
        // Opening the conversation from comment 2 fills the reply box with an @ mention of Lena
        // followed by a space.
        assertEquals("@Lena ", ((TextView) activity.findViewById(R.id.write_comment)).getText().toString());

        // the reply is stored with this dragon's comments, and shows when they load again
        String reply = "@Lena reply " + System.nanoTime();
        ((TextView) activity.findViewById(R.id.write_comment)).setText(reply);
        activity.findViewById(R.id.send_comment).performClick();
        // The reply is posted to dragon 5's comments URL, not to a thread URL.
        Host.waitFor(() -> Host.posted("http://api.example/resources/Dragons/5/Comments?size=30", reply));
        activity.onBackPressed();
        // Back returns to the dragon screen, and listed polls until the reloaded list shows the
        // reply.
        Host.waitFor(() -> listed(reply));
    }
}
