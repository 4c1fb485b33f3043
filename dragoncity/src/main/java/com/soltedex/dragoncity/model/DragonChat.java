package com.soltedex.dragoncity.model;

import java.util.List;

/**
 * One page of a comment list: the comments, the top comments, and the links to the next and the
 * last page.
 */
public class DragonChat {

	private String last;
	private String next;
	private List<Comment> comments;
	private List<Comment> topComments;

	public void setLast(String last) {
		this.last = last;
	}

	public void setNext(String next) {
		this.next = next;
	}

	public String getNext() {
		return next;
	}

	public List<Comment> getComments() {
		return comments;
	}

	public void setComments(List<Comment> comments) {
		this.comments = comments;
	}

	public List<Comment> getTopComments() {
		return topComments;
	}

	public void setTopComments(List<Comment> topComments) {
		this.topComments = topComments;
	}
}
