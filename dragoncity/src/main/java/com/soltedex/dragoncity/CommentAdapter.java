/*
 * Backs a comment list with a top-comments section and an all-comments section, each opened by a
 * header row, and lets the user like, dislike or flag a comment. The same position arithmetic in
 * getCount, getItemViewType, getItemId and getView maps each row to a header, a top comment or a
 * regular comment. The fold state, kept in shared preferences, decides whether top comments are
 * shown. Vote buttons update the row and the Comment at once and post the vote with UserVoteTask
 * once checkUserLoggedIn passes. mHiddenComment tracks the one row slid aside to show its actions.
 */
package com.soltedex.dragoncity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.GsonBuilder;
import com.soltedex.dragoncity.model.Comment;
import com.soltedex.dragoncity.model.Image;
import com.soltedex.dragoncity.model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class CommentAdapter extends BaseAdapter {

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SECTION_HEADER = 1;
	/**
	 * Height in pixels given to a picture comment's view; the width is derived from the image's
	 * aspect ratio in setCommentHolder.
	 */
	private static final int PICTURE_COMMENT_THUMBNAIL_HEIGHT = 160;
    /**
     * Duration in milliseconds of every row slide animation started by this adapter.
     */
    private static int ANIMATION_DURATION = 500;
	private Context context;
	/**
	 * Neither list is ever null: both setters replace a null argument with an empty list, so the
	 * size checks below never need a null test.
	 */
	private List<Comment> comments = new ArrayList<Comment>();
	private List<Comment> topComments = new ArrayList<Comment>();
	private LayoutInflater mInflater;
	/**
	 * Holds a thread id, or a dragon id when the int constructor is used. It goes into the vote
	 * URL and to the conversation screen.
	 */
	private int threadId;
	/**
	 * Comment layout currently slid left to reveal its actions, or null. At most one row is slid
	 * out, because sliding another first slides this one back.
	 */
	private RelativeLayout mHiddenComment;	
    /**
     * Kept as the opposite of the stored preference, so true means only the two headers precede
     * the regular comments.
     */
    private boolean topCommentsFolded;
    private SharedPreferences mPrefs;
    /**
     * True only for the Integer constructor. UserVoteTask uses it to choose the Threads or the
     * Dragons URL, and it is passed negated to FragmentConversation.
     */
    private boolean isThread;
	
	/**
	 * Thread constructor. The Integer is unboxed, so null throws. A plain int argument binds to
	 * the int constructor instead, because Java prefers the overload that needs no boxing.
	 */
	public CommentAdapter(Context context, Integer threadId)
	{
		this.context = context;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mPrefs = context.getSharedPreferences(Constants.SP_FILE_NAME, Context.MODE_PRIVATE);
        // The preference stores "expanded" with a default of true, so with nothing saved the top
        // section starts unfolded.
        this.topCommentsFolded = !mPrefs.getBoolean(Constants.SP_TOP_COMMENTS_EXPANDED, true);
        this.threadId = threadId;
        this.isThread = true;
	}
	
    public CommentAdapter(Context context)
    {
        this.context = context;
        this.mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mPrefs = context.getSharedPreferences(Constants.SP_FILE_NAME, Context.MODE_PRIVATE);
        this.topCommentsFolded = !mPrefs.getBoolean(Constants.SP_TOP_COMMENTS_EXPANDED, true);
        this.isThread = false;
    }

    /**
     * Dragon constructor: it reuses the non-thread setup and keeps the dragon id in threadId, so
     * later code sees it under that name.
     */
    public CommentAdapter(Context context, int dragonId)
    {
        this(context);
        this.threadId = dragonId;
    }
	
	/**
	 * Keeps the given list itself, not a copy, and does not call notifyDataSetChanged, so the
	 * caller must do that after changing data.
	 */
	public void setComments(List<Comment> comments)
	{
		if (comments == null)
			this.comments = new ArrayList<Comment>();
		else
			this.comments = comments;
	}
	
	/**
	 * Appends to whichever list is current, which may be the caller's list handed to setComments.
	 */
	public void addComments(List<Comment> comments)
	{
		if (comments != null)
			this.comments.addAll(comments);
	}
	
	public void setTopComments(List<Comment> topComments)
	{
		if (topComments == null)
			this.topComments = new ArrayList<Comment>();
		else
			this.topComments = topComments;
	}
	
	public void toggleTopCommentsFolded()
	{
        topCommentsFolded = !topCommentsFolded;
        notifyDataSetChanged();
	}
	
    /**
     * With no top comments every row is a comment. Example with 3 top comments: unfolded,
     * positions 0 and 4 are headers; folded, positions 0 and 1 are headers.
     */
    @Override
    public int getItemViewType(int position) {
    	if (topComments.size() == 0)
    		return TYPE_ITEM;
    	if (position == 0)
    		return TYPE_SECTION_HEADER;
    	else if (position == 1 && topCommentsFolded)
    		return TYPE_SECTION_HEADER;
    	else if (position == topComments.size() + 1 && !topCommentsFolded)
    		return TYPE_SECTION_HEADER;
        return TYPE_ITEM;
    }

	/**
	 * Must cover every value getItemViewType can return, so the ListView recycles header and
	 * comment views separately.
	 */
	@Override
	public int getViewTypeCount() {
		if (topComments.size() == 0)
			return 1;
		else
			return 2;
	}
	
	/**
	 * Two header rows are added whenever top comments exist. Example: 10 comments and 3 top
	 * comments give 15 rows unfolded and 12 folded.
	 */
	@Override
	public int getCount() {
		if (topComments.size() > 0)
			if (topCommentsFolded)
				return comments.size() + 2;
    		else
    			return comments.size() + topComments.size() + 2;
		else
			return comments.size();
	}

	/**
	 * Always null. Rows are resolved by position inside getItemId and getView instead.
	 */
	@Override
	public Comment getItem(int position) {
		return null;
	}

	/**
	 * Uses the same position mapping as getView, so both must change together if the section
	 * layout changes.
	 */
	@Override
	public long getItemId(int position) {
		Comment comment;
		if (topComments.size() > 0)
		{
			if (topCommentsFolded)
			{
				if (position > 1)
				{
					comment = comments.get(position - 2);
				}
				else
					comment = null;
			}
			else
			{
				if (position == 0 || position == topComments.size() + 1)
					comment = null;
				else if (position < topComments.size() + 1)
				{
					comment = topComments.get(position - 1);
				}					
				else
					comment = comments.get(position - 2 - topComments.size());
			}
		}
		else
			comment = comments.get(position);
		// Comment rows return the comment id. The first header returns -1 and the other header -2,
		// so the two header ids never clash.
		return comment != null ? comment.getId() : position == 0 ? -1 : -2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommentHolder holder = null;
		Comment comment;
		int rowType = getItemViewType(position);
        // A non-null convertView was made by this method for the same view type, so it can be
        // reused as is.
        if (convertView == null) {
        	// Header rows keep this empty holder, whose views are all null, and are never tagged
        	// with it.
        	holder = new CommentHolder();
            switch (rowType) {
                case TYPE_ITEM:
					convertView = mInflater.inflate(R.layout.comment_row, null);
					holder = new CommentHolder();
			        holder.imgReply = (ImageView) convertView.findViewById(R.id.reply);
			        holder.imgLike = (ImageView) convertView.findViewById(R.id.like);
			        holder.imgDislike = (ImageView) convertView.findViewById(R.id.dislike);
                    holder.imgFlag = (ImageView) convertView.findViewById(R.id.flag);
                    holder.thumbnail = (SimpleDraweeView) convertView.findViewById(R.id.thumbnail);
                    holder.picture = (SimpleDraweeView) convertView.findViewById(R.id.picture);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.likes = (TextView) convertView.findViewById(R.id.likes);
                    holder.dislikes = (TextView) convertView.findViewById(R.id.dislikes);
                    holder.time = (TextView) convertView.findViewById(R.id.time);
                    holder.text = (TextView) convertView.findViewById(R.id.text);
                    holder.viewConversation = (TextView) convertView.findViewById(R.id.view_conversation);
			        holder.commentLayout = (RelativeLayout) convertView.findViewById(R.id.comment);
			        holder.actionLayout = (LinearLayout) convertView.findViewById(R.id.comment_actions);
			        holder.topBar = (LinearLayout) convertView.findViewById(R.id.top_bar);
                    // Only comment rows carry a holder tag, so a recycled header view yields a
                    // null holder below.
                    convertView.setTag(holder);
					break;
                case TYPE_SECTION_HEADER:
                	convertView = mInflater.inflate(R.layout.comment_header, null);
                    break;
                default:
                	convertView = mInflater.inflate(R.layout.comment_header, null);
                	break;
            }
        }
        else
        {
            holder = (CommentHolder) convertView.getTag();
        }
		// Maps the position to a comment. Example unfolded with 3 top comments: position 2 is
		// topComments[1] and position 6 is comments[1]. Folded: position 2 is comments[0].
		if (topComments.size() > 0)
		{
			if (topCommentsFolded)
			{
				if (position > 1)
				{
					comment = comments.get(position - 2);
				}
				else
					comment = null;
			}
			else
			{
				if (position == 0 || position == topComments.size() + 1)
					comment = null;
				else if (position < topComments.size() + 1)
				{
					comment = topComments.get(position - 1);
				}					
				else
					comment = comments.get(position - 2 - topComments.size());
			}
		}
		else
			comment = comments.get(position);
		// A null comment marks a header row, whether the view is fresh or recycled.
		if (holder == null || comment == null)
		{
			setCommentHeader(convertView, position);
		}
		else
		{
			// Position parity alternates the row background between the even and odd colours.
			setCommentHolder(comment, holder, position % 2 == 0);
		}
		return convertView;
	}
	
	
	/**
	 * Position 0 is always the top-comments header with a working carat. Any other header position
	 * shows the all-comments title with the carat hidden.
	 */
	private void setCommentHeader(View convertView, int position) {
        final ImageView carat = (ImageView) convertView.findViewById(R.id.carat);
        TextView headerText = (TextView) convertView.findViewById(R.id.top_comments_header_text);
		switch (position)
		{
		case 0:	
			headerText.setText(context.getText(R.string.top_comments));
            carat.setVisibility(View.VISIBLE);
            carat.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Flips the saved preference and the in-memory flag together, so the fold
					// state survives a new adapter.
					boolean topCommentsExpanded = mPrefs.getBoolean(Constants.SP_TOP_COMMENTS_EXPANDED, true);
					mPrefs.edit().putBoolean(Constants.SP_TOP_COMMENTS_EXPANDED, !topCommentsExpanded).apply();
					toggleTopCommentsFolded();
					// topCommentsExpanded is the value before the flip, so true here means the
					// section is now folded.
					if (topCommentsExpanded)
						carat.setImageResource(R.drawable.carat);
					else
						carat.setImageResource(R.drawable.carat_open);
				}
			});
			break;
		default:
			headerText.setText(context.getText(R.string.all_comments));
            carat.setVisibility(View.INVISIBLE);
			break;
		}
	}

	/**
	 * Rows are recycled, so each call rebinds every listener to this comment and holder. Otherwise
	 * a click would act on a comment shown earlier in the same row.
	 */
	private void setCommentHolder(final Comment comment, final CommentHolder holder, boolean even)
	{
        if (even)
        	holder.commentLayout.setBackgroundResource(R.color.evenRow);
        else
        	holder.commentLayout.setBackgroundResource(R.color.oddRow);
        final Image picture = comment.getImage();
        // A comment with a non-empty image URL shows only the picture; otherwise its trimmed text
        // is shown.
        if (picture != null && picture.getUrl() != null && !picture.getUrl().isEmpty())
        {
            holder.text.setVisibility(View.GONE);
            Uri uri = Uri.parse(comment.getImage().getUrl());
            holder.picture.setImageURI(uri);
            // Scales to the fixed height while keeping the ratio. Example: 800x400 gives ratio
            // 2.0, so the view is 320x160. This is skipped when either size is 0.
            if (picture.getHeight() != 0 && picture.getWidth() != 0)
            {
            	int height = comment.getImage().getHeight();
            	int width = comment.getImage().getWidth();
            	float aspectRatio = (float)width / (float)height;
                height = PICTURE_COMMENT_THUMBNAIL_HEIGHT;
                width = (int) (height * aspectRatio);
     		    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
     	                width, height);
     		    // New layout params drop the XML rules, so the position right of the thumbnail and
     		    // below the name is set again here.
     		    params.addRule(RelativeLayout.RIGHT_OF, R.id.thumbnail);
     		    params.addRule(RelativeLayout.BELOW, R.id.name);
     		    holder.picture.setLayoutParams(params);            	
            }
            holder.picture.setVisibility(View.VISIBLE);
            
            holder.picture.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
			        if (context != null)
			        {
			        	// The full-screen viewer receives the picture URL and its original width
			        	// and height as extras.
			        	Intent intent = new Intent(context, FullScreenImageActivity.class);
			    		Bundle bundle = new Bundle();
			     		bundle.putString("url", picture.getUrl());
			     		bundle.putInt("width", picture.getWidth());
			     		bundle.putInt("height", picture.getHeight());
			     		intent.putExtras(bundle);
			     		context.startActivity(intent);
			        }
				}
			});
        }
        else if (comment.getText() != null)
        {
            holder.picture.setVisibility(View.GONE);
            holder.text.setVisibility(View.VISIBLE);
            holder.text.setText(comment.getText().trim());
        }      
        if (comment.getConversation() != null)
        {
            holder.viewConversation.setVisibility(View.VISIBLE);
            holder.viewConversation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (context != null)
                    {
                        // Only the first word of the author's name is passed to the conversation
                        // screen.
                        String username = Utils.getFirstWord(comment.getUser().getUserName());
                        boolean isCoop;
                        // isCoop is true only when threadId equals 7.
                        if (threadId == 7)
                        	isCoop = true;
                        else
                        	isCoop = false;
                        // The conversation replaces the main content frame and goes onto the back
                        // stack, so Back returns to this list. context must be a FragmentActivity
                        // for the cast.
                        Fragment newFragment = FragmentConversation.newInstance(comment.getConversation(), threadId, !isThread, isCoop, username, comment.getUser().getId());
                        FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.content_frame, newFragment);
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                }
            });
        }
        else
            holder.viewConversation.setVisibility(View.GONE);
        User commentUser = comment.getUser();
        // The user's profile picture URL is shown as the row thumbnail.
        Uri uri = Uri.parse(commentUser.getProfilePictureUrl());
        holder.thumbnail.setImageURI(uri);
        if (commentUser.getUserName() != null && !commentUser.getUserName().isEmpty())
            holder.name.setText(commentUser.getUserName());
        else
            holder.name.setText("");

        holder.likes.setText(Integer.toString(comment.getPositiveVotes()));
        holder.dislikes.setText(Integer.toString(comment.getNegativeVotes()));
        // A recycled row shows this comment's own vote and flag
        holder.imgLike.setImageResource(comment.getVote() == 1 ? R.drawable.like_btn_selected : R.drawable.like_btn);
        holder.imgDislike.setImageResource(comment.getVote() == -1 ? R.drawable.dislike_btn_selected : R.drawable.dislike_btn);
        holder.imgFlag.setImageResource(comment.getFlag() == 1 ? R.drawable.flag_selected : R.drawable.flag);
        holder.likes.setCompoundDrawablesWithIntrinsicBounds(comment.getVote() == 1 ? R.drawable.like_selected : R.drawable.like, 0, 0, 0);
        holder.dislikes.setCompoundDrawablesWithIntrinsicBounds(comment.getVote() == -1 ? R.drawable.dislike_selected : R.drawable.dislike, 0, 0, 0);

        // The age text is computed against the current time at bind time. If the comment has no
        // time, the view keeps its old text.
        Date d = new Date();
        if (comment.getTime() != null)
            holder.time.setText(Utils.getTimeAgo(comment.getTime(), d));

        // Tapping the top bar slides any already opened row back from -width to 0. It then slides
        // this row's comment layout from 0 to -width and remembers it as the open row.
        holder.topBar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mHiddenComment != null)
				{
					ObjectAnimator anim = ObjectAnimator.ofFloat(mHiddenComment, "translationX",
	                        new float[] { -mHiddenComment.getWidth(), 0.0f });
	                anim.setDuration(ANIMATION_DURATION);
	                anim.start();
				}
				ObjectAnimator anim = ObjectAnimator.ofFloat(holder.commentLayout, "translationX",
                        new float[] { 0f, -holder.commentLayout.getWidth() });
                anim.setDuration(ANIMATION_DURATION);
                anim.start();
                mHiddenComment = holder.commentLayout;
			}
		});

		// An empty listener still makes the layout clickable, so taps on the comment body are
		// consumed and do nothing.
		holder.commentLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		// Tapping the revealed actions area slides the open row back and clears mHiddenComment.
		holder.actionLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mHiddenComment != null)
				{
					ObjectAnimator anim = ObjectAnimator.ofFloat(mHiddenComment, "translationX",
	                        new float[] { -mHiddenComment.getWidth(), 0.0f });
	                anim.setDuration(ANIMATION_DURATION);
	                anim.start();
	                mHiddenComment = null;
				}
			}
		});
        // Vote and flag listeners are attached last, after the row's images and counts reflect the
        // comment's current vote.
        setLikeButton(holder, comment);
        setDislikeButton(holder, comment);
        setFlagButton(holder, comment);
        
    }
    
    /**
     * Liking an already liked comment only reasserts the selected images and sends nothing.
     */
    private void setLikeButton(final CommentHolder holder, final Comment comment)
    {
        if (comment != null)
        	holder.imgLike.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
                    if (comment.getVote() == 1)
                    {
                        holder.imgLike.setImageResource(R.drawable.like_btn_selected);
                        holder.likes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_selected, 0, 0, 0);
                    }
                    else
                    {
                    	// Check if user is logged in; if not, the login opens and nothing is voted
                        if (!checkUserLoggedIn()) return;
                        // Post new vote
                        new UserVoteTask(threadId, comment.getId(), 1, 0).execute(new String[]{});
                        // Set like selected image
                        holder.imgDislike.setImageResource(R.drawable.dislike_btn);
                        holder.imgLike.setImageResource(R.drawable.like_btn_selected);
                        // Set like and dislike count icons
						holder.likes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_selected, 0, 0, 0);
						holder.dislikes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dislike, 0, 0, 0);
						// Check if previous vote for current comment is downvote
						if (comment.getVote() < 0)
						{
                            // Decrease dislike counter and set the text
                            holder.dislikes.setText(Integer.toString(comment.getNegativeVotes() - 1));
                            comment.setNegativeVotes(comment.getNegativeVotes() - 1);
						}
                        // Increase like counter and set the text
                        comment.setPositiveVotes(comment.getPositiveVotes() + 1);
                        comment.setVote(1);
                        // Set like text
                        holder.likes.setText(Integer.toString(comment.getPositiveVotes()));
                        //Hide comment actions box with animation
                        if (mHiddenComment != null)
    					{
    						// After voting, any row left slid open is slid back and cleared.
    						ObjectAnimator anim = ObjectAnimator.ofFloat(mHiddenComment, "translationX",
    		                        new float[] { -mHiddenComment.getWidth(), 0.0f });
    		                anim.setDuration(ANIMATION_DURATION);
    		                anim.start();
    		                mHiddenComment = null;
    					}
                    }
					
				}
			});

    }

    /**
     * Mirrors setLikeButton with the signs swapped. Disliking an already disliked comment sends
     * nothing.
     */
    private void setDislikeButton(final CommentHolder holder, final Comment comment)
    {
        if (comment != null)
        	holder.imgDislike.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
                    if (comment.getVote() == -1)
                    {
                        holder.imgDislike.setImageResource(R.drawable.dislike_btn_selected);
                        holder.dislikes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dislike_selected, 0, 0, 0);
                    }
                    else
                    {
                    	// Check if user is logged in; if not, the login opens and nothing is voted
                        if (!checkUserLoggedIn()) return;
                        // Post new vote
                        new UserVoteTask(threadId, comment.getId(), -1, 0).execute(new String[]{});
                        // Set dislike selected image
                        holder.imgLike.setImageResource(R.drawable.like_btn);
                        holder.imgDislike.setImageResource(R.drawable.dislike_btn_selected);
                        // Set like and dislike count icons
						holder.likes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like, 0, 0, 0);
						holder.dislikes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dislike_selected, 0, 0, 0);
						// Check if previous vote for current comment is like
						if (comment.getVote() > 0)
						{
                            // Decrease like counter and set the text
                            holder.likes.setText(Integer.toString(comment.getPositiveVotes() - 1));
                            comment.setPositiveVotes(comment.getPositiveVotes() - 1);
						}
                        // Increase dislike counter and set the text
                        comment.setNegativeVotes(comment.getNegativeVotes() + 1);
                        comment.setVote(-1);
                        // Set dislike text
                        holder.dislikes.setText(Integer.toString(comment.getNegativeVotes()));
                        //Hide comment actions box with animation
                        if (mHiddenComment != null)
    					{
    						ObjectAnimator anim = ObjectAnimator.ofFloat(mHiddenComment, "translationX",
    		                        new float[] { -mHiddenComment.getWidth(), 0.0f });
    		                anim.setDuration(ANIMATION_DURATION);
    		                anim.start();
    		                mHiddenComment = null;
    					}
                    }
				}
			});

    }
    
    /**
     * Flagging also counts as a dislike. An already flagged comment only reasserts its images.
     */
    private void setFlagButton(final CommentHolder holder, final Comment comment)
    {
        if (comment != null)
            holder.imgFlag.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (comment.getFlag() == 1) {
                        holder.imgFlag.setImageResource(R.drawable.flag_selected);
                        holder.dislikes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dislike_selected, 0, 0, 0);
                    } else {
                        // Check if user is logged in; if not, the login opens and nothing is flagged
                        if (!checkUserLoggedIn()) return;
                        // Post new vote
                        new UserVoteTask(threadId, comment.getId(), -1, -1).execute(new String[]{});
                        // Set flag selected image
                        holder.imgFlag.setImageResource(R.drawable.flag_selected);
                        holder.imgLike.setImageResource(R.drawable.like_btn);
                        // Set like and dislike count icons
                        holder.likes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like, 0, 0, 0);
                        holder.dislikes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dislike_selected, 0, 0, 0);
                        // Check if previous vote for current comment is like
                        if (comment.getVote() > 0) {
                            // Decrease like counter and set the text
                            holder.likes.setText(Integer.toString(comment.getPositiveVotes() - 1));
                            comment.setPositiveVotes(comment.getPositiveVotes() - 1);
                        }
                        // Increase dislike counter, unless a dislike already counts, and set the text
                        if (comment.getVote() >= 0)
                            comment.setNegativeVotes(comment.getNegativeVotes() + 1);
                        comment.setVote(-1);
                        comment.setFlag(1);
                        // Set dislike text
                        holder.dislikes.setText(Integer.toString(comment.getNegativeVotes()));
                        //Hide comment actions box with animation
                        if (mHiddenComment != null) {
                            ObjectAnimator anim = ObjectAnimator.ofFloat(mHiddenComment, "translationX",
                                    new float[]{-mHiddenComment.getWidth(), 0.0f});
                            anim.setDuration(ANIMATION_DURATION);
                            anim.start();
                            mHiddenComment = null;
                        }
                    }
                }
            });
    }

    /**
     * Posts one vote or flag in the background. It first fetches the current Facebook profile to
     * describe the voter, then sends a Comment carrying only vote, flag and user.
     */
    public class UserVoteTask extends AsyncTask<String, Void, String> {
    	int dragonId;
    	int commentId;
    	int vote;
    	int flag;
    	
    	public UserVoteTask(int dragonId, int commentId, int vote, int flag)
    	{
    		this.dragonId = dragonId;
    		this.commentId = commentId;
    		this.vote = vote;
    		this.flag = flag;
    	}
    	
        @Override
        protected String doInBackground(String... urls) {
    		final User user = new User();
    		try {
    			// executeAndWait blocks this background thread until the Graph "me" request
    			// finishes. Its callback copies device, app and profile details into user.
    			GraphRequest request = GraphRequest.newMeRequest(
    					AccessToken.getCurrentAccessToken(),
    	                new GraphRequest.GraphJSONObjectCallback() {
    	                    @Override
    	                    public void onCompleted(JSONObject object, GraphResponse response) {
                                try {
                                    // The device's Android ID is sent as the vendor id.
                                    String vendorId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                                    user.setUdid(vendorId);
                                    user.setAppVersion(Constants.APP_VERSION);
                                    user.setOsVersion(Build.VERSION.RELEASE);
                                    user.setPlatform(Constants.PLATFORM);
                                    user.setUserName(object.getString("name"));
                                    user.setFacebookName(object.getString("name"));
                                    user.setFacebookId(object.getString("id"));
                                    user.setMail(object.getString("email"));
                                    // The profile picture URL is built from the Facebook id.
                                    String url = "http://graph.facebook.com/" + object.getString("id") + "/picture?type=normal";
                                    user.setProfilePictureUrl(url);
                                    Log.d("GraphRequest", "user: " + user.toString());
                                } catch (Exception e) {
                                	e.printStackTrace();
                                }
                            }
                        }
                    );
        			Bundle parameters = new Bundle();
    				// Requests only the id, name and email fields that the callback reads.
    				parameters.putString("fields", "id, name, email");
    				request.setParameters(parameters);
    				Log.d("Utils", "before user: " + user.toString());
    				request.executeAndWait();
    				Log.d("Utils", "after user: " + user.toString());
    			} catch (Exception e) {
    				// User data cannot be fetched
    				e.printStackTrace();
    			}
        	// The payload Comment holds just the vote, the flag and the user built above.
        	Comment c = new Comment();
            c.setVote(vote);
            c.setFlag(flag);
        	c.setUser(user);
    		// Gson writes any dates with the backend's DATE_FORMAT, so they match what the server
    		// returns.
    		String rawJSON = new GsonBuilder().setDateFormat(Constants.DATE_FORMAT).create().toJson(c, Comment.class);
    		String response = null;
        	try {
        		String url;
        		// Thread comments are posted under Threads/threadId and dragon comments under
        		// Dragons/dragonId. Both use the same comment id path.
        		if (isThread)
        		    url = "https://ws.comments.example/resources/Threads/" + threadId + "/Comments/" + commentId + "/Users";
        		else
                    url = "https://ws.comments.example/resources/Dragons/" + dragonId + "/Comments/" + commentId + "/Users";
        		// Query parameters are added only when logged in with a stored user id. Facebook
        		// id and access token are each added only if non-empty.
        		if (Utils.isLoggedIn() && !Utils.getUserId(context).isEmpty())
    			{
    				String userId = Utils.getUserId(context);
    				url += "?user_id=" + userId;
    				if (!user.getFacebookId().isEmpty())
    		            url += "&facebook_id=" + user.getFacebookId();
    				String accessToken = Utils.getAccessToken();
    				if (!accessToken.isEmpty())
    					url += "&access_token=" + accessToken;
                    url += "&os=Android";
                    String vendorId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    url += "&vendor_id=" + vendorId;
    			}
        		// Any failure while building or sending leaves response null.
        		response = Utils.makeRequest(url, rawJSON);
			} catch (Exception e) {
				e.printStackTrace();
			}
        	return response;
        }

        /**
         * The response is ignored: the row was already updated when the button was tapped.
         */
        @Override
        protected void onPostExecute(String response) {
        }
    }
    
    /**
     * When logged out, it replaces the content frame with the login screen on the back stack. A
     * context that is not a FragmentActivity makes the cast throw.
     */
    private boolean checkUserLoggedIn()
    {
        if (context != null)
        {
            if (!Utils.isLoggedIn())
            {
            	FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
                Fragment newFragment = new FragmentLogin();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.content_frame, newFragment);
                ft.addToBackStack(null);
                ft.commit();
            }
        }    	
        // Login state is read again after the login screen is opened. A false result makes the
        // callers return without voting.
        return Utils.isLoggedIn();
    }
    
    /**
     * Caches a comment row's child views, set as the row's tag, so recycled rows skip
     * findViewById.
     */
    static class CommentHolder {
        ImageView imgReply;
        ImageView imgLike;
        ImageView imgDislike;
        ImageView imgFlag;
        TextView name;
        TextView likes;
        TextView dislikes;
        TextView time;
        TextView text;
        TextView viewConversation;
        SimpleDraweeView picture;
        SimpleDraweeView thumbnail;
		RelativeLayout commentLayout;
		LinearLayout actionLayout;
		LinearLayout topBar;
    }
}
