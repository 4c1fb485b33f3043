/*
 * Shows one conversation's comments and lets the user post a new one. newInstance packs the ids,
 * the dragon-or-thread flag and an optional mention into the arguments, and onCreateView unpacks
 * them into fields. onCreateView then starts GetConversationTask to fetch and parse the comment
 * list off the main thread, and prefills the input with the mention. GetConversationTask hands its
 * result to setCommentsHolder, which swaps in a fresh adapter. The send button checks the text and
 * starts CommentTask, which looks up the Facebook profile, serialises a Comment with Gson and
 * posts it, reading mMention and mMentionId from the fragment when it runs.
 */
package com.soltedex.dragoncity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soltedex.dragoncity.model.Comment;
import com.soltedex.dragoncity.model.DragonChat;
import com.soltedex.dragoncity.model.Image;
import com.soltedex.dragoncity.model.User;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentConversation extends Fragment {

    private ListView mListView;

    private EditText mWriteComment;

    /**
     * Name to mention; empty rather than null when none was given, because newInstance always
     * stores a string under this key.
     */
    private String mMention;

    /**
     * Id of the mentioned user; 0 when none was given, because newInstance stores 0 in place of a
     * null id.
     */
    private Integer mMentionId;

    private boolean mIsDragon;

    /**
     * Dragon id when mIsDragon is true; otherwise CommentTask sends the same value as the thread
     * id.
     */
    private int mDragonId;

    /**
     * Builds the fragment with its arguments, storing a null or empty mention as an empty string
     * and a null mention id as 0, so onCreateView can read both with plain getters.
     */
    public static FragmentConversation newInstance(int conversationId, int dragonId, boolean
            isDragon, boolean isCoop, String mentioned, Integer mentionedId) {
        FragmentConversation f = new FragmentConversation();
        Bundle bdl = new Bundle(5);
        bdl.putInt("conversationId", conversationId);
        bdl.putInt("dragonId", dragonId);
        bdl.putBoolean("isDragon", isDragon);
        bdl.putBoolean("isCoop", isCoop);
        if (mentioned == null || mentioned.isEmpty()) {
            bdl.putString("mention", "");
        } else {
            bdl.putString("mention", mentioned);
        }
        if (mentionedId == null) {
            bdl.putInt("mentionId", 0);
        } else {
            bdl.putInt("mentionId", mentionedId);
        }

        f.setArguments(bdl);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_conversation, container, false);
        getActivity().setTitle(getResources().getString(R.string.conversation));
        int conversationId = getArguments().getInt("conversationId");
        mDragonId = getArguments().getInt("dragonId");
        mIsDragon = getArguments().getBoolean("isDragon");
        mMention = getArguments().getString("mention");
        mMentionId = getArguments().getInt("mentionId");

        mWriteComment = (EditText) v.findViewById(R.id.write_comment);
        Button sendButton = (Button) v.findViewById(R.id.send_comment);
        mListView = (ListView) v.findViewById(R.id.comments);

        // The fetch runs in the background, and its result reaches the list later on the main
        // thread through onPostExecute.
        new GetConversationTask(conversationId).execute();

        if (mMention != null && !mMention.isEmpty()) {
            // The cursor goes mMention.length() + 2 characters into the prefilled text, so for a
            // five-letter name it lands at index 7.
            int position = mMention.length() + 2;
            mWriteComment.setText(getString(R.string.mention, mMention));
            Editable eText = mWriteComment.getText();
            Selection.setSelection(eText, position);
        }

        mWriteComment.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Once the text reaches eight lines, drop the line break just entered
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    String text = ((EditText)v).getText().toString();
                    // split drops trailing empty strings, so "a\nb\n" counts as 2 lines, not 3.
                    int n = text.split("\\n").length;
                    if (n >= Constants.COMMENT_MAX_LINES) {
                        // Searching back from just before the cursor finds the break that was just
                        // typed, wherever the cursor is in the text.
                        int lastBreakIndex = text.lastIndexOf("\n", ((EditText) v).getSelectionStart() - 1);
                        String newText = text.substring(0, lastBreakIndex) + text.substring(lastBreakIndex + 1);
                        ((EditText) v).setText("");
                        ((EditText) v).append(newText);
                    }
                }
                // Returning false leaves the key event to the EditText's normal handling.
                return false;
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String response = "";
                String text = mWriteComment.getText().toString();
                boolean error = false;
                // Blank and over-long texts are rejected with a toast; length counts chars, so a
                // text of exactly COMMENT_MAX_CHARS characters is accepted.
                if (text.length() == 0) {
                    error = true;
                    response = "Your message is blank.";
                } else if (text.length() > Constants.COMMENT_MAX_CHARS) {
                    error = true;
                    response = "Your message is too long.";
                }

                if (error) {
                    Toast.makeText(getActivity().getApplicationContext(), response, Toast
                            .LENGTH_LONG).show();
                } else {
                    // mDragonId is passed whether or not this is a dragon conversation;
                    // CommentTask picks the endpoint from the flag.
                    new CommentTask(mIsDragon, mDragonId, text).execute();
                    }
                }
        });
        return v;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Sets the title again each time the fragment resumes, not only when its view is created.
        getActivity().setTitle(getResources().getString(R.string.conversation));
    }

    public class GetConversationTask extends AsyncTask<String, Void, DragonChat> {
        int conversationId;
        /**
         * The context is taken when the task is built on the main thread, and the background
         * thread uses it for stored login data and the device id.
         */
        Context context = getContext();

        public GetConversationTask(int conversationId) {
            this.conversationId = conversationId;
        }

        @Override
        protected DragonChat doInBackground(String... params) {
            DragonChat chat = new DragonChat();

            // A conversation id of 0 skips the request and returns an empty DragonChat.
            if (conversationId != 0){
                HttpURLConnection urlConnection = null;
                try {
                    StringBuilder builder = new StringBuilder();
                    String url = "https://ws.appbackend.example/resources/Conversations/"
                            + conversationId + "/Comments";

                    // Query parameters are added only for a logged-in user with a stored id; the
                    // first one uses "?", and each later one uses "&" and relies on it being
                    // there.
                    if (Utils.isLoggedIn()) {
                        if (!Utils.getUserId(context).isEmpty()) {
                            String userId = Utils.getUserId(context);
                            url += "?user_id=" + userId;
                            User user = Utils.getLoggedUser(context);
                            if (user != null && !user.getFacebookId().isEmpty()) {
                                url += "&facebook_id=" + user.getFacebookId();
                            }
                            String accessToken = Utils.getAccessToken();
                            if (!accessToken.isEmpty()) {
                                url += "&access_token=" + accessToken;
                            }
                            url += "&os=Android";
                            String deviceId = Settings.Secure.getString(context
                                    .getContentResolver(), Settings.Secure.ANDROID_ID);
                            url += "&vendor_id=" + deviceId;
                        }
                    }
                    URL uri = new URL(url);
                    urlConnection = (HttpURLConnection) uri.openConnection();
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    // Lines are joined without separators, which the JSON parser does not need.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }

                    JSONObject json = new JSONObject(builder.toString());


                    // A missing or null "comments" key leaves the chat without a list.
                    if (!json.isNull("comments")) {
                        JSONArray cArray = json.getJSONArray("comments");
                        List<Comment> comments = new ArrayList<>();
                        for (int i = 0; i < cArray.length(); i++) {
                            JSONObject c = cArray.getJSONObject(i);
                            Comment comment = new Comment();
                            comment.setId(c.getInt("id"));
                            comment.setText(c.getString("text"));
                            // The Z pattern expects a numeric zone offset such as +0000; a time
                            // that fails to parse leaves the comment without a time but still
                            // keeps the comment.
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss" +
                                    ".SSSZ");
                            try {
                                comment.setTime(df.parse(c.getString("time")));
                            } catch (ParseException e) {}
                            comment.setPositiveVotes(c.getInt("positiveVotes"));
                            comment.setNegativeVotes(c.getInt("negativeVotes"));
                            comment.setVote(c.getInt("vote"));
                            if (!c.isNull("conversation")) {
                                comment.setConversation(c.getInt("conversation"));
                            }

                            JSONObject u = c.getJSONObject("user");
                            User user = new User();
                            user.setId(u.getInt("id"));
                            user.setModerator(u.getBoolean("moderator"));
                            user.setProfilePictureUrl(u.getString("profilePictureUrl"));
                            Log.i("ProfilePicture", u.getString("profilePictureUrl"));
                            user.setUserName(u.getString("userName"));
                            comment.setUser(user);

                            if (!c.isNull("image")) {
                                JSONObject img = c.getJSONObject("image");
                                if (img != null) {
                                    Image image = new Image();
                                    image.setUrl(img.getString("url"));
                                    image.setWidth(img.getInt("width"));
                                    image.setHeight(img.getInt("height"));
                                    comment.setImage(image);
                                }
                            }
                            // Comments with null or empty text are parsed but not kept.
                            if (comment.getText() != null && !comment.getText().isEmpty()) {
                                comments.add(comment);
                            }
                        }
                        // setComments runs only after the whole loop, so a JSONException on any
                        // single comment leaves the chat with no comments at all.
                        chat.setComments(comments);
                    }
                } catch (IOException e) {
                } catch (JSONException jsonex) {
                    // Network errors are dropped silently and JSON errors only printed; in both
                    // cases the chat is returned without comments.
                    jsonex.printStackTrace();
                } finally {
                    if (urlConnection != null) {
                        // Disconnect runs in finally, so it happens on both success and failure.
                        urlConnection.disconnect();
                    }
                }
            }
            return chat;
        }

        @Override
        protected void onPostExecute(DragonChat chat) {
            // Runs on the main thread, so it may touch the list view.
            setCommentsHolder(chat);
            super.onPostExecute(chat);
        }
    }

    /**
     * Replaces the list adapter with a new one holding the chat's comments, unless the screen was
     * left before they arrived.
     */
    private void setCommentsHolder(DragonChat chat) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Both branches pass mDragonId; the cast to Integer selects the other CommentAdapter
        // constructor overload when the conversation is not a dragon's.
        CommentAdapter adapter = mIsDragon ? new CommentAdapter(context, mDragonId) : new CommentAdapter(context, (Integer) mDragonId);
        adapter.setComments(chat.getComments());
        mListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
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
            Log.d("CommentTask", "doInBackground");
            String response = null;
            try {
                String url = null;
                // Dragon comments go to the dragon endpoint only when the fragment's mDragonId is
                // positive, and otherwise url stays null; thread comments always go to the thread
                // endpoint.
                if (isDragon) {
                    if (mDragonId > 0) {
                        url = "https://ws.appbackend.example/resources/Dragons/"
                                + threadOrDragonId + "/Comments";
                    }
                } else {
                    url = "https://ws.appbackend.example/resources/Threads/"
                            + threadOrDragonId + "/Comments";
                }
                // user is final so that the Graph callback can fill it; if the request or callback
                // throws, the comment is still sent with whatever fields were set before the
                // failure.
                final User user = new User();
                try {
                    GraphRequest request = GraphRequest.newMeRequest(
                            AccessToken.getCurrentAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object,
                                                        GraphResponse response) {
                                    try {
                                        String deviceId = Settings.Secure.getString
                                                (context
                                                        .getContentResolver(), Settings.Secure.ANDROID_ID);
                                        user.setUdid(deviceId);
                                        user.setAppVersion(Constants.APP_VERSION);
                                        user.setOsVersion(android.os.Build.VERSION.RELEASE);
                                        user.setPlatform(Constants.PLATFORM);

                                        user.setUserName(object.getString("name"));
                                        user.setFacebookName(object.getString("name"));
                                        user.setFacebookId(object.getString("id"));
                                        user.setMail(object.getString("email"));
                                        String profilePictureUrl = "http://graph" +
                                                ".facebook.com/"
                                                + object.getString("id") + "/picture?type=normal";
                                        user.setProfilePictureUrl(profilePictureUrl);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    Bundle parameters = new Bundle();
                    // Only id, name and email are requested; the callback reads exactly these and
                    // builds the picture address from the id.
                    parameters.putString("fields", "id, name, email");
                    request.setParameters(parameters);
                    // executeAndWait blocks this background thread until the Graph request
                    // completes.
                    request.executeAndWait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Comment c = new Comment();
                c.setUser(user);
                c.setText(text);
                // A mention is attached only when a name was given, as a single entry holding
                // mMentionId, which is 0 if newInstance received null.
                if (mMention != null && !mMention.isEmpty()) {
                    Integer[] mentions = new Integer[1];
                    mentions[0] = mMentionId;
                    c.setMentions(mentions);
                }

                // The date format must match what the server parses for the Comment's date fields.
                Gson gson = new GsonBuilder()
                        .setDateFormat(Constants.DATE_FORMAT)
                        .create();
                String json = gson.toJson(c, Comment.class);
                // If any step above throws, response stays null, and onPostExecute shows the
                // failure toast.
                response = Utils.makeRequest(url, json);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            // getActivity() is null when the fragment was detached while sending, and then no
            // toast is shown.
            if (response == null && getActivity() != null) {
                Toast.makeText(getActivity().getApplicationContext(), "Your message could not be sent.",
                        Toast.LENGTH_LONG).show();
            }
        }

    }
}
