/*
 * Lets the user type a comment on a dragon or a chat thread, optionally opening with a mention of
 * another user, and posts it to the backend. The arguments from newInstance are read into fields
 * in onCreateView, and the send button checks the length before starting CommentTask. The task, on
 * a background thread, fetches the user's name, id and email through a Facebook Graph request. It
 * wraps them with the text and any mention id in a Comment and posts it as JSON. On success it
 * pops the back stack.
 */
package com.soltedex.dragoncity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soltedex.dragoncity.model.Comment;
import com.soltedex.dragoncity.model.User;

import org.json.JSONObject;

public class FragmentWriteComment extends Fragment {

    private boolean isDragon;
    private int mDragonId;
    private String mMention;
    /**
     * Holds 0, not null, once read from arguments that were built without a mention id.
     */
    private Integer mMentionId;
    private EditText mWriteComment;
    private Button mSendButton;


    /* Factory method: returns a new instance of the fragment.
     The bundle carries the values needed to create this specific new instance.
     */
    public static final FragmentWriteComment newInstance(boolean isDragon, int id, String mention, Integer mentionId)
    {
        FragmentWriteComment fragment = new FragmentWriteComment();
        Bundle bdl = new Bundle(4);
        bdl.putBoolean("isDragon", isDragon);
        bdl.putInt("id", id);
        // A null name is stored as an empty string and a null id as 0, so onCreateView and the
        // task can tell that there is no mention from an empty mMention alone.
        if (mention != null)
            bdl.putString("mention", mention);
        else
            bdl.putString("mention", "");
        if (mentionId != null)
            bdl.putInt("mentionId", mentionId);
        else
            bdl.putInt("mentionId", 0);
        fragment.setArguments(bdl);
        return fragment;
    }

