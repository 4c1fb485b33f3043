/*
 * Shows one conversation's comments and lets the user post a new one. newInstance packs the ids,
 * flags and an optional mention into arguments; onCreateView unpacks them, starts
 * GetConversationTask and wires the text field and the send button. GetConversationTask downloads
 * and parses the conversation's comments into a DragonChat, which setCommentsHolder shows through
 * a fresh CommentAdapter. CommentTask loads the current Facebook profile synchronously, builds a
 * Comment from that user, the text and any mention id, serializes it with Gson and posts it
 * through Utils.makeRequest.
 */
package com.soltedex.dvguide;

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

public class FragmentConversation extends Fragment  {
	private ListView mListView;
	/**
	 * Chooses the Dragons or the Threads endpoint when posting.
	 */
	private boolean mIsDragon;
	/**
	 * The id posted to, read as a dragon or a thread id depending on mIsDragon, and also passed to
	 * the adapter.
	 */
	private int mDragonId;
	private EditText mWriteComment;
	/**
	 * Empty string when there is no mention; newInstance never stores null.
	 */
	private String mMention;
	/**
	 * 0 when there is no mention.
	 */
	private Integer mMentionId;

	/**
	 * Normalizes a null mention to "" and a null mention id to 0, so onCreateView never reads null
	 * for either.
	 */
	public static FragmentConversation newInstance(int conversationId, int dragonId, boolean isDragon, boolean isCoop, String mentioned, Integer mentionedId) {
		FragmentConversation fragment = new FragmentConversation();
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

		fragment.setArguments(bdl);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		final View v = inflater.inflate(
				R.layout.fragment_conversation, container, false);
		// Also set again in onResume, so the title returns after coming back from another screen.
		getActivity().setTitle(getResources().getString(R.string.conversation));
		int conversationId = getArguments().getInt("conversationId");
		mDragonId = getArguments().getInt("dragonId");
		mIsDragon = getArguments().getBoolean("isDragon");
		mMention = getArguments().getString("mention");
		mMentionId = getArguments().getInt("mentionId");

		mWriteComment = (EditText) v.findViewById(R.id.write_comment);
		Button sendButton = (Button) v.findViewById(R.id.send_comment);
		mListView = (ListView) v.findViewById(R.id.comments);

		// The load starts before the text field is prefilled; the two do not depend on each other.
		new GetConversationTask(conversationId).execute();

		if (mMention != null && !mMention.isEmpty()) {
			// place the cursor right after the mention
			int position = mMention.length() + 2;
			mWriteComment.setText(getString(R.string.mention, mMention));
			Editable eText = mWriteComment.getText(); // Return Editable object of the widget
			Selection.setSelection(eText, position);
		}

		mWriteComment.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acts on Enter key release. Lines are counted by splitting on newlines, and split
				// drops trailing empty strings, so "a\nb\n" counts as 2.
				if ((keyCode == KeyEvent.KEYCODE_ENTER) &&
						(event.getAction() == KeyEvent.ACTION_UP)) {
					String text = ((EditText)v).getText().toString();
					String[] lines = text.split("\\n");
					if (lines.length >= Constants.COMMENT_MAX_LINES) {
						// Searching backward from just before the cursor finds the break that was
						// just typed. For example, "ab\ncd\n" with the cursor at 6 finds index 5,
						// and the new text is "ab\ncd".
						int lastBreakIndex = text.lastIndexOf("\n", ((EditText) v).getSelectionStart() - 1); // the break just entered
						String newText = text.substring(0, lastBreakIndex) + text.substring(lastBreakIndex + 1);
						((EditText) v).setText("");
						((EditText) v).append(newText);
					}
				}

				// Returning false leaves the event unconsumed, so the EditText still processes the
				// key itself.
				return false;
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean error = false;
				String message = "";
				String text = mWriteComment.getText().toString();
				// Text is rejected only when it is empty or longer than COMMENT_MAX_CHARS UTF-16
				// characters; whitespace-only text passes.
				if (text.length() == 0) {
					error = true;
					message = "Your message is blank.";
				} else  if (text.length() > Constants.COMMENT_MAX_CHARS) {
					error = true;
					message = "Your message is too long.";
				}

				if (error) {
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(getActivity().getApplicationContext(), message,
							duration);
					toast.show();

				} else {
					// Uses the fields set in onCreateView.
					new CommentTask(mIsDragon,mDragonId, text).execute();
				}
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(getResources().getString(R.string.conversation));
	}

