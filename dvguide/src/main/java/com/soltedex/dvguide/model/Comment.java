package com.soltedex.dvguide.model;

import java.util.Date;

/**
 * A comment on a dragon or in a chat thread. Gson writes it, with these field names, as the body of
 * a new comment or of a vote. vote is the logged-in user's own vote: 1, -1 or 0.
 */
public class Comment {

	private int id;
	private String text;
	private Date time;
	private int positiveVotes;
	private int negativeVotes;
	private int vote;
	private int flag;
	private Integer conversation;
	private User user;
	private Image image;
	private Integer[] mentions;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public int getPositiveVotes() {
		return positiveVotes;
	}

	public void setPositiveVotes(int positiveVotes) {
		this.positiveVotes = positiveVotes;
	}

	public int getNegativeVotes() {
		return negativeVotes;
	}

	public void setNegativeVotes(int negativeVotes) {
		this.negativeVotes = negativeVotes;
	}

	public int getVote() {
		return vote;
	}

	public void setVote(int vote) {
		this.vote = vote;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public Integer getConversation() {
		return conversation;
	}

	public void setConversation(Integer conversation) {
		this.conversation = conversation;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public void setMentions(Integer[] mentions) {
		this.mentions = mentions;
	}
}