    public static final FragmentWriteComment newInstance(boolean isDragon, int id)
    {
        // No mention: the empty name leaves the text field empty and the comment without mentions.
        return newInstance(isDragon, id, "", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Retrieve the values you previously put in the bundle
        isDragon = getArguments().getBoolean("isDragon");
        mDragonId = getArguments().getInt("id");
        mMention = getArguments().getString("mention");
        mMentionId = getArguments().getInt("mentionId");

        getActivity().setTitle(getResources().getString(R.string.write_comment_title));
        View v = inflater.inflate(R.layout.fragment_write_comment, container, false);
        mWriteComment = (EditText)v.findViewById(R.id.write_comment);
        mSendButton = (Button) v.findViewById(R.id.send);

        if (mMention != null && !mMention.isEmpty()) {
            // Puts the cursor two characters past the name's length into the text from
            // R.string.mention; a 5-letter name places it at index 7.
            int position = mMention.length() + 2;
            mWriteComment.setText(getString(R.string.mention, mMention));
            Editable eText = mWriteComment.getText();
            Selection.setSelection(eText, position);
        }


        // Limit the number of lines of the comment
        mWriteComment.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Acts after the Enter key is released, when the new break is already in the text.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_UP)
                {
                    String temp = ((EditText)v).getText().toString();
                    // split drops trailing empty strings, so a break at the very end does not
                    // count as a line until text follows it.
                    if (temp.split("\\n").length >= Constants.COMMENT_MAX_LINES)
                    {
                        // Example: typing Enter in "abcd" after "ab" gives "ab\ncd" with the
                        // selection start at 3, so i is 2 and the text goes back to "abcd";
                        // setText then append leaves the cursor at the end.
                        int i = temp.lastIndexOf("\n", ((EditText) v).getSelectionStart() - 1); // the break just entered
                        String newtext = temp.substring(0,i) + temp.substring(i + 1);
                        ((EditText)v).setText("");
                        ((EditText)v).append(newtext);
                    }
                }
                // Returning false lets the field handle the key as usual.
                return false;
            }
        });


        mSendButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    String error = "";
                    String text = mWriteComment.getText().toString();

                    boolean hasError = false;

                    // Only an empty string counts as blank; text made only of spaces passes and is
                    // sent.
                    if (text.length() == 0) {
                        hasError = true;
                        error = "Your message is blank.";
                    } else if (text.length() > Constants.COMMENT_MAX_CHARS) {
                        hasError = true;
                        error = "Your message is too long.";
                    }

                    if (hasError) {
                        Toast.makeText(getActivity().getApplicationContext(), error,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Each press starts a new task, with the type, id and text passed in
                        // through the constructor.
                        new CommentTask(isDragon, mDragonId, text).execute();
                    }
                }
            }
        );

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getResources().getString(R.string.write_comment_title));
    }

    private class CommentTask extends AsyncTask<String, Void, String> {

        private boolean isDragon;
        private int threadOrDragonId;
        private String text;
        private Context context = getContext(); // still there if the screen is left while sending

        public CommentTask(boolean isDragon, int threadOrDragonId, String text) {
            this.isDragon = isDragon;
            this.threadOrDragonId = threadOrDragonId;
            this.text = text;
        }

        @Override
        protected String doInBackground(String... urls) {

            String response = null;
            try {
                String url = null;
                if (isDragon) {
                    // A dragon comment gets a URL only when the fragment's dragon id is positive.
                    if (mDragonId > 0) {
                        url = "https://ws.api.example/resources/Dragons/" + threadOrDragonId + "/Comments";
                    }
                } else {
                    url = "https://ws.api.example/resources/Threads/" + threadOrDragonId + "/Comments";
                }
                final User user = new User();
                try {

                    // The callback fills the shared user object; executeAndWait below runs the
                    // request on this background thread and calls the callback before returning,
                    // so the user is filled before the Comment is built.
                    GraphRequest request = GraphRequest.newMeRequest(
                            AccessToken.getCurrentAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    // The setters run in order; if a field is missing from the
                                    // answer, the ones before it stay set and the rest stay unset.
                                    try {
                                        // Uses the context captured when the task was created,
                                        // since the fragment may have lost its own by now.
                                        String androidId = Settings.Secure.getString(context.getContentResolver(),
                                                Settings.Secure.ANDROID_ID);
                                        user.setUdid(androidId);
                                        user.setAppVersion(Constants.APP_VERSION);
                                        user.setOsVersion(android.os.Build.VERSION.RELEASE);
                                        user.setPlatform(Constants.PLATFORM);
                                        user.setUserName(object.getString("name"));
                                        user.setFacebookName(object.getString("name"));
                                        user.setFacebookId(object.getString("id"));
                                        user.setMail(object.getString("email"));
                                        String profilePictureUrl = "http://graph.facebook.com/" + object.getString("id") + "/picture?type=normal";
                                        user.setProfilePictureUrl(profilePictureUrl);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    Bundle parameters = new Bundle();
                    // Asks only for the three fields that the callback reads.
                    parameters.putString("fields", "id, name, email");
                    request.setParameters(parameters);
                    request.executeAndWait();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                Comment c = new Comment();
                c.setUser(user);
                c.setText(text);

                // Only a non-empty mention name adds the mention id, as a one-element array.
                if (mMention != null && !mMention.isEmpty()) {
                    Integer[] mentions = {mMentionId};
                    c.setMentions(mentions);
                }

                // Any dates inside the Comment are written in Constants.DATE_FORMAT.
                Gson gson = new GsonBuilder()
                        .setDateFormat(Constants.DATE_FORMAT)
                        .create();
                String json = gson.toJson(c, Comment.class);

                // Any exception from here, including a failed connection, leaves response null,
                // which onPostExecute treats as not sent.
                response = Utils.makeRequest(url, json);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            if (getActivity() == null) return; // the screen was left while sending
            if (response == null) { // not sent: the text stays for another try
                Toast.makeText(getActivity().getApplicationContext(), "Your message could not be sent.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // Pops the latest back stack entry to leave this screen after a successful send.
            fm.popBackStack();
        }
    }
}