	private void setCommentsHolder(DragonChat dragonChat) {
		Context context = getContext();
		if (context == null) {
			return; // the screen was left before the conversation arrived
		}

		// The branches differ only in the static type of the id, int or boxed Integer, which can
		// select different CommentAdapter constructor overloads.
		CommentAdapter adapter = mIsDragon ? new CommentAdapter(context, mDragonId) : new CommentAdapter(context, (Integer) mDragonId);
		// Receives whatever the task parsed, including the case where no comments were set.
		adapter.setComments(dragonChat.getComments());
		mListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	public class GetConversationTask extends AsyncTask<String, Void, DragonChat> {
		/**
		 * 0 means there is no conversation yet, and no request is made.
		 */
		int conversationId;
		/**
		 * Captured on the UI thread when the task is built; null if the fragment is detached.
		 */
		Context context = getContext();

		public GetConversationTask(int conversationId) {
			this.conversationId = conversationId;
		}

		@Override
		protected DragonChat doInBackground(String... params) {
			DragonChat chat = new DragonChat();

			// Returns an empty chat without touching the network; setCommentsHolder still runs on
			// it.
			if (conversationId == 0) {
				return chat;
			}
			HttpURLConnection urlConnection = null;
			try {

				StringBuilder builder = new StringBuilder();
				URL url;
				// This base URL has no query, so the identity parameters start with "?", and a
				// logged-out request carries no query at all.
				String urlString = "https://api.example/resources/Conversations/"+conversationId+"/Comments";
				if (Utils.isLoggedIn() && !Utils.getUserId(context).isEmpty()) {
					String user_id = Utils.getUserId(context);
					urlString += "?user_id="+user_id;

					User user = Utils.getLoggedUser(context);
					if (user != null && !user.getFacebookId().isEmpty()) {
						// if logged in with Facebook
						urlString += "&facebook_id="+user.getFacebookId();
					}

					String accessToken = Utils.getAccessToken();
					if (!accessToken.isEmpty()) {
						urlString += "&access_token="+accessToken;
					}

					// add the os platform
					urlString += "&os=Android";

					// get the vendor_id
					String android_id = Settings.Secure.getString(context.getContentResolver(),
							Settings.Secure.ANDROID_ID);
					urlString += "&vendor_id="+android_id;
				}

				url = new URL(urlString);

				urlConnection = (HttpURLConnection) url.openConnection();
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());

				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}

				JSONObject json = new JSONObject(builder.toString());

				// A missing or null "comments" key leaves the chat without comments.
				if (!json.isNull("comments")) {
					JSONArray cArray = json.getJSONArray("comments");

					List<Comment> comments = new ArrayList<Comment>();

					for (int i = 0; i < cArray.length(); i++) {
						JSONObject c = cArray.getJSONObject(i);
						Comment comment = new Comment();
						comment.setId(c.getInt("id"));
						comment.setText(c.getString("text"));
						// The same pattern is used as the date format when comments are serialized
						// for posting.
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
						try {
							comment.setTime(df.parse(c.getString("time")));
						} catch (ParseException e) {

						}
						comment.setPositiveVotes(c.getInt("positiveVotes"));
						comment.setNegativeVotes(c.getInt("negativeVotes"));
						comment.setVote(c.getInt("vote"));
						if (!c.isNull("conversation")) {
							comment.setConversation(c.getInt("conversation"));
						}

                    /*
                    User
                     */
						JSONObject u = c.getJSONObject("user");
						User user = new User();
						user.setId(u.getInt("id"));
						user.setModerator(u.getBoolean("moderator"));
						user.setProfilePictureUrl(u.getString("profilePictureUrl"));
						// Logs each commenter's picture URL at info level.
						Log.i("ProfilePicture",u.getString("profilePictureUrl"));
						user.setUserName(u.getString("userName"));

						comment.setUser(user);

						/*
						Image
						 */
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

						// only allow the addition of valid comments
						if (comment.getText() != null && !comment.getText().isEmpty()) {
							comments.add(comment);
						}
					}

					chat.setComments(comments);
				}

				// The finally block still disconnects before this return completes.
				return chat;

			} catch (IOException e) {
				// A network failure returns the chat as built so far, which at this point has no
				// comments.
				return chat;
			} catch (JSONException e) {
				// Parsing stops at the first bad entry; since setComments has not run, execution
				// falls through to the final return with no comments.
				e.printStackTrace();
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}

			return chat;
		}

