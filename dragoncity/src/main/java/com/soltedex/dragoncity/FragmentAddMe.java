/*
 * Shows a paged comment thread for the fixed thread id Constants.CHAT_ADD_ME_ID, loading it from
 * the back end with GetChatTask. onCreateView and onRefresh start a first-page load, and that
 * result goes to setCommentsHolder, which builds a new CommentAdapter. Later pages are started by
 * scrolling to the end of the list and are appended through addCommentsToHolder. The scroll
 * listener and the task share mPage, mNext and mIsLoading: mNext comes from each response and says
 * whether another page exists, and mIsLoading blocks a second load while one is running. Tapping
 * the write-comment view opens a comment editor, or the login fragment when no user is logged in.
 */
package com.soltedex.dragoncity;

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

public class FragmentAddMe extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private ListView mListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private CommentAdapter mAdapter;
    private TextView mWriteComment;
    /**
     * True from the start of a load until onPostExecute, so the scroll listener does not start
     * overlapping page requests.
     */
    private boolean mIsLoading = false;
    /**
     * The last page requested; it is reset to 1 on refresh and incremented before each next-page
     * load.
     */
    private int mPage = 1;
    /**
     * The "next" value from the latest response; null means the server gave no further page, which
     * stops pagination.
     */
    private String mNext;
    private TextView mChatHeader;

    public FragmentAddMe() {
        // Required empty public constructor
    }

    /**
     * Every request and every CommentAdapter in this fragment uses this one thread id.
     */
    private static Integer mThreadId = Constants.CHAT_ADD_ME_ID;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        mListView = (ListView)view.findViewById(R.id.comments);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view
                .findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mWriteComment = (TextView)view.findViewById(R.id.write_comment);
        mChatHeader = (TextView)view.findViewById(R.id.chat_header);

        // start the task that will retrieve the comments from the back end
        new GetChatTask(1).execute();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // set the title of the fragment from strings.xml
        getActivity().setTitle(getResources().getString(R.string.menu_add_me));
        mChatHeader.setText(getString(R.string.chat_add_me_header));
    }

    @Override
    public void onRefresh() {
        // refresh the chat fragment
        // this means get the chat comments again from the
        // back end and display them, paging from the first page again
        mPage = 1;
        // Page 1 makes onPostExecute rebuild the adapter through setCommentsHolder, so the
        // refreshed list replaces the old one instead of being appended to it.
        new GetChatTask(1).execute();
    }

    private void setCommentsHolder(final DragonChat chat) {

        // getActivity is read at click time, when the fragment is attached and showing the list.
        mWriteComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // Logged-in users get the comment editor for this thread; everyone else is sent to
                // FragmentLogin first.
                Fragment newFragment = Utils.isLoggedIn() ? FragmentWriteComment.newInstance(false, mThreadId) : new FragmentLogin();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.content_frame, newFragment);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        // The task may finish after the fragment is detached; then getActivity is null and nothing
        // is shown.
        if(getActivity() != null) {
            mSwipeRefreshLayout.setRefreshing(false);
            if (chat.getComments() != null) {
                // A fresh adapter is built on each first-page load, so a refresh discards all
                // appended pages.
                mAdapter = new CommentAdapter(getActivity(), mThreadId);
                mAdapter.setComments(chat.getComments());
                mListView.setAdapter(mAdapter);

                mListView
                        .setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(
                                    AbsListView absListView, int i) {
                            }

                            @Override
                            public void onScroll(
                                    AbsListView view,
                                    int firstVisibleItem,
                                    int visibleItemCount,
                                    int totalItemCount) {

                                // Enable or disable the mSwipeRefreshLayout based on scroll position
                                if (firstVisibleItem == 0
                                        && visibleItemCount > 0
                                        && view.getChildAt(0).getTop() >= 0) {
                                    // Pull-to-refresh is enabled only when the first row is
                                    // visible and its top is not scrolled above the list's top, so
                                    // swiping down mid-list scrolls instead of refreshing.
                                    mSwipeRefreshLayout.setEnabled(true);

                                } else {
                                    mSwipeRefreshLayout.setEnabled(false);

                                }

                                // load the next page when the end of the list is reached
                                if (((firstVisibleItem + visibleItemCount) >= totalItemCount)
                                        && !mIsLoading && mNext != null) {
                                    // This runs once the last row is visible, for example with
                                    // first visible 10, 5 visible and 15 total, since 10 + 5 >=
                                    // 15. mIsLoading is set here at once, because onScroll can
                                    // fire again before the task starts.
                                    mIsLoading = true;
                                    mPage++;
                                    new GetChatTask(mPage).execute();

                                }

                            }
                        });
            }
        }
    }

    /**
     * Only used for pages after the first, so mAdapter must already exist from setCommentsHolder.
     */
    private void addCommentsToHolder(DragonChat chat) {
        mAdapter.addComments(chat.getComments());
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Fetches and parses one page of comments off the main thread; onPostExecute then hands the
     * result to the fragment on the main thread.
     */
    public class GetChatTask extends AsyncTask<String, Void, DragonChat> {
        int page;
        /**
         * The context is captured when the task is constructed, on the main thread, and is used
         * for user data and the content resolver during the request.
         */
        Context context = getContext();


        public GetChatTask(int page) {
            this.page = page;
        }


        @Override
        protected DragonChat doInBackground(String... urls) {
            mIsLoading = true;

            DragonChat socialChat = new DragonChat();

            HttpURLConnection urlConnection = null;
            try {
                StringBuilder text = new StringBuilder();
                // The thread id and page size always go in the URL. A page parameter is added only
                // after the first page; for example, page 3 adds "&page=3", while page 1 sends
                // none.
                String url = Constants.BASE_URL + Constants.SOCIAL_URL + "/" + mThreadId + "/Comments" + "?size=" + Constants.DEFAULT_COMMENTS_NUM;

                if(page > 1)
                    url = url + "&page=" + page;

                // send the user_id and facebookId if it exists
                if(Utils.isLoggedIn() && !Utils.getUserId(context).isEmpty()) {
                    String userId = Utils.getUserId(context);
                    url += "&user_id=" + userId;

                    // send the facebook id if the logged user has one
                    User loggedUser = Utils.getLoggedUser(context);
                    if(loggedUser != null) {
                        if (!loggedUser.getFacebookId().isEmpty())
                            url += "&facebook_id=" + loggedUser.getFacebookId();
                    }

                    // add the user's access token
                    String accessToken = Utils.getAccessToken();
                    if(!accessToken.isEmpty())
                        url += "&access_token=" + accessToken;

                    // send the platform & vendor id
                    url += "&os=" + Constants.PLATFORM;
                    // ANDROID_ID from Settings.Secure is sent as the vendor_id parameter.
                    String vendorId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    url += "&vendor_id=" + vendorId;
                }

                URL httpUrl = new URL(url);
                urlConnection = (HttpURLConnection) httpUrl.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                String line;
                // The whole response body is read line by line into one string before parsing; the
                // line breaks are dropped, which JSON parsing does not need.
                while ((line = reader.readLine()) != null) {
                    text.append(line);
                }

                String result = text.toString();
                JSONObject json = new JSONObject(result);

                // JSONObject.isNull is true both for a missing key and for an explicit JSON null,
                // so either case leaves last or next unset.
                if(!json.isNull("last"))
                    socialChat.setLast(json.getString("last"));
                if(!json.isNull("next"))
                    socialChat.setNext(json.getString("next"));

                if(!json.isNull("comments")) {
                    JSONArray cArray = json.getJSONArray("comments");

                    List<Comment> comments = new ArrayList<Comment>();
                    // A missing required field (id, text, votes, or the user's fields) throws
                    // JSONException, which ends the loop. socialChat then keeps any last and next
                    // values already set but gets no comments.
                    for(int i=0; i<cArray.length(); i++){
                        JSONObject c = cArray.getJSONObject(i);
                        Comment comment = new Comment();
                        comment.setId(c.getInt("id"));
                        comment.setText(c.getString("text"));

                        // A time that does not match Constants.DATE_FORMAT is left unset instead
                        // of failing the whole page.
                        SimpleDateFormat df = new SimpleDateFormat(Constants.DATE_FORMAT);
                        try {
                            comment.setTime(df.parse(c.getString("time")));
                        } catch (ParseException e) {
                            // the time is left unset
                        }

                        comment.setPositiveVotes(c.getInt("positiveVotes"));
                        comment.setNegativeVotes(c.getInt("negativeVotes"));
                        comment.setVote(c.getInt("vote"));

                        // Conversation and image are optional, so each is read only when present
                        // and not null.
                        if(!c.isNull("conversation"))
                            comment.setConversation(c.getInt("conversation"));

                        // Every comment must carry a user object; getJSONObject throws when it is
                        // absent.
                        JSONObject u = c.getJSONObject("user");
                        User user = new User();

                        user.setId(u.getInt("id"));
                        user.setModerator(u.getBoolean("moderator"));
                        user.setProfilePictureUrl(u.getString("profilePictureUrl"));
                        user.setUserName(u.getString("userName"));

                        comment.setUser(user);

                        if(!c.isNull("image")) {
                            JSONObject img = c.getJSONObject("image");
                            if(img != null) {
                                Image image = new Image();
                                image.setUrl(img.getString("url"));
                                image.setWidth(img.getInt("width"));
                                image.setHeight(img.getInt("height"));
                                comment.setImage(image);
                            }
                        }

                        // Comments with null or empty text are parsed but never added, so a page
                        // can show fewer entries than the requested size.
                        if(comment.getText() != null && !comment.getText().isEmpty())
                            comments.add(comment);
                    }
                    socialChat.setComments(comments);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            // This never returns null; a failed request still yields a DragonChat object.
            return socialChat;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(DragonChat socialChat) {
            // Page 1 replaces the adapter and any later page appends to it. This relies on the
            // first page having created mAdapter.
            if (page == 1)
                setCommentsHolder(socialChat);
            else
                addCommentsToHolder(socialChat);

            // mNext is updated before loading is cleared, so the scroll listener sees the new
            // next-page value as soon as it may load again.
            mNext = socialChat.getNext();
            mIsLoading = false;

            super.onPostExecute(socialChat);
        }
    }
}
