/*
 * Shows one thread's comments with pull-to-refresh and endless scrolling. GetChatTask downloads a
 * single page for the thread id given to newInstance and parses each entry into Comment, User and
 * optional Image objects, dropping comments with empty text. A page 1 result goes through
 * setCommentsHolder, which rebuilds the adapter and installs the write-comment and scroll
 * listeners; later pages are appended by addCommentsToHolder. The scroll listener and the task
 * share mIsLoading, mPage and mNext: a further page is requested only when no load is running and
 * the last response carried a "next" value.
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

public class FragmentChatTab extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener {

	private SwipeRefreshLayout mSwipeRefreshLayout;
	private ListView mListView;
	private TextView mChatHeader;
	private TextView mWriteComment;
	private CommentAdapter mAdapter;
	/**
	 * Read from the arguments in onCreateView and used for the request URL, the adapter and the
	 * header choice.
	 */
	private Integer mThreadId;
	/**
	 * Bundle key shared by newInstance and onCreateView.
	 */
	private static String THREAD_ID = "thread_id";
	/**
	 * Guards against duplicate page requests; set by the scroll listener and by the task, and
	 * cleared in onPostExecute.
	 */
	private boolean mIsLoading = false;
	/**
	 * Number of the last page requested; reset to 1 when a page 1 result replaces the list.
	 */
	private int mPage = 1;
	/**
	 * The "next" value of the latest response; null stops further page requests.
	 */
	private String mNext;

	/**
	 * The id travels in the fragment arguments, which the framework keeps when it recreates the
	 * fragment.
	 */
	public static FragmentChatTab newInstance(int chatId) {
		Bundle bdl = new Bundle(1);
		bdl.putInt(THREAD_ID, chatId);
		FragmentChatTab fragment = new FragmentChatTab();
		fragment.setArguments(bdl);
		return fragment;
	}
	
	/**
	 * Adds nothing of its own; after recreation the state is rebuilt from the arguments and a
	 * fresh page 1 load.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chat,
				container, false);

		mListView = (ListView) view.findViewById(R.id.comments);

		mSwipeRefreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swipe_refresh);
		mSwipeRefreshLayout.setEnabled(true);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		
		mWriteComment = (TextView) view.findViewById(R.id.write_comment);
		
		mChatHeader = (TextView) view.findViewById(R.id.chat_header);
		
		// Bundle.getInt returns 0 when the key is missing, so a fragment built without newInstance
		// loads thread 0.
		mThreadId = getArguments().getInt(THREAD_ID);
	
		// The first page load; the spinner is turned off by setCommentsHolder when it finishes.
		new GetChatTask(1).execute();
	
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reapplied on every resume; any id other than the add-me and coop constants gets the
		// social header.
		if(mThreadId == Constants.CHAT_ADD_ME_ID){
			mChatHeader.setText(getString(R.string.chat_add_me_header));
		} else if (mThreadId == Constants.CHAT_COOP_ID) {
			mChatHeader.setText(getString(R.string.chat_coop_header));
		} else {
			mChatHeader.setText(getString(R.string.chat_social_header));
		}
	}
	

	@Override
	public void onRefresh() {
		// A refresh reloads page 1, which replaces the adapter and resets mPage through
		// setCommentsHolder.
		new GetChatTask(1).execute();
	}

	/**
	 * Used only for page 1 results. The spinner is stopped even when getComments returns null, and
	 * in that case the current adapter and scroll listener stay as they were.
	 */
	private void setCommentsHolder(DragonChat chat) {
		
		//Set new comment holder
		mWriteComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				// A logged-out user is sent to the login screen instead of the comment editor;
				// either screen is put on the back stack.
				Fragment newFragment = Utils.isLoggedIn() ? FragmentWriteComment.newInstance(false, mThreadId) : new FragmentLogin();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.content_frame, newFragment);
				ft.addToBackStack(null);
				ft.commit();
			}

		});
		
		// Create the adapter to convert the array to views
		mSwipeRefreshLayout.setRefreshing(false);
		// getActivity is null once the fragment is detached, so a late result is then ignored.
		if (getActivity() != null && chat.getComments() != null) {
			mAdapter = new CommentAdapter(getActivity(), mThreadId);
			mAdapter.setComments(chat.getComments());
			mListView.setAdapter(mAdapter);
			// The list now holds the first page again
			mPage = 1;
			
			// Pagination
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView absListView, int i) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// Refresh is enabled only while the first row is fully at the top. For
					// example, with firstVisibleItem 0 and the first child's top at -12 it is
					// disabled, so a downward drag scrolls the list instead of refreshing.
					if (firstVisibleItem == 0 && visibleItemCount > 0
							&& view.getChildAt(0).getTop() >= 0) {
						mSwipeRefreshLayout.setEnabled(true);
					} else {
						mSwipeRefreshLayout.setEnabled(false);
					}

					// For example, first 15, visible 5 and total 20 give lastItem 20, which is at
					// least 20, so the next page is requested if mNext is set.
					final int lastItem = firstVisibleItem + visibleItemCount;
					if (lastItem >= totalItemCount && !mIsLoading && mNext != null) {

						// Set right away so that further onScroll calls before the task runs
						// cannot start a second request.
						mIsLoading = true;
						mPage = mPage + 1;
						new GetChatTask(mPage).execute();

					}
				}

			});

		}

	}

	/**
	 * Appends to the adapter built by an earlier page 1 load, so it depends on setCommentsHolder
	 * having run first.
	 */
	private void addCommentsToHolder(DragonChat chat) {
		mAdapter.addComments(chat.getComments());
		mAdapter.notifyDataSetChanged();
	}
	
	public class GetChatTask extends AsyncTask<String, Void, DragonChat> {
		
		/**
		 * Page to fetch; 1 means the result replaces the list, and any higher value appends.
		 */
		int page;
		/**
		 * Captured on the UI thread when the task is built; null if the fragment is detached.
		 */
		Context context = getContext();
		
		public GetChatTask(int page) {
			this.page = page;
		}
		@Override
		protected DragonChat doInBackground(String... params) {
			// Also covers page 1 loads from onCreateView and onRefresh, which the scroll listener
			// does not start.
			mIsLoading = true;
			DragonChat chat = new DragonChat();
			HttpURLConnection urlConnection = null;
			try {
				
				StringBuilder builder = new StringBuilder();
				// Page 1 omits the page parameter. Thread 4 page 3 becomes
				// ".../Threads/4/Comments?size=<DEFAULT_COMMENTS_NUM>&page=3", and the identity
				// parameters follow with "&" because the query has already begun.
				String urlStr = "https://api.service.example/resources/Threads/"
						+ mThreadId + "/Comments?size=" + Constants.DEFAULT_COMMENTS_NUM;
				if (page > 1) {
					urlStr = urlStr + "&page=" + page;
				}
				if (Utils.isLoggedIn()) {
					if (!Utils.getUserId(context).isEmpty()) {
						String userId = Utils.getUserId(context);
						urlStr = urlStr + "&user_id=" + userId;
						User user = Utils.getLoggedUser(context);
						if (user != null) {
							if (!user.getFacebookId().isEmpty()) {
								urlStr = urlStr + "&facebook_id="
										+ user.getFacebookId();
							}
						}
						String accessToken = Utils.getAccessToken();
						if (!accessToken.isEmpty()) {
							urlStr = urlStr + "&access_token=" + accessToken;
						}
						// Same identity parameters as the other lists, but with the platform
						// written as a literal.
						urlStr = urlStr + "&os=Android";
						String vid = Settings.Secure.getString(
								context.getContentResolver(),
								Settings.Secure.ANDROID_ID);
						urlStr = urlStr + "&vendor_id=" + vid;
					}
				}
				URL url = new URL(urlStr);
				urlConnection = (HttpURLConnection) url.openConnection();
				InputStream in = new BufferedInputStream(
						urlConnection.getInputStream());
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				String result = builder.toString();

				JSONObject json = new JSONObject(result);
				// isNull is true for a missing key as well as a JSON null, so both "last" and
				// "next" are optional.
				if (!(json.isNull("last"))) {
					chat.setLast(json.getString("last"));
				}

				if (!(json.isNull("next"))) {
					chat.setNext(json.getString("next"));
				}

				if (!(json.isNull("comments"))) {

					JSONArray cArray = json.getJSONArray("comments");

					// create an ArrayList from the Array
					List<Comment> comments = new ArrayList<Comment>();

					for (int i = 0; i < cArray.length(); i++) {

						JSONObject c = cArray.getJSONObject(i);
						Comment comment = new Comment();
						comment.setId(c.getInt("id"));
						comment.setText(c.getString("text"));
						// The pattern needs milliseconds and a numeric offset. An unparseable time
						// leaves the time unset, and the comment is still kept.
						SimpleDateFormat df = new SimpleDateFormat(
								"yyyy-MM-dd'T'HH:mm:ss.SSSZ");
						try {
							comment.setTime(df.parse(c.getString("time")));
						} catch (ParseException e) {
						}
						// Votes and vote are required ints; "conversation" is optional.
						comment.setPositiveVotes(c.getInt("positiveVotes"));
						comment.setNegativeVotes(c.getInt("negativeVotes"));
						comment.setVote(c.getInt("vote"));
						if (!c.isNull("conversation")) {
							comment.setConversation(c.getInt("conversation"));
						}

						// The "user" object is required on each comment, with id, moderator,
						// profilePictureUrl and userName.
						JSONObject u = c.getJSONObject("user");
						User user = new User();
						user.setId(u.getInt("id"));
						user.setModerator(u.getBoolean("moderator"));
						user.setProfilePictureUrl(u
								.getString("profilePictureUrl"));
						user.setUserName(u.getString("userName"));

						comment.setUser(user);

						if (!(c.isNull("image"))) {
							JSONObject img = c.getJSONObject("image");

							if (img != null) {
								Image image = new Image();
								image.setUrl(img.getString("url"));
								image.setWidth(img.getInt("width"));
								image.setHeight(img.getInt("height"));
								comment.setImage(image);
							}
						}
						// Comments with empty text, including ones carrying only an image, are
						// left out.
						if (comment.getText() != null
								&& !comment.getText().isEmpty()) {
							comments.add(comment);

						}

					}
					// Set only after the whole array parsed, so any failure leaves the chat
					// without comments.
					chat.setComments(comments);

				}
			} catch (IOException e) {

				// On either failure the chat keeps whatever "last" and "next" were set before the
				// error.
				e.printStackTrace();
			} catch (JSONException e) {

				e.printStackTrace();
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return chat;
		}

		@Override
		protected void onPostExecute(DragonChat chat) {
			// Page 1 replaces the list and reinstalls the listeners; later pages append to the
			// existing adapter.
			if (page == 1) {
				setCommentsHolder(chat);
			} else {
				addCommentsToHolder(chat);
			}
			// Taken from this response; when the server sent no "next" it is null and scrolling
			// stops requesting pages.
			mNext = chat.getNext();
			// Cleared only after the result is applied, so the next scroll can request another
			// page.
			mIsLoading = false;
			super.onPostExecute(chat);
		}
		
	}

	
}