		@Override
		protected void onPostExecute(DragonChat dragonChat) {
			// Always delegates; setCommentsHolder itself drops the result when the fragment is
			// detached.
			setCommentsHolder(dragonChat);
			super.onPostExecute(dragonChat);
		}
	}

	private class CommentTask extends AsyncTask<String, Void, String> {
		private boolean isDragon;
		/**
		 * Thread or dragon id used to build the post URL.
		 */
		private int threadOrDragonId;
		private String text;
		private Context context = getContext(); // still there if the screen is left while sending
		public CommentTask(boolean isDragon, int threadOrDragonId, String text) {
			this.isDragon = isDragon;
			this.threadOrDragonId = threadOrDragonId;
			this.text = text;
		}

		@Override
		protected void onPostExecute(String result) {
			// Only a null result counts as a failure; any non-null string from makeRequest is
			// taken as sent.
			if (result == null && getActivity() != null) {
				Toast.makeText(getActivity().getApplicationContext(), "Your message could not be sent.",
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected String doInBackground(String... urls) {
			Log.d("CommentTask","doInBackground");

			String theUrl;

			try {
				theUrl = null;

				// The path segment follows isDragon, for example thread 12 posts to
				// ".../Threads/12/Comments".
				if (isDragon) {
					if (mDragonId > 0) {
						theUrl = "https://api.example/resources/Dragons/" + threadOrDragonId + "/Comments";
					}
				} else {
					theUrl = "https://api.example/resources/Threads/" + threadOrDragonId + "/Comments";
				}

				// Final so that the callback can fill it in; the comment built below carries
				// whatever the callback managed to set.
				final User user = new User();

				try {
					GraphRequest request = GraphRequest.newMeRequest(
							AccessToken.getCurrentAccessToken(),
							new GraphRequest.GraphJSONObjectCallback()
							{
								@Override
								public void onCompleted(JSONObject object,
														GraphResponse response) {
									try
									{
                                    /*
                                     * Fill in the user info
                                     */
										String android_id = Settings.Secure.getString(context.getContentResolver(),
												Settings.Secure.ANDROID_ID);
										user.setUdid(android_id);
										user.setAppVersion(Constants.APP_VERSION);
										user.setOsVersion(Build.VERSION.RELEASE);
										user.setPlatform(Constants.PLATFORM);

										user.setUserName(object.getString("name"));
										user.setFacebookName(object.getString("name"));
										user.setFacebookId(object.getString("id"));
										user.setMail(object.getString("email"));
										// The picture URL is derived from the profile id rather
										// than taken from the response.
										String profilePictureURL = "http://graph.facebook.com/"+object.getString("id")+"/picture?type=normal";
										user.setProfilePictureUrl(profilePictureURL);
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
							});
					Bundle parameters = new Bundle();
					// Only id, name and email are requested, matching the keys read in the
					// callback.
					parameters.putString("fields", "id, name, email");
					request.setParameters(parameters);
					// executeAndWait blocks this background thread until the request completes.
					request.executeAndWait();
				} catch (Exception e) {
					// Any failure of the profile request is swallowed, and the comment is still
					// built and sent.
					e.printStackTrace();
				}

				Comment c = new Comment();
				c.setUser(user);
				c.setText(text);

				if (mMention != null && !mMention.isEmpty()) {
					// The mention is sent as a one-element array holding the id given to
					// newInstance.
					Integer[] mentions = {mMentionId};
					c.setMentions(mentions);
				}

				// The date format matches the pattern used when reading comments back.
				Gson gson = new GsonBuilder()
						.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
						.create();
				String json = gson.toJson(c, Comment.class);

				// The response string becomes the task result; onPostExecute checks only whether
				// it is null.
				return Utils.makeRequest(theUrl, json);

			} catch (Exception e) {
				// Any exception, including one from makeRequest, ends with null, which shows the
				// could-not-send toast.
				e.printStackTrace();
			}

			return null;
		}
	}
}
