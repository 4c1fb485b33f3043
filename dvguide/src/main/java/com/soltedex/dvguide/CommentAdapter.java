/*
 * Shows a list of comments as rows, optionally preceded by a foldable "top comments" section
 * framed by two header rows. Users can like, dislike or flag a comment, and open its picture or
 * conversation. getCount, getItemViewType, getItemId and getView share one position mapping over
 * topComments and comments, and that mapping depends on topCommentsFolded. topCommentsFolded is
 * loaded from shared preferences at construction and flipped by the top header's carat. A vote
 * click updates the Comment and its row at once, then sends the vote through UserVoteTask, which
 * fetches the signed-in Facebook profile and posts a JSON Comment to a Threads or Dragons path
 * chosen by isThread. Tapping a row's top bar slides its comment layout left to reveal actions,
 * and mHiddenComment records that row so it can slide back later.
 */
package com.soltedex.dvguide;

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
import com.soltedex.dvguide.model.Comment;
import com.soltedex.dvguide.model.Image;
import com.soltedex.dvguide.model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class CommentAdapter extends BaseAdapter {

    /**
     * Fixed height of a picture comment, in pixels as LayoutParams takes them; the width is
     * derived from the picture's aspect ratio in setCommentHolder.
     */
    private static int PICTURE_COMMENT_THUMBNAIL_HEIGHT = 160;
    /**
     * Duration in milliseconds of every slide animation, as passed to ObjectAnimator.setDuration.
     */
    private static int ANIMATION_DURATION = 500;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SECTION_HEADER = 1;
    /**
     * Main comment rows, kept by reference from setComments, so addComments appends into the
     * caller's list.
     */
    private List<Comment> comments = new ArrayList<Comment>();
    /**
     * Rows of the top section; when empty, no header rows exist and positions map straight onto
     * comments.
     */
    private List<Comment> topComments = new ArrayList<Comment>();
    private Context context;
    private LayoutInflater mInflater;
    private SharedPreferences mPrefs;
    /**
     * Kept in step with the stored "expanded" preference as its inverse: the carat click writes
     * the preference and flips this field together.
     */
    private boolean topCommentsFolded;
    /**
     * Comment layout currently slid out of view by a top-bar tap, or null when every row is in
     * place.
     */
    private RelativeLayout mHiddenComment;
    /**
     * Used both as the Threads or Dragons id in vote URLs and as the id handed to
     * FragmentConversation.
     */
    private int threadId;
    private boolean isThread;

    /**
     * Adapter for a non-thread list: votes go to the Dragons endpoint.
     */
    public CommentAdapter(Context context) {
        super();
        this.context = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPrefs = context.getSharedPreferences(Constants.SP_FILE_NAME, Context.MODE_PRIVATE);
        // The stored flag means "expanded" and defaults to true, so with no saved value the top
        // section starts unfolded.
        topCommentsFolded = !mPrefs.getBoolean(Constants.SP_TOP_COMMENTS_EXPANDED, true);
        // false makes UserVoteTask post under the Dragons path and makes conversations open with
        // the third argument true.
        isThread = false;
    }

    /**
     * Adapter for a dragon's comments, a non-thread list: threadId holds the dragon's id, to which
     * votes and conversations go.
     */
    public CommentAdapter(Context context, int dragonId) {
        // Java overload resolution picks this constructor for a primitive int and the Integer one
        // only for a boxed Integer, so the argument's static type decides thread mode.
        this(context);
        this.threadId = dragonId;
    }

    /**
     * Same setup as the context-only constructor but in thread mode; a null threadId throws
     * NullPointerException when unboxed into the int field.
     */
    public CommentAdapter(Context context, Integer threadId) {
        super();
        this.context = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPrefs = context.getSharedPreferences(Constants.SP_FILE_NAME, Context.MODE_PRIVATE);
        topCommentsFolded = !mPrefs.getBoolean(Constants.SP_TOP_COMMENTS_EXPANDED, true);
        this.threadId = threadId;
        isThread = true;
    }

    /**
     * Replaces the list without calling notifyDataSetChanged, so the caller must refresh the view;
     * null becomes an empty list.
     */
    public void setComments(List<Comment> comments) {
        if (comments == null) {
            this.comments = new ArrayList<Comment>();
        } else {
            this.comments = comments;
        }
    }

    /**
     * Appends to whatever list setComments stored; null is ignored and, as with setComments, no
     * refresh is triggered.
     */
    public void addComments(List<Comment> comments) {
        if (comments != null) {
            this.comments.addAll(comments);
        }
    }

    /**
     * Setting a non-empty list switches the adapter to the two-header layout on the next refresh;
     * null clears the section.
     */
    public void setTopComments(List<Comment> comments) {
        if (comments == null) {
            this.topComments = new ArrayList<Comment>();
        } else {
            this.topComments = comments;
        }
    }

    /**
     * Changes only the in-memory fold state; the preference is written separately by the carat
     * listener before it calls this.
     */
    public void toggleTopCommentsFolded() {
        this.topCommentsFolded = !this.topCommentsFolded;
        notifyDataSetChanged();
    }

    /**
     * With 3 top comments unfolded, position 0 is the top header, 1 to 3 are top comments, 4 is
     * the "all comments" header and 5 onward are comments. Folded, positions 0 and 1 are both
     * headers.
     */
    @Override
    public int getItemViewType(int position) {
        int type = TYPE_ITEM;
        if (topComments.size() != 0) {
            if (position == 0) {
                type = TYPE_SECTION_HEADER;
            } else if (position == 1 && topCommentsFolded) {
                type = TYPE_SECTION_HEADER;
            } else if (position == topComments.size() + 1 && !topCommentsFolded) {
                type = TYPE_SECTION_HEADER;
            }
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        // A second type is reported only when header rows can appear, so ListView recycles header
        // and item views separately.
        return topComments.size() == 0 ? 1 : 2;
    }

    @Override
    public int getCount() {
        if (topComments.size() > 0) {
            // The 2 counts the two header rows: with 10 comments and 3 top comments, folded gives
            // 12 and unfolded gives 15.
            return topCommentsFolded ? comments.size() + 2 : comments.size() + topComments.size() + 2;
        }
        return comments.size();
    }

    @Override
    public Comment getItem(int arg) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Resolves the position with the same mapping as getView, so ids match the rows drawn.
        Comment item = null;
        if (topComments.size() > 0) {
            if (topCommentsFolded) {
                // Folded, positions 0 and 1 are headers and leave item null; position 2 is
                // comments index 0.
                if (position > 1) {
                    item = comments.get(position - 2);
                }
            } else if (position == 0 || position == topComments.size() + 1) {
                item = null;
            } else if (position < topComments.size() + 1) {
                item = topComments.get(position - 1);
            } else {
                // Subtracts both headers and the top rows: with 3 top comments, position 5 is
                // comments index 0.
                item = comments.get(position - 2 - topComments.size());
            }
        } else {
            item = comments.get(position);
        }
        // Headers get negative ids: -1 for the top header, -2 for the "all comments" header
        return item != null ? item.getId() : position == 0 ? -1L : -2L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // ListView passes a convertView of the same view type, so a recycled item row carries a
        // CommentHolder tag while a recycled header has none and yields null.
        View row = convertView;
        CommentHolder holder = null;
        int rowType = getItemViewType(position);

        // Only item rows get their child views looked up and cached in a tag; header rows are
        // inflated plain and bound by findViewById each time.
        if (convertView == null) {
            holder = new CommentHolder();

            switch (rowType) {
                case TYPE_ITEM:
                    row = mInflater.inflate(R.layout.comment_row, null);
                    holder = new CommentHolder();
                    holder.imgReply = (ImageView) row.findViewById(R.id.reply);
                    holder.imgLike = (ImageView) row.findViewById(R.id.like);
                    holder.imgDislike = (ImageView) row.findViewById(R.id.dislike);
                    holder.imgFlag = (ImageView) row.findViewById(R.id.flag);
                    holder.thumbnail = (SimpleDraweeView) row.findViewById(R.id.thumbnail);
                    holder.picture = (SimpleDraweeView) row.findViewById(R.id.picture);
                    holder.name = (TextView) row.findViewById(R.id.name);
                    holder.likes = (TextView) row.findViewById(R.id.likes);
                    holder.dislikes = (TextView) row.findViewById(R.id.dislikes);
                    holder.time = (TextView) row.findViewById(R.id.time);
                    holder.text = (TextView) row.findViewById(R.id.text);
                    holder.viewConversation = (TextView) row.findViewById(R.id.view_conversation);
                    holder.commentLayout = (RelativeLayout) row.findViewById(R.id.comment);
                    holder.actionLayout = (LinearLayout) row.findViewById(R.id.comment_actions);
                    holder.topBar = (LinearLayout) row.findViewById(R.id.top_bar);
                    row.setTag(holder);
                    break;
                case TYPE_SECTION_HEADER:
                    row = mInflater.inflate(R.layout.comment_header, null);
                    break;
                default:
                    row = mInflater.inflate(R.layout.comment_header, null);
                    break;
            }
        } else {
            holder = (CommentHolder) row.getTag();
        }

        // Same position mapping as getItemId; item stays null for header positions.
        Comment item = null;

        if (topComments.size() > 0) {
            if (topCommentsFolded) {
                if (position > 1) {
                    item = comments.get(position - 2);
                }
            } else if (position == 0 || position == topComments.size() + 1) {
                item = null;
            } else if (position < topComments.size() + 1) {
                item = topComments.get(position - 1);
            } else {
                item = comments.get(position - 2 - topComments.size());
            }
        } else {
            item = comments.get(position);
        }

        // Header positions have no item and go to setCommentHeader. Shading uses the absolute
        // position, so header rows count: folded, comments index 0 sits at position 2 and gets the
        // even colour.
        if (holder != null && item != null) {
            setCommentHolder(item, holder, (position) %2 == 0);
        } else {
            setCommentHeader(row, position);
        }

        return row;
    }

    /**
     * Position 0 is the top header, with a visible carat that folds the section. Every other
     * header position is the "all comments" header, whose carat is hidden.
     */
    private void setCommentHeader(View view, int position) {

        final ImageView carat = (ImageView) view.findViewById(R.id.carat);
        TextView headerText = (TextView) view.findViewById(R.id.top_comments_header_text);

        if (position != 0) {
            headerText.setText(context.getText(R.string.all_comments));
            carat.setVisibility(View.INVISIBLE);
        } else {
            headerText.setText(context.getText(R.string.top_comments));
            carat.setVisibility(View.VISIBLE);
            // The listener is set again on every bind because header views are recycled.
            carat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the stored state, writes its inverse, then flips the adapter's fold
                    // state, keeping the preference and topCommentsFolded inverse to each other.
                    boolean topCommentsExpanded = mPrefs.getBoolean(Constants.SP_TOP_COMMENTS_EXPANDED, true);
                    mPrefs.edit().putBoolean(Constants.SP_TOP_COMMENTS_EXPANDED, !topCommentsExpanded).apply();
                    toggleTopCommentsFolded();
                    // The image follows the old value: a section that was expanded is now folded
                    // and shows the closed carat.
                    if (topCommentsExpanded) {
                        carat.setImageResource(R.drawable.carat);
                    } else {
                        carat.setImageResource(R.drawable.carat_open);
                    }
                }
            });
        }
    }

    /**
     * Binds one comment into a possibly recycled row. Each visible property is set on both
     * branches so that nothing from the previous comment shows through.
     */
    private void setCommentHolder(final Comment comment, final CommentHolder holder, final boolean even) {

        if (even) {
            holder.commentLayout.setBackgroundResource(R.color.evenRow);
        } else {
            holder.commentLayout.setBackgroundResource(R.color.oddRow);
        }

        final Image picture = comment.getImage();
        // A comment without a usable picture URL is shown as text; one with a picture hides the
        // text entirely.
        if (picture == null || picture.getUrl() == null || picture.getUrl().isEmpty()) {
            holder.picture.setVisibility(View.GONE);
            holder.text.setVisibility(View.VISIBLE);
            holder.text.setText(comment.getText());
        } else {
            holder.text.setVisibility(View.GONE);
            Uri uri = Uri.parse(comment.getImage().getUrl());
            holder.picture.setImageURI(uri);
            // Resized only when both dimensions are known. For example, 800x600 gives ratio 1.333
            // and a 213x160 view.
            if (picture.getHeight() != 0 && picture.getWidth() != 0) {
                int pictureHeight = comment.getImage().getHeight();
                int pictureWidth = comment.getImage().getWidth();
                float ratio = (float) pictureWidth / pictureHeight;
                int height = PICTURE_COMMENT_THUMBNAIL_HEIGHT;
                int width = (int) (PICTURE_COMMENT_THUMBNAIL_HEIGHT * ratio);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                // New LayoutParams replace those from the layout file, so the placement rules
                // relative to the thumbnail and name are added again.
                params.addRule(RelativeLayout.RIGHT_OF, R.id.thumbnail);
                params.addRule(RelativeLayout.BELOW, R.id.name);
                holder.picture.setLayoutParams(params);
            }
            holder.picture.setVisibility(View.VISIBLE);
            // Opens the full-screen viewer with the URL and the original width and height as
            // extras.
            holder.picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context != null) {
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

        // The link appears only for comments that carry a conversation.
        if (comment.getConversation() != null) {
            holder.viewConversation.setVisibility(View.VISIBLE);
            holder.viewConversation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (context != null) {
                        // The context must be a FragmentActivity for the cast below. isCoop is
                        // true only when threadId equals Constants.CHAT_COOP_ID, and !isThread
                        // tells the conversation it belongs to a dragon list.
                        String name = Utils.getFirstWord(comment.getUser().getUserName());
                        boolean isCoop = threadId == Constants.CHAT_COOP_ID;
                        Fragment newFragment = FragmentConversation.newInstance(comment.getConversation(), threadId, !isThread, isCoop, name, comment.getUser().getId());
                        FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        // Replacing content_frame and adding to the back stack lets Back return to
                        // this list.
                        ft.replace(R.id.content_frame, newFragment);
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                }
            });
        } else {
            holder.viewConversation.setVisibility(View.GONE);
        }

        // Every comment must carry a User here; the profile picture and name are read without a
        // null check on the user.
        User commentUser = comment.getUser();
        Uri uri = Uri.parse(commentUser.getProfilePictureUrl());
        holder.thumbnail.setImageURI(uri);
        // A missing or empty name sets blank text, so a recycled row does not show the previous
        // author.
        if (commentUser.getUserName() != null && !commentUser.getUserName().isEmpty()) {
            holder.name.setText(commentUser.getUserName());
        } else {
            holder.name.setText("");
        }
        holder.likes.setText(Integer.toString(comment.getPositiveVotes()));
        holder.dislikes.setText(Integer.toString(comment.getNegativeVotes()));
        // A recycled row shows this comment's own vote and flag
        holder.imgLike.setImageResource(comment.getVote() == 1 ? R.drawable.like_btn_selected : R.drawable.like_btn);
        holder.imgDislike.setImageResource(comment.getVote() == -1 ? R.drawable.dislike_btn_selected : R.drawable.dislike_btn);
        holder.imgFlag.setImageResource(comment.getFlag() == 1 ? R.drawable.flag_selected : R.drawable.flag);
        holder.likes.setCompoundDrawablesWithIntrinsicBounds(comment.getVote() == 1 ? R.drawable.like_selected : R.drawable.like, 0, 0, 0);
        holder.dislikes.setCompoundDrawablesWithIntrinsicBounds(comment.getVote() == -1 ? R.drawable.dislike_selected : R.drawable.dislike, 0, 0, 0);

        // The age is computed against the time of binding and changes only when the row is bound
        // again.
        Date current = new Date();
        holder.time.setText(Utils.getTimeAgo(comment.getTime(), current));

        // Slides any previously revealed row back into place first, then slides this row's layout
        // left by its own width, so at most one row is meant to stay slid out.
        holder.topBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mHiddenComment != null) {
                    ObjectAnimator animation = ObjectAnimator.ofFloat(
                            mHiddenComment, "translationX", -mHiddenComment.getWidth(), 0);
                    animation.setDuration(ANIMATION_DURATION);
                    animation.start();
                }
                ObjectAnimator animation = ObjectAnimator.ofFloat(
                        holder.commentLayout, "translationX", 0, -holder.commentLayout.getWidth());
                animation.setDuration(ANIMATION_DURATION);
                animation.start();
                mHiddenComment = holder.commentLayout;
            }
        });
        // An empty listener makes the layout clickable, so taps on it are consumed here and do
        // nothing.
        holder.commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Tapping the action area slides the hidden row back and clears mHiddenComment.
        holder.actionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mHiddenComment != null) {
                    ObjectAnimator animation = ObjectAnimator.ofFloat(
                            mHiddenComment, "translationX", -mHiddenComment.getWidth(), 0);
                    animation.setDuration(ANIMATION_DURATION);
                    animation.start();
                    mHiddenComment = null;
                }
            }
        });
        // Vote listeners are rebound per bind so each one captures the current comment and holder.
        setLikeButton(holder, comment);
        setDislikeButton(holder, comment);
        setFlagButton(holder, comment);
    }

    /**
     * A click on an already liked comment only re-marks the buttons. Otherwise, after the login
     * check, it sends the vote and updates counts locally without waiting for the server.
     */
    private void setLikeButton(final CommentHolder holder, final Comment comment) {
        if (comment != null) {
            holder.imgLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (comment.getVote() == 1) {
                        holder.imgLike.setImageResource(R.drawable.like_btn_selected);
                        holder.likes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_selected, 0, 0, 0);
                    } else {
                        // Logged out, the login screen opens and nothing is sent or counted.
                        if (!checkUserLoggedIn()) return;
                        // Sends vote 1 with flag 0. The request starts before the local counts
                        // change, and the task's result never alters them.
                        new UserVoteTask(threadId, comment.getId(), 1, 0).execute();
                        holder.imgDislike.setImageResource(R.drawable.dislike_btn);
                        holder.imgLike.setImageResource(R.drawable.like_btn_selected);
                        holder.likes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_selected, 0, 0, 0);
                        holder.dislikes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dislike, 0, 0, 0);
                        // Switching from a dislike moves one vote across: 5 likes and 2 dislikes
                        // become 6 and 1.
                        if (comment.getVote() < 0) {
                            holder.dislikes.setText(Integer.toString(comment.getNegativeVotes() - 1));
                            comment.setNegativeVotes(comment.getNegativeVotes() - 1);
                        }
                        comment.setPositiveVotes(comment.getPositiveVotes() + 1);
                        comment.setVote(1);
                        holder.likes.setText(Integer.toString(comment.getPositiveVotes()));
                        // After voting, any slid-out row slides back and the hidden reference is
                        // cleared.
                        if (mHiddenComment != null) {
                            ObjectAnimator animation = ObjectAnimator.ofFloat(
                                    mHiddenComment, "translationX", -mHiddenComment.getWidth(), 0);
                            animation.setDuration(ANIMATION_DURATION);
                            animation.start();
                            mHiddenComment = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * Mirror of setLikeButton with vote -1: an already disliked comment only re-marks the buttons.
     */
    private void setDislikeButton(final CommentHolder holder, final Comment comment) {
        if (comment != null) {
            holder.imgDislike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (comment.getVote() == -1) {
                        holder.imgDislike.setImageResource(R.drawable.dislike_btn_selected);
                        holder.dislikes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dislike_selected, 0, 0, 0);
                    } else {
                        if (!checkUserLoggedIn()) return;
                        // Sends vote -1 with flag 0, then updates the row and Comment right away.
                        new UserVoteTask(threadId, comment.getId(), -1, 0).execute();
                        holder.imgLike.setImageResource(R.drawable.like_btn);
                        holder.imgDislike.setImageResource(R.drawable.dislike_btn_selected);
                        holder.likes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like, 0, 0, 0);
                        holder.dislikes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dislike_selected, 0, 0, 0);
                        // Switching from a like: 7 likes and 1 dislike become 6 and 2.
                        if (comment.getVote() > 0) {
                            holder.likes.setText(Integer.toString(comment.getPositiveVotes() - 1));
                            comment.setPositiveVotes(comment.getPositiveVotes() - 1);
                        }
                        comment.setNegativeVotes(comment.getNegativeVotes() + 1);
                        comment.setVote(-1);
                        holder.dislikes.setText(Integer.toString(comment.getNegativeVotes()));
                        if (mHiddenComment != null) {
                            ObjectAnimator animation = ObjectAnimator.ofFloat(
                                    mHiddenComment, "translationX", -mHiddenComment.getWidth(), 0);
                            animation.setDuration(ANIMATION_DURATION);
                            animation.start();
                            mHiddenComment = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * Flagging sends vote -1 with flag -1 and counts locally as a dislike, unless one already
     * counts. Example: 5 likes and 2 dislikes after a like become 4 and 3. Locally the flag is
     * stored as 1, the value checked on the next click.
     */
    private void setFlagButton(final CommentHolder holder, final Comment comment) {
        // The listener reads the comment's flag at click time, so a flag set by an earlier click
        // is seen on the next one.
        if (comment != null) {
            holder.imgFlag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (comment.getFlag() == 1) {
                        holder.imgFlag.setImageResource(R.drawable.flag_selected);
                        holder.dislikes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dislike_selected, 0, 0, 0);
                    } else {
                        if (!checkUserLoggedIn()) return;
                        // Sends vote -1 together with flag -1 in one request.
                        new UserVoteTask(threadId, comment.getId(), -1, -1).execute();
                        holder.imgFlag.setImageResource(R.drawable.flag_selected);
                        holder.imgLike.setImageResource(R.drawable.like_btn);
                        holder.likes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like, 0, 0, 0);
                        holder.dislikes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dislike_selected, 0, 0, 0);
                        if (comment.getVote() > 0) {
                            holder.likes.setText(Integer.toString(comment.getPositiveVotes() - 1));
                            comment.setPositiveVotes(comment.getPositiveVotes() - 1);
                        }
                        // For a comment with no vote, 3 dislikes become 4; for one already at -1
                        // the count stays as it is.
                        if (comment.getVote() >= 0) // a dislike already counts
                            comment.setNegativeVotes(comment.getNegativeVotes() + 1);
                        comment.setVote(-1);
                        comment.setFlag(1);
                        holder.dislikes.setText(Integer.toString(comment.getNegativeVotes()));
                        if (mHiddenComment != null) {
                            ObjectAnimator animation = ObjectAnimator.ofFloat(
                                    mHiddenComment, "translationX", -mHiddenComment.getWidth(), 0);
                            animation.setDuration(ANIMATION_DURATION);
                            animation.start();
                            mHiddenComment = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns the login state at return time. When logged out and a context exists, it first puts
     * FragmentLogin on the back stack, so a false result also means the login screen was opened.
     */
    private boolean checkUserLoggedIn() {
        if (context != null) {
            if (!Utils.isLoggedIn()) {
                FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();
                Fragment newFragment = new FragmentLogin();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.content_frame, newFragment);
                ft.addToBackStack(null);
                ft.commit();
            }
        }
        return Utils.isLoggedIn();
    }

    /**
     * An inner class, so it reads the adapter's context, threadId and isThread at run time. Each
     * instance sends one vote off the main thread.
     */
    public class UserVoteTask extends AsyncTask<String, Void, String> {
        /**
         * Used only in the Dragons path; callers pass threadId here.
         */
        int dragonId;
        int commentId;
        int vote;
        int flag;

        public UserVoteTask(int dragonId, int commentId, int vote, int flag) {
            this.dragonId = dragonId;
            this.commentId = commentId;
            this.vote = vote;
            this.flag = flag;
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays null if building the profile or sending the request throws.
            String response = null;
            final User user = new User();
            try {
                // The callback fills user from the Graph "me" object. A failure there, such as a
                // missing email field, is caught and leaves the remaining fields unset.
                GraphRequest request = GraphRequest.newMeRequest(
                        AccessToken.getCurrentAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                try {
                                    String androidId = Settings.Secure.getString(context.getContentResolver(),
                                            Settings.Secure.ANDROID_ID);
                                    // The device's ANDROID_ID is stored as the user's udid and is
                                    // sent again below as vendor_id.
                                    user.setUdid(androidId);
                                    user.setAppVersion(Constants.APP_VERSION);
                                    user.setOsVersion(Build.VERSION.RELEASE);
                                    user.setPlatform(Constants.PLATFORM);
                                    user.setUserName(object.getString("name"));
                                    user.setFacebookName(object.getString("name"));
                                    user.setFacebookId(object.getString("id"));
                                    user.setMail(object.getString("email"));
                                    // The picture address is built from the Facebook id rather
                                    // than read from the response.
                                    String pictureUrl = "http://graph.facebook.com/" + object.getString("id") + "/picture?type=normal";
                                    user.setProfilePictureUrl(pictureUrl);
                                    Log.d("GraphRequest", "user: " + user.toString());
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                // Only id, name and email are requested, matching the three keys read in the
                // callback.
                parameters.putString("fields", "id, name, email");
                request.setParameters(parameters);
                Log.d("Utils", "before user: " + user.toString());
                // Runs the Graph request synchronously, which is allowed here because
                // doInBackground runs off the main thread.
                request.executeAndWait();
                Log.d("Utils", "after user: " + user.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The body is a fresh Comment holding only vote, flag and user; the target comment's
            // id travels in the URL path.
            Comment comment = new Comment();
            comment.setVote(vote);
            comment.setFlag(flag);
            comment.setUser(user);
            String json = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                    .create().toJson(comment, Comment.class);
            try {
                String url;
                // Thread adapters post under Threads with threadId; others post under Dragons with
                // dragonId, which the callers pass from threadId.
                if (isThread) {
                    url = "https://api.example/resources/Threads/" + threadId + "/Comments/" + commentId + "/Users";
                } else {
                    url = "https://api.example/resources/Dragons/" + dragonId + "/Comments/" + commentId + "/Users";
                }
                // Query parameters are added only when logged in with a stored user id. user_id
                // opens the query with '?', so every later parameter uses '&'.
                if (Utils.isLoggedIn() && !Utils.getUserId(context).isEmpty()) {
                    String userId = Utils.getUserId(context);
                    url += "?user_id=" + userId;
                    // The Facebook id and access token are appended only when non-empty.
                    if (!user.getFacebookId().isEmpty()) url += "&facebook_id=" + user.getFacebookId();
                    String accessToken = Utils.getAccessToken();
                    if (!accessToken.isEmpty()) url += "&access_token=" + accessToken;
                    url += "&os=Android";
                    String androidId = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    url += "&vendor_id=" + androidId;
                }
                // Any exception from building the URL or sending the request is printed and leaves
                // response null.
                response = Utils.makeRequest(url, json);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return response;
        }

        /**
         * The response is not used; the row and Comment were already updated when the click ran.
         */
        @Override
        protected void onPostExecute(String response) {
        }
    }

    /**
     * Views looked up once when an item row is inflated and stored as its tag, so recycled rows
     * skip findViewById.
     */
    static class CommentHolder {
        ImageView imgLike, imgDislike, imgFlag, imgReply;
        TextView name, text, time, likes, dislikes, viewConversation;
        SimpleDraweeView thumbnail, picture;
        RelativeLayout commentLayout;
        LinearLayout actionLayout, topBar;
    }
}
