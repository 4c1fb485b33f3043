/*
 * Tests the send buttons of the comment fragments. A blank text and a text of 401 characters are
 * each refused with a toast, and a valid text is posted to a fixed backend address, both for a new
 * thread comment and for a reply in a conversation.
 */
package com.soltedex.dvguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WriteCommentTest {

    @Before
    public void setUp() throws Exception {
        Host.backend();
    }

    @Test
    public void blankAndTooLongTextsAreRefusedAndAGoodOneIsPosted() throws Exception {
        MainActivity activity = Host.main();
        Host.login(activity);
        Host.show(activity, FragmentWriteComment.newInstance(false, Constants.CHAT_3_ID));
        EditText text = (EditText) activity.findViewById(R.id.write_comment);

        // The field is still empty here, so this first click shows the blank-text toast.
        activity.findViewById(R.id.send).performClick();
        assertEquals("Your message is blank.", ShadowToast.getTextOfLatestToast());
        // This builds 401 'x' characters: the chars of a new array are all '\0' and are then
        // replaced. The test proves only that 401 is refused, not where the limit lies.
        text.setText(new String(new char[401]).replace('\0', 'x'));
        activity.findViewById(R.id.send).performClick();
        assertEquals("Your message is too long.", ShadowToast.getTextOfLatestToast());

        // The nanoTime suffix keeps this text distinct from any comment posted earlier in the same
        // JVM, so the posted check can only match this send.
        String message = "Written at " + System.nanoTime();
        text.setText(message);
        activity.findViewById(R.id.send).performClick();
        // The fragment leaving the content area marks the end of the send, so the post is looked
        // for only after that.
        Host.waitFor(() -> !(Host.content(activity) instanceof FragmentWriteComment));
        assertTrue(Host.posted("http://api.example/resources/Threads/4/Comments?size=30", message));
    }

    @Test
    public void aReplyInAConversationMentionsTheUser() throws Exception {
        MainActivity activity = Host.populated();
        Host.login(activity);
        Host.show(activity, FragmentConversation.newInstance(1, 5, true, false, "Lena", 2));
        EditText text = (EditText) activity.findViewById(R.id.write_comment);
        // The field is emptied first, so the blank check is reached whatever the fragment put in
        // it.
        text.setText("");
        activity.findViewById(R.id.send_comment).performClick();
        assertEquals("Your message is blank.", ShadowToast.getTextOfLatestToast());

        String message = "@Lena reply " + System.nanoTime();
        text.setText(message);
        activity.findViewById(R.id.send_comment).performClick();
        // This test has no fragment change to wait for, so the posted check itself is polled until
        // it holds.
        Host.waitFor(() -> Host.posted("http://api.example/resources/Conversations/1/Comments", message));
    }
}
