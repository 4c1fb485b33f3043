/*
 * Shows a dragon's comment thread in a paged list, loading each page of JSON from a backend on a
 * background task. A page-1 result builds a fresh adapter, and any later page is appended to the
 * existing one. A page-1 fetch starts when the view is created and again on pull-to-refresh.
 * Scrolling to the end starts the next page only while mNext is non-null and no load is running.
 * The fields mIsLoading, mPage and mNext are shared between the scroll listener and the task so
 * that paging happens one request at a time.
 */
package com.soltedex.dvguide;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.soltedex.dvguide.model.Comment;
import com.soltedex.dvguide.model.DragonChat;
import com.soltedex.dvguide.model.Image;
import com.soltedex.dvguide.model.User;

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

public class FragmentDragonTabChat extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Argument key under which newInstance stores the dragon id that onCreateView reads back.
     */
    private static String DRAGON_ID = "dragon_id";

    private ListView mListView;
    private CommentAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mWriteComment;

    private int mDragonId;
    /**
     * True from the start of a fetch until its onPostExecute runs. While it is set, the scroll
     * listener starts no further page.
     */
    private boolean mIsLoading = false;
    /**
     * Last page requested. It is reset to 1 when a first page is shown and incremented just before
     * each next-page fetch.
     */
    private int mPage = 1;
    /**
     * The "next" value from the latest response. Only whether it is null is used: null means there
     * are no more pages, and that stops scroll paging. Its value is not put into the request url.
     */
    private String mNext;

    public FragmentDragonTabChat() {
        // Required empty public constructor
    }

    /**
     * The id travels in the arguments bundle, so it is still there when the framework recreates
     * the fragment.
     */
    public static FragmentDragonTabChat newInstance(int dragonId) {
        Bundle bdl = new Bundle(1);
        bdl.putInt(DRAGON_ID, dragonId);

        FragmentDragonTabChat fragment = new FragmentDragonTabChat();
        fragment.setArguments(bdl);
        return fragment;
    }

    /**
     * Nothing extra is saved, because the id returns through the arguments and onCreateView
     * fetches page 1 again.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dragon_tab_chat, container, false);

        mListView = (ListView) view.findViewById(R.id.comments);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mWriteComment = (TextView) view.findViewById(R.id.write_comment);
        mDragonId = getArguments().getInt(DRAGON_ID);

        // Every new view starts from page 1, and onPostExecute sends that result to
        // setCommentsHolder.
        new GetChatTask(1).execute();

        return view;
    }

    @Override
    public void onRefresh() {
        // A refresh asks for page 1 again, which rebuilds the adapter and drops any pages that
        // were appended.
        new GetChatTask(1).execute();
    }

    /**
     * Wires the write-comment button and stops the refresh spinner. It then replaces the adapter
     * and scroll listener, but only when the host activity is present and getComments is non-null;
     * otherwise the list keeps what it had.
     */
    private void setCommentsHolder(final DragonChat chat) {

        mWriteComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment newFragment;
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // Logged-in users go to the comment editor for this dragon, and everyone else goes
                // to the login screen. Both transactions are added to the back stack, so back
                // returns to this list.
                if (Utils.isLoggedIn()) {
                    newFragment = FragmentWriteComment.newInstance(true, mDragonId);
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.content_frame, newFragment);
                    ft.addToBackStack(null);
                    ft.commit();
                } else {
                    newFragment = new FragmentLogin();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.content_frame, newFragment);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        });

        // The spinner stops whether or not the list is rebuilt below.
        mSwipeRefreshLayout.setRefreshing(false);
        if (this.getActivity() != null && chat.getComments() != null) {
            mAdapter = new CommentAdapter(this.getActivity(), mDragonId);
            mAdapter.setTopComments(chat.getTopComments());
            mAdapter.setComments(chat.getComments());
            mListView.setAdapter(mAdapter);
            // The list now holds the first page again
            mPage = 1;

            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Pull-to-refresh is enabled only when the first item is visible and its top
                    // edge is not above the list. Otherwise a downward drag in the middle of the
                    // list would trigger a refresh instead of scrolling.
                    if (firstVisibleItem == 0 && visibleItemCount > 0 && absListView.getChildAt(0).getTop() >= 0)
                        mSwipeRefreshLayout.setEnabled(true);
                    else
                        mSwipeRefreshLayout.setEnabled(false);

                    // For example, with firstVisibleItem 10, visibleItemCount 5 and totalItemCount
                    // 15, lastVisibleItem is 15, which is at least 15, so the next page loads. An
                    // empty list (0 visible, 0 total) also meets this test.
                    int lastVisibleItem = firstVisibleItem + visibleItemCount;
                    if(lastVisibleItem >= totalItemCount && !mIsLoading && mNext != null) {

                        // The flag is set before the task starts so that further onScroll calls
                        // arriving before the task runs cannot start a second request.
                        mIsLoading=true;
                        mPage++;
                        new GetChatTask(mPage).execute();
                    }
                }
            });
        }
    }

    /**
     * Adds a later page to the adapter created by setCommentsHolder, so a page-1 result must
     * already have been shown.
     */
    private void addCommentsToHolder(DragonChat chat) {
        mAdapter.addComments(chat.getComments());
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Fetches one page of comments, parsing it off the UI thread and updating the list in
     * onPostExecute.
     */
    public class GetChatTask extends AsyncTask<String,Void,DragonChat> {

        int page;
        /**
         * The context is captured when the task is constructed on the UI thread. doInBackground
         * then uses it for the user id, the logged user and the content resolver.
         */
        Context context = getContext();

        public GetChatTask(int page) {
            this.page = page;
        }

        @Override
        protected DragonChat doInBackground(String... params) {

            // Set again here so that loads started by a refresh also block scroll paging.
            mIsLoading=true;

            DragonChat socialChat = new DragonChat();

            HttpURLConnection urlConnection = null;

            try {
                StringBuilder builder = new StringBuilder();

                // The page size is fixed. Page 1 sends no page parameter, and later pages add
                // "&page=N", for example "&page=3".
                String url = "https://backend.example/resources/Dragons/" + mDragonId + "/Comments?size=" + Constants.DEFAULT_COMMENTS_NUM;
                if (page > 1)
                    url += "&page=" + page;
                // VERIFY USER LOGIN AND TOKEN
                if (Utils.isLoggedIn() && !Utils.getUserId(context).isEmpty()) {

                    String userId = Utils.getUserId(context);
                    url += "&user_id=" + userId;
                    User user = Utils.getLoggedUser(context);
                    if (user != null && !user.getFacebookId().isEmpty())
                        url += "&facebook_id=" + user.getFacebookId();
                    String accessToken = Utils.getAccessToken();
                    if (!accessToken.isEmpty())
                        url += "&access_token=" + accessToken;
                    url += "&os=Android";
                    String androidId = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    url += "&vendor_id=" + androidId;
                }

                URL uri = new URL(url);
                urlConnection = (HttpURLConnection) uri.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while (( line = reader.readLine()) != null) {
                    builder.append(line);
                }
                String result = builder.toString();
                // Each of last, next, topComments and comments is read only when present and
                // non-null; a missing key leaves that field of the DragonChat unset.
                JSONObject json = new JSONObject(result);
                if (!json.isNull("last")) {
                    socialChat.setLast(json.getString("last"));
                }
                if (!json.isNull("next")) {
                    socialChat.setNext(json.getString("next"));
                }
                if (!json.isNull("topComments")) {
                    JSONArray tcArray = json.getJSONArray("topComments");
                    List<Comment> topComments = new ArrayList<Comment>();
                    for (int i = 0; i < tcArray.length(); i++) {
                        JSONObject c = tcArray.getJSONObject(i);
                        Comment comment = new Comment();
                        comment.setId(c.getInt("id"));
                        comment.setText(c.getString("text"));
                        // A time that fails to parse is ignored, so the comment keeps no time but
                        // is still added.
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                        try {
                            comment.setTime(df.parse(c.getString("time")));
                        } catch (ParseException e) {}
                        comment.setPositiveVotes(c.getInt("positiveVotes"));
                        comment.setNegativeVotes(c.getInt("negativeVotes"));
                        comment.setVote(c.getInt("vote"));
                        // A conversation value is set only when the key is present and non-null.
                        if (!c.isNull("conversation"))
                            comment.setConversation(c.getInt("conversation"));
                        JSONObject u = c.getJSONObject("user");
                        User user = new User();
                        user.setId(u.getInt("id"));
                        user.setModerator(u.getBoolean("moderator"));
                        user.setProfilePictureUrl(u.getString("profilePictureUrl"));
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
                        // Comments with null or empty text are left out, so the list may hold
                        // fewer items than the array.
                        if (comment.getText()!= null && !comment.getText().isEmpty())
                            topComments.add(comment);
                    }
                    socialChat.setTopComments(topComments);
                }
                // Regular comments are parsed exactly like the top comments above.
                if (!json.isNull("comments")) {
                    JSONArray cArray = json.getJSONArray("comments");
                    List<Comment> comments = new ArrayList<Comment>();
                    for (int i = 0; i < cArray.length(); i++) {
                        JSONObject c = cArray.getJSONObject(i);
                        Comment comment = new Comment();
                        comment.setId(c.getInt("id"));
                        comment.setText(c.getString("text"));
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                        try {
                            comment.setTime(df.parse(c.getString("time")));
                        } catch (ParseException e) {}
                        comment.setPositiveVotes(c.getInt("positiveVotes"));
                        comment.setNegativeVotes(c.getInt("negativeVotes"));
                        comment.setVote(c.getInt("vote"));
                        if (!c.isNull("conversation"))
                            comment.setConversation(c.getInt("conversation"));
                        JSONObject u = c.getJSONObject("user");
                        User user = new User();
                        user.setId(u.getInt("id"));
                        user.setModerator(u.getBoolean("moderator"));
                        user.setProfilePictureUrl(u.getString("profilePictureUrl"));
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
                        if (comment.getText()!= null && !comment.getText().isEmpty())
                            comments.add(comment);
                    }
                    socialChat.setComments(comments);
                }

            } catch (IOException e) {
                // After an IO or JSON error the DragonChat is still returned, holding whatever
                // fields were set before the failure.
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }

            return socialChat;
        }

        @Override
        protected void onPostExecute(DragonChat socialChat) {

            // Page 1 replaces the whole list, and any other page appends to it.
            if (page == 1)
                setCommentsHolder(socialChat);
            else
                addCommentsToHolder(socialChat);

            // Set on the UI thread after the list is updated. A null here ends scroll paging until
            // a page-1 response brings a non-null value again.
            mNext = socialChat.getNext();
            mIsLoading=false;

            super.onPostExecute(socialChat);
        }
    }
}
