/*
 * Lets the user write a comment on a dragon or a chat thread, optionally prefilled with a mention.
 * newInstance stores the target, the mention text and the mentioned message id as arguments, and
 * onCreateView reads them into fields. The send button checks the length before starting
 * CommentTask. The task fetches the Facebook profile, wraps it with the text in a Comment, posts
 * the JSON, and pops the screen once a reply comes back.
 */
package com.soltedex.dvguide;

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
import com.soltedex.dvguide.model.Comment;
import com.soltedex.dvguide.model.User;

import org.json.JSONObject;

public class FragmentWriteComment extends Fragment {

	private EditText mWriteComment;
	private Button mSendButton;
	/**
	 * isDragon picks the dragon comments URL; otherwise mDragonId holds a thread id.
	 */
	private boolean isDragon;
	private int mDragonId;
	private String mMention;
    private Integer mMentionId;
	
	public static final FragmentWriteComment newInstance(boolean isDragon, int dragonId, String message, Integer messageId) {
        FragmentWriteComment fragment = new FragmentWriteComment();
        Bundle bdl = new Bundle(4);
        bdl.putBoolean("isDragon", isDragon);
        bdl.putInt("id", dragonId);
        // A null message is stored as an empty string and a null message id as 0, so onCreateView
        // reads no null mention and a mention id of 0 when none was given.
        if (message != null)
            bdl.putString("mention", message);
        else
            bdl.putString("mention", "");
        if (messageId != null)
            bdl.putInt("mentionId", messageId);
        else
            bdl.putInt("mentionId", 0);
        fragment.setArguments(bdl);
        return fragment;
    }
	
	public static final FragmentWriteComment newInstance(boolean isDragon,int dragonId) {
        // With an empty mention, no text is prefilled and no mention id is sent.
        return FragmentWriteComment.newInstance(isDragon, dragonId, "", null);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		isDragon = getArguments().getBoolean("isDragon");
	    mDragonId = getArguments().getInt("id");
	    mMention = getArguments().getString("mention");
        mMentionId = getArguments().getInt("mentionId");

	    getActivity().setTitle(getResources().getString(R.string.write_comment_title));
		View view = inflater.inflate(R.layout.fragment_write_comment, container, false);
		
		mWriteComment = (EditText) view.findViewById(R.id.write_comment);
		mSendButton = (Button) view.findViewById(R.id.send);
		
		if (mMention != null && !mMention.isEmpty()) {
			// The cursor goes to the mention's length plus two, so for the mention "Ann" it lands
			// at offset 5 of the prefilled text.
			int position = mMention.length() + 2;
			mWriteComment.setText(getString(R.string.mention, mMention));
	        Editable eText = mWriteComment.getText();
	        Selection.setSelection(eText, position);
		}
		
		mWriteComment.setOnKeyListener(new View.OnKeyListener() {
	           @Override
	           public boolean onKey(View v, int keyCode, KeyEvent event) {
	               if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
	            	   // Limit the comment to a maximum number of lines by dropping the newest break
	            	   String text = ((EditText)v).getText().toString();
	            	   // split drops trailing empty strings, so "a\nb\n" gives two parts, not
	            	   // three; breaks followed only by empty lines at the end are not counted
	            	   // toward the limit.
	            	   String[] parts = text.split("\\n");
	            	   if (parts.length >= Constants.COMMENT_MAX_LINES) {
		            	   int lastBreak = text.lastIndexOf("\n", ((EditText) v).getSelectionStart() - 1); // the break just entered
		            	   // Cutting out the single character at lastBreak removes that break and
		            	   // keeps everything else.
		            	   String newText = text.substring(0, lastBreak) + text.substring(lastBreak + 1);
		            	   ((EditText)v).setText("");
		            	   ((EditText)v).append(newText);
	            	   }
	               } 
	               // Returning false lets the EditText still handle the key itself.
	               return false;
	           }
	        });
		
		mSendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String response = "";
				boolean error = false;
				String text = mWriteComment.getText().toString();
				// An empty text is refused, as is one longer than COMMENT_MAX_CHARS; the toast
				// shows the reason and nothing is sent.
				if (text.length() == 0) {
					error = true;
					response = "Your message is blank.";
				} else if (text.length() > Constants.COMMENT_MAX_CHARS) {
					error = true;
					response = "Your message is too long.";
				}
				if (error) {
					Toast toast = Toast.makeText(getActivity().getApplicationContext(), response, Toast.LENGTH_LONG);
					toast.show();
				} else {
					// The task gets the id and the type from the fields read in onCreateView.
					CommentTask task = new CommentTask(isDragon,mDragonId, text);
					task.execute();
				}
				
			}
		});
		
		return view;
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
			
			String synchUrl = null;
			try {
				if (this.isDragon) {
					// The id check reads the fragment's mDragonId, which holds the same value
					// passed as threadOrDragonId; when it is 0 or less, synchUrl stays null.
					if (mDragonId > 0) synchUrl = "https://dragonbreed.example/resources/Dragons/" + threadOrDragonId + "/Comments";
					
				} else {
					synchUrl = "https://dragonbreed.example/resources/Threads/" + threadOrDragonId + "/Comments";
				}
				
				// REQUIRED DATA
				final User user = new User();
				try {
			        // An error from the Graph request is caught here, so the comment is still
			        // built with whatever profile fields were set.
			        GraphRequest request = GraphRequest.newMeRequest(
			        	AccessToken.getCurrentAccessToken(), 
			                new GraphRequest.GraphJSONObjectCallback() {
			            @Override
			            public void onCompleted(JSONObject object, GraphResponse response) {
			                try {
			                	String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
			                    user.setUdid(android_id);
			                    user.setAppVersion(Constants.APP_VERSION);
			                    user.setOsVersion(Build.VERSION.RELEASE);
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
			        parameters.putString("fields", "id, name, email");
			        request.setParameters(parameters);
			        // executeAndWait runs the callback on this thread before returning, so user is
			        // filled in before it goes into the Comment.
			        request.executeAndWait();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Comment c = new Comment();
				c.setUser(user);
				c.setText(text);

                // The mention id is attached only when a mention text was given, and newInstance
                // keeps that text empty otherwise.
                if (mMention != null && !mMention.isEmpty()) {
                    Integer[] mentions = {mMentionId};
                    c.setMentions(mentions);
                }

				// Any Date fields of the Comment are serialized in this pattern.
				Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
				String json = gson.toJson(c, Comment.class);
				
				String response = Utils.makeRequest(synchUrl, json);
				
				return response;
				
			}catch(Exception e) {
				e.printStackTrace();
			}
			
			// Null tells onPostExecute that nothing was sent.
			return null;
		}
		
		@Override
		protected void onPostExecute(String response) {
			if (getActivity() == null) return; // the screen was left while sending
			if (response == null) { // not sent: the text stays for another try
				Toast.makeText(getActivity().getApplicationContext(), "Your message could not be sent.", Toast.LENGTH_LONG).show();
				return;
			}
			FragmentManager fm = getActivity().getSupportFragmentManager();
		    fm.popBackStack();
		}
	}

}
